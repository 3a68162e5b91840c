/*
 * Opens a fresh history view on each action event. The view is shown, registered with the main
 * window, and then selected.
 */
package com.vallator.phdtclient;

import com.vallator.phdtutil.PhDTUtil;

import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;

/**
 * Create and open a new view of the Defect History list.
 */
public class ViewHistoryAction extends AbstractAction {
    PhDTClientMain m_main;

    public ViewHistoryAction(PhDTClientMain main) {
        super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("History"));
        putValue(SHORT_DESCRIPTION, 
            ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("View_History"));
        putValue(SMALL_ICON, PhDTUtil.createToolBarIcon("History.gif"));
        m_main = main;
    }

    public void actionPerformed(ActionEvent e) {
        HistoryView frame = new HistoryView(m_main);
        frame.setVisible(true);
        try { 
            // An IOException here is silently ignored, so the view stays visible and selection is
            // still attempted.
            m_main.addFrame(frame);
        } catch (IOException ex) {};
        try {
            // A vetoed selection is ignored, and the view stays open but unselected.
            frame.setSelected(true);
        } catch (PropertyVetoException ex) {};
    }
}
