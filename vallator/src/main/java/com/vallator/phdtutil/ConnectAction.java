/*
 * Toolbar or menu action that opens a connection dialog through the owning frame and then enables
 * or disables the frame's communication features according to the answer. The logon type given at
 * construction sets both the label and icon and how a click picks the kind of connection to ask
 * for.
 */
package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;

public class ConnectAction extends AbstractAction {
    PhDTFrame m_frame;
    PhDTFrame.LogonType m_logonType;
    
    public ConnectAction(PhDTFrame frame, PhDTFrame.LogonType logonType) {
	super();
	m_logonType = logonType;
	m_frame = frame;
	// Only ServerAndDatabase gets the database wording and icon; every other logon type,
	// JustDatabase included, is shown as connect to server.
	if (m_logonType == PhDTFrame.LogonType.ServerAndDatabase) {
	    putValue(NAME, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Connect_to_database"));
	    putValue(SHORT_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Connect_to_database"));
	    putValue(SMALL_ICON, PhDTUtil.createToolBarIcon("ConnectDB.gif"));
	} else {
	    putValue(NAME, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Connect_to_server"));
	    putValue(SHORT_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Connect_to_server"));
	    putValue(SMALL_ICON, PhDTUtil.createToolBarIcon("Connect.gif"));
	}
    }
    
    public void actionPerformed(ActionEvent e) {
	// A JustServer action always asks for JustServer; otherwise, if the frame is already logged on
	// to just the server, only the database is asked for, else both.
	PhDTFrame.LogonType type = PhDTFrame.LogonType.ServerAndDatabase;
	if (m_logonType == PhDTFrame.LogonType.JustServer) {
	    type = PhDTFrame.LogonType.JustServer;
	} else if (m_frame.getLogonStatus() == PhDTFrame.LogonType.JustServer) {
	    type = PhDTFrame.LogonType.JustDatabase;
	}
	m_frame.enableCommsRelatedStuff(m_frame.askConnection(type, false));
    }
}
