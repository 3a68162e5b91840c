/*
 * Modal logon dialog built on a JOptionPane that asks either for the server and port only, or for
 * the server, port, database, user name and password plus two checkboxes. Pressing Connect, or
 * Enter in the server field, runs the validators, which store cleaned values in the m_ fields that
 * the getters return. The dialog hides only when every check needed for its logon type passes.
 * Cancel or the window close button clears the fields and hides it, leaving getServer null.
 */
package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class UserLogon extends JDialog implements ActionListener,
        PropertyChangeListener {

	/**
	 * These hold the values from the last Connect attempt; each validator sets its field to null
	 * when its check fails.
	 */
	private String m_userName = null;
	private String m_userPassword = null;
	private String m_port = null;
	private String m_database = null;
	private String m_server = null;

	private JTextField userNameField;
	private JPasswordField userPasswordField;
	private JTextField databaseField;
	private JTextField serverField;
	private JTextField portField;
	private JCheckBox m_savePassword;
	private JCheckBox m_autoLogon;
	private PhDTFrame.LogonType m_logonType;
	
	
	public String getDatabase() {
		return m_database;
	}

	/**
	 * A blank port means the default. Other text has passed validatePort as digits only, but a
	 * digit string too large for an int makes parseInt throw.
	 */
	public int getPort() {
		if (null == m_port || 0 == m_port.length())
			return PhDTUtil.s_defaultPort;
		return Integer.parseInt(m_port);
	}

	public String getServer() {
		return m_server;
	}

	public String getUserName() {
		return m_userName;
	}

	public String getPassword() {
		return m_userPassword;
	}

	/**
	 * Checkbox states are read live and are not reset by clearAndHide.
	 */
	public boolean getSavePassword() {
		return m_savePassword.isSelected();
	}

	public boolean getAutoLogon() {
		return m_autoLogon.isSelected();
	}

	private JOptionPane optionPane;
	
	private String btnString1 = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Connect");
	private String btnString2 = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Cancel");
	
	/** Creates the dialog: just server and port, or all the details of a logon. */
	public UserLogon(PhDTFrame aFrame, PhDTFrame.LogonType logonType, String title, String server, String port,
			String database, String userName, String password, boolean savePassword, boolean autoLogon) {
		super(aFrame, true);
		m_logonType = logonType;
		setTitle(title);
		ResourceBundle bundle = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources");
		serverField = new JTextField(server, 10);
		portField = new JTextField(port, 5);
		databaseField = new JTextField(database, 10);
		userNameField = new JTextField(userName, 10);
		userPasswordField = new JPasswordField(password, 10);
		m_savePassword = new JCheckBox(bundle.getString("Save_password"), savePassword);
		m_autoLogon = new JCheckBox(bundle.getString("Auto_logon"), autoLogon);

		String msgString2 = java.text.MessageFormat.format(bundle.getString("Port_(leave_blank_for_default_of_{0}):"), PhDTUtil.s_defaultPort);
		Object[] array;
		// JustServer shows only the server and port rows; any other type adds the database, name
		// and password rows and the two checkboxes.
		if (logonType == PhDTFrame.LogonType.JustServer)
			array = new Object[] { bundle.getString("Server_(name_or_IP_address):"), serverField, msgString2, portField };
		else
			array = new Object[] { bundle.getString("Server_(name_or_IP_address):"), serverField, msgString2, portField,
					bundle.getString("Enter_database_name"), databaseField, bundle.getString("Name"), userNameField,
					bundle.getString("Password"), userPasswordField, m_savePassword, m_autoLogon };
	
		Object[] options = { btnString1, btnString2 };

		optionPane = new JOptionPane(array, JOptionPane.QUESTION_MESSAGE,
				JOptionPane.YES_NO_OPTION, null, options, options[0]);

		setContentPane(optionPane);

		// Closing the window is routed through the option pane as CLOSED_OPTION, so propertyChange
		// handles it like Cancel.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				optionPane.setValue(new Integer(JOptionPane.CLOSED_OPTION));
			}
		});

		addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent ce) {
				serverField.requestFocusInWindow();
			}
		});

		// Enter in the server field is treated as pressing Connect.
		serverField.addActionListener(this);

		optionPane.addPropertyChangeListener(this);
		pack();
	}

	/** This method handles events from the text field. */
	public void actionPerformed(ActionEvent e) {
		optionPane.setValue(btnString1);
	}

	/** Check the validity of the text field. */
    public String validateText(String text) {
        // Only null or empty text yields a message; anything else returns null.
        if ((text == null) || (text.length() == 0)) {
        	return ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Need_to_give_at_least_one_character_in_name");
        }

        // the text is valid.
        return null;
    }
	/**
	 * This method reacts to state changes in the option pane.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		String prop = e.getPropertyName();

		// Only value changes from this pane are handled, and only while the dialog is shown.
		if (isVisible() && (e.getSource() == optionPane)
				&& (JOptionPane.VALUE_PROPERTY.equals(prop) || JOptionPane.INPUT_VALUE_PROPERTY
						.equals(prop))) {
			Object value = optionPane.getValue();

			if (value == JOptionPane.UNINITIALIZED_VALUE) {
				// ignore reset
				return;
			}

			// Reset the JOptionPane's value.
			// If you don't do this, then if the user
			// presses the same button next time, no
			// property change event will be fired.
			optionPane.setValue(
					JOptionPane.UNINITIALIZED_VALUE);

			// The validators run left to right and stop at the first failure. In JustServer mode
			// the database, name and password are never checked, so their getters return null. The
			// else-if branches run the server and port checks again to choose which message to
			// show.
			if (btnString1.equals(value)) {
				// Connect button clicked
				if (validateServer() && validatePort() && (m_logonType == PhDTFrame.LogonType.JustServer
						|| (validateDatabase() && validateUserName() && validateUserPassword())))
					setVisible(false);
				else if(!validateServer()) {
					serverField.selectAll();
					JOptionPane.showMessageDialog(UserLogon.this,
							ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Please_enter_a_valid_server_machine_name_(either_a_network_name_or_an_IP_address)"),
							ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Invalid_Server_Name"),
							JOptionPane.ERROR_MESSAGE);
					serverField.requestFocusInWindow();
				}
				else if (!validatePort()) {			
					portField.selectAll();
					JOptionPane.showMessageDialog(UserLogon.this,
							ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Please_enter_a_valid_port_(or_leave_blank_to_use_default)"),
							ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Invalid_Server_port"),
							JOptionPane.ERROR_MESSAGE);
					portField.requestFocusInWindow();
				}
				else
					JOptionPane.showMessageDialog(UserLogon.this, validateText(null));
			}
			else if (btnString2.equals (value)) {
				clearAndHide();
			} else { // user closed dialog
				// Any other value is acted on only if it is the CLOSED_OPTION set by the window
				// listener.
				if (value instanceof Integer
					&& ((Integer) value).intValue() == JOptionPane.CLOSED_OPTION)
					clearAndHide();
			}
		}
	}

	/** This method clears the dialog and hides it. */
	public void clearAndHide() {
		// Only m_server is cleared here; the other m_ fields keep their last values.
		m_server = null;
		if (null != userPasswordField)
			userPasswordField.setText(null);
		if (null != userNameField)
			userNameField.setText(null);
		if (null != portField)
			portField.setText(null);
		if (null != databaseField)
			databaseField.setText(null);
		setVisible(false);
	}
	
	public boolean validateUserName() {
		m_userName = userNameField.getText();
		// The text must be one run of non-space characters with optional spaces around it. " bob "
		// becomes bob, while an empty name or "bob smith" fails.
		if (null == m_userName || 0 == m_userName.length() || !m_userName.matches("\\s*\\S+\\s*")) {
			m_userName = null;
			return false;
		}
		m_userName = m_userName.replaceAll("\\s", "");
		return true;
	}
	
	public boolean validateUserPassword() {
		// Same rule as the user name: a password with an inner space is rejected, and outer spaces
		// are dropped.
		m_userPassword = new String(userPasswordField.getPassword());
		if (null == m_userPassword || 0 == m_userPassword.length() || !m_userPassword.matches("\\s*\\S+\\s*")) {
			m_userPassword = null;
			return false;
		}
		m_userPassword = m_userPassword.replaceAll("\\s", "");
		return true;
	}
	
	public boolean validatePort() {
		m_port = portField.getText();
		// Blank or all-space text is valid and stored as empty, which getPort turns into the
		// default. " 8080 " becomes 8080, and 80a fails.
		if (0 == m_port.trim().length()) {
			m_port = "";
			return true;
		}
		if (!m_port.matches("\\s*\\d+\\s*")) {
			m_port = null;
			return false;
		}
		m_port = m_port.replaceAll("\\s", "");
		return true;
	}
	
	public boolean validateServer() {
		m_server = serverField.getText();
		// Empty or all-space text fails because at least one non-space character is required; a
		// value that passes is trimmed.
		if (null == m_server || !m_server.matches("\\s*\\S+\\s*")) {
			m_server = null;
			return false;
		}
		m_server = m_server.trim();
		return true;
	}

	public boolean validateDatabase() {
		m_database = databaseField.getText();
		// Same rule as the server, so a database name cannot contain inner spaces.
		if (null == m_database || 0 == m_database.length() || !m_database.matches("\\s*\\S+\\s*")) {
			m_database = null;
			return false;
		}
		m_database = m_database.trim();
		return true;
	}
}
