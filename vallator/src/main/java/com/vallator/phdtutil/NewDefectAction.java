/*
 * Action with an icon and tooltip that opens a new defect window. It builds a DefectDetail with id
 * -1, shows it, adds it to the main frame and then tries to select it.
 */
package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JInternalFrame;

public class NewDefectAction extends AbstractAction {
	PhDTFrame m_main;
	public NewDefectAction( PhDTFrame main ) {
		super( ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Add_New_Defect") );
		putValue(SHORT_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Add_New_Defect"));
		putValue(SMALL_ICON, PhDTUtil.createToolBarIcon("NewDefect.gif"));
		m_main = main;
	}

	public void actionPerformed(ActionEvent e) {
		JInternalFrame frame = new DefectDetail(m_main, -1, false);

		frame.setVisible(true);
		// An IOException from addFrame or a vetoed selection is ignored; the window has already
		// been made visible either way.
		try{ m_main.addFrame(frame); } catch ( IOException ex ) { }
		
		try {
			frame.setSelected(true);
		} catch (PropertyVetoException e1) {
		}
	}
}
