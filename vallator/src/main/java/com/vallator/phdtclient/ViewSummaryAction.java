/*
 * Opens a fresh summary view on each action event. The view is shown, then registered through the
 * main window's summary-specific method rather than the generic frame one, and then selected.
 */
package com.vallator.phdtclient;

import com.vallator.phdtutil.PhDTUtil;
import com.vallator.phdtutil.SummaryView;

import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;

public class ViewSummaryAction extends AbstractAction {
    PhDTClientMain m_main;

    public ViewSummaryAction(PhDTClientMain main) {
        super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("View_Summary"));
        putValue(SHORT_DESCRIPTION, 
            ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("View_Summary"));
        putValue(SMALL_ICON, PhDTUtil.createToolBarIcon("Summary.gif"));
        m_main = main;
    }

    public void actionPerformed(ActionEvent e) {
        SummaryView frame = new SummaryView(m_main);
        frame.setVisible(true);
        try { 
            // An IOException from registration is silently ignored, so the view remains visible
            // and selection still runs.
            m_main.addSummary(frame);
        } catch (IOException ex) {};
        try {
            // A veto leaves the view open but unselected.
            frame.setSelected(true);
        } catch (PropertyVetoException ex) {};
    }
}
