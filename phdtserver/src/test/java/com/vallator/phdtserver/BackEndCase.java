package com.vallator.phdtserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import com.vallator.phdtserver.ServerTestHelper.Client;

/**
 * The same work on every database back end: a database with its schema, a field of its own, defects
 * created, changed and searched. Each back end's test gives the settings that reach its server on this machine.
 */
public abstract class BackEndCase
{
    /**
     * Settings for the back end's server on this machine, passed unchanged to the test server.
     */
    abstract String[] settings();

    @Test
    public void databaseDefectsChangesAndSearchWork() throws Exception
    {
	// A fresh free port for each run, so the back-end cases do not collide with another server.
	ServerTestHelper.startServer(ServerTestHelper.freePort(), settings());
	try (Client c = new Client(ServerTestHelper.s_port))
	{
	    // An empty reply means the database was created.
	    assertEquals(Arrays.asList(), c.ask("CREATE,DATABASE,backend,true"));
	    assertTrue(c.ask("LIST,DATABASES").contains("backend"));
	    assertEquals(Arrays.asList("LOGON,OK"), c.logon("backend", "Admin", "password"));
	    int notes = StructureTest.field(c, "Notes", 3, false);
	    c.ask("UPDATE,FIELDTYPE,1," + notes + ",true");
	    c.ask("UPDATE,VIEWS");
	    ArrayList<String> reply = c.ask("CREATE,DEFECT,1,id2=Back%20end%2C%20first,id3=1,id" + notes + "=some%20notes");
	    String number = reply.get(reply.size() - 1).substring("DEFECTID,".length());
	    c.ask("CREATE,DEFECT,1,id2=Another,id3=1");
	    String row = c.ask("LIST,DEFECTS,number,=," + number).get(1);
	    assertTrue(row, row.startsWith("id1=" + number + ",id2=Back%20end%2C%20first,id3=1,id4=1,id5=1,"));
	    // The update token is everything after "lastupdate=" (11 characters), so that field must
	    // end the row.
	    reply = c.ask("UPDATE,DEFECT,1," + row.substring(row.indexOf("lastupdate=") + 11) + ",id1=" + number + ",id5=2,id" + notes + "=more");
	    assertTrue(reply.toString(), reply.get(0).startsWith("UPDATEDATE,"));
	    ArrayList<String> found = c.ask("LIST,DEFECTS,id" + notes + ",like,mor,AND,id5,=,2");
	    // Two lines: START and the one matching defect.
	    assertEquals(2, found.size());
	    assertTrue(found.get(1).startsWith("id1=" + number + ","));
	    assertEquals(4, c.ask("GET,HISTORY,numberrange," + number + "," + number).size());
	    // a new type's view is made where none stood before
	    int type = Integer.parseInt(c.ask("UPDATE,FIELDLIST,3,Task,1,0,null,null").get(1).substring(3));
	    for (int f = 1; f <= 8; f++)
		c.ask("UPDATE,FIELDTYPE," + type + "," + f + ",true");
	    c.ask("UPDATE,VIEWS");
	    c.ask("CREATE,DEFECT," + type + ",id2=A%20task,id3=" + type);
	    // START plus the single task.
	    assertEquals(2, c.ask("LIST,DEFECTS,defecttype,=," + type).size());
	    assertEquals(Arrays.asList("START", "1,Admin,Administrator,1,,true,-1"), c.ask("LIST,USERS"));
	    // made again over itself, while the server's timed actions have read it
	    assertEquals(Arrays.asList(), c.ask("CREATE,DATABASE,backend,true"));
	}
    }
}
