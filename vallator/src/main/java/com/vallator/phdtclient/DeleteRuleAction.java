package com.vallator.phdtclient;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * The Class DeleteRuleAction defines the Action which deletes a Rule selected
 * from the Rules view window.
 */
@SuppressWarnings("serial")
class DeleteRuleAction extends AbstractAction {

    /** The Rules window. */
    RulesView m_ruleView;

    /**
     * Instantiates a new delete rule action.
     *
     * @param view
     * the rule view
     */
    public DeleteRuleAction(RulesView view) {
        // The label is fixed text and is not taken from the resource bundle.
        super("Delete");
        m_ruleView = view;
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

        // Get the selected rule
        RuleIdObject obj = m_ruleView.getSelectedRule();

        // If there is one and it is not a new one, then prompt to delete it
        if ((obj != null) && (obj.getId() >= 0)) {
            // The prompt appears only for a selected rule whose id is zero or above. A negative id
            // sends nothing to the server.
            int opt = JOptionPane.showConfirmDialog(m_ruleView,
                    MessageFormat.format("Delete rule:\n{0}", obj.getRuleName()),
                    ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"),
                    JOptionPane.YES_NO_OPTION);

            if (opt == JOptionPane.YES_OPTION) {

                // Send message to the server, read the reply
                long saveTxId;

                // An IOException from sending or reading ends the exchange, and the user sees no
                // message.
                try {
                    // The request for id 12 is "DELETE,RULE,12". Replies are read using the
                    // transaction id returned by the send.
                    saveTxId = m_ruleView.getFrame().sendToServer("DELETE,RULE," + obj.getId());
                    String in = m_ruleView.getFrame().readFromServer(saveTxId);
                    // Replies are read until one starts with "END". An "ERROR" reply shows a
                    // message, and reading carries on after it.
                    while (!in.startsWith("END")) {
                        in = m_ruleView.getFrame().readFromServer(saveTxId);

                        if (in.startsWith("ERROR")) {
                            JOptionPane.showMessageDialog(m_ruleView.getFrame(),
                                    MessageFormat.format("Count not delete rule:\n{0}", obj.getRuleName()),
                                    ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
                                            .getString("Warning"),
                                    JOptionPane.INFORMATION_MESSAGE);
                        }
                    }
                } catch (IOException ioe) {
                    // Do nothing
                }
            }
        }
    }
}
