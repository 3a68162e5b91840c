package com.vallator.phdtserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;
import com.vallator.phdtadmin.PhDTAdminMain;
import com.vallator.phdtclient.PhDTClientMain;
import com.vallator.phdtserver.ServerTestHelper.Client;
import com.vallator.phdtutil.CreateDBAction;
import com.vallator.phdtutil.PhDTFrame;
import com.vallator.phdtutil.PhDTUtil;

/**
 * The admin's own demo database script, run against the server.
 */
public class DemoDatabaseTest
{
    static volatile boolean s_answering;

    static <T> T find(Container c, Class<T> type)
    {
	if (type.isInstance(c))
	    return type.cast(c);
	for (Component child : c.getComponents())
	{
	    T found = child instanceof Container ? find((Container)child, type) : null;
	    if (found != null)
		return found;
	}
	return null;
    }

    /**
     * Answer every modal message or question with its first button, typing the text given into a text field.
     */
    static Thread answerDialogs(String text)
    {
	s_answering = true;
	Thread t = new Thread(() -> {
	    while (s_answering)
	    {
		for (Window w : Window.getWindows())
		{
		    JOptionPane pane = w instanceof JDialog && w.isShowing() ? find((JDialog)w, JOptionPane.class) : null;
		    if (pane != null)
		    {
			JTextField field = find(pane, JTextField.class);
			Object[] options = pane.getOptions();
			SwingUtilities.invokeLater(() -> {
			    if (field != null)
				field.setText(text);
			    pane.setValue(options != null ? options[0] : Integer.valueOf(JOptionPane.OK_OPTION));
			});
		    }
		}
		try { Thread.sleep(200); } catch (InterruptedException e) { }
	    }
	});
	t.setDaemon(true);
	t.start();
	return t;
    }

    @Test
    public void aFieldAddedElsewhereReachesAnOpenClient() throws Exception
    {
	ServerTestHelper.startServer();
	try (Client admin = new Client(ServerTestHelper.s_port))
	{
	    admin.ask("CREATE,DATABASE,clientdb");
	    PhDTClientMain client = new PhDTClientMain(new String[] {"-inidir", Files.createTempDirectory("client").toString()});
	    client.setProperty(PhDTFrame.LAST_SERVER_NAME, "127.0.0.1");
	    client.setProperty(PhDTFrame.LAST_PORT_NUMBER, "" + ServerTestHelper.s_port);
	    client.setProperty(PhDTFrame.LAST_DATABASE_NAME, "clientdb");
	    client.setProperty(PhDTFrame.LAST_USER_NAME, "Admin");
	    client.setProperty(PhDTFrame.LAST_PASSWORD, Base64.encode(new PhDTUtil(null).encrypt("password")));
	    client.setProperty(PhDTFrame.AUTO_LOGON, "TRUE");
	    answerDialogs("");
	    try
	    {
		assertTrue(client.askConnection(PhDTFrame.LogonType.ServerAndDatabase, true));
	    }
	    finally
	    {
		s_answering = false;
	    }
	    int before = client.getUtils().getFieldObjects(client, -1).size();
	    admin.logon("clientdb", "Admin", "password");
	    StructureTest.field(admin, "Added", 2, false);
	    int after = before;
	    for (int i = 0; i < 50 && after == before; i++, Thread.sleep(200))
		after = client.getUtils().getFieldObjects(client, -1).size();
	    assertEquals(before + 1, after);
	    client.dispose();
	}
    }

    @Test
    public void adminCreatesTheDemoDatabaseThatAlexLogsOnTo() throws Exception
    {
	ServerTestHelper.startServer();
	PhDTAdminMain admin = new PhDTAdminMain(new String[] {"-inidir", Files.createTempDirectory("admin").toString()});
	admin.setProperty(PhDTFrame.LAST_SERVER_NAME, "127.0.0.1");
	admin.setProperty(PhDTFrame.LAST_PORT_NUMBER, "" + ServerTestHelper.s_port);
	admin.setProperty(PhDTFrame.AUTO_LOGON, "TRUE");
	answerDialogs("demo");
	try
	{
	    admin.askConnection(PhDTFrame.LogonType.JustServer, true);
	    assertEquals(PhDTFrame.LogonType.JustServer, admin.geLogonStatus());
	    new CreateDBAction(admin, CreateDBAction.DBType.demoDB).actionPerformed(null);
	}
	finally
	{
	    s_answering = false;
	}
	try (Client alex = new Client(ServerTestHelper.s_port))
	{
	    assertEquals(Arrays.asList("LOGON,OK"), alex.logon("demo", "Alex", "password"));
	    ArrayList<String> users = alex.ask("LIST,USERS");
	    assertEquals(Arrays.asList("START", "1,Admin,Administrator,1,,true,-1", "2,Alex,Alex,1,,true,-1",
				       "3,Robin,Robin,1,,true,-1", "4,Tester,A%20tester,2,,true,-1"), users);
	    assertEquals(Arrays.asList("START", "1,Defect,0,0,null,null", "2,Comment,1,0,null,null"), alex.ask("LIST,FIELDLIST,3"));
	    assertEquals(Arrays.asList("START", "1,Administrator,true,true", "2,Testers,false,false"), alex.ask("LIST,GROUPS"));
	    assertEquals(17, alex.ask("LIST,FIELDS,-1").size());
	    assertEquals(Arrays.asList("START", "1,Fix%20Details"), alex.ask("GET,REPEATINGGROUPS"));
	}
	admin.dispose();
    }
}
