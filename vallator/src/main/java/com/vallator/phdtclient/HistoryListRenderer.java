/*
 * Draws a JLabel cell by passing the label's text to the default renderer, which keeps the table's
 * font, border and selection look, then adds the label's icon and colours; any other value renders
 * as the default would.
 */
package com.vallator.phdtclient;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders history cells that hold a JLabel with the label's text, colours and icon.
 */
class HistoryListRenderer extends DefaultTableCellRenderer {
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
		boolean hasFocus, int row, int column)
	{
		if (!(value instanceof JLabel))
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		JLabel label = (JLabel)value;
		Component c = super.getTableCellRendererComponent(table, label.getText(), isSelected, hasFocus, row, column);
		setIcon(label.getIcon());
		// The label's colours are applied only to unselected cells, so the selection colours still
		// show.
		if (!isSelected) {
			c.setForeground(label.getForeground());
			c.setBackground(label.getBackground());
		}
		return c;
	}
}
