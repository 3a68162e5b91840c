/*
 * Holds an SQL field name with an int type code, read through getters.
 */
package com.vallator.phdtserver;

public class SQLFieldInfo {
	String m_name;
	int m_type;
	public SQLFieldInfo(String name, int type) {
		m_name = name;
		m_type = type;
	}
	public String getSQLFieldName() {
		return m_name;
	}
	public int getType() {
		return m_type;
	}
}
