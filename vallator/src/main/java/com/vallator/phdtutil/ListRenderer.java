package com.vallator.phdtutil;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * An object used to render a JLabel as part of a list -- handling color & highlighting information
 */
class ListRenderer
extends JLabel
implements ListCellRenderer
{
	/**
	 * The field object whose value colors & highlights are used
	 */
	FieldObject m_obj;
	
	/**
	 * Construct a list renderer for the field object
	 * @param obj The field object
	 */
	public ListRenderer(FieldObject obj)
	{
		super();
		m_obj = obj;
		// A JLabel is not opaque by default, so without this the background colors set below would
		// never be painted.
		setOpaque(true);
	}
	
	/**
	 * Get the component to render a list cell
	 * @param list The JList to render
	 * @param value The object being rendered
	 * @param index The index of the object in the list
	 * @param isSelected Is the object selected
	 * @param cellHasFocus Does this object have focus
	 * @return The component to render
	 */
	public Component getListCellRendererComponent(
		JList list, Object value, 
		int index, boolean isSelected, boolean cellHasFocus)
	{
		// Every list value must be a String; any other type throws ClassCastException.
		String val = (String)value;
		
		// Selection colors take precedence over the colors defined for the value.
		if (isSelected)
		{
			setForeground(list.getSelectionForeground());
			setBackground(list.getSelectionBackground());
			setFont(list.getFont());
		} else if (m_obj == null)
		{
			setForeground(list.getForeground());
			setBackground(list.getBackground());
			setFont(list.getFont());
		} else
		{
			if (m_obj.getBackground(val) != null)
			{
				setBackground(m_obj.getBackground(val));
			} else
				setBackground(list.getBackground());
			
			if (m_obj.getForeground(val) != null)
			{
				setForeground(m_obj.getForeground(val));
			} else
				setForeground(list.getForeground());
			
			if (m_obj.getHighlight(val) != null)
			{
				Integer highlights = m_obj.getHighlight(val);
				// deriveFont(int) treats the number as a style mask, keeping the list's family and
				// size; for example, Font.BOLD | Font.ITALIC is 3.
				Font f = list.getFont().deriveFont(highlights.intValue());
				setFont(f);
			} else
				setFont(list.getFont());
		}
		
		setText(val);
		// The same label is reused for every cell, so each branch must reset foreground,
		// background and font.
		return this;
	}
}
