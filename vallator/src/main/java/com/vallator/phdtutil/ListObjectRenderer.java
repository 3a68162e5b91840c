package com.vallator.phdtutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Used to render a JLabel as part of a list or combo box -- handling color & 
 * highlighting information for objects
 */
class ListObjectRenderer
extends JLabel
implements ListCellRenderer
{
	/**
	 * The combo box in use here
	 */
	JComboBox m_box;
	
	/**
	 * A font to represent an italics/edit value
	 */
	Font m_italicFont = null;
	
	/**
	 * The root font to use
	 */
	Font m_originalFont = null;
	
	/**
	 * Construct a list object renderer
	 * @param box The JComboBox object this renderer is used on
	 */
	public ListObjectRenderer(JComboBox box)
	{
		super();
		m_box = box;
		setOpaque(true);
	}
	
	/**
	 * Set the fonts
	 * @param originalFont The default font to use for standard values
	 * @param italicFont The font to use for an italic font
	 */
	public void setFonts(Font originalFont,	Font italicFont)
	{
		m_originalFont = originalFont;
		m_italicFont = italicFont;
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
		// Fonts not given through setFonts are taken from the list on first render.
		if (m_originalFont == null)
			m_originalFont = list.getFont();
		
		if (m_italicFont == null)
		{
			m_italicFont = list.getFont().deriveFont(Font.ITALIC);
		}
		
		String valStr = "";
		if (value == null)
			valStr = "";
		else if (value instanceof String)
			valStr = (String)value;
		else if (value instanceof ListDisplayObject)
			valStr = ((ListDisplayObject)value).getListItemName();
		else if (value instanceof UserObject)
			valStr = ((UserObject)value).getUserName();
		else if (value instanceof GroupObject)
			valStr = ((GroupObject)value).getGroupName();
		else if (value instanceof FieldObject)
			valStr = ((FieldObject)value).getFieldName();
		else
			valStr = value.toString();
		
		setText(valStr);
		
		// Selection colours override any colours an object supplies. Plain String values stay
		// italic even when selected.
		if (isSelected)
		{
			if (value instanceof String)
				setFont(m_italicFont);
			else
				setFont(m_originalFont);
			
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		} else if (value instanceof ListDisplayObject)
		{
			ListDisplayObject o = (ListDisplayObject)value;
			Color bg = list.getBackground();
			if (o.getBackground() != null)
			{
				bg = o.getBackground();
			}
			setBackground(bg);
			
			Color fg = list.getForeground();
			if (o.getColor() != null)
			{
				fg = o.getColor();
			}
			setForeground(fg);
			
			// Highlights are Font style bits passed to deriveFont(int). For example, BOLD|ITALIC
			// is 3, and 0 keeps the base font.
			int highlights = o.getHighlighting();
			if (highlights != 0)
			{
				Font f = m_originalFont.deriveFont(highlights);
				setFont(f);
			} else
			{
				setFont(m_originalFont);
			}
		} else if (value instanceof String)
		{
			setBackground(list.getBackground());
			setForeground(list.getForeground());
			setFont(m_italicFont);
		} else
		{
			setBackground(list.getBackground());
			setForeground(list.getForeground());
			setFont(m_originalFont);
		}
		
		return this;
	}
}
