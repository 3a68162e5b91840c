/*
 * Action that reads the component's current value through the main frame's utilities, passes it
 * through PhDTUtil.extractAfterTransmission, and hands the result to BrowserControl.displayURL.
 */
package com.vallator.phdtutil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

class BrowseAction extends AbstractAction {
    JComponent m_comp;
    PhDTFrame m_main;


    public BrowseAction(PhDTFrame frame, JComponent comp) {
        m_main = frame;
        m_comp = comp;
        putValue(SMALL_ICON, PhDTUtil.createToolBarIcon("Browse.gif"));
    }

    public void actionPerformed(ActionEvent e) {

        String url = PhDTUtil.extractAfterTransmission(m_main.getUtils().getValueFromComponent(m_comp));

        BrowserControl.displayURL(url);
    }

}
