/*
 * Runs saved filters, rules and actions through one admin connection to the shared test server,
 * all in the database filterdb. Each test creates its object, checks the rows the server sends
 * back, changes it, and then deletes it. The class setup has to run first, because every command
 * needs the server started and the client logged on.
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
 * Saved filters, rules and actions through OneConnection, in the formats the client writes and reads.
 */
public class FilterRuleActionTest
{
    /**
     * Opened and logged on once in start, so every test in the class runs in the same session and
     * sees defects that earlier tests created.
     */
    static Client s_admin;

    @BeforeClass
    public static void start() throws Exception
    {
	// If another test class already started the server, startServer returns that one, so classes
	// keep apart only by the database each one creates.
	ServerTestHelper.startServer();
	s_admin = new Client(ServerTestHelper.s_port);
	s_admin.ask("CREATE,DATABASE,filterdb");
	s_admin.logon("filterdb", "Admin", "password");
    }

    @AfterClass
    public static void stop() throws Exception
    {
	s_admin.close();
    }

    @Test
    public void filtersAreWrittenInOneOrderAndReadInAnother() throws Exception
    {
	// each close bracket arrives glued to the next criterion's joining word
	ArrayList<String> reply = s_admin.ask("CREATE,FILTER,Open ones,Only open,1,true,,(,false,5,=,1,)OR,,true,2,like,x%2Cy,");
	// The second reply line is FILTERID=<n>, and cutting off the prefix gives the id that the
	// later GET, UPDATE and DELETE use.
	int id = Integer.parseInt(reply.get(1).substring("FILTERID=".length()));
	// On reading back, the close bracket and OR are split apart again: OR moves into the next
	// row's own column, the first row gains an empty column, and the name and = come back
	// percent-encoded.
	assertEquals(Arrays.asList("START", id + ",Open%20ones,Only%20open,1,true", "(,false,,5,%3D,1,)", ",true,OR,2,like,x%2Cy,"),
		     s_admin.ask("GET,FILTER," + id));
	// This filter has -1 where the first filter has 1, and the listing below holds only the first
	// filter.
	s_admin.ask("CREATE,FILTER,_userfilter,userfilter,-1,false,,,false,1,>,0,");
	assertEquals(Arrays.asList("START", id + ",Open%20ones,Only%20open,1,true"), s_admin.ask("LIST,FILTERS,2"));
	// The update sends false in the fifth header column, where the create sent true.
	reply = s_admin.ask("UPDATE,FILTER," + id + ",Open,Open defects,1,false,,,false,5,=,1,");
	assertEquals("FILTERID=" + id, reply.get(1));
	// One criterion is left, so GET gives three lines: START, the header and one row.
	assertEquals(3, s_admin.ask("GET,FILTER," + id).size());
	// With that column now false, the filter drops out of LIST,FILTERS,2, which showed it while
	// the column was true.
	assertEquals(Arrays.asList("START"), s_admin.ask("LIST,FILTERS,2"));
	assertEquals(Arrays.asList("START"), s_admin.ask("DELETE,FILTER," + id));
	assertEquals(Arrays.asList("ERROR,NOTFOUND"), s_admin.ask("GET,FILTER," + id));
    }

