/*
 * Deletes the user shown in a UserPanel from the server, then removes a scroll pane from the info
 * panel and tells the panel's internal frame that user data changed. If sending or reading fails,
 * commsFailed reports it and the info panel is left as it was.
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
 * Delete a user.
 *
 */
class DeleteUserAction extends AbstractAction {
    JPanel m_infoPanel;
    PhDTFrame m_main;
    UserPanel m_panel;

    /**
     * Create the action.
     */
    public DeleteUserAction(JPanel infoPanel, PhDTFrame main, UserPanel panel) {
	super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Delete"));
	m_main = main;
	m_panel = panel;
	m_infoPanel = infoPanel;
    }

    /**
     * Called when the button is pressed.
     */
    public void actionPerformed(ActionEvent e) {
	// Delete the user.
	try {
	    long txId = m_main.sendToServer("DELETE,USER," + m_panel.getId());
	    m_main.readFromServer(txId);
	} catch (IOException ioe) {
	    m_main.commsFailed(ioe);
	    return;
	}
	Component [] comps = m_infoPanel.getComponents();
	Component c = null;
	// If several scroll panes are children of the info panel, the last one in component order is
	// removed.
	for (int i = 0; i < comps.length; i++) {
	    if (comps[i] instanceof JScrollPane) {
		c = comps[i];
	    }
	}
	m_infoPanel.invalidate();
	if (c != null) {
	    m_infoPanel.remove(c);
	}
	m_infoPanel.revalidate();
	m_infoPanel.repaint();
	m_panel.getInternalFrame().databaseChanged(new DatabaseChangeEvent(this, DatabaseChangeEvent.DatabaseEventType.USER_CHANGE));

    }


}
