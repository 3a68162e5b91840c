/*
 * Counter: getNextId advances and returns the new value, while probeNextId returns it without
 * advancing.
 */
package com.vallator.phdtserver;

class IdInteger {
	int m_id;
	public IdInteger(int id) {
		m_id = id;
	}
	public int getNextId() {
		++m_id;
		return m_id;
	}
	public int probeNextId() {
		return m_id+1;
	}
	public void setId(int id) {
		m_id = id;
	}
}
