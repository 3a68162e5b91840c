package com.vallator.phdtclient;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * The Class DeleteActionAction defines the Action which deletes a Action
 * selected from the Action view window.
 */
@SuppressWarnings("serial")
class DeleteActionAction extends AbstractAction {

    /** The Action window. */
    ActionView m_actionView;

    /**
     * Instantiates a new delete Action action.
     *
     * @param actionView
     * the Action view window
     */
    public DeleteActionAction(ActionView actionView) {
        super("Delete");
        m_actionView = actionView;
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

        // Get the selected Action
        ActionIdObject obj = m_actionView.getSelectedAction();

        // If there is one and it is not a new one, then prompt to delete it
        if ((obj != null) && (obj.getId() >= 0)) {
            // A negative id marks an action not yet saved, so only stored actions reach this
            // prompt and the server is never sent a negative id.
            int opt = JOptionPane.showConfirmDialog(m_actionView,
                    MessageFormat.format("Delete action:\n{0}", obj.getActionName()),
                    ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"),
                    JOptionPane.YES_NO_OPTION);

            if (opt == JOptionPane.YES_OPTION) {

                // Send message to the server, read the reply
                long saveTxId;

                try {
                    // Every reply line is read with the id returned by this send. Reading stops
                    // only at a line starting with END, and each ERROR line before it shows its
                    // own dialog.
                    saveTxId = m_actionView.getFrame().sendToServer("DELETE,ACTION," + obj.getId());
                    String in = m_actionView.getFrame().readFromServer(saveTxId);
                    while (!in.startsWith("END")) {
                        if (in.startsWith("ERROR")) {
                            JOptionPane.showMessageDialog(m_actionView.getFrame(),
                                    MessageFormat.format("Count not delete action:\n{0}", obj.getActionName()),
                                    ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
                                            .getString("Warning"),
                                    JOptionPane.INFORMATION_MESSAGE);
                        }
                        in = m_actionView.getFrame().readFromServer(saveTxId);
                    }
                } catch (IOException ioe) {
                    // A send or read failure goes to the frame's handler; no delete message is
                    // shown.
                    m_actionView.getFrame().commsFailed(ioe);
                }
            }
        }
    }
}
