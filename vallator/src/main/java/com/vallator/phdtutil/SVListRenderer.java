/*
 * Renders cells of a summary table whose model is a TableSorter wrapping a SummaryTableModel.
 * Number fields are shown as their text and icons as icon-only cells. Colours come from the model
 * for each underlying row, so a row keeps its colours when the sorter reorders the view. Selection
 * colours override the row colours, and cells the table reports as editable get a red outline.
 */
package com.vallator.phdtutil;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 *	SVListRenderer.java
 */
class SVListRenderer extends DefaultTableCellRenderer {
	protected	static	Border		noFocusBorder = new EmptyBorder(1, 1, 1, 1);	
	
	/**
	 * Shared by all instances; it replaces the border the superclass chose for the cell, so
	 * editable cells always show a red outline.
	 */
	protected static	LineBorder editableBorder = new LineBorder(Color.RED, 1);

	public	SVListRenderer() {
	}
	
	/**
	 * Default colours, captured on the first render and used as the last fallback when neither the
	 * model nor a label value supplies a colour.
	 */
	Color originalForeground = null;
	Color originalBackground = null;
	public	Component getTableCellRendererComponent(
		JTable table,
		Object value,
		boolean isSelected,
		boolean hasFocus,
		int row,
		int column)
	{
		// Throws ClassCastException unless the table's model is a TableSorter whose inner model is
		// a SummaryTableModel.
		SummaryTableModel model = (SummaryTableModel) ((TableSorter)table.getModel()).getTableModel();
		
		ImageIcon	icon = null;
		if (value instanceof NumberField) {
			value = ((NumberField)value).getText();
		} else if (value instanceof ImageIcon) {
			icon = (ImageIcon)value;
			value = "";
		}
		Component	c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		
		if (originalBackground == null || originalForeground == null) {
			originalBackground = getBackground();
			originalForeground = getForeground();
		}
		
		if (table.isCellEditable(row, column)) {
			setBorder(editableBorder);
		}
		// Called for every cell, with null for non-icon values, because the one renderer component
		// is reused and would otherwise keep the previous cell's icon.
		setIcon(icon);
		// a list item's colour follows its defect, whatever the sorting
		int modelRow = ((TableSorter)table.getModel()).modelIndex(row);
		if (isSelected) {
			c.setBackground(table.getSelectionBackground());
			c.setForeground(table.getSelectionForeground());
		} else {
			// The model's row colour comes first, then a JLabel value's colour, then the captured
			// default; e.g. a row with no model colour whose value is a plain string gets
			// originalForeground.
			if (model.propagateForeground(modelRow) != null)
				c.setForeground(model.propagateForeground(modelRow));
			else {
				if (value instanceof JLabel) {
					JLabel	lab = (JLabel) value;
					c.setForeground(lab.getForeground());				
				} else {
					if (originalForeground != null)
						c.setForeground(originalForeground);
				}
			}
			if (model.propagateBackground(modelRow) != null) 
				c.setBackground(model.propagateBackground(modelRow));
			else {
				if (value instanceof JLabel) {
					JLabel	lab = (JLabel) value;
					c.setBackground(lab.getBackground());				
				} else {
					if (originalBackground != null)
						c.setBackground(originalBackground);
				}
			}
		}
		return c;
	}

	/**
	 * setValue is called to set the text
	 * @param	value	Object representing the label to draw
	 */
	public void setValue(Object value) { //Overridden
		// The superclass calls this with the cell value: a JLabel supplies its text, colours and
		// font, null shows empty text, and anything else shows through toString.
		if (value instanceof JLabel) {
			JLabel	lab = (JLabel) value;
			setText((lab == null) ? "" : lab.getText());
			if (lab.getForeground() != null) setForeground(lab.getForeground());
			if (lab.getBackground() != null) setBackground(lab.getBackground());
			setFont(lab.getFont());
		} else if (value instanceof String) {
			setText((String)value);
		} else
		if (value == null)
			setText("");
		else
			setText(value.toString());
	}


}
