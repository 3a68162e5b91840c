/*
 * Button labelled from the text bundle whose click runs a SendEmailAction built from the given
 * frame and component.
 */
package com.vallator.phdtutil;

import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;

class MailButton extends JButton {
	public MailButton( PhDTFrame frame, JComponent comp ) {
		super( ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Send_mail") );
		
		setAction( new SendEmailAction( frame, comp ) );
		setToolTipText("Send email to user");
	}
}
