/*
 * Opens a DefectDetail window when a summary table row is double-clicked. The view row is mapped
 * through the TableSorter to the model index before the id is looked up, so sorting does not open
 * the wrong record. Rows with an id of zero or less are ignored, an IOException is traced, and a
 * vetoed selection is ignored.
 */
package com.vallator.phdtutil;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;

import javax.swing.JTable;

class SummaryMouseAdapter extends MouseAdapter
{
	JTable m_table;
	SummaryTableModel m_tableModel;
	PhDTFrame m_main;
	
	public SummaryMouseAdapter(PhDTFrame main,JTable table, SummaryTableModel tableModel)
	{
		m_main = main;
		m_table = table;
		m_tableModel = tableModel;
	}

	@Override
	public void mouseClicked(MouseEvent e) 
	{
		if (e.getClickCount() != 2)
		{
			return;
		}
		
		if (e.getSource() instanceof JTable)
		{
			int row = m_table.rowAtPoint(e.getPoint());
			if (row < 0)
			{
				return;
			}
			
			// The cast relies on the table's model being a TableSorter; view row numbers differ
			// from model rows once the table is sorted.
			TableSorter sorter = (TableSorter)m_table.getModel();
			int id = m_tableModel.getIdForRow(sorter.modelIndex(row));

			if (id > 0)
			{
				try
				{
					DefectDetail frame = new DefectDetail(m_main, id, true);
					frame.setVisible(true);
					m_main.addFrame(frame);
					try
					{
						frame.setSelected(true);
					}
					catch (PropertyVetoException e1)
					{
					}
				}
				catch (IOException ex)
				{
					PhTrace.trace(ex);	
				}
			}
		}
	}
}
