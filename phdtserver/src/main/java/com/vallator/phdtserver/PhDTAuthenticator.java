/*
 * Supplies mail credentials on request. The direction fixed at construction picks the INI_EMAIL_IN
 * or INI_EMAIL_OUT user and password, which are read from the main object's properties each time
 * they are asked for.
 */
package com.vallator.phdtserver;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

class  PhDTAuthenticator extends Authenticator {
	PhDTMain m_main;
	EmailControl.EmailDirection m_direction;
	public PhDTAuthenticator (PhDTMain main, EmailControl.EmailDirection direction) {
		m_main = main; m_direction = direction;
	}
    protected PasswordAuthentication getPasswordAuthentication() {
    	String user=null, pass=null;
    	if (m_direction == EmailControl.EmailDirection.EmailIn) {
    		user = m_main.getProperty("INI_EMAIL_IN_USER");
    		pass = m_main.getProperty("INI_EMAIL_IN_PASS");
    	} else {
    		user = m_main.getProperty("INI_EMAIL_OUT_USER");
    		pass = m_main.getProperty("INI_EMAIL_OUT_PASS");
    	}
        return new PasswordAuthentication(user,pass);
    }

}
