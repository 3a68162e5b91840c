/*
 * Action labelled from the text bundle that sends LOGOFF through the main frame and then disables
 * its communication controls; if the send throws IOException, the disabling is skipped.
 */
package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;

public class LogoffAction extends AbstractAction {
	PhDTFrame m_frame;

	public LogoffAction(PhDTFrame frame) {
		super( ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Logoff") );
		m_frame = frame;
	}

	public void actionPerformed(ActionEvent e) {
		try {
			m_frame.sendToServer("LOGOFF");
			m_frame.enableCommsRelatedStuff(false);
		} catch ( IOException ex ) {}
	}


}
