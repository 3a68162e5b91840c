/*
 * Cancel action for a DefectDetail internal frame. It closes the frame and, only after the close
 * succeeds, hands each field display object back through
 * FieldDisplayObject.returnFieldDisplayObject and empties the list it shares with the caller.
 */
package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;

class CancelDefectAction extends AbstractAction {

    PhDTFrame m_main;
    DefectDetail m_newDefectFrame;
    ArrayList<FieldDisplayObject> m_fields;

    public CancelDefectAction(DefectDetail newDefectFrame, PhDTFrame main,
            ArrayList<FieldDisplayObject> fields) {
        super(ResourceBundle.getBundle(
                "com/vallator/phdtutil/TextResources").getString("Cancel"));
        m_main = main;
        m_fields = fields;
        m_newDefectFrame = newDefectFrame;
    }

    public void actionPerformed(ActionEvent e) {

        // the close prompt may save what the window shows, or keep it open with its fields
        try {
            m_newDefectFrame.setClosed(true);
        } catch (PropertyVetoException pve) {
            return;
        }

        try {


            for (FieldDisplayObject o : m_fields) {
                FieldDisplayObject.returnFieldDisplayObject(o);
            }
            // Emptying the shared list means a later call iterates nothing, so the same objects
            // are not handed back twice.
            m_fields.clear();

        } catch (Exception ex) {
        }

    }
}
