/*
 * Runnable that builds a DatabaseChangeEvent of the given type and passes it to the connection's
 * notifyChange. The lower and upper bounds are added only when the four-argument constructor was
 * used. Any exception is swallowed.
 */
package com.vallator.phdtserver;

import com.vallator.phdtutil.DatabaseChangeEvent;

class NotifyObject implements Runnable {
	DatabaseChangeEvent.DatabaseEventType m_type;
	OneConnection m_connection;
	/**
	 * False after the two-argument constructor, so the event carries no range.
	 */
	boolean m_hasRange;
	int m_lower;
	int m_upper;
	public NotifyObject(DatabaseChangeEvent.DatabaseEventType type, OneConnection connection) {
		m_type = type;
		m_connection = connection;
	}
	public NotifyObject(DatabaseChangeEvent.DatabaseEventType type, OneConnection connection, int lower, int upper) {
		m_type = type;
		m_connection = connection;
		m_hasRange = true;
		m_lower = lower;
		m_upper = upper;
	}
	public void run() {
		try {
			DatabaseChangeEvent event;
			if (m_hasRange) {
				event = new DatabaseChangeEvent(this,m_type,m_lower, m_upper);
			} else {
				event = new DatabaseChangeEvent(this,m_type);			
			}
			m_connection.notifyChange(event);

		} catch (Exception e1) {
		}
	}
}
