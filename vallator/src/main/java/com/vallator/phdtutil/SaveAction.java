/*
 * Save button handler for a group edit panel: it asks the panel to save, and only on success
 * clears the frame's changed flag, removes the edit panel's scroll pane from the info panel and
 * reports a group change to the panel's internal frame.
 */
package com.vallator.phdtutil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 *	SaveAction.java
 */

class SaveAction extends AbstractAction {
	JPanel	m_infoPanel;
	PhDTFrame	m_main;
	GroupPanel	m_panel;
	EditItems m_internalFrame;
	
	public SaveAction(JPanel infoPanel, PhDTFrame main, GroupPanel panel, EditItems internalFrame) {
		super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Save"));
		m_main = main;
		m_panel = panel;
		m_infoPanel = infoPanel;
		m_internalFrame = internalFrame;
	}
	
	public void actionPerformed(ActionEvent e) {
		if (!m_panel.saveChanges())
			return;
		m_internalFrame.setChanged(false);
		Component[]	comps = m_infoPanel.getComponents();
		Component	c = null;
		// If several scroll panes exist, the last one found is the one removed.
		for (int i=0; i<comps.length; ++i)
			if (comps[i] instanceof JScrollPane)
				c = comps[i];
		m_infoPanel.invalidate();
		if (c != null) m_infoPanel.remove(c);
		m_infoPanel.revalidate();
		m_infoPanel.repaint();
		
		m_panel.getInternalFrame().databaseChanged(new
			DatabaseChangeEvent(this, DatabaseChangeEvent.DatabaseEventType.GROUP_CHANGE));
	}
	
}
