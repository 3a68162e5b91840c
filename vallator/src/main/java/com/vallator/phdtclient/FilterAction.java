package com.vallator.phdtclient;

import com.vallator.phdtutil.PhDTFrame;
import com.vallator.phdtutil.PhDTUtil;

import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;

/**
 * The Class FilterAction defines the Action that opens the Filter view window.
 */
@SuppressWarnings("serial")
class FilterAction extends AbstractAction {

    /** The main frame. */
    PhDTFrame m_main;

    /**
     * Instantiates a new filter action.
     *
     * @param main
     * the main frame
     */
    public FilterAction(PhDTFrame main) {
        // Set the label for the action
        super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Filters"));

        // Add tooltip text to the action object
        putValue(SHORT_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Filters"));

        // Add the icon to the action object
        putValue(SMALL_ICON, PhDTUtil.createToolBarIcon("Filter.gif"));

        // The action is shown with the text under the "Filters" key as both its label and its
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

        // Try to create the filter window
        FilterView frame = new FilterView(m_main);

        // Add some help for the user
        m_main.addHintFor(frame,
                ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Filters_are_used_for_searching_and_actions"));

        // Turn the help on
        m_main.enableHints(frame);

        // Make sure it is visible
        frame.setVisible(true);

        // Add the frame to the desktop
        try {
            // The hint is registered and switched on before the frame is shown and added. An
            // IOException from addFrame is ignored, and the frame is still selected below.
            m_main.addFrame(frame);
        } catch (IOException ex) {
            // Do nothing
        }

        // Make it the active frame on the desktop
        try {
            // A listener can veto selection. A veto leaves the filter window open but not active.
            frame.setSelected(true);
        } catch (PropertyVetoException ex) {
            // Do nothing
        }
    }
}
