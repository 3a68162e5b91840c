package com.vallator.phdtserver;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.vallator.phdtserver.ServerTestHelper.Client;

/**
 * The server's own jobs each minute: actions run on a timer or after a change, mail sent through the SMTP
 * server of the settings, and mail read from the POP3 inbox becoming defects. A mail server on this machine
 * stands in for the real one.
 */
public class MailAndTimedActionTest
{
    static GreenMail s_mail;
    static Client s_admin;

    @BeforeClass
    public static void start() throws Exception
    {
	s_mail = new GreenMail(new ServerSetup[] {new ServerSetup(25, "127.0.0.1", "smtp"), new ServerSetup(110, "127.0.0.1", "pop3")});
	s_mail.start();
	s_mail.setUser("user@localhost.localdomain", "user@localhost.localdomain", "changeme");
	ServerTestHelper.startServer();
	s_admin = new Client(ServerTestHelper.s_port);
	s_admin.ask("CREATE,DATABASE,maildb");
	s_admin.logon("maildb", "Admin", "password");
	s_admin.ask("SETOPTION,INI_EMAIL_IN_DEFAULT_DB,maildb");
    }

    @AfterClass
    public static void stop() throws Exception
    {
	s_admin.close();
	s_mail.stop();
    }

    static String waitForRow(String search, long millis) throws Exception
    {
	for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(2000))
	{
	    ArrayList<String> rows = s_admin.ask("LIST,DEFECTS," + search);
	    if (rows.size() > 1)
		return rows.get(1);
	}
	return null;
    }

    @Test
    public void changesAndTimersRunActionsThatMailAndAlterDefectsAndMailBecomesDefects() throws Exception
    {
	// mailed when any field of a defect changes
	s_admin.ask("CREATE,ACTION,Tell,On%20change,1,-1,null,null,true,true,false,,false,true,"
		    + "email,watcher%40localhost,Defect%20$DEFECT_ID%20changed,Have%20a%20look,field,-1,changed,null");
	// every minute, open defects become fixed
	ArrayList<String> reply = s_admin.ask("CREATE,FILTER,Open,Open%20ones,1,false,,,false,5,=,1,");
	String filter = reply.get(1).substring("FILTERID=".length());
	s_admin.ask("CREATE,ACTION,Fix,Each%20minute,1," + filter + ",1%40min,now,true,false,false,,false,true,field,5,=,2");

	reply = s_admin.ask("CREATE,DEFECT,1,id2=Timed,id3=1,id5=1");
	String number = reply.get(reply.size() - 1).substring(9);
	String row = s_admin.ask("LIST,DEFECTS,number,=," + number).get(1);
	s_admin.ask("UPDATE,DEFECT,1," + row.substring(row.indexOf("lastupdate=") + 11) + ",id1=" + number + ",id2=Timed%20and%20changed");

	GreenMailUtil.sendTextEmail("user@localhost.localdomain", "reporter@localhost", "Printer on fire", "It burns",
				    new ServerSetup(25, "127.0.0.1", "smtp"));

	// subject and body both go to field 2 (the default field of the settings), one of them wins
	assertTrue(waitForRow("id2,like,fire,OR,id2,like,burns", 150000) != null);
	assertTrue(s_mail.waitForIncomingEmail(150000, 2));
	boolean told = false;
	for (javax.mail.internet.MimeMessage m : s_mail.getReceivedMessages())
	    told |= m.getSubject().equals("Defect " + number + " changed") && GreenMailUtil.getAddressList(m.getAllRecipients()).equals("watcher@localhost");
	assertTrue(told);
	assertTrue(waitForRow("number,=," + number + ",AND,id5,=,2", 150000) != null);
    }
}
