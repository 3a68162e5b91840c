/*
 * Checks defect handling over the text protocol against one shared server. A single session,
 * s_alex, creates the database defectdb in start. It adds a notes field, a files field and two
 * fields made by groupField, enables all four on defect type 1, and then sends UPDATE,VIEWS. The
 * tests share that database, so the defects of earlier methods remain, and searches narrow by
 * number or by unique text. The helpers create, row, token and numbers parse the replies. A
 * creation ends with a DEFECTID line, and a listed row starts "id1=<number>," and may end with
 * "lastupdate=<token>". An UPDATE must send that token back.
 */
package com.vallator.phdtserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;
import com.vallator.phdtserver.ServerTestHelper.Client;

/**
 * Defects through OneConnection: numbering, history, search, merge, delete, rules and files.
 */
public class DefectTest
{
    /**
     * The one protocol session that every test uses, opened in start and closed in stop.
     */
    static Client s_alex;
    /**
     * Field ids that the server returned in start; the tests send them as id<n>=value pairs.
     */
    static int s_notes;
    static int s_files;
    static int s_fix;
    static int s_kind;

    @BeforeClass
    public static void start() throws Exception
    {
	ServerTestHelper.startServer();
	s_alex = new Client(ServerTestHelper.s_port);
	s_alex.ask("CREATE,DATABASE,defectdb");
	s_alex.logon("defectdb", "Admin", "password");
	s_notes = StructureTest.field(s_alex, "Notes", 3, false);
	s_files = StructureTest.field(s_alex, "Files", 2, true);
	s_fix = groupField("Fix", 3);
	s_kind = groupField("Kind", 4);
	// A field can hold values on type 1 only once it is enabled there, and UPDATE,VIEWS is sent
	// after all four so that listings and searches include them.
	for (int f : new int[] {s_notes, s_files, s_fix, s_kind})
	    s_alex.ask("UPDATE,FIELDTYPE,1," + f + ",true");
	s_alex.ask("UPDATE,VIEWS");
    }

    static int groupField(String name, int type) throws Exception
    {
	// The second reply line is FIELDID,<id>, so a reply of START then FIELDID,14 gives 14. The
	// tests use the fields made here as entries of one repeating group.
	ArrayList<String> reply = s_alex.ask("CREATE,FIELD," + name + ",desc," + type + ",false,true,false,false,false,false,false,false,false,1,null,2,false");
	return Integer.parseInt(reply.get(1).substring("FIELDID,".length()));
    }

    @AfterClass
    public static void stop() throws Exception
    {
	s_alex.close();
    }

    static int create(Client c, String values) throws Exception
    {
	// Every defect made here has type 1 and id3=1; the caller's values follow and may repeat or
	// add fields.
	ArrayList<String> reply = c.ask("CREATE,DEFECT,1,id3=1," + values);
	String last = reply.get(reply.size() - 1);
	// The last reply line carries the number: "DEFECTID,42" minus its nine-character prefix gives
	// 42. Any other reply line is ignored.
	assertTrue(reply.toString(), last.startsWith("DEFECTID,"));
	return Integer.parseInt(last.substring(9));
    }

    static String row(Client c, int number) throws Exception
    {
	// Index 0 is the START line, so index 1 is the defect's row. A number with no defect has no
	// such line, and the call then throws.
	return c.ask("LIST,DEFECTS,number,=," + number).get(1);
    }

    static String token(String row)
    {
	// The value after "lastupdate=" (11 characters) up to the end of the row. Sending it back with
	// an UPDATE lets the server see whether the defect changed since the row was read.
	return row.substring(row.indexOf("lastupdate=") + 11);
    }

