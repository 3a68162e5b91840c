package com.vallator.phdtserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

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
	// The POP3 check at the end of the last test logs on with this user and password.
	s_mail.setUser("user@localhost.localdomain", "user@localhost.localdomain", "changeme");
	ServerTestHelper.startServer();
	s_admin = new Client(ServerTestHelper.s_port);
	s_admin.ask("CREATE,DATABASE,maildb");
	s_admin.logon("maildb", "Admin", "password");
	s_admin.ask("SETOPTION,INI_EMAIL_IN_DEFAULT_DB,maildb");
	// a mail's text goes to a field of its own, its subject to the summary
	int description = StructureTest.field(s_admin, "Description", 3, false);
	s_admin.ask("UPDATE,FIELDTYPE,1," + description + ",true");
	s_admin.ask("UPDATE,VIEWS");
	s_admin.ask("SETOPTION,INI_EMAIL_IN_DEFAULT_DB_FIELD,id" + description);
    }

    @AfterClass
    public static void stop() throws Exception
    {
	s_admin.close();
	s_mail.stop();
    }

    /**
     * Polls every two seconds until a defect matches or the time runs out, and returns the first
     * row after START or null. With 1000 ms it asks exactly once.
     */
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

    /**
     * Save an action and run it for the defect as the timer runs it.
     * @return the mail control whose queue holds the action's mail
     */
    static EmailControl runAction(String parts, int number) throws Exception
    {
	// The second answer line is "ACTIONID=<id>".
	String id = s_admin.ask("CREATE,ACTION,Now,Run%20here,1,-1,null,null,true,false,false,,false,true," + parts).get(1);
	// A new EmailControl for each run, so get(0) of its message list is this action's mail.
	EmailControl mail = new EmailControl(ServerTestHelper.s_main);
	// Runs the action at once for one defect instead of waiting for the timer.
	new DBTimerObject(ServerTestHelper.s_main, "maildb", mail).runAction(Integer.parseInt(id.substring("ACTIONID=".length())), number);
	return mail;
    }

    @Test
    public void aMailTakesEachFieldReferenceAsItsOwnFieldAndAnEmptyOneAsNull() throws Exception
    {
	// its number starts as field 1's does
	int note = StructureTest.field(s_admin, "Note", 2, false);
	s_admin.ask("UPDATE,FIELDTYPE,1," + note + ",true");
	s_admin.ask("UPDATE,VIEWS");
	// a value is put in as it is, and the field's name alone is plain text
	int number = DefectTest.create(s_admin, "id2=Summed,id" + note + "=Noted%20%245");
	// %3A is ":", so NOTE: stays plain text, and each $DEFECT_FIELD_n is replaced by field n's
	// value alone.
	EmailControl mail = runAction("email,fields%40localhost,Fields,NOTE%3A%20$DEFECT_FIELD_" + note + "%20and%20$DEFECT_FIELD_2", number);
	assertEquals("NOTE: Noted $5 and Summed", mail.getMessageList().get(0).getContent());
	number = DefectTest.create(s_admin, "id2=Unnoted");
	mail = runAction("email,fields%40localhost,Fields,$DEFECT_FIELD_" + note + "%20and%20$DEFECT_FIELD_2", number);
	// A field with no value is written as <null>.
	assertEquals("<null> and Unnoted", mail.getMessageList().get(0).getContent());
    }

    @Test
    public void anActionSetsADateAsTheActionWindowGivesIt() throws Exception
    {
	int number = DefectTest.create(s_admin, "id2=Dated");
	runAction("field,6,=,Dec%201%2C%202026", number);
	String row = DefectTest.row(s_admin, number);
	// Given as "Dec 1, 2026", the date is stored zero-padded as "Dec 01, 2026".
	assertTrue(row, row.contains(",id6=Dec%2001%2C%202026,"));
	// text added to an empty field is the field's text
	number = DefectTest.create(s_admin, "id5=1");
	runAction("field,2,+,Added", number);
	assertTrue(DefectTest.row(s_admin, number).contains(",id2=Added,"));
    }

    @Test
    public void changesAndTimersRunActionsThatMailAndAlterDefectsAndMailBecomesDefects() throws Exception
    {
	// mailed when any field of a defect changes, and only then
	s_admin.ask("CREATE,ACTION,Tell,On%20change,1,-1,null,null,true,true,false,,false,true,"
		    + "email,watcher%40localhost,Defect%20$DEFECT_ID%20changed,Have%20a%20look%20at%20$DEFECT_FIELD_2%20now,field,-1,changed,null");
	// every minute, open defects timed are fixed, marked checked and the database backed up
	ArrayList<String> reply = s_admin.ask("CREATE,FILTER,Open,Open%20ones,1,false,,(,false,5,=,1,AND,,false,2,like,Timed,)");
	String filter = reply.get(1).substring("FILTERID=".length());
	java.io.File backup = new java.io.File(ServerTestHelper.s_dir, "backup");
	// The backup folder is not made by the test; the check further down needs the action to have
	// written into it.
	s_admin.ask("CREATE,ACTION,Fix,Each%20minute,1," + filter + ",1%40min,now,true,false,true," + backup.getPath() + "/,false,true,"
		    + "field,5,=,2,field,2,+,%20checked");
	// mail that breaks this rule is refused
	s_admin.ask("CREATE,RULE,No%20refusals,Refused%20ones%20are%20fixed,1,true,true,if,,,false,2,like,Refused,then,,,false,5,=,2,");

	reply = s_admin.ask("CREATE,DEFECT,1,id2=Timed,id3=1,id5=1");
	String number = reply.get(reply.size() - 1).substring(9);
	reply = s_admin.ask("CREATE,DEFECT,1,id2=Other,id3=1,id5=1");
	String other = reply.get(reply.size() - 1).substring(9);
	String row = s_admin.ask("LIST,DEFECTS,number,=," + number).get(1);
	// Changing the Timed defect should send the change mail, and its summary still matches the
	// filter's "Timed".
	s_admin.ask("UPDATE,DEFECT,1," + row.substring(row.indexOf("lastupdate=") + 11) + ",id1=" + number + ",id2=Timed%20and%20changed");

	ServerSetup smtp = new ServerSetup(25, "127.0.0.1", "smtp");
	// Both mails go straight to the mail server's SMTP port, addressed to the inbox user, so they
	// land in the POP3 inbox the server reads.
	GreenMailUtil.sendTextEmail("user@localhost.localdomain", "reporter@localhost", "Refused mail", "Not fixed", smtp);
	GreenMailUtil.sendTextEmail("user@localhost.localdomain", "reporter@localhost", "Printer on fire", "It burns, and smokes", smtp);

	// the subject is the summary; the refused mail left the database usable for the next
	String fire = waitForRow("id2,=,Printer%20on%20fire", 150000);
	assertTrue(fire, fire.contains("It%20burns%2C%20and%20smokes"));
	assertEquals(Arrays.asList("START"), s_admin.ask("LIST,DEFECTS,id2,like,Refused"));
	assertTrue(waitForRow("number,=," + number + ",AND,id5,=,2,AND,id2,=,Timed%20and%20changed%20checked", 150000) != null);
	// The Other defect, whose summary does not match the filter, must still have id5=1.
	assertTrue(waitForRow("number,=," + other + ",AND,id5,=,1", 1000) != null);
	assertTrue(backup.list() != null && backup.list().length > 0);
	boolean told = false;
	for (javax.mail.internet.MimeMessage m : s_mail.getReceivedMessages())
	{
	    // No change mail may go out with -1 in place of a defect's number.
	    assertFalse(m.getSubject().equals("Defect -1 changed"));
	    told |= m.getSubject().equals("Defect " + number + " changed") && GreenMailUtil.getAddressList(m.getAllRecipients()).equals("watcher@localhost")
		&& GreenMailUtil.getBody(m).contains("at Timed and changed");
	}
	assertTrue(told);
	// a mail taken is marked to be deleted from the inbox, and a refused one is kept there
	Store store = Session.getInstance(new Properties()).getStore("pop3");
	store.connect("127.0.0.1", "user@localhost.localdomain", "changeme");
	Folder inbox = store.getFolder("INBOX");
	inbox.open(Folder.READ_WRITE);
	Message[] mails = inbox.getMessages();
	// Run on the still-open inbox so the DELETED flags it sets can be read; close(false) then
	// leaves every message in place.
	new EmailControl(ServerTestHelper.s_main).getMessages(mails);
	for (Message m : mails)
	    assertEquals(m.getSubject(), !m.getSubject().equals("Refused mail"), m.isSet(Flags.Flag.DELETED));
	inbox.close(false);
	store.close();
    }
}
