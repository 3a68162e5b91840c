package com.vallator.phdtutil;

/**
 * Handy object to store & display id with string value simultaneously
 */
class IdStringObject
{
	/**
	 * Record the id value
	 */
	public int m_id;
	/**
	 * Record the displayed string
	 */
	public String m_str;
	
	/**
	 * Constructor
	 * @param id The id this object relates to
	 * @param str The string this object displays
	 */
	public IdStringObject(int id, String str)
	{
		m_id = id;
		m_str = str;
	}
	
	/**
	 * Display the human-readable string
	 * @return A human readable string representation of this object
	 */
	@Override
	public String toString()
	{
		// Lists and combo boxes show only the string, never the id.
		return m_str;
	}
}
