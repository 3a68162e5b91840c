/*
 * Checks structure commands in structuredb over one shared admin client: fields, list items and
 * their colours, defect types as items of field 3, groups with their rights, users, repeating
 * groups and the file root. The field helper is static and takes a client, so other test classes
 * use it to make fields in their own databases. Ids such as group 2 and user 2 rest on what
 * earlier steps of the same test created.
 */
package com.vallator.phdtserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.vallator.phdtserver.ServerTestHelper.Client;

/**
 * Database structure commands through OneConnection: fields, lists, types, groups, layouts and users.
 */
public class StructureTest
{
    static Client s_admin;

    @BeforeClass
    public static void start() throws Exception
    {
	ServerTestHelper.startServer();
	s_admin = new Client(ServerTestHelper.s_port);
	s_admin.ask("CREATE,DATABASE,structuredb");
	assertEquals(Arrays.asList("LOGON,OK"), s_admin.logon("structuredb", "Admin", "password"));
    }

    @AfterClass
    public static void stop() throws Exception
    {
	s_admin.close();
    }

    /**
     * This shortcut uses the shared admin client and makes a field that does not repeat.
     */
    static int createField(String name, int type) throws Exception
    {
	return field(s_admin, name, type, false);
    }

    static int field(Client c, String name, int type, boolean repeats) throws Exception
    {
	// Fixed flags follow the name, description, type and repeats, and the second reply line is
	// FIELDID,<n>.
	ArrayList<String> reply = c.ask("CREATE,FIELD," + name + ",desc," + type + ",false," + repeats
					+ ",false,false,false,false,false,false,false,-1,null,2,false");
	assertEquals("START", reply.get(0));
	return Integer.parseInt(reply.get(1).substring("FIELDID,".length()));
    }

    @Test
    public void fieldsOfEachTypeGetTheirOwnTableAndCanBeDeleted() throws Exception
    {
	int text = createField("Notes", 3);
	int when = createField("Due", 5);
	// The field is put on type 1, and only after UPDATE,VIEWS is it listed for that type.
	s_admin.ask("UPDATE,FIELDTYPE,1," + text + ",true");
	s_admin.ask("UPDATE,VIEWS");
	ArrayList<String> typeFields = s_admin.ask("LIST,FIELDS,1");
	// The new field is the last row listed for the type.
	assertTrue(typeFields.get(typeFields.size() - 1).startsWith("Notes,desc,3,false," + text + ","));
	// the field's values can be stored in its table and are read through the view
	s_admin.ask("UPDATE,FIELD," + when + ",Due%20date,when,5,true,false,false,false,false,false,false,false,false,-1,now,false");
	ArrayList<String> all = s_admin.ask("LIST,FIELDS,-1");
	// The listed row orders the columns differently from the update and puts null after the id.
	assertTrue(all.contains("Due%20date,when,5,false," + when + ",null,now,true,false,false,false,false,false,false,false,false,-1,false"));
	// Field 5 is refused with START and then the error.
	assertEquals(Arrays.asList("START", "ERROR,BUILT_IN_FIELD"), s_admin.ask("DELETE,FIELD,5"));
	assertEquals(Arrays.asList("START"), s_admin.ask("DELETE,FIELD," + when));
	// The full list is one row shorter after the delete.
	assertEquals(all.size() - 1, s_admin.ask("LIST,FIELDS,-1").size());
    }

    @Test
    public void listColoursArriveInHexAndAreSentBackDecimal() throws Exception
    {
	int list = createField("Severity", 4);
	// Each item is six values after the -1, and its colours are sent as hex text.
	s_admin.ask("UPDATE,ALLFIELDLIST," + list + ",-1,Low,0,null,null,0,-1,High,1,ff0000,cccccc,1");
	// Items get new ids, the group's last value moves ahead of the colours, and the colours come
	// back decimal: ff0000 is 255×65536 = 16711680, and cccccc is 13421772.
	assertEquals(Arrays.asList("START", "1,Low,0,0,null,null", "2,High,1,1,16711680,13421772"),
		     s_admin.ask("LIST,FIELDLIST," + list));
	// items kept by id, new ones added, missing ones dropped; a default given by name, as the admin saves
	// a field before its items, is kept as its item's id
	s_admin.ask("UPDATE,FIELD," + list + ",Severity,desc,4,false,false,false,false,false,false,false,false,false,-1,Medium,false");
	// Item 2 is kept and renamed Highest, item 1 is dropped because it is missing, and the -1 item
	// is new.
	s_admin.ask("UPDATE,ALLFIELDLIST," + list + ",2,Highest,0,null,null,0,-1,Medium,1,null,null,0");
	// Medium takes id 3, not the dropped 1.
	assertEquals(Arrays.asList("START", "2,Highest,0,0,null,null", "3,Medium,1,0,null,null"),
		     s_admin.ask("LIST,FIELDLIST," + list));
	// The default that was sent as the name Medium is now stored as 3, its item's id.
	assertTrue(s_admin.ask("LIST,FIELDS,-1").contains("Severity,desc,4,false," + list
							   + ",null,3,false,false,false,false,false,false,false,false,false,-1,false"));
    }