    @Test
    public void defectsAreNumberedChangedWithHistoryAndRefusedWhenStale() throws Exception
    {
	// A second session, logged on to the same database, receives the change event that the first
	// session's creation causes.
	Client other = new Client(ServerTestHelper.s_port);
	other.logon("defectdb", "Admin", "password");
	// The values are percent-encoded, so "Crash%2C%20100%25" carries a comma and a percent sign
	// without splitting the request, and the row returns it still encoded.
	int number = create(s_alex, "id2=Crash%2C%20100%25,id" + s_notes + "=first");
	assertEquals("EVENT,DEFECT_CHANGE," + number + "," + number, other.m_events.poll(10, TimeUnit.SECONDS));
	String row = row(s_alex, number);
	assertTrue(row, row.startsWith("id1=" + number + ",id2=Crash%2C%20100%25,id3=1,id4=1,id5=1,"));
	assertTrue(row, row.contains(",id" + s_notes + "=first,"));
	// Only Summary (id2) and Status (id5) change here. The notes value is sent again unchanged.
	ArrayList<String> reply = s_alex.ask("UPDATE,DEFECT,1," + token(row) + ",id1=" + number + ",id2=Crash,id5=2,id" + s_notes + "=first");
	assertTrue(reply.toString(), reply.get(0).startsWith("UPDATEDATE,") && reply.get(1).equals("DEFECTID," + number));
	ArrayList<String> history = s_alex.ask("GET,HISTORY,numberrange," + number + "," + number + ",user,Admin");
	assertEquals(4, history.size());
	assertTrue(history.get(2).startsWith(number + ",Admin,Summary,") && history.get(3).startsWith(number + ",Admin,Status,"));
	// Limited to the Status field, the history keeps one line beside the header.
	assertEquals(2, s_alex.ask("GET,HISTORY,numberrange," + number + "," + number + ",field,Status").size());
	// a second change from the row read before the first is refused
	reply = s_alex.ask("UPDATE,DEFECT,1," + token(row) + ",id1=" + number + ",id2=Lost");
	assertTrue(reply.toString(), reply.get(0).startsWith("ERROR,DEFECT_CHANGED,"));
	assertTrue(row(s_alex, number).contains("id2=Crash,"));
	other.close();
    }

