/*
 * A modal dialog that asks for a server and port inside a JOptionPane with Connect and Cancel
 * buttons. Button presses and window closing all arrive as value changes of the pane and are
 * handled by propertyChange, which validates the fields and hides the dialog only on valid input,
 * cancel or close. Validated text is kept in m_server and m_port, so getServer and getPort are
 * read after setVisible(true) returns. getServer gives null after cancel or close.
 */
package com.vallator.phdtutil;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class GetDatabaseDialog extends JDialog implements PropertyChangeListener
{
// Variables declaration
    private String m_port = null;
    private String m_server = null;

    private JTextField serverField;
    private JTextField portField;

    private JOptionPane optionPane;

    /**
     * The localized labels serve both as the option buttons and as the values compared in
     * propertyChange to tell which button was pressed.
     */
    private String btnString1 = java.util.ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Connect");
    private String btnString2 = java.util.ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Cancel");
// End of variables declaration

    public String getServer (){
        return m_server;
    }

    /**
     * Call after a successful validatePort. It leaves either an empty string, which gives the
     * default port, or a digits-only string such as "8080", which is parsed.
     */
    public int getPort(){
        if (m_port != null && m_port.length() == 0){
            return PhDTUtil.s_defaultPort;
        }
        return Integer.parseInt(m_port);
    }

    public GetDatabaseDialog(final java.awt.Frame aFrame, String title) {
        super(aFrame, true);
        initBasic( title, null);
        pack();
    }


    public GetDatabaseDialog(final java.awt.Frame aFrame, String title, String initStr) {
        super(aFrame, true);
        initBasic( title, initStr);
        pack();
    }

    private void initBasic (String title, String initStr){
        setTitle(title);

        serverField = new JTextField(10);
        portField = new JTextField(5);

        String msgString1 = java.util.ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Server_(name_or_IP_address):");
        String msgString2 = new StringBuilder().append(java.util.ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Port_(leave_blank_for_default_of_")).append(PhDTUtil.s_defaultPort).append("):").toString();
               // Message and input components alternate, so the pane stacks each label above its
               // text field.
               final Object[] array = {msgString1, serverField, msgString2, portField};

        Object[] options = {btnString1, btnString2};

        optionPane = new JOptionPane(array,
                                     JOptionPane.QUESTION_MESSAGE,
                                     JOptionPane.YES_NO_OPTION,
                                     null,
                                     options,
                                     options[0]);

        setContentPane(optionPane);

        // Closing with the window button does not hide the dialog directly. It posts CLOSED_OPTION
        // to the pane, so propertyChange handles it like any other choice.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                optionPane.setValue(new Integer(JOptionPane.CLOSED_OPTION));
            }
        });

        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent ce) {
                // Puts the cursor in the server field each time the dialog appears.
                serverField.requestFocusInWindow();
            }
        });

        optionPane.addPropertyChangeListener(this);
    }

    /** This method handles value changes of the option pane. */
    public void propertyChange(java.beans.PropertyChangeEvent e) {
        String prop = e.getPropertyName();

        if (isVisible()
            && (e.getSource() == optionPane)
            && (JOptionPane.VALUE_PROPERTY.equals(prop) ||
                JOptionPane.INPUT_VALUE_PROPERTY.equals(prop))) {
            Object value = optionPane.getValue();

            if (value == JOptionPane.UNINITIALIZED_VALUE) {
                return;
            }
            // Resets the pane's value so that pressing the same button again counts as a new
            // change. Without it, a second Connect after an error would fire no event.
            optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);

            if (btnString1.equals(value)) {
                // Both validators also store the cleaned text. On failure the server check is
                // reported before the port check, and the dialog stays open.
                if(validateServer() && validatePort()){                    
                    clearAndHide();
                }
                else if (!validateServer()){
                    serverField.selectAll();

                    JOptionPane.showMessageDialog(
                            this,
                            java.util.ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Please_enter_a_valid_server_machine_name_(either_a_network_name_or_an_IP_address)"),
                            java.util.ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Invalid_Server_Name"),
                            JOptionPane.ERROR_MESSAGE);

                    serverField.requestFocusInWindow();
                }
                else if(!validatePort()){
                    portField.selectAll();

                    JOptionPane.showMessageDialog(
                            this,
                            java.util.ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Please_enter_a_valid_port_(or_leave_blank_to_use_default)"),
                            java.util.ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Invalid_Server_port"),
                            JOptionPane.ERROR_MESSAGE);

                    portField.requestFocusInWindow();
                }
            }
            else if (btnString2.equals(value)) {
                // A null server marks the dialog as cancelled for whoever reads getServer.
                m_server = null;
                clearAndHide();
            }
            else if ((value instanceof Integer) && (((Integer)value).intValue() == JOptionPane.CLOSED_OPTION)){
                m_server = null;
                clearAndHide();
            }
        }
    }


    /** This method clears the dialog and hides it. */
    public void clearAndHide() {
        if (portField != null){
            // Only the text fields are cleared; m_server and m_port keep their values for reading
            // after the dialog hides.
            portField.setText(null);
        }
        if (serverField != null){
            serverField.setText(null);
        }
        setVisible(false);
    }

    public boolean validateServer(){
        // Accepts one run of non-whitespace characters with optional whitespace around it, then
        // strips that whitespace. So " db01 " becomes "db01", while "db 01" or blank input leaves
        // m_server null and returns false.
        m_server = serverField.getText();

        if (  (m_server == null)
            ||(m_server.length() == 0)
            ||(!m_server.matches("\\s*\\S+\\s*")) //Checks that string is a single run of non-space characters
           ){
            m_server = null;
            return false;
        }
        m_server = m_server.replaceAll("\\s","");
        
        return true;
    }

    public boolean validatePort(){
        m_port = portField.getText();

        // A blank port is accepted; getPort() then gives the default
        if (m_port != null && m_port.trim().length() == 0){
            m_port = "";
            return true;
        }
        // Digits with surrounding spaces are accepted and trimmed, so " 5432 " is stored as
        // "5432". Anything else, such as "54a", sets m_port to null and returns false.
        if (  (m_port == null)
            ||(m_port.length() == 0)
            ||(!m_port.matches("\\s*\\d+\\s*")) //Checks that string is digits, optionally surrounded by spaces
           ){
            m_port = null;
            return false;
        }
        m_port = m_port.replaceAll("\\s","");
        
        return true;
    }

}
