/*
 * Holds one list entry: an id, a description, a sort position, foreground and background values as
 * longs, and a highlight number, all in public fields.
 */
package com.vallator.phdtserver;

class FieldListObject {
	public int m_id;
	public String m_description;
	public int    m_sortorder;
	public long   m_foreground;
	public long   m_background;
	public int    m_highlight;
	public FieldListObject(int id, String desc, int sortorder, long foreground,
			long background, int highlight) {
		m_id = id;
		m_description = desc;
		m_sortorder = sortorder;
		m_foreground = foreground;
		m_background = background;
		m_highlight = highlight;
	}
}