    @Test
    public void searchFindsByTypeFieldAndTextWithNotAndOr() throws Exception
    {
	int a = create(s_alex, "id2=Alpha%20search,id5=1");
	int b = create(s_alex, "id2=Beta%20search,id5=2");
	// "like" matches part of the text. "NOT" negates the one condition after it, so only the Alpha
	// defect, with status 1, remains.
	ArrayList<String> rows = s_alex.ask("LIST,DEFECTS,id2,like,search,AND,NOT,id5,=,2");
	assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("id1=" + a + ",")));
	assertTrue(rows.stream().noneMatch(r -> r.startsWith("id1=" + b + ",")));
	rows = s_alex.ask("LIST,DEFECTS,id2,=,Alpha%20search,OR,id2,=,Beta%20search");
	// START plus the two rows, because no other test writes these summaries.
	assertEquals(3, rows.size());
	assertEquals(Arrays.asList("START", "1"), s_alex.ask("GET,DEFECTTYPE," + a));
	// An unknown number gives only the START line, not an error.
	assertEquals(Arrays.asList("START"), s_alex.ask("GET,DEFECTTYPE,999"));
    }

    static ArrayList<Integer> numbers(String conditions) throws Exception
    {
	ArrayList<Integer> found = new ArrayList<Integer>();
	// Keeps only data rows and takes the number between "id1=" and the first comma: "id1=17,id2=x"
	// gives 17.
	for (String row : s_alex.ask("LIST,DEFECTS," + conditions))
	    if (row.startsWith("id1="))
		found.add(Integer.parseInt(row.substring(4, row.indexOf(','))));
	return found;
    }

    @Test
    public void searchKeepsTheOperatorOfNumbersAndFindsEmptyRepeatingAndDatedValues() throws Exception
    {
	int dated = create(s_alex, "id6=Jan%2002%2C%202020,id" + s_fix + "=first%20fix");
	int noted = create(s_alex, "id" + s_notes + "=noted");
	// The defects are created one after the other, so "number > dated" finds only the next one.
	assertEquals(Arrays.asList(noted), numbers("number,>," + dated));
	// The date field compares as a date: Jan 02, 2020 is earlier than Jan 03, 2020.
	assertEquals(Arrays.asList(dated), numbers("id6,<,Jan%2003%2C%202020"));
	assertEquals(Arrays.asList(dated), numbers("id" + s_fix + ",like,irst%20f,AND,number,>=," + dated));
	// _empty_ stands for a missing value. Pairing it with "number >= dated" limits the check to
	// this test's two defects.
	assertEquals(Arrays.asList(dated), numbers("id" + s_fix + ",<>,_empty_,AND,number,>=," + dated));
	assertEquals(Arrays.asList(noted), numbers("id" + s_notes + ",<>,_empty_,AND,number,>=," + dated));
	assertEquals(Arrays.asList(dated), numbers("id" + s_notes + ",=,_empty_,AND,number,>=," + dated));
    }

    @Test
    public void aDefectWithoutHistoryCanBeChanged() throws Exception
    {
	PhDTMain main = ServerTestHelper.s_main;
	// A direct JDBC connection to defectdb, built from the server's own URL, user and password.
	try (Connection db = DriverManager.getConnection(main.getPhDTUtil().getDB().getURL() + "defectdb",
		main.getPhDTUtil().getDB().getDefaultUser(), main.getPhDTUtil().getDB().getPassword()))
	{
	    // The creation runs inside a transaction of its own and is committed before the protocol
	    // session reads the defect.
	    db.setAutoCommit(false);
	    // as mail becomes a defect: no connection, no history
	    int number = main.doCreateDefect(new Scanner("1,id2=By%20mail,id3=1").useDelimiter(","), db, -1, null);
	    db.commit();
	    // With no history, the row has no lastupdate value.
	    assertTrue(!row(s_alex, number).contains("lastupdate="));
	    // The update is sent with an empty token and is still accepted.
	    ArrayList<String> reply = s_alex.ask("UPDATE,DEFECT,1,,id1=" + number + ",id2=Read");
	    assertTrue(reply.toString(), reply.get(0).startsWith("UPDATEDATE,"));
	}
    }

    @Test
    public void mergeHidesTheOthersAndDeleteRemovesADefect() throws Exception
    {
	int master = create(s_alex, "id2=Master");
	int other = create(s_alex, "id2=Other");
	// The first number is the master, and the second is merged into it.
	s_alex.ask("MERGE," + master + "," + other);
	// FROM names the merged defect followed by its master; INTO lists what was merged into the
	// master.
	assertEquals(Arrays.asList("START", other + "," + master), s_alex.ask("GET,MERGECHECK,FROM," + other));
	assertEquals(Arrays.asList("START", "" + other), s_alex.ask("GET,MERGECHECK,INTO," + master));
	// The merged defect's id8 field records its master.
	assertTrue(row(s_alex, other).contains(",id8=" + master + ","));
	s_alex.ask("DELETE,DEFECT,ID," + other);
	assertEquals(Arrays.asList("START"), s_alex.ask("LIST,DEFECTS,number,=," + other));
	// Deleting the merged defect also removes it from the master's merge list.
	assertEquals(Arrays.asList("START"), s_alex.ask("GET,MERGECHECK,INTO," + master));
    }

    @Test
    public void eachDatabaseNumbersItsOwnDefectsAlsoAfterAnUncleanStop() throws Exception
    {
	int before = create(s_alex, "id2=Before%20the%20stop");
	try (Client other = new Client(ServerTestHelper.s_port))
	{
	    // A second database gets its own numbers, starting at 1, while defectdb continues from its
	    // own last number.
	    other.ask("CREATE,DATABASE,numberdb,true");
	    other.logon("numberdb", "Admin", "password");
	    assertEquals(1, create(other, "id2=Its%20own%20first"));
	}
	assertEquals(before + 1, create(s_alex, "id2=Still%20its%20own"));
	// a new server starts counting from nothing; its first USE finds the numbers already given
	ServerTestHelper.s_main.m_nextId.clear();
	try (Client after = new Client(ServerTestHelper.s_port))
	{
	    after.logon("numberdb", "Admin", "password");
	    // numberdb already holds number 1, so the next is 2, not 1 again.
	    assertEquals(2, create(after, "id2=After%20the%20stop"));
	    after.ask("USE,defectdb");
	}
	// The session switched back to defectdb with USE, and defectdb still continues from its own
	// numbers.
	assertEquals(before + 2, create(s_alex, "id2=After%20the%20stop"));
    }

    @Test
    public void repeatingValuesAndFilesComeBackAsSent() throws Exception
    {
	// A semicolon separates the entries of a repeating value, and each entry comes back decoded on
	// its own line.
	int number = create(s_alex, "id" + s_files + "=%2Ftmp%2Fa.txt;%2Ftmp%2Fb.txt");
	assertEquals(Arrays.asList("START", "/tmp/a.txt", "/tmp/b.txt"), s_alex.ask("GET,REPEATFIELD," + number + "," + s_files));
	// Uploaded files are stored under this directory inside the test's folder.
	s_alex.ask("UPDATE,FILEROOT," + ServerTestHelper.s_dir.getPath() + "/files");
	byte[] content = "zipped bytes, as the client sends them".getBytes("ISO-8859-1");
	String b64 = Base64.encode(content);
	// the upload's data lines have no transaction id
	s_alex.send("RECEIVEFILE," + number + "," + s_files + ",/tmp/a.txt");
	// The data lines are written straight to the socket. They are followed by the -1 and -2 lines
	// that the server also sends back when the file is read.
	s_alex.m_out.write(("0," + b64.length() + "," + b64 + "-1,\n-2,\n").getBytes("ISO-8859-1"));
	ArrayList<String> reply = s_alex.ask("GET,FILE," + number + "," + s_files + ",/tmp/a.txt");
	assertEquals(Arrays.asList("START", b64.length() + "," + b64, "-1", "-2"), reply);
	// A path that was listed but never uploaded gives ERROR,NO_FILE.
	assertEquals(Arrays.asList("START", "ERROR,NO_FILE"), s_alex.ask("GET,FILE," + number + "," + s_files + ",/tmp/b.txt"));
    }

    @Test
    public void eachFieldOfARepeatingGroupKeepsARowForEveryEntry() throws Exception
    {
	// the second fix has no text, and neither has a kind
	int number = create(s_alex, "id" + s_fix + "=first;,id" + s_kind + "=null;null");
	// The empty second fix entry is kept as an empty line, so the group keeps two entries.
	assertEquals(Arrays.asList("START", "first", ""), s_alex.ask("GET,REPEATFIELD," + number + "," + s_fix));
	ArrayList<String> rows = s_alex.ask("LIST,DEFECTS,number,=," + number);
	// The repeating entries do not multiply the defect's row: START and one row.
	assertEquals(2, rows.size());
	// the kind is named, empty, so that the client asks for its values
	assertTrue(rows.get(1), rows.get(1).contains(",id" + s_kind + "=,"));
	// The group grows to three entries, and kind is sent as -1 for two of them.
	s_alex.ask("UPDATE,DEFECT,1," + token(rows.get(1)) + ",id1=" + number + ",id" + s_fix + "=first;second;third,id" + s_kind + "=-1;null;-1");
	// Each kind entry, -1 or null, reads back as "null", one for each of the three entries.
	assertEquals(Arrays.asList("START", "null", "null", "null"), s_alex.ask("GET,REPEATFIELD," + number + "," + s_kind));
    }
}
