/*
 * Edits the selected entry of a FieldListModel-backed list in place. It asks for a new value
 * through a GetUniqueStringDialog seeded with the current value and the list's existing strings.
 */
package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JList;

class EditListItemsAction extends AbstractAction {
    JList m_list;
    PhDTFrame m_frame;
  public EditListItemsAction(JList list, PhDTFrame frame) {
    super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Edit"));  //$NON-NLS-1$//$NON-NLS-2$
    m_list = list;
    m_frame = frame;
  }

  public void actionPerformed(ActionEvent e) {
    String val;
    int selectedIndex = m_list.getSelectedIndex();
    // With no selection (index -1) the action does nothing.
    if(selectedIndex >= 0) {
      FieldListModel listModel = (FieldListModel)m_list.getModel();
      val = (String)listModel.getElementAt(selectedIndex);
      GetUniqueStringDialog dialog =
        new GetUniqueStringDialog(m_frame,
                           ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Set_value"),  //$NON-NLS-1$//$NON-NLS-2$
                                         ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Set_value"),  //$NON-NLS-1$//$NON-NLS-2$
                           val,
                           listModel.asStrArray(),
                           true
                          );
      dialog.setLocationRelativeTo(m_list);
      dialog.setVisible(true);
      val = dialog.getValidatedText();
      // A null result leaves the list untouched; otherwise the entry is replaced at the same
      // index.
      if(val != null) {
        listModel.replaceIndex(selectedIndex, val);
      }
    }
    }
  }
