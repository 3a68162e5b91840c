/*
 * Pairs an int id with a string; toString returns only the string.
 */
package com.vallator.phdtserver;

class IdStringObject {
	public int m_id;
	public String m_str;
	public IdStringObject(int id, String str) {
		m_id = id;
		m_str = str;
	}
	@Override
	public String toString() {
		return m_str;
	}
}
