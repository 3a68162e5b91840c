package com.vallator.phdtclient;

import com.vallator.phdtutil.PhDTUtil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;

/**
 * The Class HistoryReloadAction defines the Action that is used to trigger a
 * reload of the history data.
 */
@SuppressWarnings("serial")
class HistoryReloadAction extends AbstractAction {
    /** History view reference. */
    HistoryView m_view;

    /**
     * Instantiates a new history reload action.
     *
     * @param view
     * the history view
     */
    public HistoryReloadAction(HistoryView view) {
        // Set up action attributes - the Name, icon and tooltip
        m_view = view;
        // No name is passed to a superclass constructor, so the label is set here.
        putValue(NAME, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Refresh"));
        putValue(SMALL_ICON, PhDTUtil.createToolBarIcon("reload.gif"));
        // The tooltip uses the "Refresh_window" key, while the label uses "Refresh".
        putValue(SHORT_DESCRIPTION,
                ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Refresh_window"));
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.
     * ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Ask the history view to refresh its state
        m_view.reload();
    }
}
