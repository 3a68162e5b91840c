package com.vallator.phdtutil;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.SpringLayout;

/**
 * Layout panel that contains a number of panels that contain all the criteria used in searching.
 */
public class CriteriaLayoutPanel extends JPanel {
    SearchFilter m_filter;
    PhDTFrame m_main;
    PhDTInternalFrame m_internalFrame; //Optional - only required if events to be sent back to window
    ArrayList<FieldObject> m_fields;
    
    public CriteriaLayoutPanel(PhDTFrame main) {
	super();
	m_main = main;
	
	SpringLayout layout = new SpringLayout();
        setLayout(layout);
	
	m_filter = new SearchFilter();
	// The field list is fetched once here and shared by every CriteriaPanel built later.
	m_fields = m_main.getUtils().getFieldObjects(m_main, -1); //Get all fields
    }
    
    public SearchFilter getFilter(){
	return m_filter;
    }

    public int filterCount() {
	return m_filter.size();
    }
    
    public void removeCriteria() {
	m_filter.removeCriteria();
    }
    
    public void addCriteria(String in) {
	m_filter.addCriteria(in);
    }
    
    public void addCriteria() {
	m_filter.addCriteria();
    }
    
    public void initCriteria() {
	m_filter.removeAllCriteria();
    }
    
    public void updateCriteria() {
	// Only nested CriteriaLayoutPanel children are refreshed; other children are left as they are.
	for (Component comp : getComponents()) {
	    if (comp instanceof CriteriaLayoutPanel) {
		((CriteriaLayoutPanel)comp).updateCriteria();
	    }
	}
    }
    
    public void doCriteriaLayout() {
	//Remove whole lot and add back in again
	removeAll();
	for (int i=0; i<m_filter.size(); i++) {
	    SearchElement ele = m_filter.getCriteria(i);
	    // Each panel is told whether it is first and last; with a single criterion both flags are
	    // true.
	    add (new CriteriaPanel(ele, m_main, m_fields, (i==0), (i==(m_filter.size()-1))));
	}
	// Rows must equal the number of panels just added: one column, with 6-pixel padding and gaps.
	SpringUtilities.makeCompactGrid(this, m_filter.size(), 1, 6, 6, 6, 6, false);

    }
    
    public void addPhChangeListener(PhDTInternalFrame frame) {
	m_internalFrame = frame;
	if (m_filter != null) {
	    m_filter.addPhChangeListener(m_internalFrame);
	}
    }
}
