package com.vallator.phdtclient;

/**
 * Stores id, description, type and name of rules
 */
public class RuleIdObject
{
	/**
	 * These fields are set only in the constructor within this class.
	 */
	int m_id;
	String m_name;
	String m_description;
	boolean m_public;
	boolean m_active;
	
	/**
	 * Constructor
	 * @param id
	 * The id of the rule as stored in the database
	 * @param name
	 * The rule name
	 * @param desc
	 * The rule description
	 * @param ispublic
	 * True if publically available, false otherwise
	 * @param active
	 * True if active
	 */
	public RuleIdObject(int id, String name, String desc, boolean ispublic, boolean active)
	{
		// Values are stored as given, with no check for null name or description.
		m_id = id;
		m_name = name;
		m_description = desc;
		m_public = ispublic;
		m_active = active;
	}

	/**
	 * Convert to a String
	 * @return String
	 * The converted String
	 */
	public String toString()
	{
		// The name is returned so that lists and combo boxes holding this object show the rule
		// name.
		return m_name;
	}
	
	/**
	 * Get the id
	 * @return int
	 * The id
	 */
	public int getId()
	{
		return m_id;
	}
	
	/**
	 * Get the name of the rule
	 * @return String
	 * The name
	 */
	public String getRuleName()
	{
		return m_name;
	}
	
	/**
	 * Get the rules description
	 * @return String
	 * The description
	 */
	public String getDescription()
	{
		return m_description;
	}

	/**
	 * Get the value of public flag
	 * @return boolean
	 * True if public, false otherwise
	 */
	public boolean getPublic()
	{
		return m_public;
	}

	/**
	 * Get the active state of the rule
	 * @return boolean
	 * True if active, false otherwise
	 */
	public boolean isActive()
	{
		return m_active;
	}
}
