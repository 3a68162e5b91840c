/*
 * Button action that asks the user for a new value through a GetUniqueStringDialog seeded with the
 * list's current strings. It appends the value to the list's FieldListModel only when the dialog
 * returns one.
 */
package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JList;

class AddToListItemsAction extends AbstractAction {

    public AddToListItemsAction(JList list, PhDTFrame frame) {
        super(ResourceBundle.getBundle(
                "com/vallator/phdtutil/TextResources").getString("Add"));
        m_list = list;
        m_frame = frame;
    }

    public void actionPerformed(ActionEvent e) {

        m_list.invalidate();
        // The cast assumes the list was built with a FieldListModel; any other model throws
        // ClassCastException here.
        FieldListModel listModel = (FieldListModel) m_list.getModel();
        GetUniqueStringDialog dialog = new GetUniqueStringDialog(m_frame,
                ResourceBundle.getBundle(
                "com/vallator/phdtutil/TextResources").getString("Set_value"),
                ResourceBundle.getBundle(
                "com/vallator/phdtutil/TextResources").getString("Set_value"),
                listModel.asStrArray());
        dialog.setLocationRelativeTo(m_list);
        dialog.setVisible(true);
        // A null result means the dialog gave no validated text, so the model is left unchanged.
        String val = dialog.getValidatedText();
        if (val != null) {
            listModel.addItem(-1, val);
        }
        m_list.revalidate();
    }
    JList m_list;
    PhDTFrame m_frame;
}
