/*
 * A menu or toolbar action with the reload icon and a tooltip that asks its SummaryView to reload.
 */
package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;

class ReloadAction extends AbstractAction {

    SummaryView m_view;
    PhDTFrame m_main;

    public ReloadAction(SummaryView view, PhDTFrame main) {
	m_view = view;
	m_main = main;
	putValue(NAME, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Refresh"));
	putValue(SMALL_ICON, PhDTUtil.createToolBarIcon("reload.gif"));
	putValue(SHORT_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Refresh_window"));
    }

    public void actionPerformed(ActionEvent e) {
	// Any exception from reload is traced and swallowed, so the action never throws to its caller.
	try {
	    m_view.reload();
	} catch (Exception ex) {
	    PhTrace.trace(ex);
	}
    }
}
