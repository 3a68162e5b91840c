/*
 * Serves one client over its socket: run reads each "<txId>,<command>" line, stores the
 * transaction id so that nextResponse tags every answer line with it, and hands the command to
 * doCommand. After the command it writes END, first committing the command's database work, or
 * answering ERROR and rolling back when the command throws. doCommand handles logon, database
 * selection and server-wide commands itself. Once a database is selected and a user is logged on,
 * it passes the rest to doDatabaseCommand, which tries the structure, defect and filter handlers
 * in turn. All handlers share the fields holding the selected connection and its name, the
 * logged-on user, the client's file separator and the group being edited.
 */
package com.vallator.phdtserver;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;
import com.vallator.phdtutil.DatabaseChangeEvent;
import com.vallator.phdtutil.FieldObject;
import com.vallator.phdtutil.PhDTUtil;
import com.vallator.phdtutil.PhTrace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;

/**
 * The server's side of one client: reads "<txId>,<command>" lines, carries each command out and
 * answers with "<txId>,<line>" lines that always end with END. Change events go to the client
 * as EVENT lines.
 */
public class OneConnection implements Runnable
{
  /**
   * The server object whose properties, caches, connection list, licence checks and helper queries
   * the commands use.
   */
  PhDTMain m_main;
  Socket m_sock;
  /**
   * Read as ISO-8859-1, so each byte becomes one char. receiveFile also reads from this reader,
   * using mark and reset on it.
   */
  BufferedReader m_in;
  /**
   * Written only through writeLine, which encodes with the same ISO-8859-1 charset the reader
   * uses.
   */
  OutputStream m_out;
  /**
   * Set at the end of the constructor, so it is true only when both streams were obtained and
   * no-delay was set.
   */
  boolean m_success = false;

  /**
   * -1 means nobody is logged on. doLogon sets it; logoff and forcedLogoff put it back to -1, and
   * doCommand refuses database commands while it is -1.
   */
  int m_currentUser = -1;
  /**
   * Given at logon, and used by updateDefect to turn a client's file names into the server's form.
   */
  String m_clientFileSeparator = "/";
  /**
   * The id of the command being carried out. nextResponse prefixes it to every answer line; it is
   * -1 until the first valid line arrives.
   */
  long m_txId = -1;

  /**
   * The selected defect database. doUse opens it with auto-commit off, so run commits or rolls
   * back all of one command's statements together.
   */
  Connection m_db;
  /**
   * The lower-case name of the selected database, or null when none is open. fileFolder and
   * runAction are given it.
   */
  String m_dbName;
  /**
   * Set by createGroup. The FIELD and TYPE lines that follow a CREATE,GROUP apply to this group,
   * so they must come after it on the same connection.
   */
  int m_groupId = -1;

  /**
   * The tables of a defect database in the order they are made (doCreateTable specs).
   */
  static final String[] s_tables = {
    "phdtinfo,id 0 PRIMARY_KEY,dbname 2,description 3,verinfo 2,running 7,lastid 1,fileroot 3",
    "grouptab,id 0 PRIMARY_KEY,name 2,description 3,editusers 7,editgroups 7",
    "usertab,id 0 PRIMARY_KEY,name 2,description 3,groupid 4,emailaddress 2,active 7,userpassword 2,loggedonat 2,lastfilter 1,motdseen 5",
    "phfields,id 0 PRIMARY_KEY,name 2,description 3,fieldtype 1,masterfieldname 2,defaultvalue 2,required 7,repeats 7,repeatsaslist 7,canmail 7,canbrowse 7,multiselect 7,hidename 7,editable 7,isfilename 7,groupid 1,propagateprops 7",
    "fieldlist,fieldid 9 PRIMARY_KEY,id 1 PRIMARY_KEY,description 2,sortorder 1,highlight 1,foreground 1,background 1",
    "fieldtype,defecttypeid 4 PRIMARY_KEY,fieldid 9 PRIMARY_KEY",
    "grouptype,groupid 4 PRIMARY_KEY,defecttypeid 4 PRIMARY_KEY,rights 1",
    "groupfield,groupid 4 PRIMARY_KEY,defecttypeid 4 PRIMARY_KEY,fieldid 9 PRIMARY_KEY,rights 1,x 1,y 1,pageid 1",
    "pagetab,defecttypeid 4 PRIMARY_KEY,groupid 4 PRIMARY_KEY,pagecount 1,page1type 1,page2type 1,page3type 1,page4type 1,page1name 2,page2name 2,page3name 2,page4name 2,grouppage 1,groupx 1,groupy 1",
    "repeatgroups,groupnumber 1 PRIMARY_KEY,name 2",
    "motd,id 0 PRIMARY_KEY,frequency 1,message 3,changed 5",
    "master,id 0 PRIMARY_KEY,number 1 UNIQUE,summary 2,defecttype 4,raisedby 6,status 4,dateraised 5,lastupdated 5,mergedinto 8",
    "historytab,id 0 PRIMARY_KEY,masterid 1,userid 6,fieldid 9,updatedate 5",
    "filtertab,id 0 PRIMARY_KEY,name 2,description 3,userid 1,ispublic 7",
    "filtercondition,id 0 PRIMARY_KEY,filterid 4,openbracket 2,isnot 7,logicalop 2,fieldid 9,condoperator 2,value 3,closebracket 2",
    "rulestab,id 0 PRIMARY_KEY,name 2,description 3,userid 1,ispublic 7,active 7",
    "rulesif,id 0 PRIMARY_KEY,ruleid 4,openbracket 2,isnot 7,logicalop 2,fieldid 9,condoperator 2,value 3,closebracket 2",
    "rulesthen,id 0 PRIMARY_KEY,ruleid 4,openbracket 2,isnot 7,logicalop 2,fieldid 9,condoperator 2,value 3,closebracket 2",
    "actiontab,id 0 PRIMARY_KEY,name 2,description 3,userid 1,ispublic 7,actionfilter 1,actiontime 2,actionstarttime 5,fieldchanged 7,runbackup 7,backuptarget 3,runtidyup 7,active 7",
    "actionemail,id 0 PRIMARY_KEY,actionid 4,emailaddress 3,subjecttxt 3,bodytxt 3",
    "actionfield,id 0 PRIMARY_KEY,actionid 4,fieldid 1,fieldoperator 2,fieldoperand 3",
    "actionsrun,actionid 4 PRIMARY_KEY,defectid 1 PRIMARY_KEY"
  };

  /**
   * The built-in fields 1..8: name, type and master column.
   */
  static final String[][] s_builtInFields = {
    {"Number", "1", "number", null}, {"Summary", "2", "summary", null}, {"Type", "4", "defecttype", "1"},
    {"Raised by", "6", "raisedby", "currentuser"}, {"Status", "4", "status", "1"}, {"Date raised", "5", "dateraised", "now"},
    {"Last updated", "5", "lastupdated", "now"}, {"Merged into", "8", "mergedinto", null}
  };

  /**
   * The rows a new defect database starts with.
   */
  static final String[] s_defaultRows = {
    "INSERT INTO grouptab (name, description, editusers, editgroups) VALUES ('Administrator', 'Administrators', true, true)",
    "INSERT INTO usertab (name, description, groupid, emailaddress, active, userpassword, lastfilter) VALUES ('Admin', 'Administrator', 1, '', true, 'password', -1)",
    "INSERT INTO fieldlist (fieldid, id, description, sortorder, highlight) VALUES (3, 1, 'Defect', 0, 0)",
    "INSERT INTO fieldlist (fieldid, id, description, sortorder, highlight) VALUES (5, 1, 'Open', 0, 0)",
    "INSERT INTO fieldlist (fieldid, id, description, sortorder, highlight) VALUES (5, 2, 'Fixed', 1, 0)",
    "INSERT INTO grouptype (groupid, defecttypeid, rights) VALUES (1, 1, 1)",
    "INSERT INTO pagetab VALUES (1, 1, 1, 0, 0, 0, 0, 'General', '', '', '', -1, -1, -1)"
  };

