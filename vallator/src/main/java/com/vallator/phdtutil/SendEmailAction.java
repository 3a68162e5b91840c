/*
 * Opens a mail link for the value shown in a component. The value is decoded, and if it parses as
 * an integer it is treated as a user id and replaced by that user's email address; otherwise the
 * text itself is used as the address. The bundle's mailto text is prefixed and the result is
 * handed to BrowserControl.displayURL.
 */
package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

class SendEmailAction extends AbstractAction
{
	JComponent m_comp;
	PhDTFrame m_main;
	
	public SendEmailAction(PhDTFrame frame, JComponent comp)
	{
		 m_main = frame;
		 m_comp = comp;
		 putValue(SMALL_ICON, PhDTUtil.createToolBarIcon("Mail.gif"));
	}

	public void actionPerformed(ActionEvent e) 
	{
		String url = PhDTUtil.extractAfterTransmission(m_main.getUtils().getValueFromComponent(m_comp));
		int userId = -1;
		String userName = "";
		try
		{
			// A numeric value with no matching user leaves userName as "", so the link carries
			// only the prefix.
			userId = Integer.parseInt(url);
			ArrayList<UserObject> users = m_main.getUtils().getUserObjects(m_main);
			for (UserObject user : users)
			{
				if (user.getId() == userId)
				{
					userName = user.getEmailAddress();
					break;
				}
			}
		}
		catch (NumberFormatException nfe)
		{ 
			// Text that is not a number is taken as an email address as it stands.
			userName = url;
		}

		//	Send an email here
		BrowserControl.displayURL(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("mailto:") + userName);

	}
}
