/*
 * Toolbar action that flips the main frame's allow-refresh setting through toggleAllowRefresh. It
 * carries only an icon and a tooltip, with no text label.
 */
package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;

class AllowRefreshAction extends AbstractAction {

    PhDTFrame m_main;

    public AllowRefreshAction(PhDTFrame main) {
        putValue(SMALL_ICON, PhDTUtil.createToolBarIcon("RefreshDisallowed.gif"));
        putValue(SHORT_DESCRIPTION, ResourceBundle.getBundle(
                "com/vallator/phdtutil/TextResources").getString("Allow_automatic_refresh"));
        m_main = main;
    }

    public void actionPerformed(ActionEvent e) {

        m_main.toggleAllowRefresh();

    }
}
