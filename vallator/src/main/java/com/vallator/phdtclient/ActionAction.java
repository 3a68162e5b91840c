package com.vallator.phdtclient;

import com.vallator.phdtutil.PhDTFrame;
import com.vallator.phdtutil.PhDTUtil;

import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;

/**
 * The Class ActionAction defines the Action which opens up the Action view
 * window.
 */
@SuppressWarnings("serial")
class ActionAction extends AbstractAction {

    /** The Main client frame. */
    PhDTFrame m_main;

    /**
     * Instantiates a new action action.
     *
     * @param main
     * the main frame
     */
    public ActionAction(PhDTFrame main) {
        // Set the label for the action
        super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Action"));

        // Add tooltip text to the action object
        putValue(SHORT_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Action"));

        // Add the icon to the action object
        putValue(SMALL_ICON, PhDTUtil.createToolBarIcon("Action.gif"));

        // The action is shown with the text under the "Action" key as both its label and its
        // tooltip.
        m_main = main;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * java.awt.event.ActionListener#actionPerformed(java.awt.event.
     * ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        // Try to create the Actions window
        ActionView frame = new ActionView(m_main);

        // Make sure it is visible
        frame.setVisible(true);

        // Add it to the Main frame
        try {
            // The window is made visible before it is added. An IOException from addFrame is
            // ignored, and selection below is still tried.
            m_main.addFrame(frame);
        } catch (IOException ex) {
            // Do nothing
        }

        // Make sure it is the active panel
        try {
            // A listener can veto selection. A veto leaves the window open but not active.
            frame.setSelected(true);
        } catch (PropertyVetoException ex) {
            // Do nothing
        }
    }
}
