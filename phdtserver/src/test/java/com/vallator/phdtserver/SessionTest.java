/*
 * Checks server start and sessions over fresh sockets to the shared test server: creating and
 * listing databases, logon refusals, the licence flag, the message of the day, mail settings and
 * forced logoffs. start creates sessiondb and otherdb once through a client that closes right
 * away, and each test then opens its own clients. Tests that clear m_validLicense restore it in
 * finally, because the flag belongs to the one server that every test class shares.
 */
package com.vallator.phdtserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.vallator.phdtserver.ServerTestHelper.Client;

/**
 * Server start, sessions and new databases, through OneConnection over a socket.
 */
public class SessionTest
{
    /**
     * This is the shared server's port, copied once in start.
     */
    static int s_port;

    @BeforeClass
    public static void start() throws Exception
    {
	ServerTestHelper.startServer();
	s_port = ServerTestHelper.s_port;
	// Creating a database needs no logon.
	try (Client c = new Client(s_port))
	{
	    c.ask("CREATE,DATABASE,sessiondb");
	    c.ask("CREATE,DATABASE,otherdb");
	}
    }

    @Test
    public void serverMakesItsInfoDatabaseAndCreatesDatabasesOnce() throws Exception
    {
	// The server makes this file in its folder when it starts.
	assertTrue(new File(ServerTestHelper.s_dir, "phdtinfo.script").exists());
	try (Client c = new Client(s_port))
	{
	    assertTrue(c.ask("LIST,DATABASES").containsAll(Arrays.asList("START", "sessiondb", "otherdb")));
	    // Creating the same name a second time is refused.
	    assertEquals(Arrays.asList("ERROR,EXISTS"), c.ask("CREATE,DATABASE,sessiondb"));
	    // With true as an extra argument, the answer is END alone: no START and no error.
	    assertEquals(Arrays.asList(), c.ask("CREATE,DATABASE,sessiondb,true"));
	    assertEquals(Arrays.asList("LOGON,OK"), c.logon("sessiondb", "Admin", "password"));
	    // A new database holds a single user, Admin, with id 1.
	    assertEquals(Arrays.asList("START", "1,Admin,Administrator,1,,true,-1"), c.ask("LIST,USERS"));
	}
    }

    @Test
    public void logonChecksDatabaseUserPasswordAndLicence() throws Exception
    {
	try (Client c = new Client(s_port))
	{
	    // USE of an unknown database fails before any logon is tried.
	    assertTrue(c.ask("USE,nosuchdb").get(0).startsWith("USE,FAILED"));
	    assertEquals(Arrays.asList("LOGON,FAILED,INVALID_USER_OR_PASSWORD"), c.logon("sessiondb", "Admin", "wrong"));
	    assertEquals(Arrays.asList("LOGON,FAILED,INVALID_USER_OR_PASSWORD"), c.logon("sessiondb", "Nobody", "password"));
	    // It is restored in finally, so that a failed assertion cannot leave the shared server
	    // unlicensed for the classes that follow.
	    ServerTestHelper.s_main.m_validLicense = false;
	    try
	    {
		assertEquals(Arrays.asList("LOGON,FAILED,INVALID_LICENSE"), c.logon("sessiondb", "Admin", "password"));
	    }
	    finally
	    {
		ServerTestHelper.s_main.m_validLicense = true;
	    }
	    // The same connection still logs on after its failures, here into the other database.
	    assertEquals(Arrays.asList("LOGON,OK"), c.logon("otherdb", "Admin", "password"));
	    assertEquals(Arrays.asList("ERROR,UNKNOWN_COMMAND,FROB"), c.ask("FROB,1"));
	    assertEquals("START", c.ask("GET,LICENSE").get(0));
	    assertEquals(Arrays.asList("START", "SERVER,0.9.1", "DATABASE,0.9.1"), c.ask("GET,VERSION"));
	    c.ask("LOGOFF");
	}
    }

    @Test
    public void databaseWorkNeedsALogonAndANewDatabaseTheLicence() throws Exception
    {
	try (Client c = new Client(s_port))
	{
	    assertEquals(Arrays.asList("USE,OK"), c.ask("USE,sessiondb"));
	    // USE alone is not a logon, so database commands are refused.
	    assertEquals(Arrays.asList("ERROR,NOT_LOGGED_ON"), c.ask("CREATE,DEFECT,1,id2=Sneaked%20in"));
	    // A failed logon leaves the connection logged off.
	    assertEquals(Arrays.asList("LOGON,FAILED,INVALID_USER_OR_PASSWORD"), c.logon("sessiondb", "Admin", "wrong"));
	    assertEquals(Arrays.asList("ERROR,NOT_LOGGED_ON"), c.ask("LIST,USERS"));
	    ServerTestHelper.s_main.m_validLicense = false;
	    try
	    {
		assertEquals(Arrays.asList("ERROR,INVALID_LICENSE"), c.ask("CREATE,DATABASE,unlicenseddb"));
	    }
	    finally
	    {
		ServerTestHelper.s_main.m_validLicense = true;
	    }
	    // The refused create left no database behind.
	    assertTrue(!c.ask("LIST,DATABASES").contains("unlicenseddb"));
	}
    }

