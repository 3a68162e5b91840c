/*
 * Listener that, on each action event, asks the given DefectDetail to add another set of repeating
 * fields for its stored group and then resize itself.
 */
package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AddRepeatingAction implements ActionListener {

    DefectDetail m_panel;
    int m_group;

    public AddRepeatingAction(DefectDetail panel, int g) {
        m_panel = panel;
        m_group = g;
    }

    public void actionPerformed(ActionEvent e) {

        m_panel.addRepeatingFields(m_group, true);
        m_panel.fixUpSize();
    }
}
