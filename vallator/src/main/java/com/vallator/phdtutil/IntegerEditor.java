/*
 * Edits table cells in a JFormattedTextField whose formatter limits whole numbers to the range min
 * to max. A NumberField value is unwrapped to its number before editing, and the committed value
 * is returned as an int.
 */
package com.vallator.phdtutil;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.DefaultCellEditor;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.text.NumberFormatter;

/**
 * Table cell editor for whole numbers between a minimum and a maximum.
 */
public class IntegerEditor extends DefaultCellEditor {
	JFormattedTextField m_field;

	public IntegerEditor(int min, int max) {
		super(new JFormattedTextField());
		m_field = (JFormattedTextField) getComponent();
		NumberFormatter formatter = new NumberFormatter(NumberFormat.getIntegerInstance());
		formatter.setMinimum(min);
		formatter.setMaximum(max);
		m_field.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(formatter));
		m_field.setHorizontalAlignment(JFormattedTextField.TRAILING);
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		JFormattedTextField field = (JFormattedTextField) super.getTableCellEditorComponent(table, value, isSelected, row, column);
		if (value instanceof NumberField)
			value = ((NumberField) value).getNumber();
		field.setValue(value);
		return field;
	}

	public Object getCellEditorValue() {
		Object o = m_field.getValue();
		// The integer format parses to Long, so the value is narrowed: 42L comes back as 42.
		if (o instanceof Number)
			return ((Number) o).intValue();
		// Any value that is not a number is returned unchanged.
		return o;
	}

	public boolean stopCellEditing() {
		try {
			// Text that cannot be parsed or is out of range throws here. Returning false keeps the
			// editor open with the text still in it.
			m_field.commitEdit();
		} catch (java.text.ParseException e) {
			return false;
		}
		return super.stopCellEditing();
	}
}
