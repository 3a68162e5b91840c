/*
 * After the user confirms that unsaved edits will be lost, reloads a defect's fields for the same
 * defect id.
 */
package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

class RefreshAction extends AbstractAction {
    DefectDetail m_newDefectFrame;

    public RefreshAction(DefectDetail newDefectFrame) {
        super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Refresh"));
        m_newDefectFrame = newDefectFrame;
    }

    public void actionPerformed(ActionEvent e) {
	int opt = JOptionPane.showConfirmDialog(m_newDefectFrame, 
		ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Refresh_will_remove_any_unsaved_changes_to_this_defect"), 
		ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"), 
		JOptionPane.OK_CANCEL_OPTION);
	// Cancel and closing the confirm box both count as no, and the defect is left as it is.
	if (opt != JOptionPane.OK_OPTION) {
	    return;
	}
	// The fields for the defect type are rebuilt first, then filled again from the same defect id.
	m_newDefectFrame.updateFieldsForType(true);
	m_newDefectFrame.setValues(m_newDefectFrame.getDefectId(), true);
    }
}
