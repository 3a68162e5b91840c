package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;

/**
 *	SearchAction.java
 *
 *	Saves the currently-entered search criteria and summarises search in foreground
 *	view.
 */

class SearchAction extends AbstractAction {
	SearchFrame	m_frame;
		
	public	SearchAction(SearchFrame frame) {
		super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Run_search"));
		m_frame = frame;
	}
	
	public	void	actionPerformed(ActionEvent e) {
		//Take the search criteria from the search components before running the search.
		m_frame.updateCriteria();
		
		// This summarises with the criteria just copied in; swapping the two calls would summarise
		// the previous criteria.
		m_frame.updateSummary();
		
	}
}
