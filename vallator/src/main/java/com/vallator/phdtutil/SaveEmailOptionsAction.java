/*
 * Save button handler for the email options panel: on a successful save it clears the frame's
 * changed flag and removes the edit panel's scroll pane from the info panel. It sends no database
 * change event afterward.
 */
package com.vallator.phdtutil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 *	SaveEmailOptionsAction.java
 */

class SaveEmailOptionsAction extends AbstractAction {
	JPanel	m_infoPanel;
	EmailOptionsPanel	m_optionsPanel;
	PhDTFrame	m_main;
	EditItems m_internalFrame;
	
	public SaveEmailOptionsAction(JPanel infoPanel, PhDTFrame main, EmailOptionsPanel optionsPanel, EditItems internalFrame) {
		super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Save"));
		m_main = main;
		m_infoPanel = infoPanel;
		m_optionsPanel = optionsPanel;
		m_internalFrame = internalFrame;
	}
	
	public void actionPerformed(ActionEvent e) {
		if (!m_optionsPanel.saveChanges()) return; //Don't let the user do anything until panel's happy!
		m_internalFrame.setChanged(false);
		//Remove the edit panel's scroll pane from the info panel
		Component[]	comps = m_infoPanel.getComponents();
		Component	c = null;
		for (int i=0; i<comps.length; ++i)
			if (comps[i] instanceof JScrollPane)
				c = comps[i];
		// The container is invalidated before the removal and revalidated and repainted after it,
		// so the info panel lays out and redraws without the pane at once.
		m_infoPanel.invalidate();
		if (c != null) m_infoPanel.remove(c);
		m_infoPanel.revalidate();
		m_infoPanel.repaint();
	}
	
}