  /**
   * On an IOException only a trace is written and success stays false, so the caller can test
   * success() before running the connection.
   */
  public OneConnection(PhDTMain main, Socket sock)
  {
    m_main = main;
    m_sock = sock;
    try
    {
      // ISO-8859-1 maps every byte to a char and back, so lines pass through byte for byte,
      // matching the encoding writeLine uses.
      m_in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.ISO_8859_1));
      m_out = sock.getOutputStream();
      // each answer line goes out as soon as it is written, not after the client's acknowledgement
      sock.setTcpNoDelay(true);
      // Reached only when all three calls above succeeded.
      m_success = true;
    }
    catch(IOException e)
    {
      PhTrace.trace(e, "Connection streams: ");
    }
  }

  public boolean success()
  {
    return m_success;
  }

  public int getCurrentUser()
  {
    return m_currentUser;
  }

  public String getClientFileSeparator()
  {
    return m_clientFileSeparator;
  }

  /**
   * Another connection or the admin has logged this user off.
   */
  public void forcedLogoff()
  {
    // Only the in-memory user is cleared; the loggedonat column is left to the caller. The next
    // database command then answers ERROR,NOT_LOGGED_ON.
    m_currentUser = -1;
  }

  /**
   * Synchronized on this connection, so an EVENT line from notifyChange and an answer line are
   * each written whole. Each line is flushed at once.
   */
  private synchronized void writeLine(String line)
  {
    try
    {
      m_out.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
      m_out.flush();
    }
    catch(IOException e)
    {
      // A failed write is only traced. The connection ends when the read in run returns null or
      // throws.
      PhTrace.trace(e, "Write to client: ");
    }
  }

  /**
   * Answer a line to the command being carried out.
   */
  public void nextResponse(String line)
  {
    // For example, during command 42 the line START goes out as "42,START", which lets the client
    // match every line to the command it sent.
    writeLine(m_txId + "," + line);
  }

  public void notifyChange(DatabaseChangeEvent e)
  {
    // Lower and upper both -1 mean an event without a range. For example, a defect change for
    // number 7 goes out as "EVENT,<type>,7,7" and a field change as "EVENT,<type>". Events carry
    // no transaction id.
    if(e.getLower() == -1 && e.getUpper() == -1)
      writeLine("EVENT," + e.getChangeType().toString());
    else
      writeLine("EVENT," + e.getChangeType().toString() + "," + e.getLower() + "," + e.getUpper());
  }

  public void run()
  {
    try
    {
      String line;
      // readLine returns null when the client closes the socket, which ends the loop like EXIT
      // does.
      while((line = m_in.readLine()) != null)
      {
        // A line with no comma gives -1 here. substring(0, -1) then throws, and the catch below
        // skips the line.
        int comma = line.indexOf(',');
        try
        {
          // Set before the command runs, so every nextResponse inside the command carries this id.
          m_txId = Long.parseLong(line.substring(0, comma));
        }
        catch(Exception e)
        {
          PhTrace.trace("Invalid command line: " + line);
          // An unreadable line gets no answer at all, not even END.
          continue;
        }
        String command = line.substring(comma + 1);
        // EXIT leaves the loop without an END and goes straight to the clean-up below.
        if(command.equals("EXIT"))
          break;
        try
        {
          doCommand(command);
          // A database is committed only when it is open with auto-commit off, as doUse leaves it.
          // A command's statements therefore become visible together.
          if(m_db != null && !m_db.getAutoCommit())
            m_db.commit();
        }
        catch(Exception e)
        {
          PhTrace.trace(e, "Command " + command + ": ");
          // String.valueOf turns a missing message into "null". The text is prepared for
          // transmission like the other text the server sends.
          nextResponse("ERROR," + PhDTUtil.prepareForTransmission(String.valueOf(e.getMessage())));
          // Discards whatever part of the command had already run, so a half-done change is not
          // committed by a later command.
          rollback();
        }
        // Follows every command, whether or not it answered ERROR itself. SHUTDOWN also writes one
        // of its own before handing over to the server.
        nextResponse("END");
      }
    }
    catch(IOException e)
    {
      // A reset or broken socket ends the loop the same way as EXIT.
      PhTrace.trace(e, "Connection ended: ");
    }
    // The user is logged off while m_db is still open, because clearing loggedonat needs the
    // database. Only then are the database closed, the connection dropped from the server's list
    // and the socket closed.
    logoff();
    closeDB();
    m_main.removeConnection(this);
    try
    {
      m_sock.close();
    }
    catch(IOException e)
    {
    }
  }

  /**
   * Failures to roll back are ignored, since the command has already answered ERROR.
   */
  private void rollback()
  {
    try
    {
      if(m_db != null && !m_db.getAutoCommit())
        m_db.rollback();
    }
    catch(SQLException e)
    {
    }
  }

  /**
   * The fields are reset even when close throws, so the connection then counts as having no
   * database.
   */
  private void closeDB()
  {
    try
    {
      if(m_db != null)
        m_db.close();
    }
    catch(SQLException e)
    {
    }
    m_db = null;
    m_dbName = null;
  }

  /**
   * The server's own commands are for a user logged on in the Administrator group, as the admin program's users are.
   */
  private boolean isAdministrator() throws SQLException
  {
    // Group 1 is the Administrator group that s_defaultRows creates first and gives to the Admin
    // user. With no database open or no one logged on, the answer is false.
    if(m_db == null || m_currentUser == -1)
      return false;
    ResultSet rs = query("SELECT groupid FROM usertab WHERE id = " + m_currentUser);
    // When no user row is found, rs.next() is false and the user is not an administrator.
    boolean administrator = rs.next() && rs.getInt(1) == 1;
    // Closing the statement also closes its result set, as JDBC requires. query leaves this to the
    // caller.
    rs.getStatement().close();
    return administrator;
  }

  /**
   * Carry one command out; END follows it.
   */
  void doCommand(String command) throws Exception
  {
    // The command's words are comma-separated: the verb first, then its object.
    Scanner in = new Scanner(command).useDelimiter(",");
    String verb = in.hasNext() ? in.next() : "";
    // For "LIST,USERS" the verb is LIST, the object USERS and verbObject "LIST,USERS". A command
    // without a comma, such as LOGOFF, gets an empty object and the verbObject "LOGOFF,".
    String object = command.indexOf(',') > 0 && in.hasNext() ? in.next() : "";
    String verbObject = verb + "," + object;

    // LOGON, FORCELOGON, LOGOFF and USE are checked before the logon and database tests, because
    // they are how a client gets past those tests.
    if(verb.equals("LOGON") || verb.equals("FORCELOGON"))
      doLogon(in, object, verb.equals("FORCELOGON"));
    else if(verb.equals("LOGOFF"))
      logoff();
    else if(verb.equals("USE"))
      doUse(object);
    else if(verb.matches("SHUTDOWN|FORCELOGOFF|GETOPTION|SETOPTION|MAILQUEUE") && !isAdministrator())
      nextResponse("ERROR,NOT_LOGGED_ON");
    else if(verb.equals("SHUTDOWN"))
    {
      // The command answers and ends itself before handleShutdown, so the client sees its END even
      // if the server goes down during the call.
      nextResponse("SHUTDOWN,OK");
      nextResponse("END");
      m_main.handleShutdown(m_db);
    }
    else if(verb.equals("FORCELOGOFF"))
    {
      nextResponse("START");
      // The object is the user's id. The server's logoff is called for it, then its loggedonat
      // column is cleared in this connection's database.
      m_main.logoff(Integer.parseInt(object));
      clearLoggedOnAt(Integer.parseInt(object));
    }
    else if(verbObject.equals("LIST,LOGGEDONUSERS"))
      listLoggedOnUsers();
    else if(verbObject.equals("GET,LICENSE"))
    {
      // The licence text is sent as the server returns it, without escaping.
      nextResponse("START");
      nextResponse(m_main.getLicenseInfo());
    }
    else if(verbObject.equals("GET,VERSION"))
      getVersion();
    else if(verbObject.equals("LIST,DATABASES"))
      listDatabases();
    else if(verbObject.equals("CREATE,DATABASE") && m_main.checkLicense().length() > 0)
      nextResponse("ERROR," + m_main.checkLicense());
    else if(verbObject.equals("CREATE,DATABASE"))
      createDatabase(in.next(), in.hasNext() && in.next().equals("true"));
    else if(verb.equals("GETOPTION"))
    {
      // GETOPTION takes the object as its first key and each further word as another key.
      // "GETOPTION,a,b" asks for a and b, and each key that has a value gets one line.
      nextResponse("START");
      for(String key = object; key != null; key = in.hasNext() ? in.next() : null)
      {
        // An empty value would leave the client's parser without its token: such keys are left out.
        String value = m_main.getProperty(key);
        if(value != null && value.length() > 0)
          nextResponse(key + "," + PhDTUtil.prepareForTransmission(value));
      }
    }
    else if(verb.equals("SETOPTION"))
    {
      // A limit of -1 keeps trailing empty words, so a key can be set to an empty value. Words
      // from index 1 pair up as key,value. In "SETOPTION,port,9000,name" only port is set, because
      // name has no value word.
      String[] keysAndValues = command.split(",", -1);
      for(int i = 1; i + 1 < keysAndValues.length; i += 2)
        m_main.setProperty(keysAndValues[i], PhDTUtil.extractAfterTransmission(keysAndValues[i + 1]));
      // The properties are saved once, after every pair has been set.
      m_main.saveProperties();
    }
    else if(verb.equals("MAILQUEUE"))
      doMailQueue(object);
    else if(m_db == null)
      nextResponse("ERROR,NO_DATABASE");
    else if(m_currentUser == -1)
      nextResponse("ERROR,NOT_LOGGED_ON");
    else
      doDatabaseCommand(verbObject, in, command);
  }

  /**
   * Commands that work on the selected database.
   */
  void doDatabaseCommand(String verbObject, Scanner in, String command) throws Exception
  {
    // Views are rebuilt on request and clients are told through a field-change event.
    if(verbObject.equals("UPDATE,VIEWS"))
    {
      createViews(m_db);
      m_main.notifyChange(DatabaseChangeEvent.DatabaseEventType.FIELD_CHANGE);
    }
    else if(verbObject.equals("GET,MOTDCHECK"))
      getMotdCheck(in.nextInt());
    else if(verbObject.equals("GET,MOTD"))
    {
      nextResponse("START");
      // motd holds at most one row, because UPDATE,MOTD deletes before it inserts.
      ResultSet rs = query("SELECT frequency, message FROM motd");
      // An empty message is no message of the day
      if(rs.next() && nullToEmpty(rs.getString("message")).length() > 0)
        nextResponse(rs.getInt("frequency") + "," + PhDTUtil.prepareForTransmission(nullToEmpty(rs.getString("message"))));
      rs.getStatement().close();
    }
    else if(verbObject.equals("UPDATE,MOTD"))
    {
      // The frequency comes first and the message is optional. A missing message stores an empty
      // one, which GET,MOTD treats as no message.
      int frequency = in.nextInt();
      String message = in.hasNext() ? PhDTUtil.extractAfterTransmission(in.next()) : "";
      // Replacing the row also renews its changed time. getMotdCheck uses that time to show a
      // "just once" message again to users who saw an older one.
      update("DELETE FROM motd");
      PreparedStatement st = m_db.prepareStatement("INSERT INTO motd (frequency, message, changed) VALUES (?, ?, CURRENT_TIMESTAMP)");
      st.setInt(1, frequency);
      st.setString(2, message);
      st.executeUpdate();
      st.close();
    }
    else if(verbObject.equals("LIST,USERS"))
      rows("SELECT id, name, description, groupid, emailaddress, active, lastfilter FROM usertab ORDER BY id", "ieesess");
    else if(verbObject.equals("LIST,GROUPS"))
      rows("SELECT id, name, editusers, editgroups FROM grouptab ORDER BY id", "iess");
    else if(verbObject.equals("GET,GROUPBYID"))
      getGroup(in.nextInt());
    else if(verbObject.equals("LIST,FIELDS"))
      listFields(in.nextInt());
    else if(verbObject.equals("LIST,FIELDLIST"))
      rows("SELECT id, description, sortorder, highlight, foreground, background FROM fieldlist WHERE fieldid = "
           + in.nextInt() + " ORDER BY sortorder, id", "iessss");
    else if(verbObject.equals("GET,REPEATINGGROUPS"))
    {
      // The answer is one line: the count, then the escaped names in group-number order. Two
      // groups A and B give "2,A,B", and no groups give "0".
      nextResponse("START");
      StringBuffer row = new StringBuffer();
      int count = 0;
      ResultSet rs = query("SELECT name FROM repeatgroups ORDER BY groupnumber");
      while(rs.next())
      {
        count++;
        row.append(",").append(PhDTUtil.prepareForTransmission(nullToEmpty(rs.getString("name"))));
      }
      rs.getStatement().close();
      nextResponse(count + row.toString());
    }
    else if(verbObject.equals("GET,PAGECOUNT"))
      rows("SELECT pagecount, page1type, page2type, page3type, page4type, page1name, page2name, page3name, page4name, grouppage, groupx, groupy "
           + "FROM pagetab WHERE defecttypeid = " + in.nextInt() + " AND groupid = " + in.nextInt(), "ssssseeeesss");
    else if(verbObject.equals("GET,FILEROOT"))
      rows("SELECT fileroot FROM phdtinfo", "e");
    else if(!doStructureCommand(verbObject, command.split(",", -1)) && !doDefectCommand(verbObject, command)
            && !doFilterCommand(verbObject, command.split(",", -1)))
      nextResponse("ERROR,UNKNOWN_COMMAND," + verbObject.substring(0, verbObject.indexOf(',')));
  }

  /**
   * The commands that change fields, types, groups, users and layouts; false when the command is not one of them.
   * @param a the command's words, a[0] the verb
   */
  boolean doStructureCommand(String verbObject, String[] a) throws Exception
  {
    // Each branch reads its arguments from fixed positions in a, where a[0] is the verb and a[1]
    // the object.
    if(verbObject.equals("CREATE,FIELD"))
      createField(a);
    else if(verbObject.equals("UPDATE,FIELD"))
    {
      // a[2] is the field id. From a[3], setFieldColumns reads the fourteen words from name to
      // default value, and a[17] is the optional propagate flag.
      int id = Integer.parseInt(a[2]);
      PreparedStatement st = m_db.prepareStatement("UPDATE phfields SET name=?, description=?, fieldtype=?, required=?, repeats=?, "
          + "repeatsaslist=?, canmail=?, canbrowse=?, multiselect=?, hidename=?, editable=?, isfilename=?, groupid=?, defaultvalue=?, "
          + "propagateprops=? WHERE id=?");
      setFieldColumns(st, a, 3);
      // When the word is missing, propagateprops is stored as false.
      st.setBoolean(15, a.length > 17 && Boolean.parseBoolean(a[17]));
      st.setInt(16, id);
      st.executeUpdate();
      st.close();
      m_main.notifyChange(DatabaseChangeEvent.DatabaseEventType.FIELD_CHANGE);
    }
    else if(verbObject.equals("DELETE,FIELD"))
    {
      // START is sent first, so a refusal below arrives as a row of the answer.
      nextResponse("START");
      int id = Integer.parseInt(a[2]);
      // Ids 1 to 8 are the built-in fields. They live in master columns and have no field table to
      // drop.
      if(id <= 8)
      {
        nextResponse("ERROR,BUILT_IN_FIELD");
        return true;
      }
      // The views join field<id>, so they are dropped before its table and made again afterwards
      // without the field.
      dropViews();
      update("DELETE FROM fieldtype WHERE fieldid = " + id);
      update("DELETE FROM groupfield WHERE fieldid = " + id);
      update("DELETE FROM phfields WHERE id = " + id);
      update("DROP TABLE field" + id);
      createViews(m_db);
      m_main.notifyChange(DatabaseChangeEvent.DatabaseEventType.FIELD_CHANGE);
    }
    else if(verbObject.equals("UPDATE,ALLFIELDLIST"))
      updateAllFieldList(a);
    else if(verbObject.equals("UPDATE,FIELDLIST"))
    {
      // UPDATE,FIELDLIST adds one item. a[2] is the field, a[3] the text, a[4] the sort order,
      // a[5] the highlight, a[6] the foreground and a[7] the background, with colours in decimal.
      // The answer is ID=<new id>.
      nextResponse("START");
      int fieldId = Integer.parseInt(a[2]);
      // The new item gets one more than the field's largest item id, so a field's first item gets
      // 1.
      int id = nextListId(fieldId);
      insertListItem(fieldId, id, a[3], a[4], a[6], a[7], a[5], 10);
      nextResponse("ID=" + id);
      m_main.notifyChange(DatabaseChangeEvent.DatabaseEventType.FIELD_CHANGE);
    }
    else if(verbObject.equals("UPDATE,FIELDTYPE"))
    {
      // Delete-then-insert leaves the type–field pair present exactly when a[4] is "true", and
      // never twice.
      int type = Integer.parseInt(a[2]);
      int field = Integer.parseInt(a[3]);
      update("DELETE FROM fieldtype WHERE defecttypeid = " + type + " AND fieldid = " + field);
      if(Boolean.parseBoolean(a[4]))
        update("INSERT INTO fieldtype (defecttypeid, fieldid) VALUES (" + type + ", " + field + ")");
      m_main.notifyChange(DatabaseChangeEvent.DatabaseEventType.FIELD_CHANGE);
    }
    else if(verbObject.equals("DELETE,DEFECTTYPE"))
    {
      // Defect types are the list items of built-in field 3, so deleting a type removes its rows
      // from the four layout tables and its item from that list.
      nextResponse("START");
      int type = Integer.parseInt(a[2]);
      // dropViews runs while the type is still listed, so its Defecttype<T>Detail view is found
      // and dropped. createViews then no longer sees the type and does not make that view again.
      dropViews();
      for(String table : new String[] {"fieldtype", "grouptype", "groupfield", "pagetab"})
        update("DELETE FROM " + table + " WHERE defecttypeid = " + type);
      update("DELETE FROM fieldlist WHERE fieldid = 3 AND id = " + type);
      createViews(m_db);
      m_main.notifyChange(DatabaseChangeEvent.DatabaseEventType.FIELD_CHANGE);
    }
    else if(verbObject.equals("CREATE,GROUP"))
      createGroup(a);
    else if(a[0].equals("FIELD"))
      setGroupField(m_groupId, Integer.parseInt(a[1]), Integer.parseInt(a[2]), a[3], a[4], a[5], a[6]);
    else if(a[0].equals("TYPE"))
    {
      // A TYPE line sets the rights of the group last created or changed through m_groupId: a[1]
      // is the type and a[2] the rights. Delete-then-insert keeps one row per group and type.
      update("DELETE FROM grouptype WHERE groupid = " + m_groupId + " AND defecttypeid = " + Integer.parseInt(a[1]));
      update("INSERT INTO grouptype (groupid, defecttypeid, rights) VALUES (" + m_groupId + ", " + Integer.parseInt(a[1])
             + ", " + Integer.parseInt(a[2]) + ")");
    }
    else if(a[0].equals("END"))
      m_main.notifyChange(DatabaseChangeEvent.DatabaseEventType.GROUP_CHANGE);
    else if(verbObject.equals("UPDATE,GROUPFIELD"))
    {
      // The words are group, type, field, rights, x, y and page, stored through the same
      // delete-then-insert as a group's FIELD lines.
      setGroupField(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]), a[5], a[6], a[7], a[8]);
      m_main.notifyChange(DatabaseChangeEvent.DatabaseEventType.GROUP_CHANGE);
    }
    else if(verbObject.equals("UPDATE,PAGECOUNT"))
    {
      // a[2] to a[15] fill the fourteen pagetab columns in table order: type, group, page count,
      // four page types, four page names, then the group page, x and y.
      int type = Integer.parseInt(a[2]);
      int group = Integer.parseInt(a[3]);
      update("DELETE FROM pagetab WHERE defecttypeid = " + type + " AND groupid = " + group);
      PreparedStatement st = m_db.prepareStatement("INSERT INTO pagetab VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
      // Parameter i - 1 takes word i, so a[2] fills parameter 1 and a[15] fills parameter 14.
      // Words 9 to 12 are the page names, which arrive escaped.
      for(int i = 2; i < 16; i++)
      {
        if(i >= 9 && i <= 12)
          st.setString(i - 1, PhDTUtil.extractAfterTransmission(a[i]));
        else
          st.setInt(i - 1, Integer.parseInt(a[i]));
      }
      st.executeUpdate();
      st.close();
      m_main.notifyChange(DatabaseChangeEvent.DatabaseEventType.GROUP_CHANGE);
    }
    else if(verbObject.equals("DELETE,GROUP"))
    {
      nextResponse("START");
      int group = Integer.parseInt(a[2]);
      // Group 1 is the Administrator group, so ids of 1 or less are refused.
      if(group <= 1)
        nextResponse("ERROR,BUILT_IN_GROUP");
      else
      {
        // The group's type rights, field rights and page layouts go before its own row.
        for(String table : new String[] {"grouptype", "groupfield", "pagetab"})
          update("DELETE FROM " + table + " WHERE groupid = " + group);
        update("DELETE FROM grouptab WHERE id = " + group);
        m_main.notifyChange(DatabaseChangeEvent.DatabaseEventType.GROUP_CHANGE);
      }
    }
    else if(verbObject.equals("CREATE,USER"))
    {
      // A negative id inserts a user with the password "password" and last filter -1, like the
      // default Admin row. Any other id updates the five columns and leaves the password and last
      // filter as they were.
      int id = Integer.parseInt(a[2]);
      PreparedStatement st = m_db.prepareStatement(id < 0
          ? "INSERT INTO usertab (name, description, groupid, emailaddress, active, userpassword, lastfilter) VALUES (?, ?, ?, ?, ?, 'password', -1)"
          : "UPDATE usertab SET name=?, description=?, groupid=?, emailaddress=?, active=? WHERE id=" + id);
      st.setString(1, PhDTUtil.extractAfterTransmission(a[3]));
      st.setString(2, PhDTUtil.extractAfterTransmission(a[4]));
      st.setInt(3, Integer.parseInt(a[5]));
      st.setString(4, PhDTUtil.extractAfterTransmission(a[6]));
      st.setBoolean(5, Boolean.parseBoolean(a[7]));
      st.executeUpdate();
      st.close();
      m_main.notifyChange(DatabaseChangeEvent.DatabaseEventType.USER_CHANGE);
    }
    else if(verbObject.equals("UPDATE,USER"))
    {
      // Only a word "lastfilter=<n>" in a[3] does anything; substring(11) skips the prefix.
      // "UPDATE,USER,5,lastfilter=12" sets user 5's last filter to 12. Any other word changes
      // nothing, and the command still ends with END.
      if(a[3].startsWith("lastfilter="))
        update("UPDATE usertab SET lastfilter = " + Integer.parseInt(a[3].substring(11)) + " WHERE id = " + Integer.parseInt(a[2]));
    }
    else if(verbObject.equals("DELETE,USER"))
    {
      nextResponse("START");
      int id = Integer.parseInt(a[2]);
      // User 1 is the Admin user of s_defaultRows, so ids of 1 or less are refused.
      if(id <= 1)
        nextResponse("ERROR,BUILT_IN_USER");
      else
      {
        update("DELETE FROM usertab WHERE id = " + id);
        m_main.notifyChange(DatabaseChangeEvent.DatabaseEventType.USER_CHANGE);
      }
    }
    else if(verbObject.equals("GET,USERBYID"))
      rows("SELECT id, name, description, groupid, emailaddress, active, lastfilter FROM usertab WHERE id = "
           + Integer.parseInt(a[2]), "ieesess");
    else if(verbObject.equals("UPDATE,REPEATINGGROUPS"))
    {
      // Groups are renumbered from 1 in the order sent. a[2] is the count, and the loop stops at
      // that count or when the names run out, so "...,3,A,B" stores two groups.
      update("DELETE FROM repeatgroups");
      PreparedStatement st = m_db.prepareStatement("INSERT INTO repeatgroups (groupnumber, name) VALUES (?, ?)");
      for(int g = 1; g <= Integer.parseInt(a[2]) && g + 2 < a.length; g++)
      {
        st.setInt(1, g);
        st.setString(2, PhDTUtil.extractAfterTransmission(a[g + 2]));
        st.executeUpdate();
      }
      st.close();
      m_main.notifyChange(DatabaseChangeEvent.DatabaseEventType.REPEATING_GROUP_CHANGE);
    }
    else if(verbObject.equals("UPDATE,FILEROOT"))
    {
      // There is no WHERE clause, so fileroot is set on every phdtinfo row; createDatabase inserts
      // one.
      PreparedStatement st = m_db.prepareStatement("UPDATE phdtinfo SET fileroot = ?");
      st.setString(1, PhDTUtil.extractAfterTransmission(a[2]));
      st.executeUpdate();
      st.close();
    }
    else
      return false;
    // true tells doDatabaseCommand that the command was handled here, so it stops trying the other
    // handlers.
    return true;
  }

  /**
   * The commands on defects, their history and their files; false when the command is not one of them.
   */
  boolean doDefectCommand(String verbObject, String command) throws Exception
  {
    // A limit of -1 keeps trailing empty words, so positional arguments stay at their indexes.
    String[] a = command.split(",", -1);
    if(verbObject.equals("CREATE,DEFECT"))
    {
      // Everything after the prefix goes to the server's doCreateDefect as comma-separated words.
      // A negative result answers nothing more than END.
      Scanner in = new Scanner(command.substring("CREATE,DEFECT,".length())).useDelimiter(",");
      int number = m_main.doCreateDefect(in, m_db, m_currentUser, this);
      if(number >= 0)
      {
        // A history row for field 1, the Number field, records the creation. It also gives the
        // defect the token that lastUpdate reads.
        addHistory(m_main.getDefectIdFromNumber(number, m_db), 1);
        nextResponse("DEFECTID," + number);
        m_main.notifyChange(DatabaseChangeEvent.DatabaseEventType.DEFECT_CHANGE, number, number);
      }
    }
    else if(verbObject.equals("UPDATE,DEFECT"))
      updateDefect(a);
    else if(verbObject.equals("LIST,DEFECTS"))
    {
      // The words after LIST,DEFECTS, starting with their comma, are passed on as a
      // comma-delimited scanner.
      ResultSet rs = m_main.listDefects(m_db, new Scanner(command.substring("LIST,DEFECTS".length())).useDelimiter(","), -1, -1);
      // The view names its columns id<N>, so the repeating fields are collected under those names
      // to compare with the column labels.
      HashSet<String> repeating = new HashSet<String>();
      for(FieldObject f : m_main.getAllFieldObjects(m_db))
        if(f.doesRepeat())
          repeating.add("id" + f.getId());
      nextResponse("START");
      // a repeating field gives the view a row for each of its values; the client reads those with GET,REPEATFIELD
      HashSet<String> sent = new HashSet<String>();
      // Each row is keyed on its id1 (Number) column, so only the first view row of each defect is
      // sent.
      while(rs.next())
        if(sent.add(rs.getString("id1")))
          nextResponse(defectRow(rs, repeating));
      rs.getStatement().close();
    }
    else if(verbObject.equals("GET,DEFECTTYPE"))
      rows("SELECT defecttype FROM master WHERE number = " + Integer.parseInt(a[2]), "s");
    else if(verbObject.equals("GET,LOWESTDEFECTID"))
      rows("SELECT MIN(number) FROM master", "s");
    else if(verbObject.equals("GET,MERGECHECK"))
    {
      // "GET,MERGECHECK,FROM,<n>" tells whether defect n was merged and into which. Any other
      // third word lists the defects merged into n.
      int number = Integer.parseInt(a[3]);
      if(a[2].equals("FROM"))
        rows("SELECT number, mergedinto FROM master WHERE number = " + number + " AND mergedinto IS NOT NULL", "ss");
      else
        rows("SELECT number FROM master WHERE mergedinto = " + number + " ORDER BY number", "s");
    }
    else if(verbObject.equals("GET,REPEATFIELD"))
    {
      // The values come one per line in the order they were stored, which is what ORDER BY id
      // gives.
      int master = m_main.getDefectIdFromNumber(Integer.parseInt(a[2]), m_db);
      nextResponse("START");
      ResultSet rs = query("SELECT value FROM field" + Integer.parseInt(a[3]) + " WHERE masterid = " + master + " ORDER BY id");
      while(rs.next())
        nextResponse(columnValue(rs, 1));
      rs.getStatement().close();
    }
    else if(a[0].equals("MERGE"))
    {
      // MERGE,<master>,<others...> points each other defect at the master and writes a history row
      // for field 8, Merged into. MERGE,10,4,12,10 merges 4 and 12, skips the repeated 10 and
      // sends one event for the range 4 to 12.
      int master = Integer.parseInt(a[1]);
      int low = master;
      int high = master;
      for(int i = 2; i < a.length; i++)
      {
        int other = Integer.parseInt(a[i]);
        if(other != master)
        {
          update("UPDATE master SET mergedinto = " + master + " WHERE number = " + other);
          addHistory(m_main.getDefectIdFromNumber(other, m_db), 8);
          low = Math.min(low, other);
          high = Math.max(high, other);
        }
      }
      m_main.notifyChange(DatabaseChangeEvent.DatabaseEventType.DEFECT_CHANGE, low, high);
    }
    else if(verbObject.equals("DELETE,DEFECT"))
    {
      // The defect number is the fourth word. It is turned into the master row id that the field
      // and history tables refer to.
      int number = Integer.parseInt(a[3]);
      int master = m_main.getDefectIdFromNumber(number, m_db);
      // The ids of the extra fields are gathered and the result closed before the deletes run
      // against each field table.
      ResultSet rs = query("SELECT id FROM phfields WHERE id > 8");
      ArrayList<Integer> fields = new ArrayList<Integer>();
      while(rs.next())
        fields.add(rs.getInt(1));
      rs.getStatement().close();
      for(int field : fields)
        update("DELETE FROM field" + field + " WHERE masterid = " + master);
      // History and the master row go last, after the field rows that refer to the defect.
      update("DELETE FROM historytab WHERE masterid = " + master);
      update("DELETE FROM master WHERE id = " + master);
      m_main.notifyChange(DatabaseChangeEvent.DatabaseEventType.DEFECT_CHANGE, number, number);
    }
    else if(verbObject.equals("GET,HISTORY"))
      getHistory(a);
    else if(a[0].equals("RECEIVEFILE"))
      receiveFile(Integer.parseInt(a[1]), Integer.parseInt(a[2]), PhDTUtil.extractAfterTransmission(a[3]));
    else if(verbObject.equals("GET,FILE"))
      sendFile(Integer.parseInt(a[2]), Integer.parseInt(a[3]), PhDTUtil.extractAfterTransmission(a[4]));
    else
      return false;
    return true;
  }

  /**
   * Saved filters, rules and actions; false when the command is not one of them.
   */
  boolean doFilterCommand(String verbObject, String[] a) throws Exception
  {
    // An UPDATE carries the row id in a[2], so its header words start at a[3]; a CREATE starts
    // them at a[2].
    boolean isUpdate = a[0].equals("UPDATE");
    // Filters owned by user -1 are never listed. The rest are the given user's filters plus every
    // public one.
    if(verbObject.equals("LIST,FILTERS"))
      rows("SELECT id, name, description, userid, ispublic FROM filtertab WHERE userid <> -1 AND (userid = "
           + Integer.parseInt(a[2]) + " OR ispublic = true) ORDER BY id", "ieess");
    else if(verbObject.equals("GET,FILTER"))
    {
      // Checking first lets a missing filter answer ERROR,NOTFOUND, instead of a START with no
      // rows.
      int id = Integer.parseInt(a[2]);
      ResultSet rs = query("SELECT id, name, description, userid, ispublic FROM filtertab WHERE id = " + id);
      boolean found = rs.next();
      rs.getStatement().close();
      if(!found)
      {
        nextResponse("ERROR,NOTFOUND");
        return true;
      }
      // The criteria rows follow the header under the same START, since criteriaRows sends none of
      // its own.
      rows("SELECT id, name, description, userid, ispublic FROM filtertab WHERE id = " + id, "ieess");
      criteriaRows("filtercondition", "filterid", id);
    }
    else if(verbObject.equals("CREATE,FILTER") || verbObject.equals("UPDATE,FILTER"))
    {
      int h = isUpdate ? 3 : 2;
      int id = saveHeader("filtertab", isUpdate ? Integer.parseInt(a[2]) : -1, new String[] {"name", "description", "userid", "ispublic"},
                          new String[] {a[h], a[h + 1], a[h + 2], a[h + 3]});
      // The filter's conditions are replaced as a whole by the ones sent.
      update("DELETE FROM filtercondition WHERE filterid = " + id);
      // The criteria are the words after the four header words.
      saveCriteria("filtercondition", "filterid", id, Arrays.asList(a).subList(h + 4, a.length), false);
      nextResponse("START");
      nextResponse("FILTERID=" + id);
      rulesAndActionsChanged();
    }
    else if(verbObject.equals("DELETE,FILTER"))
    {
      nextResponse("START");
      update("DELETE FROM filtercondition WHERE filterid = " + Integer.parseInt(a[2]));
      update("DELETE FROM filtertab WHERE id = " + Integer.parseInt(a[2]));
      rulesAndActionsChanged();
    }
    else if(verbObject.equals("LIST,RULES"))
      rows("SELECT id, name, description, userid, ispublic, active FROM rulestab WHERE userid = " + Integer.parseInt(a[2])
           + " OR ispublic = true ORDER BY id", "ieesss");
    else if(verbObject.equals("GET,RULE"))
    {
      // The answer is one START, the header row, an IF line and the if criteria, then a THEN line
      // and the then criteria.
      int id = Integer.parseInt(a[2]);
      rows("SELECT name, description, userid, ispublic, active FROM rulestab WHERE id = " + id, "eesss");
      nextResponse("IF");
      criteriaRows("rulesif", "ruleid", id);
      nextResponse("THEN");
      criteriaRows("rulesthen", "ruleid", id);
    }
    else if(verbObject.equals("CREATE,RULE") || verbObject.equals("UPDATE,RULE"))
    {
      // A rule has five header words, the last being active, so its criteria start at h + 5.
      int h = isUpdate ? 3 : 2;
      int id = saveHeader("rulestab", isUpdate ? Integer.parseInt(a[2]) : -1, new String[] {"name", "description", "userid", "ispublic", "active"},
                          new String[] {a[h], a[h + 1], a[h + 2], a[h + 3], a[h + 4]});
      update("DELETE FROM rulesif WHERE ruleid = " + id);
      update("DELETE FROM rulesthen WHERE ruleid = " + id);
      // No table is given because saveCriteria picks rulesif or rulesthen for each criterion from
      // its "if" or "then" word.
      saveCriteria(null, "ruleid", id, Arrays.asList(a).subList(h + 5, a.length), true);
      nextResponse("START");
      nextResponse("RULEID=" + id);
      rulesAndActionsChanged();
    }
    else if(verbObject.equals("DELETE,RULE"))
    {
      nextResponse("START");
      // The criteria go before the rule's own row.
      for(String table : new String[] {"rulesif", "rulesthen"})
        update("DELETE FROM " + table + " WHERE ruleid = " + Integer.parseInt(a[2]));
      update("DELETE FROM rulestab WHERE id = " + Integer.parseInt(a[2]));
      rulesAndActionsChanged();
    }
    else if(verbObject.equals("LIST,ACTIONS"))
      listActions(Integer.parseInt(a[2]));
    else if(verbObject.equals("GET,ACTION"))
    {
      // The EMAIL section sends "<address>,<subject>,<body>" lines, with only the subject and body
      // escaped. The FIELD section follows.
      int id = Integer.parseInt(a[2]);
      nextResponse("START");
      nextResponse("EMAIL");
      ResultSet rs = query("SELECT emailaddress, subjecttxt, bodytxt FROM actionemail WHERE actionid = " + id + " ORDER BY id");
      while(rs.next())
        nextResponse(rs.getString(1) + "," + PhDTUtil.prepareForTransmission(nullToEmpty(rs.getString(2))) + ","
                     + PhDTUtil.prepareForTransmission(nullToEmpty(rs.getString(3))));
      rs.getStatement().close();
      nextResponse("FIELD");
      // start is false so the field rows stay under the one START sent above.
      rows("SELECT fieldid, fieldoperator, fieldoperand FROM actionfield WHERE actionid = " + id + " ORDER BY id", "sss", false);
    }
    else if(verbObject.equals("CREATE,ACTION") || verbObject.equals("UPDATE,ACTION"))
      saveAction(a, isUpdate);
    else if(verbObject.equals("DELETE,ACTION"))
    {
      nextResponse("START");
      // The action's emails, field settings and records of where it has run go before its row.
      int id = Integer.parseInt(a[2]);
      for(String table : new String[] {"actionemail", "actionfield", "actionsrun"})
        update("DELETE FROM " + table + " WHERE actionid = " + id);
      update("DELETE FROM actiontab WHERE id = " + id);
      rulesAndActionsChanged();
    }
    else
      return false;
    return true;
  }

  /**
   * The server's caches of filters, rules and actions are made again, and the timed actions reloaded.
   */
  private void rulesAndActionsChanged()
  {
    // All four of the server's filter, rule and action collections are emptied before clients are
    // told of the change through an action-change event.
    m_main.m_savedFilters.clear();
    m_main.m_savedRules.clear();
    m_main.m_actionsNoTime.clear();
    m_main.m_actionsWithTime.clear();
    m_main.notifyChange(DatabaseChangeEvent.DatabaseEventType.ACTION_CHANGE);
  }

  /**
   * Insert (id -1) or update the row of a filter, rule or action; texts arrive escaped or raw, numbers and flags as they are.
   * @return the row's id
   */
  private int saveHeader(String table, int id, String[] columns, String[] values) throws SQLException
  {
    // With columns name, description, userid and ispublic on filtertab, id -1 builds "INSERT INTO
    // filtertab (name, description, userid, ispublic) VALUES (?, ?, ?, ?)". Id 7 builds "UPDATE
    // filtertab SET name = ?, description = ?, userid = ?, ispublic = ? WHERE id = 7".
    StringBuffer sql = new StringBuffer(id < 0 ? "INSERT INTO " + table + " (" : "UPDATE " + table + " SET ");
    for(int i = 0; i < columns.length; i++)
      sql.append(i > 0 ? ", " : "").append(columns[i]).append(id < 0 ? "" : " = ?");
    if(id < 0)
      sql.append(") VALUES (").append("?, ".repeat(columns.length - 1)).append("?)");
    else
      sql.append(" WHERE id = ").append(id);
    PreparedStatement st = m_db.prepareStatement(sql.toString());
    for(int i = 0; i < columns.length; i++)
    {
      // Every value is unescaped first. The words true and false are bound as flags in any column,
      // userid and actionfilter as integers, and everything else as text.
      String v = PhDTUtil.extractAfterTransmission(values[i]);
      if(v.equals("true") || v.equals("false"))
        st.setBoolean(i + 1, Boolean.parseBoolean(v));
      else if(columns[i].equals("userid") || columns[i].equals("actionfilter"))
        st.setInt(i + 1, Integer.parseInt(v.replace(",", "")));
      else
        st.setString(i + 1, v);
    }
    st.executeUpdate();
    st.close();
    // The new row's id is taken as the table's largest id after the insert.
    if(id < 0)
    {
      ResultSet rs = query("SELECT MAX(id) FROM " + table);
      rs.next();
      id = rs.getInt(1);
      rs.getStatement().close();
    }
    return id;
  }

  /**
   * Store criteria written as join,open,not,field,condition,operand,close where each close bracket is glued to
   * the word that follows it: the next join, or for rules the next "if" or "then" that starts a criterion.
   */
  private void saveCriteria(String table, String key, int id, List<String> t, boolean rule) throws SQLException
  {
    // With filter words "", "(", false, 9, =, x, ")AND", "", false, 10, <, 5, ")", the first
    // criterion gets join "", open "(", field 9 and close ")". "AND" then becomes the join of the
    // second, whose close is ")".
    String next = t.isEmpty() ? "" : t.get(0);
    int i = 1;
    String ruleTable = null;
    // The bound is one word wider for rules, because each rule criterion starts with its "if" or
    // "then" word before the join.
    while(i + (rule ? 5 : 4) < t.size())
    {
      if(rule)
      {
        // Any word other than "then" starts an if criterion, including an empty one.
        ruleTable = next.equalsIgnoreCase("then") ? "rulesthen" : "rulesif";
        next = t.get(i++);
      }
      String join = next;
      String closeAndNext = i + 5 < t.size() ? t.get(i + 5) : "";
      int brackets = 0;
      // Counts the leading ')' characters, which close this criterion. The rest of the word is the
      // next join, or the next "if" or "then".
      while(brackets < closeAndNext.length() && closeAndNext.charAt(brackets) == ')')
        brackets++;
      PreparedStatement st = m_db.prepareStatement("INSERT INTO " + (rule ? ruleTable : table) + " (" + key
          + ", openbracket, isnot, logicalop, fieldid, condoperator, value, closebracket) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
      st.setInt(1, id);
      st.setString(2, t.get(i));
      st.setBoolean(3, Boolean.parseBoolean(t.get(i + 1)));
      st.setString(4, join);
      st.setInt(5, Integer.parseInt(t.get(i + 2)));
      // Only the condition word is unescaped; the operand is stored as it arrives.
      st.setString(6, PhDTUtil.extractAfterTransmission(t.get(i + 3)));
      st.setString(7, t.get(i + 4));
      st.setString(8, closeAndNext.substring(0, brackets));
      st.executeUpdate();
      st.close();
      next = closeAndNext.substring(brackets);
      i += 6;
    }
  }

  /**
   * Criteria rows as the client reads them: open,not,join,field,condition,operand,close.
   */
  private void criteriaRows(String table, String key, int id) throws SQLException
  {
    // Opening bracket, join, operand and closing bracket are sent raw, with null as empty. The
    // flag and field id show null as "null", and the condition is escaped.
    rows("SELECT openbracket, isnot, logicalop, fieldid, condoperator, value, closebracket FROM " + table + " WHERE " + key + " = "
         + id + " ORDER BY id", "SsSseSS", false);
  }

  /**
   * Each line holds thirteen words in the column order of the query. The start time is formatted
   * as "MMM d, yyyy HH:mm" and escaped, or is the word null. The backup target is sent raw with
   * null as empty.
   */
  private void listActions(int userId) throws SQLException
  {
    nextResponse("START");
    ResultSet rs = query("SELECT id, name, description, userid, ispublic, actionfilter, actiontime, actionstarttime, fieldchanged, "
                         + "runbackup, backuptarget, runtidyup, active FROM actiontab WHERE userid = " + userId + " OR ispublic = true ORDER BY id");
    SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy HH:mm");
    while(rs.next())
    {
      Timestamp start = rs.getTimestamp(8);
      nextResponse(rs.getInt(1) + "," + PhDTUtil.prepareForTransmission(nullToEmpty(rs.getString(2))) + ","
                   + PhDTUtil.prepareForTransmission(nullToEmpty(rs.getString(3))) + "," + rs.getInt(4) + ","
                   + rs.getBoolean(5) + "," + rs.getInt(6) + "," + PhDTUtil.prepareForTransmission(nullToEmpty(rs.getString(7))) + ","
                   + (start == null ? "null" : PhDTUtil.prepareForTransmission(format.format(start))) + "," + rs.getBoolean(9) + ","
                   + rs.getBoolean(10) + "," + nullToEmpty(rs.getString(11)) + "," + rs.getBoolean(12) + "," + rs.getBoolean(13));
    }
    rs.getStatement().close();
  }

  /**
   * CREATE,ACTION or UPDATE,ACTION: name, description, owner, filter, interval, start, public, field changed, backup,
   * backup target, tidy-up and active, then ",email,<address>,<subject>,<body>" and ",field,<id>,<operator>,<operand>" parts.
   */
  private void saveAction(String[] a, boolean isUpdate) throws SQLException
  {
    // a[h + 5] holds the start time, which is not a header column, so the header values skip it
    // and it is stored by its own update below.
    int h = isUpdate ? 3 : 2;
    int id = saveHeader("actiontab", isUpdate ? Integer.parseInt(a[2]) : -1,
        new String[] {"name", "description", "userid", "actionfilter", "actiontime", "ispublic", "fieldchanged", "runbackup",
                      "backuptarget", "runtidyup", "active"},
        new String[] {a[h], a[h + 1], a[h + 2], a[h + 3], a[h + 4], a[h + 6], a[h + 7], a[h + 8], a[h + 9], a[h + 10], a[h + 11]});
    String start = PhDTUtil.extractAfterTransmission(a[h + 5]);
    PreparedStatement st = m_db.prepareStatement("UPDATE actiontab SET actionstarttime = ? WHERE id = ?");
    // The word "null" or an empty start clears the start time.
    if(start.equals("null") || start.length() == 0)
      st.setNull(1, Types.TIMESTAMP);
    else
    {
      String when = m_main.normaliseDate(start, true);
      // Timestamp.valueOf needs seconds, so a 16-character result without them, as in yyyy-mm-dd
      // hh:mm, gets ":00" added.
      st.setTimestamp(1, Timestamp.valueOf(when.length() == 16 ? when + ":00" : when));
    }
    st.setInt(2, id);
    st.executeUpdate();
    st.close();
    // The action's emails and field settings are replaced as a whole by the parts that follow.
    update("DELETE FROM actionemail WHERE actionid = " + id);
    update("DELETE FROM actionfield WHERE actionid = " + id);
    // The words from h + 12 are scanned for "email" or "field", each followed by three words.
    // Other words are passed over one at a time, and a part with fewer than three words after it
    // is ignored.
    for(int i = h + 12; i < a.length; i++)
    {
      if(a[i].equals("email") && i + 3 < a.length)
      {
        st = m_db.prepareStatement("INSERT INTO actionemail (actionid, emailaddress, subjecttxt, bodytxt) VALUES (?, ?, ?, ?)");
        st.setInt(1, id);
        st.setString(2, PhDTUtil.extractAfterTransmission(a[i + 1]));
        st.setString(3, PhDTUtil.extractAfterTransmission(a[i + 2]));
        st.setString(4, PhDTUtil.extractAfterTransmission(a[i + 3]));
        st.executeUpdate();
        st.close();
        i += 3;
      }
      else if(a[i].equals("field") && i + 3 < a.length)
      {
        st = m_db.prepareStatement("INSERT INTO actionfield (actionid, fieldid, fieldoperator, fieldoperand) VALUES (?, ?, ?, ?)");
        st.setInt(1, id);
        st.setInt(2, Integer.parseInt(a[i + 1]));
        // The operator is stored as it arrives; the address, subject, body and operand are
        // unescaped.
        st.setString(3, a[i + 2]);
        st.setString(4, PhDTUtil.extractAfterTransmission(a[i + 3]));
        st.executeUpdate();
        st.close();
        i += 3;
      }
    }
    // START comes only after everything is saved, so the ACTIONID line follows it.
    nextResponse("START");
    nextResponse("ACTIONID=" + id);
    rulesAndActionsChanged();
  }

  private void addHistory(int masterId, int fieldId) throws SQLException
  {
    // The row is stamped by the database clock. lastUpdate reads the newest of these stamps, so
    // each call changes the defect's update token.
    update("INSERT INTO historytab (masterid, userid, fieldid, updatedate) VALUES (" + masterId + ", " + m_currentUser + ", "
           + fieldId + ", CURRENT_TIMESTAMP)");
  }

  /**
   * A value as a client reads it: escaped, booleans in lower case, dates as "MMM dd, yyyy".
   */
  private String columnValue(ResultSet rs, int column) throws SQLException
  {
    // A null value stays null, so callers can tell a value that is not set from an empty one.
    int type = rs.getMetaData().getColumnType(column);
    if(type == Types.TIMESTAMP || type == Types.DATE)
    {
      Timestamp t = rs.getTimestamp(column);
      return t == null ? null : PhDTUtil.prepareForTransmission(PhDTMain.s_df2.format(t));
    }
    String value = flagOrString(rs, column);
    return value == null ? null : PhDTUtil.prepareForTransmission(value);
  }

  /**
   * A row of a defect view as "id<N>=<value>" pairs and the lastupdate token; empty values are left out,
   * except those of repeating fields, which tell the client to fetch their values.
   */
  private String defectRow(ResultSet rs, Set<String> repeating) throws SQLException
  {
    // A row reads, for example, "id1=12,id2=Crash,id9=,lastupdate=<token>", where id9 is an empty
    // repeating field. Column labels are lower-cased so the names match whatever case the database
    // reports.
    StringBuffer row = new StringBuffer();
    for(int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
    {
      String name = rs.getMetaData().getColumnLabel(c).toLowerCase();
      // The lastupdate column is sent unescaped, as the driver's text, because the client returns
      // it as the token that UPDATE,DEFECT compares with lastUpdate.
      String value = name.equals("lastupdate") ? rs.getString(c) : columnValue(rs, c);
      // A repeating field with no value in this row is still sent, as "id<N>=", so the client
      // knows to fetch its values.
      if(value == null && repeating.contains(name))
        value = "";
      if(value != null)
        row.append(row.length() > 0 ? "," : "").append(name).append("=").append(value);
    }
    return row.toString();
  }

  private String lastUpdate(int masterId) throws SQLException
  {
    // The token is the driver's text for the newest history time, or empty when the defect has no
    // history. updateDefect compares it as a string.
    ResultSet rs = query("SELECT MAX(updatedate) FROM historytab WHERE masterid = " + masterId);
    String token = rs.next() ? rs.getString(1) : null;
    rs.getStatement().close();
    return nullToEmpty(token);
  }

  /**
   * Store the values of the fields given that differ from those stored, each change with a history row;
   * a defect changed since the client read it, or one that breaks an active rule, is left as it was.
   */
  private void updateDefect(String[] a) throws Exception
  {
    // The words are a[2] type and a[3] token, then "id<N>=value" pairs, as in
    // "UPDATE,DEFECT,1,<token>,id1=12,id9=a;b". Words of any other form are ignored.
    int type = Integer.parseInt(a[2]);
    String token = a[3];
    LinkedHashMap<Integer, String> values = new LinkedHashMap<Integer, String>();
    for(int i = 4; i < a.length; i++)
    {
      String[] pair = a[i].split("=", 2);
      if(pair.length == 2 && pair[0].matches("id[0-9]+"))
        values.put(Integer.parseInt(pair[0].substring(2)), pair[1]);
    }
    // id1, the Number, must be present. Without it parseInt fails and run answers ERROR.
    int number = Integer.parseInt(values.get(1));
    int masterId = m_main.getDefectIdFromNumber(number, m_db);
    if(masterId < 0)
    {
      nextResponse("ERROR,NO_SUCH_DEFECT," + number);
      return;
    }
    // If anyone changed the defect since the client read it, a newer history row makes the tokens
    // differ. The update is then refused with the current token.
    String current = lastUpdate(masterId);
    if(!current.equals(token))
    {
      nextResponse("ERROR,DEFECT_CHANGED," + current);
      return;
    }
    // A numeric Type value selects the field set used for the rest of the update, so a type change
    // applies the new type's fields.
    if(values.get(3) != null && values.get(3).matches("[0-9]+"))
      type = Integer.parseInt(values.get(3));
    ArrayList<Integer> changed = new ArrayList<Integer>();
    for(FieldObject f : m_main.getFieldObjectsForDefectType(type, m_db))
    {
      String value = values.get(f.getId());
      // Number, Last updated and Merged into are never set here. Fields missing from the pairs
      // keep their values.
      if(value == null || f.getId() == 1 || f.getId() == 7 || f.getId() == 8)
        continue;
      if(f.isFileName())
        value = PhDTUtil.fixupFileNameForServer(value, m_clientFileSeparator);
      // A repeating field that lives outside master splits on ';', so "a;b;" gives three values
      // with an empty last one.
      String[] newValues = f.doesRepeat() && !f.inMaster() ? value.split(";", -1) : new String[] {value};
      for(int i = 0; i < newValues.length; i++)
      {
        newValues[i] = PhDTUtil.extractAfterTransmission(newValues[i]);
        // "null", and -1 for a list item or person, mean no value
        if((newValues[i].equals("null") && !PhDTUtil.needsQuotes(f.getType()))
           || ((f.getType() == 4 || f.getType() == 6) && newValues[i].equals("-1")))
          newValues[i] = "";
        // Both new and stored dates are put through normaliseDate, so equal dates compare equal
        // below.
        if(f.getType() == 5 && newValues[i].length() > 0)
          newValues[i] = m_main.normaliseDate(newValues[i]);
      }
      ArrayList<String> oldValues = new ArrayList<String>();
      ResultSet rs = query(f.inMaster() ? "SELECT " + f.getMasterFieldName() + " FROM master WHERE id = " + masterId
                           : "SELECT value FROM field" + f.getId() + " WHERE masterid = " + masterId + " ORDER BY id");
      while(rs.next())
      {
        // Stored values are turned into the same text forms as the new ones: dates normalised,
        // nulls empty and flags "true" or "false".
        oldValues.add(f.getType() == 5 && rs.getTimestamp(1) != null ? m_main.normaliseDate(PhDTMain.s_df2.format(rs.getTimestamp(1)))
          : rs.getObject(1) == null ? "" : flagOrString(rs, 1));
      }
      rs.getStatement().close();
      // An unchanged field is skipped without a history row. So is an empty value sent for a field
      // that has no rows.
      if(Arrays.asList(newValues).equals(oldValues)
         || (oldValues.isEmpty() && newValues.length == 1 && newValues[0].length() == 0))
        continue;
      // A single empty value means NULL for dates (type 5) and for types where needsQuotes is
      // false. Other text types store an empty string.
      boolean empty = newValues.length == 1 && newValues[0].length() == 0 && (!PhDTUtil.needsQuotes(f.getType()) || f.getType() == 5);
      if(f.inMaster())
      {
        PreparedStatement st = m_db.prepareStatement("UPDATE master SET " + f.getMasterFieldName() + " = ? WHERE id = ?");
        setValue(st, 1, f.getType(), empty ? null : newValues[0]);
        st.setInt(2, masterId);
        st.executeUpdate();
        st.close();
      }
      else
      {
        // The field's rows are replaced as a whole, in the order of the new values.
        update("DELETE FROM field" + f.getId() + " WHERE masterid = " + masterId);
        PreparedStatement st = m_db.prepareStatement("INSERT INTO field" + f.getId() + " (masterid, value) VALUES (?, ?)");
        // an empty value is no row: the field, or that repeat of it, is not set;
        // but each field of a repeating group keeps a row for every entry, so that the group's fields stay even
        for(String v : newValues)
        {
          // Fields that belong to no group drop empty values. Fields in a group keep an empty row
          // for each one.
          if(v.length() == 0 && f.groupId() <= 0)
            continue;
          st.setInt(1, masterId);
          setValue(st, 2, f.getType(), v.length() == 0 && (!PhDTUtil.needsQuotes(f.getType()) || f.getType() == 5) ? null : v);
          st.executeUpdate();
        }
        st.close();
      }
      changed.add(f.getId());
      addHistory(masterId, f.getId());
    }
    // Runs even when no field changed, inside the same transaction as the field changes.
    update("UPDATE master SET lastupdated = CURRENT_TIMESTAMP WHERE id = " + masterId);
    // A defect that matches a rule's if criteria but not its then criteria makes the command roll
    // back every change above. The answer is RULE_TEST with the rule's id, and no events are sent.
    for(int ruleId : m_main.getRules(m_db))
    {
      if(m_main.defectMatchesFilter(number, masterId, "rulesif", "ruleid", ruleId, m_db)
         && !m_main.defectMatchesFilter(number, masterId, "rulesthen", "ruleid", ruleId, m_db))
      {
        m_db.rollback();
        nextResponse("ERROR,RULE_TEST," + ruleId);
        return;
      }
    }
    // The new token goes back to the client, so its next update of this defect passes the token
    // check.
    nextResponse("UPDATEDATE," + lastUpdate(masterId));
    nextResponse("DEFECTID," + number);
    m_main.notifyChange(DatabaseChangeEvent.DatabaseEventType.DEFECT_CHANGE, number, number);
    // Actions that wait for a change of a field
    m_main.m_actionsNoTime.clear();
    // An action runs when it tests a changed field and that field was among those stored, or when
    // its field is -1 and any field was stored. It must also have no filter (id below 0) or a
    // filter the defect matches.
    for(ActionFilterObject action : m_main.getNoTimeActions(m_db, false))
    {
      if(action.m_testsChangedField && (changed.contains(action.m_changedField) || (action.m_changedField == -1 && !changed.isEmpty()))
         && (action.m_filterId < 0 || m_main.defectMatchesFilter(number, -1, "filtercondition", "filterid", action.m_filterId, m_db)))
        m_main.runAction(m_dbName, action.m_actionId, number);
    }
    m_main.m_actionsNoTime.clear();
  }

  /**
   * Set a value of a field type on a statement: a number, a flag, a date or text.
   */
  private void setValue(PreparedStatement st, int index, int fieldType, String value) throws SQLException
  {
    // Null binds SQL NULL. Type 7 is a flag and type 5 a timestamp, which must be in
    // Timestamp.valueOf's form. Types that need quotes are text, and all others are parsed as
    // integers.
    if(value == null)
      st.setNull(index, Types.NULL);
    else if(fieldType == 7)
      st.setBoolean(index, Boolean.parseBoolean(value));
    else if(fieldType == 5)
      st.setTimestamp(index, Timestamp.valueOf(value));
    else if(PhDTUtil.needsQuotes(fieldType))
      st.setString(index, value);
    else
      st.setInt(index, Integer.parseInt(value));
  }

  /**
   * History rows "<number>,<user>,<field>,<date>", chosen by ,numberrange,<from>,<to> ,date,<from>,<to> ,user,<name> and ,field,<name>.
   */
  private void getHistory(String[] a) throws SQLException
  {
    // The words after GET,HISTORY are grouped under the keywords numberrange, date, user and
    // field. For example, "GET,HISTORY,numberrange,5,9" adds " AND m.number >= 5 AND m.number <=
    // 9", and a keyword with too few words adds nothing.
    StringBuffer where = new StringBuffer();
    ArrayList<String> words = new ArrayList<String>(Arrays.asList(a).subList(2, a.length));
    List<String> keys = Arrays.asList("numberrange", "date", "user", "field");
    while(!words.isEmpty())
    {
      String key = words.remove(0);
      ArrayList<String> args = new ArrayList<String>();
      while(!words.isEmpty() && !keys.contains(words.get(0)))
        args.add(words.remove(0));
      if(key.equals("numberrange") && args.size() >= 2)
        where.append(" AND m.number >= ").append(Integer.parseInt(args.get(0))).append(" AND m.number <= ").append(Integer.parseInt(args.get(1)));
      else if(key.equals("date") && args.size() >= 2)
      {
        // the dates are "MMM dd, yyyy" and may bring their commas with them
        int half = args.size() / 2;
        // Dates of the "MMM dd, yyyy" form split into two words each at their comma. Four words
        // therefore halve into two per date, which are joined back with the comma.
        String from = m_main.normaliseDate(String.join(",", args.subList(0, half)));
        Calendar to = Calendar.getInstance();
        to.setTime(Timestamp.valueOf(m_main.normaliseDate(String.join(",", args.subList(half, args.size())))));
        // The upper bound is midnight after the last day and is compared with <, so changes made
        // during the whole of that day count.
        to.add(Calendar.DAY_OF_MONTH, 1);
        where.append(" AND h.updatedate >= '").append(from).append("' AND h.updatedate < '")
          .append(new Timestamp(to.getTimeInMillis())).append("'");
      }
      else if(key.equals("user") && !args.isEmpty())
        where.append(" AND h.userid = ").append(m_main.getUserIdFromName(PhDTUtil.extractAfterTransmission(args.get(0)), m_db));
      else if(key.equals("field") && !args.isEmpty())
        where.append(" AND h.fieldid = ").append(m_main.getFieldIdFromName(PhDTUtil.extractAfterTransmission(args.get(0)), m_db));
    }
    nextResponse("START");
    // "WHERE 1 = 1" lets every condition start with AND. The outer joins keep history rows whose
    // user or field no longer exists, with empty names.
    ResultSet rs = query("SELECT m.number, u.name, p.name, h.updatedate FROM historytab h JOIN master m ON h.masterid = m.id "
                         + "LEFT OUTER JOIN usertab u ON h.userid = u.id LEFT OUTER JOIN phfields p ON h.fieldid = p.id WHERE 1 = 1"
                         + where + " ORDER BY h.updatedate, h.id");
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    while(rs.next())
      nextResponse(rs.getInt(1) + "," + nullToEmpty(rs.getString(2)) + "," + nullToEmpty(rs.getString(3)) + ","
                   + format.format(rs.getTimestamp(4)));
    rs.getStatement().close();
  }

  /**
   * The folder of a defect field's files under the file root.
   */
  private File fileFolder(int number, int fieldId) throws SQLException
  {
    // With no file root the path is relative, so defect 12's field 9 in database defects goes to
    // files/defects/12/9.
    ResultSet rs = query("SELECT fileroot FROM phdtinfo");
    String root = rs.next() ? rs.getString(1) : null;
    rs.getStatement().close();
    if(root == null || root.length() == 0)
      root = "files";
    return new File(root + "/" + m_dbName + "/" + number + "/" + fieldId);
  }

  private static String lastPart(String name)
  {
    // Whichever separator the client used, only the part after the last '/' or '\' is kept.
    // "C:\docs\a.txt" becomes "a.txt".
    return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
  }

  /**
   * Read the lines "0,<length>,<base64>-1," that follow RECEIVEFILE up to "-2," and store the file (as the client zipped it).
   */
  private void receiveFile(int number, int fieldId, String name) throws Exception
  {
    File folder = fileFolder(number, fieldId);
    // The folder is made on demand; an existing file of the same name is overwritten.
    folder.mkdirs();
    FileOutputStream out = new FileOutputStream(new File(folder, lastPart(name.trim())));
    try
    {
      while(true)
      {
        // Marking before each read lets a line that is not file data be pushed back for run to
        // read as a command. The reset works only while that line is shorter than the mark's limit
        // of 1 << 20 characters.
        m_in.mark(1 << 20);
        String line = m_in.readLine();
        // A "-2," line ends the file, and so does the end of the stream.
        if(line == null || line.startsWith("-2,"))
          break;
        if(!line.startsWith("0,"))
        {
          // the client had nothing to send: the line is the next command
          m_in.reset();
          break;
        }
        // The length after "0," counts base64 characters. Only that many are decoded, so the "-1,"
        // that follows the block is ignored.
        int comma = line.indexOf(',', 2);
        int length = Integer.parseInt(line.substring(2, comma));
        out.write(Base64.decode(line.substring(comma + 1, comma + 1 + length)));
      }
    }
    finally
    {
      out.close();
    }
  }

  /**
   * Send a stored file as START, "<length>,<base64>" and "-1" lines per block, then "-2".
   */
  private void sendFile(int number, int fieldId, String name) throws Exception
  {
    File file = new File(fileFolder(number, fieldId), lastPart(name.trim()));
    nextResponse("START");
    // START goes out first, so a missing or unreadable file answers START and ERROR,NO_FILE.
    if(!file.canRead())
    {
      nextResponse("ERROR,NO_FILE");
      return;
    }
    byte[] data = Files.readAllBytes(file.toPath());
    // Blocks are 2048 bytes. A 5000-byte file is sent as blocks of 2048, 2048 and 904 bytes,
    // encoded as 2732, 2732 and 1208 characters. An empty file sends only "-2".
    for(int offset = 0; offset < data.length; offset += 2048)
    {
      String block = new String(Base64.encode(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + 2048))));
      nextResponse(block.length() + "," + block);
      nextResponse("-1");
    }
    nextResponse("-2");
  }

  /**
   * Set the columns of a field from name to default value, the words of CREATE,FIELD or UPDATE,FIELD from a[from].
   */
  private void setFieldColumns(PreparedStatement st, String[] a, int from) throws SQLException
  {
    // a[from] is the name and a[from + 1] the description. a[from + 2] is the type, a[from + 3] to
    // a[from + 11] the nine flags from required to isfilename, a[from + 12] the group and a[from +
    // 13] the default.
    st.setString(1, PhDTUtil.extractAfterTransmission(a[from]));
    st.setString(2, PhDTUtil.extractAfterTransmission(a[from + 1]));
    int type = Integer.parseInt(a[from + 2]);
    st.setInt(3, type);
    for(int i = 0; i < 9; i++)
      st.setBoolean(4 + i, Boolean.parseBoolean(a[from + 3 + i]));
    st.setInt(13, Integer.parseInt(a[from + 12]));
    String defaultValue = PhDTUtil.extractAfterTransmission(a[from + 13]);
    // An empty default or the word "null" is stored as NULL.
    if(defaultValue.length() == 0 || defaultValue.equals("null"))
      defaultValue = null;
    st.setString(14, defaultValue);
  }

  private void createField(String[] a) throws Exception
  {
    nextResponse("START");
    PreparedStatement st = m_db.prepareStatement("INSERT INTO phfields (name, description, fieldtype, required, repeats, "
        + "repeatsaslist, canmail, canbrowse, multiselect, hidename, editable, isfilename, groupid, defaultvalue, propagateprops) "
        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    setFieldColumns(st, a, 2);
    // In CREATE,FIELD the default is a[15], so a[16] is the access given to groups and a[17] the
    // propagate flag.
    st.setBoolean(15, a.length > 17 && Boolean.parseBoolean(a[17]));
    st.executeUpdate();
    st.close();
    // The new field's id is taken as the largest id in phfields.
    ResultSet rs = query("SELECT MAX(id) FROM phfields");
    rs.next();
    int id = rs.getInt(1);
    rs.getStatement().close();
    Statement create = m_db.createStatement();
    // The field table is described in the same spec form as s_tables: id, the defect's master id,
    // and a value column of the field's type from a[4].
    m_main.doCreateTable(new Scanner("field" + id + ",id 0 PRIMARY_KEY,masterid 1,value " + Integer.parseInt(a[4])).useDelimiter(","), create);
    create.close();
    // Every group gets the field's default access in every type, below the fields it has.
    String access = a.length > 16 ? a[16] : "2";
    // Every group is paired with every defect type, the list items of field 3.
    ArrayList<int[]> groupTypes = new ArrayList<int[]>();
    rs = query("SELECT g.id, t.id FROM grouptab g, fieldlist t WHERE t.fieldid = 3");
    while(rs.next())
      groupTypes.add(new int[] {rs.getInt(1), rs.getInt(2)});
    rs.getStatement().close();
    for(int[] gt : groupTypes)
    {
      rs = query("SELECT MAX(y) FROM groupfield WHERE groupid = " + gt[0] + " AND defecttypeid = " + gt[1]);
      // An aggregate always gives one row. With no fields yet, MAX is NULL, getInt gives 0 and the
      // new field goes at y 1; otherwise it goes one below the lowest.
      int y = rs.next() ? rs.getInt(1) + 1 : 0;
      rs.getStatement().close();
      // The field goes in column 0 of page 0.
      setGroupField(gt[0], gt[1], id, access, "0", "" + y, "0");
    }
    nextResponse("FIELDID," + id);
    m_main.notifyChange(DatabaseChangeEvent.DatabaseEventType.FIELD_CHANGE);
  }

  private int nextListId(int fieldId) throws SQLException
  {
    ResultSet rs = query("SELECT MAX(id) FROM fieldlist WHERE fieldid = " + fieldId);
    // MAX over no rows gives NULL and getInt returns 0, so a field's first item gets id 1.
    int id = rs.next() ? rs.getInt(1) + 1 : 1;
    rs.getStatement().close();
    return id;
  }

  /**
   * Colours arrive as hex RGB, or null; they are kept as numbers.
   */
  private static Integer colour(String hex, int radix)
  {
    // With radix 16, "FF0000" becomes 16711680. UPDATE,FIELDLIST passes radix 10, so its colours
    // arrive as decimal numbers.
    return hex == null || hex.equals("null") || hex.length() == 0 ? null : Integer.valueOf(hex, radix);
  }

  private void insertListItem(int fieldId, int id, String desc, String sortOrder, String fg, String bg, String highlight, int radix)
      throws SQLException
  {
    PreparedStatement st = m_db.prepareStatement("INSERT INTO fieldlist (fieldid, id, description, sortorder, highlight, foreground, background) "
        + "VALUES (?, ?, ?, ?, ?, ?, ?)");
    st.setInt(1, fieldId);
    st.setInt(2, id);
    st.setString(3, PhDTUtil.extractAfterTransmission(desc));
    st.setInt(4, Integer.parseInt(sortOrder));
    st.setInt(5, Integer.parseInt(highlight));
    st.setObject(6, colour(fg, radix), Types.INTEGER);
    st.setObject(7, colour(bg, radix), Types.INTEGER);
    st.executeUpdate();
    st.close();
  }

  /**
   * Replace the items of a list field by (id, text, sort order, foreground, background, highlight) sixes; id -1 is a new item.
   */
  private void updateAllFieldList(String[] a) throws SQLException
  {
    int fieldId = Integer.parseInt(a[2]);
    ArrayList<String> kept = new ArrayList<String>();
    // An empty a[3] is skipped. Each six then holds id, text, sort order, foreground, background
    // and highlight, in the order insertListItem takes them.
    int first = a.length > 3 && a[3].length() == 0 ? 4 : 3;
    for(int i = first; i + 5 < a.length; i += 6)
    {
      if(!a[i].equals("-1"))
        kept.add(String.valueOf(Integer.parseInt(a[i])));
    }
    // Items whose ids are not in the list sent are deleted. The kept ids are parsed first, so only
    // numbers go into the NOT IN.
    update("DELETE FROM fieldlist WHERE fieldid = " + fieldId + (kept.isEmpty() ? "" : " AND id NOT IN (" + String.join(",", kept) + ")"));
    for(int i = first; i + 5 < a.length; i += 6)
    {
      int id = Integer.parseInt(a[i]);
      // An existing item is deleted and inserted again with its id unchanged. Each new item gets
      // one more than the largest id at that moment.
      if(id >= 0)
        update("DELETE FROM fieldlist WHERE fieldid = " + fieldId + " AND id = " + id);
      insertListItem(fieldId, id < 0 ? nextListId(fieldId) : id, a[i + 1], a[i + 2], a[i + 3], a[i + 4], a[i + 5], 16);
    }
    // A list's default is the id of its item: a default given by name is looked up once the items stand.
    PreparedStatement look = m_db.prepareStatement("SELECT f.id FROM fieldlist f, phfields p WHERE p.id = ? AND f.fieldid = p.id AND f.description = p.defaultvalue");
    look.setInt(1, fieldId);
    ResultSet rs = look.executeQuery();
    // When the field's default text equals an item's description, it is replaced by that item's
    // id. A default that matches no item stays as it is.
    if(rs.next())
      update("UPDATE phfields SET defaultvalue = '" + rs.getInt(1) + "' WHERE id = " + fieldId);
    look.close();
    m_main.notifyChange(DatabaseChangeEvent.DatabaseEventType.FIELD_CHANGE);
  }

  private void setGroupField(int group, int type, int field, String rights, String x, String y, String page) throws SQLException
  {
    // Delete-then-insert keeps one row per group, type and field. The layout numbers are parsed
    // first, so only integers reach the SQL.
    update("DELETE FROM groupfield WHERE groupid = " + group + " AND defecttypeid = " + type + " AND fieldid = " + field);
    update("INSERT INTO groupfield VALUES (" + group + ", " + type + ", " + field + ", " + Integer.parseInt(rights) + ", "
           + Integer.parseInt(x) + ", " + Integer.parseInt(y) + ", " + Integer.parseInt(page) + ")");
  }

  /**
   * Create or change a group; its FIELD and TYPE lines follow, then END.
   */
  private void createGroup(String[] a) throws SQLException
  {
    int id = Integer.parseInt(a[2]);
    PreparedStatement st = m_db.prepareStatement(id < 0
        ? "INSERT INTO grouptab (name, description, editusers, editgroups) VALUES (?, ?, ?, ?)"
        : "UPDATE grouptab SET name=?, description=?, editusers=?, editgroups=? WHERE id=" + id);
    st.setString(1, PhDTUtil.extractAfterTransmission(a[3]));
    st.setString(2, PhDTUtil.extractAfterTransmission(a[4]));
    st.setBoolean(3, Boolean.parseBoolean(a[5]));
    st.setBoolean(4, Boolean.parseBoolean(a[6]));
    st.executeUpdate();
    st.close();
    if(id < 0)
    {
      ResultSet rs = query("SELECT MAX(id) FROM grouptab");
      rs.next();
      id = rs.getInt(1);
      rs.getStatement().close();
    }
    // Every FIELD and TYPE line that follows applies to this group until the next CREATE,GROUP.
    m_groupId = id;
  }

  /**
   * Drop the views, which stand in the way of changing the tables under them.
   */
  private void dropViews() throws SQLException
  {
    // The type views are found through field 3's list items. A view that fails to drop is traced,
    // and the others are still tried.
    ArrayList<String> views = new ArrayList<String>();
    views.add("DefectDetail");
    ResultSet rs = query("SELECT id FROM fieldlist WHERE fieldid = 3");
    while(rs.next())
      views.add("Defecttype" + rs.getInt(1) + "Detail");
    rs.getStatement().close();
    for(String view : views)
    {
      try
      {
        update("DROP VIEW IF EXISTS " + view);
      }
      catch(SQLException e)
      {
        PhTrace.trace("DROP VIEW " + view + ": " + e.getMessage());
      }
    }
  }

  private String nullToEmpty(String s)
  {
    return s == null ? "" : s;
  }

  private ResultSet query(String sql) throws SQLException
  {
    // The caller closes the result through getStatement().close().
    return m_db.createStatement().executeQuery(sql);
  }

  private int update(String sql) throws SQLException
  {
    Statement st = m_db.createStatement();
    int count = st.executeUpdate(sql);
    st.close();
    return count;
  }

  /**
   * Answer START and a row per result row; the format gives each column: 's' as it is,
   * 'e' escaped, 'i' a number.
   */
  private void rows(String sql, String format) throws SQLException
  {
    rows(sql, format, true);
  }

  /**
   * Answer a row per result row; the format gives each column: 's' as it is, 'S' as it is with null as empty,
   * 'e' escaped, 'i' a number; flags are "true" or "false".
   */
  private void rows(String sql, String format, boolean start) throws SQLException
  {
    // A format letter other than 'e' or 'S' writes null as "null". So 'i' and 's' give the same
    // text.
    if(start)
      nextResponse("START");
    ResultSet rs = query(sql);
    while(rs.next())
    {
      StringBuffer row = new StringBuffer();
      for(int c = 0; c < format.length(); c++)
      {
        if(c > 0)
          row.append(",");
        // Every column goes through flagOrString, so flags read "true" or "false" whatever the
        // database returns.
        String value = flagOrString(rs, c + 1);
        if(format.charAt(c) == 'e')
          row.append(PhDTUtil.prepareForTransmission(nullToEmpty(value)));
        else if(format.charAt(c) == 'S')
          row.append(nullToEmpty(value));
        else
          row.append(value == null ? "null" : value);
      }
      nextResponse(row.toString());
    }
    rs.getStatement().close();
  }

  /**
   * A column's text, with flags as "true" or "false" whichever way the database writes them.
   */
  private static String flagOrString(ResultSet rs, int column) throws SQLException
  {
    int type = rs.getMetaData().getColumnType(column);
    // A BOOLEAN or BIT column that is NULL gives null rather than "false", because wasNull is
    // checked after the read.
    if(type == Types.BOOLEAN || type == Types.BIT)
    {
      boolean flag = rs.getBoolean(column);
      return rs.wasNull() ? null : String.valueOf(flag);
    }
    return rs.getString(column);
  }

  private void getGroup(int groupId) throws SQLException
  {
    // rows sends the only START. Then come one TYPE line per type right and one FIELD line per
    // field placement of the group.
    rows("SELECT id, name, editusers, editgroups FROM grouptab WHERE id = " + groupId, "iess");
    ResultSet rs = query("SELECT defecttypeid, rights FROM grouptype WHERE groupid = " + groupId);
    while(rs.next())
      nextResponse("TYPE," + rs.getInt(1) + "," + rs.getInt(2));
    rs.getStatement().close();
    rs = query("SELECT defecttypeid, fieldid, rights, x, y, pageid FROM groupfield WHERE groupid = " + groupId);
    while(rs.next())
      nextResponse("FIELD," + rs.getInt(1) + "," + rs.getInt(2) + "," + rs.getInt(3) + ","
                   + rs.getInt(4) + "," + rs.getInt(5) + "," + rs.getInt(6));
    rs.getStatement().close();
  }

  private static String fieldText(String s)
  {
    // A missing text becomes the word "null"; any other text is escaped.
    return s == null ? "null" : PhDTUtil.prepareForTransmission(s);
  }

  private void listFields(int typeId) throws SQLException
  {
    ArrayList<FieldObject> fields = m_main.getFieldObjectsForDefectType(typeId, m_db);
    nextResponse("START");
    for(FieldObject f : fields)
    {
      // Each field is one line of eighteen words, in the order shown.
      nextResponse(fieldText(f.getFieldName()) + "," + fieldText(f.getDescription()) + "," + f.getType() + ","
                   + f.inMaster() + "," + f.getId() + "," + fieldText(f.getMasterFieldName()) + ","
                   + fieldText(f.getDefaultValue()) + "," + f.isRequired() + "," + f.doesRepeat() + ","
                   + f.doesRepeatAsList() + "," + f.canMail() + "," + f.canBrowse() + "," + f.multiSelect() + ","
                   + f.hideName() + "," + f.editable() + "," + f.isFileName() + "," + f.groupId() + ","
                   + f.propagateProperties());
    }
  }

  private void doLogon(Scanner in, String userName, boolean force) throws Exception
  {
    // LOGON,<user>,<word>,<word>,<separator>,<password>: the two words after the user are skipped.
    // The separator arrives escaped, and the password as base64.
    in.next();
    in.next();
    String separator = PhDTUtil.extractAfterTransmission(in.next());
    String password = in.next();

    // The licence is checked first, so a licence problem is reported even before a database is
    // chosen.
    String reason = m_main.checkLicense();
    if(reason.length() > 0)
    {
      nextResponse("LOGON,FAILED," + reason);
      return;
    }
    // A database must have been chosen with USE, since the users are stored in it.
    if(m_db == null)
    {
      nextResponse("LOGON,FAILED,NO_DATABASE");
      return;
    }
    int userId = m_main.getUserIdFor(userName, m_db);
    String stored = userId < 0 ? null : m_main.getStoredPasswordFor(userId, m_db);
    String given = null;
    try
    {
      // Any failure to decode or decrypt leaves given null, and the logon then fails.
      given = m_main.getPhDTUtil().decrypt(Base64.decode(password));
    }
    catch(Exception e)
    {
    }
    // An unknown user and a wrong password give the same answer.
    if(stored == null || !stored.equals(given))
    {
      nextResponse("LOGON,FAILED,INVALID_USER_OR_PASSWORD");
      return;
    }
    String where = m_sock.getInetAddress().getHostAddress();
    PreparedStatement st = m_db.prepareStatement("SELECT loggedonat FROM usertab WHERE id = ?");
    st.setInt(1, userId);
    ResultSet rs = st.executeQuery();
    String loggedOnAt = rs.next() ? rs.getString(1) : null;
    st.close();
    // FORCELOGON skips the already-logged-on test and calls the server's logoff for the user
    // first.
    if(force)
    {
      m_main.logoff(userId);
    }
    else if(loggedOnAt != null && isLoggedOn(userId))
    {
      nextResponse("LOGON,FAILED,ALREADYON," + loggedOnAt);
      return;
    }
    // The connection's user and separator change only after every check has passed.
    m_clientFileSeparator = separator;
    m_currentUser = userId;
    st = m_db.prepareStatement("UPDATE usertab SET loggedonat = ? WHERE id = ?");
    st.setString(1, where);
    st.setInt(2, userId);
    st.executeUpdate();
    st.close();
    nextResponse("LOGON,OK");
  }

  private boolean isLoggedOn(int userId)
  {
    for(int id : m_main.getUserIds())
    {
      if(id == userId)
        return true;
    }
    return false;
  }

  private void logoff()
  {
    if(m_currentUser != -1)
    {
      clearLoggedOnAt(m_currentUser);
      m_currentUser = -1;
    }
  }

  private void clearLoggedOnAt(int userId)
  {
    try
    {
      if(m_db != null)
      {
        // Committed at once, so the cleared column stays even when the command later rolls back,
        // or when the connection is closing and run commits no more.
        update("UPDATE usertab SET loggedonat = null WHERE id = " + userId);
        if(!m_db.getAutoCommit())
          m_db.commit();
      }
    }
    catch(SQLException e)
    {
      PhTrace.trace(e);
    }
  }

  private Connection connectTo(String name) throws SQLException
  {
    // The database name is added to the end of the configured URL.
    return DriverManager.getConnection(m_main.getPhDTUtil().getDB().getURL() + name,
          m_main.getPhDTUtil().getDB().getDefaultUser(), m_main.getPhDTUtil().getDB().getPassword());
  }

  private boolean databaseListed(String name) throws SQLException
  {
    // Looked up through the server's own phdtinfo connection, which lists every database.
    PreparedStatement st = m_main.m_phdtinfoDB.prepareStatement("SELECT dbname FROM phdtinfo WHERE dbname = ?");
    st.setString(1, name);
    ResultSet rs = st.executeQuery();
    boolean listed = rs.next();
    st.close();
    return listed;
  }

  private void doUse(String name)
  {
    // Database names are kept in lower case, as the SQL servers fold them.
    name = name.toLowerCase();
    // Choosing the open database again keeps the logged-on user.
    if(name.equals(m_dbName))
    {
      nextResponse("USE,OK");
      return;
    }
    // Switching databases logs the user off while the old database is still open, then closes it.
    logoff();
    closeDB();
    try
    {
      if(!databaseListed(name))
      {
        // Commas are replaced because the answer's words are comma-separated.
        nextResponse("USE,FAILED,No such database " + name.replace(",", " "));
        return;
      }
      m_db = connectTo(name);
      // With auto-commit off, run commits each command's work as one transaction.
      m_db.setAutoCommit(false);
      m_main.initForDB(m_db);
      m_main.addDB(name);
      m_dbName = name;
      nextResponse("USE,OK");
    }
    catch(SQLException e)
    {
      PhTrace.trace(e, "USE " + name + ": ");
      closeDB();
      nextResponse("USE,FAILED,SQLException: " + String.valueOf(e.getMessage()).replace(",", " "));
    }
  }

  private void listLoggedOnUsers() throws SQLException
  {
    nextResponse("START");
    // The list is locked while it is walked.
    synchronized(m_main.m_connectionList)
    {
      for(OneConnection conn : m_main.m_connectionList)
      {
        if(conn.getCurrentUser() != -1 && conn.m_db != null)
        {
          // Each user's name is read from that connection's own database, since connections can
          // have different databases open.
          PreparedStatement st = conn.m_db.prepareStatement("SELECT name FROM usertab WHERE id = ?");
          st.setInt(1, conn.getCurrentUser());
          ResultSet rs = st.executeQuery();
          String name = rs.next() ? rs.getString(1) : "";
          st.close();
          nextResponse(conn.getCurrentUser() + "," + name + "," + conn.m_sock.getInetAddress().getHostAddress());
        }
      }
    }
  }

  private void getVersion() throws SQLException
  {
    nextResponse("START");
    nextResponse("SERVER," + m_main.getServerVersionString());
    if(m_db != null)
    {
      ResultSet rs = query("SELECT verinfo FROM phdtinfo");
      if(rs.next())
        nextResponse("DATABASE," + rs.getString(1));
      rs.getStatement().close();
    }
  }

  private void listDatabases() throws SQLException
  {
    nextResponse("START");
    ResultSet rs = m_main.m_phdtinfoDB.createStatement().executeQuery("SELECT dbname FROM phdtinfo");
    while(rs.next())
      nextResponse(rs.getString(1));
    rs.getStatement().close();
  }

  private void getMotdCheck(int userId) throws SQLException
  {
    nextResponse("START");
    // The motd row is paired with the user's row. With no motd row the query gives nothing and the
    // answer is "false".
    ResultSet rs = query("SELECT m.frequency, m.message, m.changed, u.motdseen FROM motd m, usertab u WHERE u.id = " + userId);
    boolean show = false;
    String message = "";
    if(rs.next())
    {
      int frequency = rs.getInt(1);
      message = nullToEmpty(rs.getString(2));
      Timestamp changed = rs.getTimestamp(3);
      Timestamp seen = rs.getTimestamp(4);
      long day = 24L * 3600 * 1000;
      // A user who has never seen a message counts as having waited forever, so the daily and
      // weekly cases show it.
      long since = seen == null ? Long.MAX_VALUE : System.currentTimeMillis() - seen.getTime();
      // 0 never, 1 just once, 2 every week, 3 every day, 4 every logon
      show = frequency == 4 || (frequency == 3 && since >= day) || (frequency == 2 && since >= 7 * day)
        || (frequency == 1 && (seen == null || (changed != null && seen.before(changed))));
    }
    rs.getStatement().close();
    if(show && message.length() > 0)
    {
      // The seen time is stamped only when the message is shown.
      update("UPDATE usertab SET motdseen = CURRENT_TIMESTAMP WHERE id = " + userId);
      nextResponse("true," + PhDTUtil.prepareForTransmission(message));
    }
    else
      nextResponse("false");
  }

  private void doMailQueue(String what)
  {
    if(what.equals("GET"))
    {
      nextResponse("START");
      ArrayList<Message> messages = m_main.getMailControl().getMessageList();
      // A null message list answers START with no rows. Each message is identified by its hash
      // code.
      for(int i = 0; messages != null && i < messages.size(); i++)
      {
        Message msg = messages.get(i);
        try
        {
          nextResponse(msg.hashCode() + "," + InternetAddress.toString(msg.getAllRecipients()) + ","
                       + nullToEmpty(msg.getSubject()));
        }
        catch(Exception e)
        {
          PhTrace.trace(e);
        }
      }
    }
    else if(what.equals("CLEAR"))
      m_main.getMailControl().clearMailQueue();
  }

  /**
   * Make a new defect database with its tables, default rows and views, or answer ERROR,EXISTS.
   */
  private void createDatabase(String name, boolean overwrite) throws Exception
  {
    // A name must be a letter followed by letters, digits or underscores: "defects_2" passes and
    // "2defects" answers ERROR,INVALID_NAME.
    if(!name.matches("[A-Za-z][A-Za-z0-9_]*"))
    {
      nextResponse("ERROR,INVALID_NAME");
      return;
    }
    name = name.toLowerCase();
    boolean listed = databaseListed(name);
    if(listed && !overwrite)
    {
      nextResponse("ERROR,EXISTS");
      return;
    }
    // When this connection has the database open, it logs off and closes it first, so the database
    // can be rebuilt.
    if(m_dbName != null && m_dbName.equals(name))
    {
      logoff();
      closeDB();
    }
    Connection db = null;
    try
    {
      // When the database is not created on connect, CREATE_DATABASE is run through the server's
      // connection. A failure is only traced, for example when the database already exists.
      if(!m_main.getPhDTUtil().getDB().autoCreate())
      {
        Statement st = m_main.m_phdtinfoDB.createStatement();
        try
        {
          st.execute(m_main.getPhDTUtil().getDBCommand("CREATE_DATABASE").format(new Object[] {name}));
        }
        catch(SQLException e)
        {
          PhTrace.trace(e, "CREATE DATABASE " + name + ": ");
        }
        st.close();
      }
      db = connectTo(name);
      // With auto-commit on, each table and row takes effect as its statement runs.
      db.setAutoCommit(true);
      Statement st = db.createStatement();
      // An existing database that is being overwritten is emptied first.
      if(listed)
        dropAll(db, st);
      for(String spec : s_tables)
        m_main.doCreateTable(new Scanner(spec).useDelimiter(","), st);
      // The new database records its own name and the server version in its phdtinfo row.
      PreparedStatement info = db.prepareStatement("INSERT INTO phdtinfo (dbname, description, verinfo, running, lastid) VALUES (?, '', ?, false, 0)");
      info.setString(1, name);
      info.setString(2, m_main.getServerVersionString());
      info.executeUpdate();
      info.close();
      for(String row : s_defaultRows)
        st.executeUpdate(row);
      PreparedStatement field = db.prepareStatement("INSERT INTO phfields (name, description, fieldtype, masterfieldname, defaultvalue, "
          + "required, repeats, repeatsaslist, canmail, canbrowse, multiselect, hidename, editable, isfilename, groupid, propagateprops) "
          + "VALUES (?, ?, ?, ?, ?, false, false, false, false, false, false, false, false, false, -1, false)");
      // Group 1 gets rights on type 1 for fields 1 to 7, each on its own row y from 0 to 6. Field
      // 8 gets a fieldtype row but no groupfield row.
      int[] rights = {1, 2, 2, 1, 2, 1, 1};
      for(int i = 0; i < s_builtInFields.length; i++)
      {
        field.setString(1, s_builtInFields[i][0]);
        field.setString(2, s_builtInFields[i][0]);
        field.setInt(3, Integer.parseInt(s_builtInFields[i][1]));
        field.setString(4, s_builtInFields[i][2]);
        // The fourth entry is the default value, or null.
        field.setString(5, s_builtInFields[i][3]);
        field.executeUpdate();
        st.executeUpdate("INSERT INTO fieldtype (defecttypeid, fieldid) VALUES (1, " + (i + 1) + ")");
        if(i < rights.length)
          st.executeUpdate("INSERT INTO groupfield VALUES (1, 1, " + (i + 1) + ", " + rights[i] + ", 0, " + i + ", 0)");
      }
      field.close();
      createFunctions(db, st);
      createViews(db);
      st.close();
      if(!db.getAutoCommit())
        db.commit();
    }
    finally
    {
      if(db != null)
        db.close();
    }
    // The server is told of the database only after it is built and closed.
    m_main.addDB(name);
  }

  /**
   * Drop the views, field tables and tables of a database that is made again.
   */
  private void dropAll(Connection db, Statement st)
  {
    // Views go first, then the extra field tables, then the s_tables tables in reverse order. Each
    // drop runs on its own, so one that fails does not stop the rest.
    ArrayList<String> drops = new ArrayList<String>();
    drops.add("DROP VIEW DefectDetail");
    try
    {
      // The lists of types and extra fields are read before anything is dropped.
      ResultSet rs = st.executeQuery("SELECT id FROM fieldlist WHERE fieldid = 3");
      while(rs.next())
        drops.add("DROP VIEW Defecttype" + rs.getInt(1) + "Detail");
      rs.close();
      rs = st.executeQuery("SELECT id FROM phfields WHERE id > 8");
      while(rs.next())
        drops.add("DROP TABLE field" + rs.getInt(1));
      rs.close();
    }
    catch(SQLException e)
    {
      PhTrace.trace(e);
    }
    for(int i = s_tables.length - 1; i >= 0; i--)
      drops.add("DROP TABLE " + s_tables[i].substring(0, s_tables[i].indexOf(',')));
    for(String drop : drops)
    {
      try
      {
        st.execute(drop);
      }
      catch(SQLException e)
      {
        PhTrace.trace(drop + ": " + e.getMessage());
      }
    }
  }

  /**
   * The functions that the PostgreSQL and generic dialects call in their SQL.
   */
  private void createFunctions(Connection db, Statement st)
  {
    if(!m_main.getPhDTUtil().getDB().useFunctions())
      return;
    // The parameter placeholder comes from the database dialect in use. The type codes 1, 2 and 5
    // are the same codes used in the table specs.
    String p = m_main.getPhDTUtil().getDB().paramString(1);
    String[][] functions = {
      {"getdefectnumber", "1", "1", "SELECT number FROM master WHERE id = " + p},
      {"getusername", "1", "2", "SELECT name FROM usertab WHERE id = " + p},
      {"getfieldname", "1", "2", "SELECT name FROM phfields WHERE id = " + p},
      {"getlastupdatedate", "1", "5", "SELECT MAX(updatedate) FROM historytab WHERE masterid = " + p}
    };
    for(String[] f : functions)
    {
      // The CREATE_FUNCTION pattern gets the function name, argument type, return type and body. A
      // function that fails to create is traced, and the rest are still tried.
      String command = m_main.getPhDTUtil().getDBCommand("CREATE_FUNCTION").format(new Object[] {f[0],
          m_main.getDBTypeString(Integer.parseInt(f[1])), m_main.getDBTypeString(Integer.parseInt(f[2])), f[3]});
      try
      {
        st.execute(command);
      }
      catch(SQLException e)
      {
        PhTrace.trace(e, command + ": ");
      }
    }
  }

  /**
   * (Re)make the view DefectDetail of every field and a view Defecttype<T>Detail of each type's fields.
   */
  void createViews(Connection db) throws SQLException
  {
    Statement st = db.createStatement();
    ArrayList<Integer> types = new ArrayList<Integer>();
    ResultSet rs = st.executeQuery("SELECT id FROM fieldlist WHERE fieldid = 3 ORDER BY id");
    while(rs.next())
      types.add(rs.getInt(1));
    rs.close();
    // -1 is put in front to stand for DefectDetail, which covers every field without a type
    // filter.
    types.add(0, -1);
    for(int type : types)
    {
      String view = type == -1 ? "DefectDetail" : "Defecttype" + type + "Detail";
      StringBuffer columns = new StringBuffer();
      StringBuffer joins = new StringBuffer();
      rs = st.executeQuery(type == -1 ? "SELECT id, masterfieldname FROM phfields ORDER BY id"
          : "SELECT p.id, p.masterfieldname FROM phfields p, fieldtype t WHERE t.fieldid = p.id AND t.defecttypeid = " + type + " ORDER BY p.id");
      while(rs.next())
      {
        int id = rs.getInt(1);
        // Fields 1 to 8 are master columns renamed id<N>. Every other field is outer-joined from
        // its table, so a repeating field gives one view row per value.
        if(id <= 8)
          columns.append("m.").append(rs.getString(2)).append(" AS id").append(id).append(", ");
        else
        {
          columns.append("f").append(id).append(".value AS id").append(id).append(", ");
          joins.append(" LEFT OUTER JOIN field").append(id).append(" f").append(id).append(" ON f").append(id)
            .append(".masterid = m.id");
        }
      }
      rs.close();
      try
      {
        // A failed drop is ignored, so the CREATE below decides whether the view is made.
        st.execute("DROP VIEW IF EXISTS " + view);
      }
      catch(SQLException e)
      {
      }
      // For type 1 with fields 1 and 9 this makes "CREATE VIEW Defecttype1Detail AS SELECT
      // m.number AS id1, f9.value AS id9, (SELECT MAX(...)) AS lastupdate FROM master m LEFT OUTER
      // JOIN field9 f9 ON f9.masterid = m.id WHERE m.defecttype = 1".
      st.execute("CREATE VIEW " + view + " AS SELECT " + columns
                 + "(SELECT MAX(h.updatedate) FROM historytab h WHERE h.masterid = m.id) AS lastupdate FROM master m"
                 + joins + (type == -1 ? "" : " WHERE m.defecttype = " + type));
    }
    st.close();
  }
}