    @Test
    public void aDefectThatBreaksAnActiveRuleIsRefusedWithTheRule() throws Exception
    {
	// The fifth header column is true here. The update further down sends the same rule with
	// false, and the breaking defect is then accepted.
	ArrayList<String> reply = s_admin.ask("CREATE,RULE,Fixed%20needs%20text,Say%20what,1,true,true,if,,,false,5,=,2,then,,,false,2,like,fix,");
	int rule = Integer.parseInt(reply.get(1).substring("RULEID=".length()));
	// The header comes back without the id, and the criteria follow their IF and THEN marker
	// lines.
	assertEquals(Arrays.asList("START", "Fixed%20needs%20text,Say%20what,1,true,true", "IF", ",false,,5,%3D,2,", "THEN", ",false,,2,like,fix,"),
		     s_admin.ask("GET,RULE," + rule));
	assertEquals(Arrays.asList("START", rule + ",Fixed%20needs%20text,Say%20what,1,true,true"), s_admin.ask("LIST,RULES,1"));
	reply = s_admin.ask("CREATE,DEFECT,1,id2=broken,id3=1,id5=2");
	assertEquals("ERROR,RULE_TEST," + rule, reply.get(reply.size() - 1));
	// another database keeps to its own rules
	try (Client other = new Client(ServerTestHelper.s_port))
	{
	    other.ask("CREATE,DATABASE,filterdb2");
	    other.logon("filterdb2", "Admin", "password");
	    reply = other.ask("CREATE,DEFECT,1,id2=broken,id3=1,id5=2");
	    assertTrue(reply.toString(), reply.get(reply.size() - 1).startsWith("DEFECTID,"));
	}
	reply = s_admin.ask("CREATE,DEFECT,1,id2=fixed%20it,id3=1,id5=2");
	assertTrue(reply.get(reply.size() - 1).startsWith("DEFECTID,"));
	// the open defect may be changed until it breaks the rule
	reply = s_admin.ask("CREATE,DEFECT,1,id2=open,id3=1,id5=1");
	// The last reply line is DEFECTID,<n>, and substring(9) drops those nine characters to leave
	// the number.
	String number = reply.get(reply.size() - 1).substring(9);
	String row = s_admin.ask("LIST,DEFECTS,number,=," + number).get(1);
	// The update has to carry the row's lastupdate value, which is everything in the listed row
	// after the 11 characters of "lastupdate=".
	reply = s_admin.ask("UPDATE,DEFECT,1," + row.substring(row.indexOf("lastupdate=") + 11) + ",id1=" + number + ",id5=2");
	assertEquals(Arrays.asList("ERROR,RULE_TEST," + rule), reply);
	// The refused update left the stored value unchanged.
	assertTrue(s_admin.ask("LIST,DEFECTS,number,=," + number).get(1).contains(",id5=1,"));
	s_admin.ask("UPDATE,RULE," + rule + ",Fixed%20needs%20text,Say%20what,1,true,false,if,,,false,5,=,2,then,,,false,2,like,fix,");
	reply = s_admin.ask("CREATE,DEFECT,1,id2=broken,id3=1,id5=2");
	assertTrue(reply.get(reply.size() - 1).startsWith("DEFECTID,"));
	assertEquals(Arrays.asList("START"), s_admin.ask("DELETE,RULE," + rule));
    }

    @Test
    public void actionsKeepTheirMailAndFieldParts() throws Exception
    {
	// The header is followed by an email part (address, subject, body) and then field parts
	// (field, operator, value).
	ArrayList<String> reply = s_admin.ask("CREATE,ACTION,Mail%20it,On%20change,1,-1,5%40min,Dec%2010%2C%202026%2010:30,true,true,false,,false,true,"
					      + "email,me%40localhost,Defect%20$DEFECT_ID,Body,field,5,=,2,field,-1,changed,null");
	int id = Integer.parseInt(reply.get(1).substring("ACTIONID=".length()));
	// The listed header holds the values that were sent, but one flag sent after the date appears
	// right after the 1, ahead of -1.
	assertEquals(Arrays.asList("START", id + ",Mail%20it,On%20change,1,true,-1,5%40min,Dec%2010%2C%202026%2010:30,true,false,,false,true"),
		     s_admin.ask("LIST,ACTIONS,1"));
	// The address comes back decoded while the subject and body stay encoded, and each field part
	// is its own row after FIELD.
	assertEquals(Arrays.asList("START", "EMAIL", "me@localhost,Defect%20$DEFECT_ID,Body", "FIELD", "5,=,2", "-1,changed,null"),
		     s_admin.ask("GET,ACTION," + id));
	s_admin.ask("UPDATE,ACTION," + id + ",Mail%20it,On%20change,1,-1,null,null,false,false,true,%2Ftmp%2Fb,false,false");
	assertEquals(Arrays.asList("START", id + ",Mail%20it,On%20change,1,false,-1,null,null,false,true,/tmp/b,false,false"),
		     s_admin.ask("LIST,ACTIONS,1"));
	// The update sent no parts and only the two markers remain, so the update replaces the parts
	// rather than adding to them.
	assertEquals(Arrays.asList("START", "EMAIL", "FIELD"), s_admin.ask("GET,ACTION," + id));
	assertEquals(Arrays.asList("START"), s_admin.ask("DELETE,ACTION," + id));
    }
}
