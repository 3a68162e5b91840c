package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 *	ScaleScheduleAction.java
 */

/**
 *	An instance of this action should be assigned to the button that resizes columns
 *	in the table to cover the whole of the frame or to provide optimum column widths.
 */
 
class ScaleScheduleAction extends AbstractAction {
	SummaryTableModel	m_tableModel;
	SummaryTable	m_table;
	SummaryView	m_view;
	
	boolean		m_bestFit;
	
	public ScaleScheduleAction(SummaryView view, boolean bestFit) {
		m_view = view;
		// The model and table are fetched once here, so the action keeps using these even if the
		// view later holds others.
		m_tableModel = m_view.getSummaryTableModel();
		m_table = m_view.getTable();
		m_bestFit = bestFit;
		
		// One flag picks both the label and icon shown and the sizing mode passed to
		// initColumnSizes.
		if (m_bestFit) {
			putValue(Action.NAME, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Fit_to_page"));
			putValue(Action.SMALL_ICON, PhDTUtil.createToolBarIcon("SizeSchedule.gif"));
			putValue(Action.SHORT_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Scale_to_fit_whole_table"));
		} else {
			putValue(Action.NAME, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Optimum_width_columns"));
			putValue(Action.SMALL_ICON, PhDTUtil.createToolBarIcon("OptSizeSchedule.gif"));
			putValue(Action.SHORT_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Scale_to_show_at_least_column_headers_in_full"));
		}
	}
	
	public void actionPerformed(ActionEvent e) {
		// Leave 25 pixels of the view's width unused, and never pass less than 200. A 180-wide
		// view gives 155, raised to 200; a 600-wide view gives 575.
		int width = m_view.getWidth() - 25;
		if (width < 200) width = 200;
		m_table.initColumnSizes(width, m_bestFit);
	}
	
}
