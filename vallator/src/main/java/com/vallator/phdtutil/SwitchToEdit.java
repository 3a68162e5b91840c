/*
 * Swing action labelled with the localised Edit text; triggering it calls switchToEdit on the
 * DefectDetail panel given at construction.
 */
package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;

class SwitchToEdit extends AbstractAction {

    DefectDetail m_panel;

    public SwitchToEdit(DefectDetail panel) {
        super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Edit"));
        m_panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        m_panel.switchToEdit();
    }
}