    @Test
    public void defectTypesAreItemsOfFieldThreeWithTheirFields() throws Exception
    {
	// A new item of field 3 is a new type, and cutting the reply's first three characters leaves
	// its id.
	ArrayList<String> reply = s_admin.ask("UPDATE,FIELDLIST,3,Task,1,0,null,null");
	assertEquals("START", reply.get(0));
	int type = Integer.parseInt(reply.get(1).substring(3));
	// With fields 1 to 8 on the type, LIST,FIELDS below gives START plus eight rows, nine lines in
	// all.
	for (int f = 1; f <= 8; f++)
	    s_admin.ask("UPDATE,FIELDTYPE," + type + "," + f + ",true");
	s_admin.ask("UPDATE,PAGECOUNT," + type + ",1,2,1,0,0,0,Main,Tab 2,,,2,0,0");
	s_admin.ask("UPDATE,VIEWS");
	// The values come back without the type and page, with the space encoded.
	assertEquals(Arrays.asList("START", "2,1,0,0,0,Main,Tab%202,,,2,0,0"), s_admin.ask("GET,PAGECOUNT," + type + ",1"));
	assertEquals(9, s_admin.ask("LIST,FIELDS," + type).size());
	assertTrue(s_admin.ask("LIST,FIELDLIST,3").contains(type + ",Task,1,0,null,null"));
	// Only the built-in Defect item is left afterwards.
	assertEquals(Arrays.asList("START"), s_admin.ask("DELETE,DEFECTTYPE," + type));
	assertEquals(Arrays.asList("START", "1,Defect,0,0,null,null"), s_admin.ask("LIST,FIELDLIST,3"));
    }

    @Test
    public void groupsCarryTypeAndFieldRightsAndUsersBelongToThem() throws Exception
    {
	// This second session of the same database has to receive the group event.
	Client watcher = new Client(ServerTestHelper.s_port);
	watcher.logon("structuredb", "Admin", "password");
	// The group's field and type rights are sent as separate commands after CREATE,GROUP and
	// closed by END.
	s_admin.ask("CREATE,GROUP,-1,Testers,Test%20people,false,false");
	s_admin.ask("FIELD,1,2,1,0,0,0");
	s_admin.ask("TYPE,1,1");
	s_admin.ask("END");
	assertEquals("EVENT,GROUP_CHANGE", watcher.m_events.poll(10, java.util.concurrent.TimeUnit.SECONDS));
	// TYPE comes back before FIELD, the reverse of the order in which they were sent.
	assertEquals(Arrays.asList("START", "2,Testers,false,false", "TYPE,1,1", "FIELD,1,2,1,0,0,0"), s_admin.ask("GET,GROUPBYID,2"));
	s_admin.ask("UPDATE,GROUPFIELD,2,1,2,2,1,3,0");
	// The update replaced the group's row for field 1 rather than adding one.
	assertTrue(s_admin.ask("GET,GROUPBYID,2").contains("FIELD,1,2,2,1,3,0"));

	s_admin.ask("CREATE,USER,-1,Robin,A%20tester,2,robin%40localhost,true");
	assertEquals(Arrays.asList("START", "2,Robin,A%20tester,2,robin%40localhost,true,-1"), s_admin.ask("GET,USERBYID,2"));
	// Sending id 2 changes the existing user rather than adding one.
	s_admin.ask("CREATE,USER,2,Robin,Lead,2,,false");
	s_admin.ask("UPDATE,USER,2,lastfilter=7");
	// lastfilter=7 shows as the last column.
	assertEquals(Arrays.asList("START", "2,Robin,Lead,2,,false,7"), s_admin.ask("GET,USERBYID,2"));
	// a new user logs on with the default password
	try (Client robin = new Client(ServerTestHelper.s_port))
	{
	    // A new user starts with "password".
	    assertEquals(Arrays.asList("LOGON,OK"), robin.logon("structuredb", "Robin", "password"));
	}
	// The built-in user 1 and group 1 are refused with START and then the error.
	assertEquals(Arrays.asList("START", "ERROR,BUILT_IN_USER"), s_admin.ask("DELETE,USER,1"));
	assertEquals(Arrays.asList("START"), s_admin.ask("DELETE,USER,2"));
	assertEquals(Arrays.asList("START", "ERROR,BUILT_IN_GROUP"), s_admin.ask("DELETE,GROUP,1"));
	assertEquals(Arrays.asList("START"), s_admin.ask("DELETE,GROUP,2"));
	assertEquals(Arrays.asList("START", "1,Administrator,true,true"), s_admin.ask("LIST,GROUPS"));
	watcher.close();
    }

    @Test
    public void repeatingGroupsAndFileRootAreKept() throws Exception
    {
	s_admin.ask("UPDATE,REPEATINGGROUPS,2,Fix%20Details,Tests");
	assertEquals(Arrays.asList("START", "2,Fix%20Details,Tests"), s_admin.ask("GET,REPEATINGGROUPS"));
	s_admin.ask("UPDATE,FILEROOT,%2Ftmp%2Ffiles");
	// The file root comes back decoded, while the repeating group names above stay encoded.
	assertEquals(Arrays.asList("START", "/tmp/files"), s_admin.ask("GET,FILEROOT"));
    }
}
