package com.vallator.phdtutil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JList;

/**
 * Move the current selected item down in the list.
 */
class DownAction extends AbstractAction {
    JList m_list;
    PhDTFrame m_frame;

    public DownAction (JList list) {
	putValue(SMALL_ICON, PhDTUtil.createToolBarIcon("Down.gif"));
	m_list = list;
    }

    public void actionPerformed(ActionEvent e) {
	FieldListModel listModel = (FieldListModel)m_list.getModel();
	int index = m_list.getSelectedIndex();
	// The last item cannot move further down, so nothing changes for it.
	if (index < (listModel.getSize() - 1)) {
	    // the items move with their ids
	    listModel.swap(index, index + 1);
	    m_list.setSelectedIndex(index + 1);
	}
	m_list.revalidate();
    }
}
