package com.vallator.phdtutil;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginDialog extends JDialog implements ActionListener,
        PropertyChangeListener {

	private String m_userName = null;
	private String m_userPassword = null;
	private String m_port = null;
	private String m_database = null;

	private JTextField userNameField;
	private JPasswordField userPasswordField;
	private JTextField databaseField;
	private JTextField serverField;
	private JTextField portField;
	JButton m_expand;
	
	
	public String getDatabase() {
		return m_database;
	}

	public int getPort() {
		return Integer.parseInt(m_port);
	}

	private JOptionPane optionPane;
	
	private String btnString1 = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Connect");
	private String btnString2 = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Cancel");
	
	/** Creates the reusable dialog. */
	public LoginDialog(Frame aFrame, String title) {
		super(aFrame, true);
		initBasic(title, null);
		pack();
	}

	public LoginDialog( Frame aFrame, String title, String initStr ) {
		super(aFrame, true);
		initBasic(title, initStr);
		pack();
	}
	
	private void initBasic(String title, String initStr) {
		setTitle(title);
		userNameField = new JTextField(10);
		if (null != initStr && 0 != initStr.length())
			databaseField.setText(initStr);
		userPasswordField = new JPasswordField(10);
		m_expand = new JButton(new ExpandAction());
		
		String msgString1 = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Name");
		String msgString2 = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Password");
		Object[] array = { msgString1, userNameField, msgString2, userPasswordField, m_expand};
	
		Object[] options = { btnString1, btnString2 };

		optionPane = new JOptionPane(array, JOptionPane.QUESTION_MESSAGE,
				JOptionPane.YES_NO_OPTION, null, options, options[0]);

		setContentPane(optionPane);

		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				optionPane.setValue(new Integer(JOptionPane.CLOSED_OPTION));
			}
		});

		addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent ce) {
				userNameField.requestFocusInWindow();
			}
		});

		optionPane.addPropertyChangeListener(this);
	}
	
	private void initAdvanced(String title, String initStr) {
		setTitle(title);
		databaseField = new JTextField(10);
		portField = new JTextField(10);
		if (null != initStr && 0 != initStr.length())
			databaseField.setText(initStr);
		m_expand = new JButton(new ContractAction());

    	String msgString1 = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Name");
    	String msgString2 = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Password");
    	String msgString3 = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Server");
    	String msgString4 = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Port");
		Object[] array = { msgString1, userNameField, msgString2, userPasswordField, m_expand, msgString3, databaseField, msgString4, portField};
		
		Object[] options = { btnString1, btnString2 };

		optionPane = new JOptionPane(array, JOptionPane.QUESTION_MESSAGE,
				JOptionPane.YES_NO_OPTION, null, options, options[0]);

		setContentPane(optionPane);

		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				optionPane.setValue(new Integer(JOptionPane.CLOSED_OPTION));
			}
		});

		addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent ce) {
				databaseField.requestFocusInWindow();
			}
		});

		databaseField.addActionListener(this);

		optionPane.addPropertyChangeListener(this);
	}

	/** This method handles events from the text field. */
	public void actionPerformed(ActionEvent e) {
		optionPane.setValue(btnString1);
	}

	/** Check the validity of the text field. */
    public String validateText(String text) {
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

			if (btnString1.equals(value)) {
				// Connect button clicked
				if (validateDatabase() && validatePort())
					clearAndHide();
				else if(!validateDatabase()) {
					databaseField.selectAll();
					JOptionPane.showMessageDialog(LoginDialog.this,
							ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Please_enter_a_valid_server_machine_name_(either_a_network_name_or_an_IP_address)"),
							ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Invalid_Server_Name"),
							JOptionPane.ERROR_MESSAGE);
					databaseField.requestFocusInWindow();
				}
				else if (!validatePort()) {			
					portField.selectAll();
					JOptionPane.showMessageDialog(LoginDialog.this,
							ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Please_enter_a_valid_port_(or_leave_blank_to_use_default)"),
							ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Invalid_Server_port"),
							JOptionPane.ERROR_MESSAGE);
					portField.requestFocusInWindow();
				}
			}
			else if (btnString2.equals (value)) {
				clearAndHide();
			} else { // user closed dialog
				if (value instanceof Integer
					&& ((Integer) value).intValue() == JOptionPane.CLOSED_OPTION)
					clearAndHide();
			}
		}
	}

	/** This method clears the dialog and hides it. */
	public void clearAndHide() {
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
		if (null == m_userName || 0 == m_userName.length() || !m_userName.matches("\\s*\\S+\\s*")) {
			m_userName = null;
			return false;
		}
		m_userName = m_userName.replaceAll("\\s", "");
		return true;
	}
	
	public boolean validateUserPassword() {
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
		if (null == m_port || 0 == m_port.length() || !m_port.matches("\\s*\\d+\\s*")) {
			m_port = null;
			return false;
		}
		m_port = m_port.replaceAll("\\s", "");
		return true;
	}
	
	public boolean validateDatabase() {
		m_database = databaseField.getText();
		if (null == m_database || 0 == m_database.length() || !m_database.matches("\\s*\\S+\\s*")) {
			m_database = null;
			return false;
		}
		m_database = m_database.trim();
		return true;
	}

	class ExpandAction extends AbstractAction {
		public ExpandAction() {
			super();
	    	putValue(Action.NAME, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Advanced_>>"));
			putValue(Action.LONG_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Advanced_Options"));
			putValue(Action.SHORT_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("advanced"));
		}

		public void actionPerformed(ActionEvent e) {
			initAdvanced( ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("title"), null );
			pack();
		}
	}
	
	class ContractAction extends AbstractAction {
		public ContractAction() {
			super();
	    	putValue(Action.NAME, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Basic_<<"));
			putValue(Action.LONG_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Basic_Options"));
			putValue(Action.SHORT_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("basic"));
		}

		public void actionPerformed(ActionEvent e) {
			initBasic( ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("title"), null );
			pack();
		}
	}
}
