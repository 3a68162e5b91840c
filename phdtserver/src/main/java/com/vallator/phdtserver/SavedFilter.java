/*
 * Holds a condition; getCondition returns the same mutable StringBuffer, not a copy.
 */
package com.vallator.phdtserver;

class SavedFilter {
	StringBuffer m_condition;

	public SavedFilter(StringBuffer condition) {
		m_condition = condition;
	}

	public StringBuffer getCondition() {
		return m_condition;
	}

}
