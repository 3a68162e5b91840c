/*
 * A list model over strings that always reports at least one row: when the list is empty, it gives
 * size 1 and a blank entry. The NoRefresh methods change the list without telling listeners.
 */
package com.vallator.phdtutil;

import java.util.ArrayList;

import javax.swing.AbstractListModel;

class RepeatingFieldModel extends AbstractListModel {
    
    ArrayList<String> m_strList;
    
    public RepeatingFieldModel() {
	m_strList = new ArrayList<String>();
    }

    public int getSize() { 
	if (m_strList.size() == 0) {
	    return 1;
	}
	return m_strList.size();
    }
    
    public Object getElementAt(int index) {
	if (m_strList.size() == 0) {
	    return "";
	}
	// An index past the end returns null instead of throwing.
	if (index >= m_strList.size()) {
	    return null;
	}
	return m_strList.get(index);
    }
    
    public void addItem(String item) {
	// Duplicates are ignored here; addItemNoRefresh does not check for them.
	if (m_strList.contains(item)) {
	    return;
	}
	m_strList.add(item);
	this.fireIntervalAdded(this, m_strList.size(), m_strList.size());
    }
    
    /**
     * Adds without a duplicate check or a listener event, so the caller has to refresh the view
     * afterwards.
     */
    public void addItemNoRefresh(String item) {
	m_strList.add(item);
    }
    
    public void removeItem(String item) {
	int index = m_strList.indexOf(item);
	m_strList.remove(item);
	this.fireIntervalRemoved(this, index, index);
    }
    
    public void removeIndex(int index) {
        m_strList.remove(index);
	this.fireIntervalRemoved(this, index, index);
    }

    public void removeAll() {
	int oldSize = m_strList.size();
	m_strList.clear();
	this.fireIntervalRemoved(this, 0, oldSize);
    }
    
    public void removeAllNoRefresh() {
	m_strList.clear();
    }
}
