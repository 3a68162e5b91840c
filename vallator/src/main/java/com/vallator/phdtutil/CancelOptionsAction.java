/*
 * Cancel action for the options editor. It asks the EditItems frame whether pending changes may be
 * dropped and, if so, clears the changed flag and removes the scroll pane from the info panel
 * before re-laying-out and repainting it.
 */
package com.vallator.phdtutil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

class CancelOptionsAction extends AbstractAction {

    public CancelOptionsAction(JPanel infoPanel, EditPanel editPanel,
            EditItems internalFrame) {
        super(ResourceBundle.getBundle(
                "com/vallator/phdtutil/TextResources").getString("Cancel"));
        m_infoPanel = infoPanel;
        m_editPanel = editPanel;
        m_internalFrame = internalFrame;
    }

    public void actionPerformed(ActionEvent e) {

        // Have we saved without exiting?

        if (!m_internalFrame.checkSaveChanges()) {
            // If checkSaveChanges returns false, the cancel is abandoned and both the panel and
            // the changed flag stay as they were.
            return;
        }
        m_internalFrame.setChanged(false);


        // Fetch out the scrollpane

        Component[] comps = m_infoPanel.getComponents();
        Component c = null;
        for (int i = 0; i < comps.length; i++) {
            if (comps[i] instanceof JScrollPane) {
                // Each match replaces the previous one, so the last scroll pane in component order
                // is removed.
                c = comps[i];
            }
        }
        m_infoPanel.invalidate();

        // Remove it.

        if (c != null) {
            m_infoPanel.remove(c);
        }

        // Restore the panel

        m_infoPanel.revalidate();

        m_infoPanel.repaint();
    }
    JPanel m_infoPanel;
    EditPanel m_editPanel;
    EditItems m_internalFrame;
}
