/*
 * Builds a new defect-detail frame for the main client window each time the action fires. The
 * frame is shown, registered with the main window, and then selected.
 */
package com.vallator.phdtclient;

import com.vallator.phdtutil.DefectDetail;
import com.vallator.phdtutil.PhDTUtil;
import com.vallator.phdtutil.PhTrace;

import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;

/**
 * Create and open a new DefectDetail frame.
 */
public class ViewDetailAction extends AbstractAction {
    PhDTClientMain m_main;
    
    public ViewDetailAction(PhDTClientMain main) {
        super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("View_Detail"));
        putValue(SHORT_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("View_Detail"));
        putValue(SMALL_ICON, PhDTUtil.createToolBarIcon("Defect.gif"));
        m_main = main;
    }

    public void actionPerformed(ActionEvent e) {
        try {
            // Any IOException from building this frame or from registering it drops to the handler
            // below.
            DefectDetail frame = new DefectDetail(m_main, -1, true);
            frame.setVisible(true);
            // If registration throws, the frame has already been made visible, so it stays on
            // screen without being registered.
            m_main.addFrame(frame);
            try {
                // A vetoed selection is ignored, so the frame stays open but unselected.
                frame.setSelected(true);
            } catch (PropertyVetoException ex) {};
        } catch (IOException ex) {
            // The failure is both traced and printed, and the user gets no dialog.
            PhTrace.trace(ex);
            ex.printStackTrace();
        }
    }
}
