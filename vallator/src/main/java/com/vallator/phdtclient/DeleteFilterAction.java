package com.vallator.phdtclient;

import com.vallator.phdtutil.FilterIdObject;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * The Class DeleteFilterAction defines the Action which deletes a filter
 * selected from the Filter view window.
 */
@SuppressWarnings("serial")
class DeleteFilterAction extends AbstractAction {

    /** The Filter window. */
    FilterView m_filterView;

    /**
     * Instantiates a new delete filter action.
     *
     * @param view
     * the filter view
     */
    public DeleteFilterAction(FilterView view) {
        super("Delete");
        m_filterView = view;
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

        // Find out which filter is selected
        FilterIdObject obj = m_filterView.getSelectedFilter();

        // If there is one and it is not a new one, then prompt to delete it
        if ((obj != null) && (obj.getId() >= 0)) {
            int opt = JOptionPane.showConfirmDialog(m_filterView,
                    MessageFormat.format("Delete filter:\n{0}", obj.getFilterName()),
                    ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"),
                    JOptionPane.YES_NO_OPTION);

            if (opt == JOptionPane.YES_OPTION) {
                // Send message to the server, read the reply
                long saveTxId;

                try {
                    // The confirm guard above means only filters with a non-negative id are sent.
                    // The reply is read by the transaction id from this send until a line starting
                    // with END.
                    saveTxId = m_filterView.getFrame().sendToServer("DELETE,FILTER," + obj.getId());
                    String in = m_filterView.getFrame().readFromServer(saveTxId);
                    while (!in.startsWith("END")) {
                        if (in.startsWith("ERROR")) {
                            // This shows one dialog per ERROR line, so a reply with several ERROR
                            // lines shows several dialogs.
                            JOptionPane.showMessageDialog(m_filterView.getFrame(),
                                    MessageFormat.format("Count not delete filter:\n{0}", obj.getFilterName()),
                                    ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
                                            .getString("Warning"),
                                    JOptionPane.INFORMATION_MESSAGE);
                        }
                        in = m_filterView.getFrame().readFromServer(saveTxId);
                    }
                } catch (IOException ioe) {
                    // On an IOException the read loop is abandoned and the frame's comms handler
                    // takes over.
                    m_filterView.getFrame().commsFailed(ioe);
                }
            }
        }
    }
}
