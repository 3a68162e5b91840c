/*
 * Action that merges the defects selected in a summary table into the lowest-numbered one. It
 * reads the first column of each selected row as an integer id and sends one MERGE command to the
 * server.
 */
package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.JTable;

class MergeSelected extends AbstractAction {
	SummaryView m_panel;
	PhDTFrame m_main;
	
	public MergeSelected( SummaryView view, PhDTFrame main ) {
		super();
		
		m_panel = view;
		m_main = main;
		
        putValue(NAME, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Merge_Selected"));
        putValue(SMALL_ICON, PhDTUtil.createToolBarIcon("MergeDefects.gif"));
		putValue(SHORT_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Merge_Selected_Defects_(into_lowest_numbered_defect)"));
	}
	
	public void actionPerformed( ActionEvent e ) {
		TreeSet<Integer> ids = new TreeSet<Integer>();
		
		JTable table = m_panel.getTable();
		TableSorter model = (TableSorter)table.getModel();
		int[] rows = table.getSelectedRows();

		// A merge needs at least two rows; with fewer, nothing is sent.
		if ( rows.length < 2 )
			return;

		for ( int i = 0; i < rows.length; i++ ) {
			// The TreeSet sorts the ids and drops duplicates, so rows holding 12, 5 and 9 produce
			// MERGE,5,9,12.
			ids.add( Integer.valueOf( model.getValueAt( rows[ i ], 0 ).toString() ) );
		}

		// create command
		int masterId = ids.first();
		String command = "MERGE,";
		command += masterId;
		Iterator<Integer> otherIds = ids.iterator();
		// Skips the first id, which is already written as the master.
		otherIds.next();
		while ( otherIds.hasNext() ) {
			command += ",";
			command += otherIds.next().intValue();
		}

		try {
			long txId = m_main.sendToServer( command );
			m_main.gobbleResult( txId );
		} catch ( IOException ioe ) { }
	}

}
