package com.vallator.phdtutil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 *	SaveMOTDAction.java
 */

/**
 *	Save the message of the day.  If changes are not valid, panel will say.
 */
class SaveMOTDAction extends AbstractAction {
	JPanel	m_infoPanel;
	MOTDPanel	m_motdPanel;
	PhDTFrame	m_main;
	EditItems m_internalFrame;
	
	public	SaveMOTDAction(JPanel infoPanel, PhDTFrame main, EditItems internalFrame, MOTDPanel motdPanel) {
		super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Save"));
		m_main = main;
		m_infoPanel = infoPanel;
		m_internalFrame = internalFrame;
		m_motdPanel = motdPanel;
	}
	
	public	void	actionPerformed(ActionEvent e) {
		// A rejected save returns before the flag is cleared, so the frame stays marked as
		// changed.
		if (!m_motdPanel.saveChanges())
			return;	
		//Remove the edit panel's scroll pane from the info panel
		Component[]	comps = m_infoPanel.getComponents();
		Component	c = null;
		// Only the last scroll pane found is removed.
		for (int i=0; i<comps.length; ++i)
			if (comps[i] instanceof JScrollPane)
				c = comps[i];
		m_infoPanel.invalidate();
		if (c != null) m_infoPanel.remove(c);
		m_infoPanel.revalidate();
		m_infoPanel.repaint();
		// Here the changed flag is cleared after the relayout rather than before it, and no
		// database change event follows the save.
		m_internalFrame.setChanged(false);
	}
}
