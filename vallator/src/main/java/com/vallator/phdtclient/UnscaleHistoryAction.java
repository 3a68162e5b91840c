/*
 * Swing action that puts the history table back into JTable's automatic resizing, so the columns
 * track the window width. The constructor caches the view's model and table and sets its label and
 * tooltip from the shared text bundle.
 */
package com.vallator.phdtclient;

import com.vallator.phdtutil.PhDTUtil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTable;

class UnscaleHistoryAction extends AbstractAction {
    HistoryTableModel m_tableModel;
    JTable m_table;
    HistoryView m_view;
    boolean m_bestFit;

    public UnscaleHistoryAction(HistoryView view) {
        m_view = view;
        m_tableModel = m_view.getHistoryTableModel();
        m_table = m_view.getTable();
        
        putValue(Action.NAME, 
            ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Use_window_width"));
        putValue(Action.SMALL_ICON, 
            PhDTUtil.createToolBarIcon("SizeSchedule.gif"));
        putValue(Action.SHORT_DESCRIPTION, 
            ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Use_window_width"));
    }

    public void actionPerformed(ActionEvent e) {
        // In this mode, any change in the table's width is shared proportionally among all columns
        // on each later resize.
        m_table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    }
}
