package com.vallator.phdtutil;

import java.awt.Color;

/**
 * This object stores a field value from a list of objects which is a field containing a limited number of values
 */
public class ListDisplayObject
{
	/**
	 * The id of the field value
	 */
	int m_id;
	
	/**
	 * The sort order of this object
	 */
	int m_sortOrder;
	
	/**
	 * The value of this field
	 */
	String m_disp;
	
	/**
	 * The color associated with this field
	 */
	Color m_color;
	
	/**
	 * The background associated with this field
	 */
	Color m_background;
	
	/**
	 * The font highlighting which this field applies (e.g., bold & italic)
	 */
	int m_highlighting;
	
	/**
	 * Construct a list display object, with no color information
	 * @param id The id of this object
	 * @param txt The text of this object
	 */
	public ListDisplayObject(int id, String txt)
	{
		m_id = id;
		m_disp = txt;
		// Without an explicit order the sort order defaults to -1.
		m_sortOrder = -1;
		// No colors are given, so both stay null and highlighting is 0; callers must handle null
		// colors.
		m_color = null;
		m_background = null;
		m_highlighting = 0;
	}
	
	/**
	 * Construct a list display object, with color information
	 * @param id The id of the object
	 * @param txt The text of the object
	 * @param sortOrder The order in which this field should be sorted
	 * @param highlighting Font highlighting
	 * @param color Color
	 * @param background Background
	 */
	public ListDisplayObject(int id, String txt, int sortOrder, int highlighting, Color color, Color background)
	{
		m_id = id;
		m_disp = txt;
		// Sort order, highlighting and colors are stored as passed, with no range or null checks.
		m_sortOrder = sortOrder;
		m_color = color;
		m_background = background;
		m_highlighting = highlighting;
	}
	
	/**
	 * Get the list item name
	 * @return The list item name
	 */
	public String getListItemName()
	{
		return m_disp;
	}
	
	/**
	 * Get the id of this object
	 * @return The id of this object
	 */
	public int getId()
	{
		return m_id;
	}
	
	/**
	 * Get the color of this item
	 * @return The color
	 */
	public Color getColor()
	{
		return m_color;
	}
	
	/**
	 * Get the color of this object's background
	 * @return The color
	 */
	public Color getBackground()
	{
		return m_background;
	}
	
	/**
	 * Get the font highlights for this object
	 * @return The highlights
	 */
	public int getHighlighting()
	{
		return m_highlighting;
	}
	
	/**
	 * Get the sort order for this object
	 * @return The sort order
	 */
	public int getSortOrder()
	{
		return m_sortOrder;
	}
	
	/**
	 * Get a human-readable version of this object
	 * @return A human-readable name
	 */
	@Override
	public String toString()
	{
		// Swing lists call toString to draw items, so this shows the display text.
		return getListItemName();
	}
}
