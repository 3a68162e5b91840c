package com.vallator.phdtutil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JList;

/**
 * Move the current selected item up in the list.
 */
class UpAction extends AbstractAction {
    JList m_list;

    public UpAction (JList list) {
	putValue(SMALL_ICON, PhDTUtil.createToolBarIcon("Up.gif"));
	m_list = list;
    }

    public void actionPerformed(ActionEvent e) {
	FieldListModel listModel = (FieldListModel)m_list.getModel();
	int index = m_list.getSelectedIndex();
	// Index 0 is already at the top, and -1 means nothing is selected. In either case nothing
	// moves.
	if (index > 0) {
	    // the items move with their ids
	    listModel.swap(index - 1, index);
	    // The selection follows the moved item, so repeated clicks keep moving the same item up.
	    m_list.setSelectedIndex(index - 1);
	}
	m_list.revalidate();
    }
}
