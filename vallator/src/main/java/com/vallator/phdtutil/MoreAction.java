/*
 * Action labelled from the text bundle that calls addCriteria on its search frame each time it
 * fires.
 */
package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;

public class MoreAction extends AbstractAction {
	SearchFrame m_frame;

	public MoreAction( SearchFrame frame ) {
		super( ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("More") );
		m_frame = frame;
	}

	public void actionPerformed(ActionEvent e) {
		m_frame.addCriteria();
	}
}
