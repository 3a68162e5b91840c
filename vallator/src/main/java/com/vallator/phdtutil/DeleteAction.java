/*
 * Deletes the shown group on the server and waits for the result. It then removes the group's
 * scroll panes from the info panel and tells the group's window that groups have changed.
 */
package com.vallator.phdtutil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Delete a group.
 *
 */
class DeleteAction extends AbstractAction {
    JPanel m_infoPanel;
    PhDTFrame m_main;
    GroupPanel m_panel;

    /**
     * Create the action.
     */
    public DeleteAction(JPanel infoPanel, PhDTFrame main, GroupPanel panel) {
	super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Delete"));
	m_main = main;
	m_panel = panel;
	m_infoPanel = infoPanel;
    }

    /**
     * Called when the button is pressed.
     */
    public void actionPerformed(ActionEvent e) {
	// The built in groups stay.
	if (m_panel.getId() <= 1) {
	    return;
	}
	try {
	    // The result is consumed before the panel changes. If communication fails, commsFailed is
	    // told and the panel is left untouched.
	    long txId = m_main.sendToServer("DELETE,GROUP," + m_panel.getId());
	    m_main.gobbleResult(txId);
	} catch (IOException ioe) {
	    m_main.commsFailed(ioe);
	    return;
	}
	// getComponents returns a copy, so removing components inside the loop does not shift its
	// indexes.
	Component [] comps = m_infoPanel.getComponents();
	m_infoPanel.invalidate();
	for (int i = 0; i < comps.length; i++) {
	    if (comps[i] instanceof JScrollPane) {
		m_infoPanel.remove(comps[i]);
	    }
	}
	m_infoPanel.revalidate();
	m_infoPanel.repaint();
	// This event carries no defect range, so its lower and upper values are -1.
	m_panel.getInternalFrame().databaseChanged(new DatabaseChangeEvent(this, DatabaseChangeEvent.DatabaseEventType.GROUP_CHANGE));
    }
}
