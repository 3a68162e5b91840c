/*
 * A toolbar action that makes the summary table spread its columns over the table's current width
 * instead of keeping each column's own width.
 */
package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTable;

/**
 * Size the summary table's columns to the window width.
 */
class UnscaleScheduleAction extends AbstractAction {
	/**
	 * Taken from the view once, at construction, so the action keeps working on that table.
	 */
	SummaryTable	m_table;

	public UnscaleScheduleAction(SummaryView view) {
		m_table = view.getTable();
		putValue(Action.NAME, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Use_window_width"));
		putValue(Action.SMALL_ICON, PhDTUtil.createToolBarIcon("SizeSchedule.gif"));
		putValue(Action.SHORT_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Use_window_width"));
	}

	public void actionPerformed(ActionEvent e) {
		// JTable then resizes every column in proportion whenever the table's width changes, and
		// it stays in this mode until other code sets another.
		m_table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
	}
}
