/*
 * Deletes the defect type shown in a TypePanel from the server once the user confirms it by name.
 * A missing type, or one with a negative id, is ignored with no dialog. The reply to the
 * DELETE,DEFECTTYPE command is read line by line for its transaction, and a warning naming the
 * type is shown for each line starting with ERROR met before a line starting with END.
 */
package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Delete a defect type
 */
class DeleteTypeAction extends AbstractAction {
    JPanel m_infoPanel;
    PhDTFrame m_main;
    TypePanel m_panel;
    EditItems m_internalFrame;

    public DeleteTypeAction (JPanel infoPanel, PhDTFrame main, TypePanel panel, EditItems internalFrame) {
	super("Delete");
	m_main = main;
	m_panel = panel;
	m_infoPanel = infoPanel;
	m_internalFrame = internalFrame;
    }

    public void actionPerformed(ActionEvent e) {
	TypeObject obj = m_panel.getTypeObject();
	if ((obj == null) || (obj.getId() < 0)) {
	    // This is not a valid defect type
	    return;
	}
	int opt = JOptionPane.showConfirmDialog(m_panel, MessageFormat.format("Delete defect type:\n{0}", new Object[] {
		    obj.getTypeName()
		}), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"), JOptionPane.YES_NO_OPTION);
	if (opt != JOptionPane.YES_OPTION) {
	    return;
	}
	try {
	    long saveTxId = m_main.sendToServer("DELETE,DEFECTTYPE," + obj.getId());
	    String in = m_main.readFromServer(saveTxId);
	    // The loop ends only when a line starting with END arrives for this transaction, so each
	    // read blocks on the server's next line.
	    while (!in.startsWith("END")) {
		in = m_main.readFromServer(saveTxId);
		if (in.startsWith("ERROR")) {
		    JOptionPane.showMessageDialog(m_main, MessageFormat.format("Count not delete type:\n{0}", new Object[] { obj.getTypeName() }), 
						  ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"), JOptionPane.INFORMATION_MESSAGE);
		}
	    }

	} catch (IOException ioe) {

	}

    }
}
