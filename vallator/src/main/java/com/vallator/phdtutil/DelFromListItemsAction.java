/*
 * Removes the list's selected index through its model, which must be a FieldListModel or the cast
 * fails.
 */
package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JList;

/**
 * Remove the selected item from the list.
 */
class DelFromListItemsAction extends AbstractAction {

    public DelFromListItemsAction(JList list) {
        super(ResourceBundle.getBundle(
                "com/vallator/phdtutil/TextResources").getString("Delete"));
        m_list = list;
    }

    public void actionPerformed(ActionEvent e) {
        // Invalidating before and revalidating after lays the list out again once its size
        // changes.
        m_list.invalidate();
        ((FieldListModel) m_list.getModel()).removeIndex(m_list.getSelectedIndex());
        m_list.revalidate();
    }
    JList m_list;
}
