package com.vallator.phdtutil;

import java.util.HashMap;

/**
 * Stores type & field details for a user group
 */
public class GroupTypeObject {
	/**
	 * The type id of this object
	 */
	int m_type;
	
	/**
	 * Rights to this defect type
	 */
	int m_rights;
	
	/**
	 * A map of field IDs to group field objects
	 */
	private HashMap<Integer, GroupFieldObject> m_fields;
	
	/**
	 * Construct a GroupTypeObject with appropriate arguments
	 * @param type The id of the type that this object refers to
	 * @param rights Rights to this type
	 */
	public GroupTypeObject(int type, int rights) {
		m_type = type;
		m_rights = rights;
		// Starts empty; entries are only added through the map returned by getGroupFieldObjects.
		m_fields = new HashMap<Integer, GroupFieldObject>();
	}
	
	/**
	 * Get the defect type that corresponds to this object
	 * @return The defect type
	 */
	public int getType() {
		return m_type;
	}
	
	/**
	 * Get the rights that apply to this defect type for this group
	 * @return The rights to this defect type
	 */
	public int getRights() {
		return m_rights;
	}
	
	/**
	 * Get the list of group field objects stored in this object
	 * @return A map of field IDs to GroupFieldObjects
	 */
	HashMap<Integer, GroupFieldObject> getGroupFieldObjects() {
		// Returns the live map rather than a copy, so entries a caller adds or removes change this
		// object.
		return m_fields;
	}
}
