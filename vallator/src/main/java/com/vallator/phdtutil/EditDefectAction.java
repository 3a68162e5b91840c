package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JInternalFrame;

/**
 * An action to create the defect view from the toolbar. Every time this action is processed a new window
 * is create and placed on the main frame. Windows may be duplicated.
 *
 */
public class EditDefectAction extends AbstractAction {
    PhDTFrame m_main;

    public EditDefectAction (PhDTFrame main) {
	super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Edit_defect"));
	putValue(SHORT_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Edit_defect"));
	putValue(SMALL_ICON, PhDTUtil.createToolBarIcon("EditDefect.gif"));
	m_main = main;
    }

    /**
     * Our toolbar button was pressed. Create a new defect view and get out of Dodge.
     *
     */
    public void actionPerformed (ActionEvent e)  {
	int lowestDefect = -1;
	try {
	    long txId = m_main.sendToServer("GET,LOWESTDEFECTID");
	    String in = m_main.readFromServer(txId);
	    while (!in.startsWith("START")) {
		in = m_main.readFromServer(txId);
	    }
	    in = m_main.readFromServer(txId);
	    try {
		lowestDefect = Integer.parseInt(in);
	    } catch (Exception ex) {
		lowestDefect = -1;
	    }
	} catch (IOException ioe) {
	}
	JInternalFrame frame = new DefectDetail(m_main, lowestDefect, false);

	frame.setVisible(true);
	try {
	    m_main.addFrame(frame);
	} catch (IOException ioe) {
	}
	try {
	    frame.setSelected(true);
	} catch (PropertyVetoException ex) {
	}
    }
}