    @Test
    public void messageOfTheDayIsShownAtLogon() throws Exception
    {
	try (Client c = new Client(s_port))
	{
	    c.logon("otherdb", "Admin", "password");
	    // With 4 as the first number, MOTDCHECK gives true and the text; with 0, it gives false.
	    c.ask("UPDATE,MOTD,4,Hello%2C%20all");
	    assertEquals(Arrays.asList("START", "4,Hello%2C%20all"), c.ask("GET,MOTD"));
	    assertEquals(Arrays.asList("START", "true,Hello%2C%20all"), c.ask("GET,MOTDCHECK,1"));
	    c.ask("UPDATE,MOTD,0,Hello");
	    assertEquals(Arrays.asList("START", "false"), c.ask("GET,MOTDCHECK,1"));
	    // an empty message is none
	    c.ask("UPDATE,MOTD,4,");
	    assertEquals(Arrays.asList("START"), c.ask("GET,MOTD"));
	    c.ask("LOGOFF");
	}
    }

    @Test
    public void emailSettingsAreSavedAndReadBack() throws Exception
    {
	try (Client c = new Client(s_port))
	{
	    // the server's own settings are for a user logged on who may edit users
	    assertEquals(Arrays.asList("ERROR,NOT_LOGGED_ON"), c.ask("GETOPTION,INI_EMAIL_OUT_USER"));
	    c.logon("otherdb", "Admin", "password");
	    // INI_EMAIL_OUT_PASS is set empty, and GETOPTION then leaves it out while the other two
	    // come back encoded.
	    c.ask("SETOPTION,INI_EMAIL_OUT_USER,me@localhost,INI_EMAIL_OUT_PASS,,INI_EMAIL_IN_PASS,pass%2Cword");
	    assertEquals(Arrays.asList("START", "INI_EMAIL_OUT_USER,me%40localhost", "INI_EMAIL_IN_PASS,pass%2Cword"),
			 c.ask("GETOPTION,INI_EMAIL_OUT_USER,INI_EMAIL_OUT_PASS,INI_EMAIL_IN_PASS"));
	    assertEquals(Arrays.asList("START"), c.ask("MAILQUEUE,GET"));
	    // CLEAR answers with END alone.
	    assertEquals(Arrays.asList(), c.ask("MAILQUEUE,CLEAR"));
	}
    }

    @Test
    public void loggedOnUsersAreListedForcedOffAndToldOfChanges() throws Exception
    {
	try (Client a = new Client(s_port); Client b = new Client(s_port); Client admin = new Client(s_port))
	{
	    assertEquals(Arrays.asList("LOGON,OK"), a.logon("sessiondb", "Admin", "password"));
	    // A second logon by the same user to the same database is refused, and the refusal names
	    // the address that is already on.
	    assertEquals("LOGON,FAILED,ALREADYON,127.0.0.1", b.logon("sessiondb", "Admin", "password").get(0));
	    ArrayList<String> users = admin.ask("LIST,LOGGEDONUSERS");
	    assertEquals(Arrays.asList("START", "1,Admin,127.0.0.1"), users);
	    // FORCELOGOFF needs a logon.
	    assertEquals(Arrays.asList("ERROR,NOT_LOGGED_ON"), admin.ask("FORCELOGOFF,1"));
	    admin.logon("otherdb", "Admin", "password");
	    // admin is logged on to otherdb, yet this ends a's session in sessiondb, as the empty list
	    // below shows.
	    admin.ask("FORCELOGOFF,1");
	    assertEquals(Arrays.asList("START"), admin.ask("LIST,LOGGEDONUSERS"));
	    assertEquals(Arrays.asList("LOGON,OK"), b.logon("sessiondb", "Admin", "password"));
	    // a's socket is still open, but its session is gone.
	    assertEquals(Arrays.asList("ERROR,NOT_LOGGED_ON"), a.ask("UPDATE,VIEWS"));
	    b.ask("UPDATE,VIEWS");
	    // b's own UPDATE,VIEWS brings it a FIELD_CHANGE event.
	    assertEquals("EVENT,FIELD_CHANGE", b.m_events.poll(10, TimeUnit.SECONDS));
	}
    }
}
