/*
 * Runs the defect-tracking server. The constructor loads property defaults and the XML ini file,
 * then loads the JDBC driver for the chosen database type and reads the license. It then opens the
 * listening socket and connects to, or creates, the phdtinfo catalogue database, clearing logons
 * in every database that catalogue lists. main then starts the mail and timed-action threads and
 * loops accepting sockets, giving each one a OneConnection thread that calls the public methods
 * here to look up ids, list and create defects and queue actions. Field definitions, compiled
 * filters, rules and actions are cached per database name and cleared by notifyChange on a field
 * change, while defect numbers come from per-URL IdInteger counters, locked on m_nextId, that
 * initForDB seeds and handleShutdown writes back.
 */
package com.vallator.phdtserver;

import com.alphase.lic.License;
import com.vallator.phdtutil.DatabaseChangeEvent;
import com.vallator.phdtutil.FieldObject;
import com.vallator.phdtutil.PhDTDatabaseAccess;
import com.vallator.phdtutil.PhDTUtil;
import com.vallator.phdtutil.PhTrace;
import com.vallator.phdtutil.SearchFilter;
import com.vallator.phdtutil.StackWindow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.InputMismatchException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * Holds both process-wide state (the static utility object, license and date formats) and the
 * instance caches that every connection thread reaches through the same PhDTMain object.
 */
public class PhDTMain
{
  /**
   * Default ini file name.
   */
  protected static String INI_FILE_NAME = "PhDTMain.ini";

  /**
   * Joined by getServerVersionString into "0.9.1", which the constructor traces at start-up.
   */
  static final int s_myVersion = 0;
  static final int s_mySubVersion = 9;
  static final int s_myMinorVersion = 1;

  /**
   * Objects used to generate each database's next defect number, by the database's address, and safely synchronise them between threads.
   */
  HashMap<String, IdInteger> m_nextId = new HashMap<String, IdInteger>();
 
  /**
   * Filled in the constructor from the database access object; getDBTypeString indexes it by the
   * numeric type codes used in table descriptions, such as the 0, 2 and 3 in the phdtinfo layout
   * built by the constructor.
   */
  public static String [] DBTypeString = null;

  /**
   * Option numbers passed to License.getOption in getLicense, each one setting the matching m_*Opt
   * flag.
   */
  static final int LICENSE_OPT_DEMO = 1;
  static final int LICENSE_OPT_PRINTING = 2;
  static final int LICENSE_OPT_SAVING = 3;
  static final int LICENSE_OPT_100_DEFECTS = 4;

  /**
   * Created again on every getLicense call with the fixed key given there.
   */
  private static License s_license;

  /**
   * Static so that iniFileName and getLicense can test it for null; the constructor creates it
   * before any property, trace or license lookup.
   */
  static PhDTUtil s_phdtUtil;

  /**
   * Tried first by normaliseDate: the locale's short date and short time form.
   */
  static DateFormat s_df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
  /**
   * Second form tried by normaliseDate when the first fails: abbreviated month, two-digit day,
   * comma and four-digit year.
   */
  static DateFormat s_df2 = new SimpleDateFormat("MMM dd, yyyy");

  /**
   * Catalogue connection in autocommit mode; with m_phdtinfoSt it lists the databases in phdtinfo
   * and reads and writes the options table.
   */
  Connection m_phdtinfoDB;
  Statement m_phdtinfoSt;

  /**
   * handleConnection keeps accepting while this is open and non-null; handleShutdown closes it and
   * sets it to null, which ends that loop.
   */
  ServerSocket ssock = null;

  /**
   * Taken from s_phdtUtil after setDB; the rest of the class reaches the same object through
   * s_phdtUtil.getDB().
   */
  PhDTDatabaseAccess m_dbAccess;

  /**
   * Column name and type lists filled by getSQLFieldInfoFor, keyed by the table name alone with no
   * database name in the key.
   */
  HashMap<String, ArrayList<SQLFieldInfo>> m_sqlFieldsInfoMap = new HashMap<String, ArrayList<SQLFieldInfo>>();
  /**
   * Field definitions keyed "databasename:defecttype", with -1 as the type for all fields;
   * notifyChange clears the map on a field change so the next lookup rereads phfields.
   */
  HashMap<String, ArrayList<FieldObject>> m_fieldMap = new HashMap<String, ArrayList<FieldObject>>(); 

  // Filters, rules and actions are kept by database name
  HashMap<String, HashMap<Integer, SavedFilter>> m_savedFilters = new HashMap<String, HashMap<Integer, SavedFilter>>(); 
  /**
   * Actions without a time and actions with a time, each filled lazily per database by
   * getNoTimeActions and getWithTimeActions.
   */
  HashMap<String, ArrayList<ActionFilterObject>> m_actionsNoTime = new HashMap<String, ArrayList<ActionFilterObject>>();
  HashMap<String, ArrayList<ActionFilterObject>> m_actionsWithTime = new HashMap<String, ArrayList<ActionFilterObject>>();
  /**
   * Ids of active rules per database, filled by getRules and checked against every new defect in
   * doCreateDefect.
   */
  HashMap<String, ArrayList<Integer>> m_savedRules = new HashMap<String, ArrayList<Integer>>();
  /**
   * Empty list returned by both action getters when a database has no matching actions, so callers
   * can iterate without a null check.
   */
  ArrayList<ActionFilterObject> m_nullActions = new ArrayList<ActionFilterObject>();
  // a value that goes into SQL without quotes: a number, a flag or none
  static final String s_plainValue = "(-?[0-9]+(\\.[0-9]+)?|true|false|null)?";

  /**
   * Wrapped by Collections.synchronizedSet in the constructor; handleConnection adds each started
   * client and removeConnection drops it.
   */
  Set<OneConnection> m_connectionList;

  /**
   * Created in startTimedActions; addDB and notifyChange use it, so they need startTimedActions to
   * have run first.
   */
  TimedActions m_timedActions;

  /**
   * Created in startTimedActions before m_timedActions, which is given this object so it can send
   * mail.
   */
  EmailControl m_emailControl;

  private Properties m_properties;

  /**
   * Set by getLicense; checkLicense reads the validity, expiry and user-limit fields, and
   * getLicenseInfo reports all of them.
   */
  boolean m_validLicense = false;
  int m_validLicenseInt = -1;
  /**
   * Starts true and stays true when no valid license file is found.
   */
  boolean m_isExpired = true;
  boolean m_demoOpt = true;
  boolean m_printingOpt = true;
  boolean m_savingOpt = true;
  boolean m_limitDefectsOpt = true;

  /**
   * Text values copied from a valid, unexpired license; they stay empty or -1 otherwise.
   */
  String m_expiryDate = "";
  String m_product = "";
  String m_licenseDir = "";
  String m_customer = "";
  int m_version = -1;
  int m_subVersion = -1;
  /**
   * User count read from the license plus one, or 1 when that value can't be parsed or no valid
   * license is found.
   */
  int m_maxUsers = 1;

  /**
   * Appended directly to m_licenseDir, so that directory must end with a separator.
   */
  String m_licenseName = "PhDTData.dat";


  /**
   * The start-up order matters: PhDTUtil must exist before initProperties, because iniFileName
   * reads its -inidir argument, and the properties must be loaded before setDB receives them. The
   * catalogue connection must be open before loadProperties reads stored options, and those stored
   * options override both the defaults and the ini file.
   */
  public PhDTMain(String[] args)
  {
    // Any exception that is not caught, on any thread without its own handler, is shown in a stack
    // window.
    Thread.UncaughtExceptionHandler handler = new StackWindow("PhDTMain: Show Exception Stack", 400, 200);
    Thread.setDefaultUncaughtExceptionHandler(handler);

    m_properties = new Properties();
    // The set is shared by the accept loop and every connection thread, so it is synchronized from
    // the start.
    m_connectionList = Collections.synchronizedSet(new HashSet<OneConnection>());

    /*
     * Parse the information in ini file and merge with the default values
     */
    s_phdtUtil = new PhDTUtil(args);
    // Defaults are set first and the ini file then replaces any keys it contains.
    initProperties();
    // Tracing goes wherever the -trace command-line argument says.
    PhTrace.startTrace(s_phdtUtil.getArgs().getProperty("-trace"));

    PhTrace.trace("Version:" + getServerVersionString());

  // Try and find a database to use.
    PhDTUtil.DBType dbtype = PhDTUtil.DBType.Hsqldb;
    // The type name is matched ignoring case, so "postgresql" selects Postgresql; a missing or
    // unknown name keeps Hsqldb.
    String dbtypeStr = getProperty("INI_DB_TYPE");
    if(dbtypeStr != null)
    {
      if(dbtypeStr.compareToIgnoreCase("Generic") == 0)
        dbtype = PhDTUtil.DBType.Generic;
      else if(dbtypeStr.compareToIgnoreCase("Hsqldb") == 0)
        dbtype = PhDTUtil.DBType.Hsqldb;
      else if(dbtypeStr.compareToIgnoreCase("Postgresql") == 0)
        dbtype = PhDTUtil.DBType.Postgresql;
    }
    // Passes the merged properties to the database access setup, which is where host, port, user
    // and password values reach it.
    s_phdtUtil.setDB(dbtype, getProperties());
    m_dbAccess = s_phdtUtil.getDB();

    PhDTMain.DBTypeString = s_phdtUtil.getDB().getDBTypeStrings();

    try
    {
      // A missing driver is fatal only when it belongs to the chosen database type; otherwise the
      // failure is traced and start-up goes on.
      Class.forName("org.postgresql.Driver");
    }
    catch(ClassNotFoundException ecnf)
    {
      PhTrace.trace(ecnf, "FATAL: Could not find driver: "); 
      if(dbtype == PhDTUtil.DBType.Postgresql)
      {
        System.exit(-1); 
      }
    }

    try
    {
      Class.forName("org.hsqldb.jdbcDriver");
    }
    catch(ClassNotFoundException ecnf)
    {
      PhTrace.trace(ecnf, "Could not find driver");
      if(dbtype == PhDTUtil.DBType.Hsqldb)
      {
        System.exit(-1);
      }
    }

    try
    {
      // An extra driver class can be named for the Generic type; an empty or absent property skips
      // loading it.
      if(getProperty("INI_DB_DRIVER_CLASS") != null && getProperty("INI_DB_DRIVER_CLASS").length() > 0)
      {
        Class.forName(getProperty("INI_DB_DRIVER_CLASS"));
      }
    }
    catch(ClassNotFoundException ecnf)
    {
      PhTrace.trace(ecnf, "Could not find driver: ");
      if(dbtype == PhDTUtil.DBType.Generic)
      {
        System.exit(-1);
      }
    }
    // The license is read before the socket opens, so the license fields are set before any client
    // can connect.
    getLicense();

    // The default port is 5577, and a non-numeric INI_PHDT_PORT such as "abc" falls back to it.
    int PHDT_PORT = 5577;
    if(getProperty("INI_PHDT_PORT") != null)
    {
      try
      {
        PHDT_PORT = Integer.parseInt(getProperty("INI_PHDT_PORT"));
      }
      catch(Exception e)
      {
        PHDT_PORT = 5577;
      }
    }

    try
    {
      // If the port can't be bound, for example because it is already in use, the process exits
      // with -1.
      ssock = new ServerSocket(PHDT_PORT);
      PhTrace.trace("opened port " + PHDT_PORT);
    }
    catch(IOException e)
    {
      PhTrace.trace(e, "Creating server socket IOException: ");
      System.exit(-1);
    }

    // Database names are appended to the URL prefix from the access object, so this one connects
    // to URL + "phdtinfo".
    String name = "phdtinfo";
// Can a database named phdtinfo be connected to? If not then it is probably not setup.
    try
    {
      // The probe query fails both when the database is missing and when the phdtinfo table is
      // missing; either case leads to the create path below.
      m_phdtinfoDB = DriverManager.getConnection(s_phdtUtil.getDB().getURL() + name,
            s_phdtUtil.getDB().getDefaultUser(), s_phdtUtil.getDB().getPassword());
      m_phdtinfoDB.setAutoCommit(true);
      m_phdtinfoSt = m_phdtinfoDB.createStatement();
      ResultSet lurs = m_phdtinfoSt.executeQuery("SELECT dbname FROM phdtinfo");
      if(lurs != null)
        lurs.close();
    }
    catch(SQLException e)
    { // If phdtinfo database does not exist then try to create it
      PhTrace.trace(e, "SQLException: " + e.getMessage());

      boolean tryUsingCreatedbApp = false;
      try
      {
        // Connects to the database named "test" to get a statement from which CREATE DATABASE can
        // be sent; if that fails, both catalogue fields become null.
        m_phdtinfoDB = DriverManager.getConnection(s_phdtUtil.getDB().getURL() + "test",
              s_phdtUtil.getDB().getDefaultUser(), s_phdtUtil.getDB().getPassword());
        m_phdtinfoDB.setAutoCommit(true);
        m_phdtinfoSt = m_phdtinfoDB.createStatement();
      }
      catch(Exception e2)
      {
        tryUsingCreatedbApp = false;
        m_phdtinfoDB = null;
        m_phdtinfoSt = null;
      }

      if(tryUsingCreatedbApp)
      {
        try
        {
          Process p = Runtime.getRuntime().exec(new String[] {"createdb", name}); 
        
          InputStream stdout = p.getInputStream();
          p.getOutputStream();
          InputStream stderr = p.getErrorStream();

          boolean ended = false;
          while(!ended)
          {
            try
            {
              // Drain the output of the process so it cannot block
              while (stdout.available () > 0 || stderr.available () > 0)
              {
                if (stdout.available () > 0)
                {
                  stdout.read ();  
                }
                if (stderr.available () > 0)
                {
                  stderr.read ();  
                }
              }
            }
            catch(IOException ioe)
            {
            }

            try
            {
              p.waitFor();
              ended = true;
            }
            catch(InterruptedException ie)
            {
            }
          }
        }
        catch(Exception e3)
        {
        }
      }
      else
      {
        // CREATE_DATABASE is sent only for types whose databases are not made automatically on
        // connect; its failure is ignored because the reconnect below decides the outcome.
        if(!s_phdtUtil.getDB().autoCreate())
        {
          Object[] dbargs = { name };
          try
          {
            m_phdtinfoSt.execute(s_phdtUtil.getDBCommand("CREATE_DATABASE").format(dbargs));
          }
          catch(SQLException sqle)
          {
          }
        }
      }

      // Reconnect to the newly created phdtinfo database
      try
      {
        // Opens a new connection to phdtinfo, then closes the old statement and connection,
        // ignoring errors because either may be null.
        Connection db2 = DriverManager.getConnection(s_phdtUtil.getDB().getURL() + name,
              s_phdtUtil.getDB().getDefaultUser(), s_phdtUtil.getDB().getPassword());
        db2.setAutoCommit(true);
        try
        {
          m_phdtinfoSt.close();
        }
        catch(Exception e2)
        {
        }
        try
        {
          m_phdtinfoDB.close();
        }
        catch(Exception e2)
        {
        }
        m_phdtinfoDB = db2;
        m_phdtinfoSt= m_phdtinfoDB.createStatement();
      }
      catch(SQLException sqle)
      {
        // If phdtinfo still can't be reached, the constructor returns here, so it neither clears
        // logons nor loads stored options.
        return;
      }

      // doCreateTable parses this: the table name, then entries of "column typecode", optionally
      // followed by PRIMARY_KEY; the code indexes DBTypeString.
      String CREATE_INFO_TABLE = "phdtinfo,id 0 PRIMARY_KEY,dbname 2,description 3,verinfo 2";

      Scanner createScanner = new Scanner(CREATE_INFO_TABLE).useDelimiter(",");

      try
      {
        doCreateTable(createScanner, m_phdtinfoSt);
      }
      catch(Exception e2)
      {
        PhTrace.trace(e2);
      }

      // Both columns are listed as PRIMARY_KEY, so doCreateTable gives the table a composite key
      // of optkey and optvalue.
      String CREATE_OPTION_TABLE = "options,optkey 2 PRIMARY_KEY,optvalue 3 PRIMARY_KEY";

      createScanner = new Scanner(CREATE_OPTION_TABLE).useDelimiter(",");

      try
      {
        doCreateTable(createScanner, m_phdtinfoSt);
      }
      catch(Exception e2)
      {
        PhTrace.trace(e2);
      }
    }

    // Skipped when no catalogue connection exists, which leaves every database's logon column as
    // it was.
    if(m_phdtinfoDB != null && m_phdtinfoSt != null)
    {
      ArrayList<String> dbNames = new ArrayList<String>();
      try
      {
        // All names are read first and each database is opened afterwards, so the catalogue result
        // set is complete before any other connection is made.
        ResultSet rs = m_phdtinfoSt.executeQuery("SELECT dbname FROM phdtinfo;");

        if(rs != null)
        {
          while(rs.next())
          {
            String dbName = rs.getString("dbname");
            dbNames.add(dbName);
          }
        }
      }
      catch(SQLException ex)
      {
        PhTrace.trace(ex);
      }

      // Nobody is logged on when the server starts
      Iterator<String> dbNamesI = dbNames.iterator();
      while(dbNamesI.hasNext())
      {
        String dbName = dbNamesI.next();
        try
        {
          Connection db = DriverManager.getConnection(s_phdtUtil.getDB().getURL() + dbName,
                s_phdtUtil.getDB().getDefaultUser(), s_phdtUtil.getDB().getPassword());
          Statement st = db.createStatement();
          // Clears loggedonat for every user in each listed database; a failure in one database is
          // traced and the next one is still tried.
          st.executeUpdate("UPDATE usertab SET loggedonat=null;");
          st.close();
          db.close();
        }
        catch(SQLException ex)
        {
          PhTrace.trace(ex);
        }
      }
    }

    // Stored options are read last, so they override both the code defaults and the ini file.
    loadProperties();
  }
  
  public String getServerVersionString()
  {
    return "" + s_myVersion + "." + s_mySubVersion + "." + s_myMinorVersion;
  }

  /**
   * Returns an error token, or "" when the license allows the session. Only connections whose
   * current user is not -1 are counted, and LICENSE_EXCEEDED needs more than m_maxUsers + 1 of
   * them: with a license value of 2, m_maxUsers is 3, so five logged-on connections are needed.
   */
  public String checkLicense()
  {
    if(!m_validLicense)
    {
      return "INVALID_LICENSE";
    }
    if(m_isExpired)
    {
      return "LICENSE_EXPIRED";
    }
    int currentUsers = 0;
    for(OneConnection conn : m_connectionList)
    {
      if(conn != null && conn.getCurrentUser() != -1)
        currentUsers++;
    }
    if(m_maxUsers + 1 < currentUsers)
      return "LICENSE_EXCEEDED"; 
    return "";
  }

  public String getProperty(String key)
  {
    return m_properties.getProperty(key);
  }

  public Object setProperty(String key, String value)
  {
    return m_properties.setProperty(key, value);
  }

  public Properties getProperties()
  {
    return m_properties;
  }

  /**
   * Each options row sets its key, so a key stored twice ends with the value of the last row read;
   * SQL errors are ignored and the current values are kept.
   */
  public void loadProperties()
  {
    try
    {
      ResultSet rs = m_phdtinfoSt.executeQuery("SELECT optkey, optvalue FROM options;");
      if(rs != null)
      {
        while(rs.next())
        {
          String k = rs.getString("optkey");
          String v = rs.getString("optvalue");
          setProperty(k, v);
        }
      }
    }
    catch(SQLException sqle)
    {
    }
  }

  /**
   * Writes the whole property set as XML to the ini path, creating its directory if needed, and
   * ignores write errors. It then stores each key in the options table, updating by optkey and
   * inserting only when no row was updated; SQL errors are traced per key.
   */
  protected void saveProperties()
  {
    String fileName = iniFileName();
    // The parent of the ini path, for example ".vallator" under the home directory when no -inidir
    // is given.
    File dirFile = new File(fileName).getParentFile();
    if(!dirFile.exists())
    {
      if(!dirFile.mkdirs())
      {
        PhTrace.trace("RETURNED FALSE");
      }
    }
    try
    {
      PrintStream out = new PrintStream(new FileOutputStream(new File(fileName)));
      getProperties().storeToXML(out, "PhDT Properties");
    }
    catch(Exception ex)
    {
    }

    Enumeration<Object> keys = m_properties.keys();
    while(keys.hasMoreElements())
    {
      try
      {
        String k = (String)keys.nextElement();
        // Update first and insert only on zero rows, so a key that already exists is not inserted
        // a second time.
        PreparedStatement updateSt = m_phdtinfoDB.prepareStatement("UPDATE options SET optvalue=? WHERE optkey=?");
        updateSt.setString(1, getProperty(k));
        updateSt.setString(2, k);
        int rowsUpdated = updateSt.executeUpdate();
        updateSt.close();
        if(rowsUpdated == 0)
        {
          PreparedStatement insertSt = m_phdtinfoDB.prepareStatement("INSERT INTO options (optkey, optvalue) VALUES (?,?)");
          insertSt.setString(1, k);
          insertSt.setString(2, getProperty(k));
          insertSt.execute();
          insertSt.close();
        }
      }
      catch(SQLException sqle)
      {
        PhTrace.trace(sqle);
      }
    }
  }

  /**
   * Sets defaults for the incoming and outgoing mail servers and accounts and for the database
   * connection, then overlays the ini file if it exists. Keys in the file replace defaults, other
   * defaults remain, and a file that can't be read is ignored.
   */
  public void initProperties()
  {
    setProperty("INI_EMAIL_IN_SMTP", "192.168.1.103");
    setProperty("INI_EMAIL_IN_POP3", "192.168.1.103");
    setProperty("INI_EMAIL_IN_USER", "user@localhost.localdomain");
    setProperty("INI_EMAIL_IN_PASS", "changeme");
    setProperty("INI_EMAIL_IN_DEFAULT_DB_FIELD", "id2");

    setProperty("INI_EMAIL_OUT_SMTP", "192.168.1.103");
    setProperty("INI_EMAIL_OUT_POP3", "192.168.1.103");
    setProperty("INI_EMAIL_OUT_USER", "user@localhost.localdomain");
    setProperty("INI_EMAIL_OUT_PASS", "changeme");

    // Stored as plain text with $dbname and $outfile placeholders; nothing in this class expands
    // them.
    setProperty("INI_DB_BACKUP_CMD", "sh:pg_dump $dbname > $outfile");
    setProperty("INI_DB_TIDYUP_CMD", "VACUUM");
    setProperty("INI_DB_TYPE", "Hsqldb");
    setProperty("INI_DB_USER", "Vallator");
    setProperty("INI_DB_PASS", "");
    setProperty("INI_DB_HOST", "localhost");
    setProperty("INI_DB_PORT", "");

    String fileName = iniFileName();
    File testFile = new File(fileName);
    if(testFile.exists())
    {
      try
      {
        FileInputStream is = new FileInputStream(fileName);
        getProperties().loadFromXML(is);
      }
      catch(Exception ex)
      {
      }
    }
  }

  /**
   * With a non-empty -inidir the file sits directly in that directory, with no .vallator
   * subdirectory. Otherwise the home directory is used, or the working directory when home is
   * empty; backslashes become slashes and "/.vallator/PhDTMain.ini" is appended, so "C:\home"
   * gives "C:/home/.vallator/PhDTMain.ini".
   */
  protected String iniFileName()
  {
    String dir = System.getProperty("user.home");
    if(s_phdtUtil != null && s_phdtUtil.getArgs() != null && s_phdtUtil.getArgs().getProperty("-inidir") != null)
    {
      dir = s_phdtUtil.getArgs().getProperty("-inidir");
      if(dir == null || dir.length() == 0)
      {
        dir = System.getProperty("user.home");
      }
      else
      {
        return dir + System.getProperty("file.separator") + INI_FILE_NAME;
      }
    }

    if(dir == null || dir.length() == 0)
        dir = System.getProperty("user.dir");

    return dir.replace('\\','/') + "/.vallator/" + INI_FILE_NAME;
  }

  /**
   * Returns 17 comma-separated values in a fixed order that readers split by position: license
   * flags and option flags, expiry, product, license directory, customer, user limit, connection
   * count, version, sub-version, full license path and trace file name. A comma inside any value
   * shifts every later position.
   */
  public String getLicenseInfo()
  {
    StringBuffer info = new StringBuffer();

    info.append(m_validLicense);
    info.append(",");
    info.append(m_validLicenseInt);
    info.append(",");
    info.append(m_isExpired);
    info.append(",");
    info.append(m_demoOpt);
    info.append(",");
    info.append(m_printingOpt);
    info.append(",");
    info.append(m_savingOpt);
    info.append(",");
    info.append(m_limitDefectsOpt);
    info.append(",");
    info.append(m_expiryDate);
    info.append(",");
    info.append(m_product);
    info.append(",");
    info.append(m_licenseDir);
    info.append(",");
    info.append(m_customer);
    info.append(",");
    info.append(m_maxUsers);
    info.append(",");
    info.append(m_connectionList.size());
    info.append(",");
    info.append(m_version);
    info.append(",");
    info.append(m_subVersion);
    info.append(",");
    info.append(m_licenseDir + m_licenseName);
    info.append(",");
    info.append(s_phdtUtil.getTraceFileName());
    return info.toString();
  }

  /**
   * Resets the flags so that a failed check reports an invalid license. The directory is -inidir
   * used exactly as given, or else the working directory's .vallator; if the file is not found
   * there, home's .vallator is used without checking again. An expired license returns false
   * before the options are read, leaving them at their defaults.
   */
  private boolean getLicense()
  {
    m_validLicense = false;
    m_validLicenseInt = -1;
    m_isExpired = true;
    m_demoOpt = true;

    long magic = 2979176183535530855L;
    s_license = new License(magic);

// First check for an inidir directory
  m_licenseDir = System.getProperty("user.dir") + System.getProperty("file.separator") + ".vallator" + System.getProperty("file.separator");
    if(s_phdtUtil != null && s_phdtUtil.getArgs() != null && s_phdtUtil.getArgs().getProperty("-inidir") != null)
    {
      m_licenseDir = s_phdtUtil.getArgs().getProperty("-inidir");
      if(m_licenseDir == null || m_licenseDir.length() == 0)
      {
        m_licenseDir = System.getProperty("user.dir") + System.getProperty("file.separator") + ".vallator" + System.getProperty("file.separator");
      }
    }
// If the license file is not there then try using $HOME
    if(!new File(m_licenseDir + m_licenseName).exists())
    {
      m_licenseDir = System.getProperty("user.home") + System.getProperty("file.separator") + ".vallator" + System.getProperty("file.separator");
    }

    // Every field read below depends on this check passing on the chosen file.
    m_validLicense = s_license.verifyLicenseFile(m_licenseDir + m_licenseName);

    if(m_validLicense)
    {
      m_isExpired = s_license.isExpired();
      if(m_isExpired)
      {
        return false;
      }

      m_demoOpt = s_license.getOption(PhDTMain.LICENSE_OPT_DEMO);
      m_printingOpt = s_license.getOption(PhDTMain.LICENSE_OPT_PRINTING);
      m_savingOpt = s_license.getOption(PhDTMain.LICENSE_OPT_SAVING);
      m_limitDefectsOpt = s_license.getOption(PhDTMain.LICENSE_OPT_100_DEFECTS);

      m_validLicenseInt = s_license.LicenseVal;
      m_product = s_license.getProduct();
      m_customer = s_license.getCustomer();
      m_version = s_license.getVersion();
      m_subVersion = s_license.getSubVersion();

      m_expiryDate = s_license.getExpireDate();

      try
      {
        // The first delimited value is the licensed user count; "5" gives an m_maxUsers of 6.
        m_maxUsers = Integer.parseInt(s_license.getDelimitedValue(1));
        m_maxUsers++;
      }
      catch(Exception e)
      {
        m_maxUsers = 1; 
      }

      return true;
    }
    else
    {
      return false;
    }
  }

  public PhDTUtil getPhDTUtil()
  {
    return s_phdtUtil;
  }

  /**
   * An out-of-range code is traced and gives "", which doCreateTable would write as an empty
   * column type.
   */
  public String getDBTypeString(int type)
  {
    if(type < 0 || type >= DBTypeString.length)
    {
      PhTrace.trace("No DB type for " + type);
      return "";
    }
    return DBTypeString[type];
  }

  /**
   * Returns the id of the phfields row with this name, the last row read when several match, or -1
   * when none match.
   */
  public int getFieldIdFor(String name, Connection db) throws SQLException
  {
    int fieldId = -1;

    PreparedStatement st = db.prepareStatement("SELECT id from phfields where name = ?");
    st.setString(1, name);

    ResultSet rs = st.executeQuery();

    if(rs != null)
    {
      while(rs.next())
      {
        fieldId = rs.getInt("id");
      }
      rs.close();
    }

    st.close();

    return fieldId;
  }

  /**
   * Same pattern on grouptab: the last matching row wins and -1 means not found.
   */
  public int getGroupIdFor(String name, Connection db) throws SQLException
  {
    int groupId = -1;

    PreparedStatement st = db.prepareStatement("SELECT id from grouptab where name = ?");
    st.setString(1, name);

    ResultSet rs = st.executeQuery();

    if(rs != null)
    {
      while(rs.next())
      {
        groupId = rs.getInt("id");
      }
      rs.close();
    }

    st.close();

    return groupId;
  }

  /**
   * Same pattern on usertab, giving the same result as getUserIdFromName.
   */
  public int getUserIdFor(String name, Connection db) throws SQLException
  {
    int userId = -1;

    PreparedStatement st = db.prepareStatement("SELECT id from usertab where name = ?");
    st.setString(1, name);

    ResultSet rs = st.executeQuery();

    if(rs != null)
    {
      while(rs.next())
      {
        userId = rs.getInt("id");
      }
      rs.close();
    }

    st.close();

    return userId;
  }

  /**
   * Returns null when no user has this id; the numeric id is written into the query as a quoted
   * literal.
   */
  public String getStoredPasswordFor(int userId, Connection db) throws SQLException
  {
    String password = null;

    Statement st = db.createStatement();

    ResultSet rs = st.executeQuery("SELECT userpassword from usertab where id = '" + userId + "';");

    if(rs != null)
    {
      while(rs.next())
      {
        password = rs.getString("userpassword");
      }
      rs.close();
    }

    st.close();

    return password;
  }

  /**
   * Runs the same query as getFieldIdFor and returns -1 when the name is unknown.
   */
  public int getFieldIdFromName(String name, Connection db) throws SQLException
  {
    int id = -1;

    PreparedStatement st = db.prepareStatement("SELECT id from phfields where name=?");
    st.setString(1, name);

    ResultSet rs = st.executeQuery();

    if(rs != null)
    {
      while(rs.next())
      {
        id = rs.getInt("id");
      }
      rs.close();
    }

    st.close();

    return id;
  }

  public int getUserIdFromName(String name, Connection db) throws SQLException
  {
    int id = -1;

    PreparedStatement st = db.prepareStatement("SELECT id from usertab where name=?");
    st.setString(1, name);

    ResultSet rs = st.executeQuery();

    if(rs != null)
    {
      while(rs.next())
      {
        id = rs.getInt("id");
      }
      rs.close();
    }

    st.close();

    return id;
  }

  /**
   * Maps a defect number to its master row id, or -1 when none exists; doCreateDefect uses it
   * right after inserting the master row.
   */
  public int getDefectIdFromNumber(int number, Connection db) throws SQLException
  {
    int id = -1;

    Statement st = db.createStatement();

    ResultSet rs = st.executeQuery("SELECT id from master where number = '" + number + "';");

    if(rs != null)
    {
      while(rs.next())
      {
        id = rs.getInt("id");
      }
      rs.close();
    }

    st.close();

    return id;
  }

  /**
   * The reverse of getDefectIdFromNumber, returning -1 when the id is absent.
   */
  public int getDefectNumberFromId(int id, Connection db) throws SQLException
  {
    int number = -1;

    Statement st = db.createStatement();

    ResultSet rs = st.executeQuery("SELECT number from master where id = '" + id + "';");

    if(rs != null)
    {
      while(rs.next())
      {
        number = rs.getInt("number");
      }
      rs.close();
    }

    st.close();

    return number;
  }

  /**
   * Returns cached columns when the table was seen before. Otherwise it reads the table's columns
   * from JDBC metadata, skips the id column (ignoring case), lowercases the names and maps the
   * types. On a SQL error nothing is cached, so the next call tries again, and the caller still
   * gets whatever was collected.
   */
  public Iterator<SQLFieldInfo> getSQLFieldInfoFor(String tableName, Connection db)
  {
    ArrayList<SQLFieldInfo> fieldList = m_sqlFieldsInfoMap.get(tableName);
    if(fieldList == null)
    {
      fieldList = new ArrayList<SQLFieldInfo>();

      try
      {
        DatabaseMetaData metaData = db.getMetaData();
        // The table name is passed through the access object's tableName and the catalog and
        // schema come from it too, because metadata lookups depend on how each engine stores
        // names.
        ResultSet rs = metaData.getColumns(s_phdtUtil.getDB().getMetaCatalog(),
            s_phdtUtil.getDB().getMetaSchema(), s_phdtUtil.getDB().tableName(tableName), "%");
        if(rs != null)
        {
          while(rs.next())
          {
            String name = null;
            int type = -1;

            if(rs.getString("COLUMN_NAME").compareToIgnoreCase("id") != 0)
            {
              name = rs.getString("COLUMN_NAME").toLowerCase();
              type = SQLTypeToPHDTType(rs.getInt("DATA_TYPE"));
              fieldList.add(new SQLFieldInfo(name, type));
            }
          }
          rs.close();
        }
        m_sqlFieldsInfoMap.put(tableName, fieldList);
      }
      catch(SQLException esql)
      {
        PhTrace.trace(esql, "Error getting field names ");
      }
    }

    return fieldList.iterator();
  }

  /**
   * Maps JDBC types to the codes used elsewhere in this class: BIT and BOOLEAN to 7, BIGINT and
   * INTEGER to 1, VARCHAR and LONGVARCHAR to 2, TIMESTAMP to 5; every other type, such as DATE,
   * falls through to 1.
   */
  private int SQLTypeToPHDTType(int type)
  {
    switch(type)
    {
    case Types.BIT:
    case Types.BOOLEAN:
      return 7;

    case Types.BIGINT:
    case Types.INTEGER:
      return 1;

    case Types.LONGVARCHAR:
    case Types.VARCHAR:
      return 2;

    case Types.TIMESTAMP:
      return 5;
    }
    return 1;
  }

  /**
   * Returns -1 when the field id has no phfields row; defectMatchesFilter uses this to pick a
   * default for empty filter values.
   */
  public int getFieldTypeFor(int fieldNumber, Connection db) throws SQLException
  {
    int type = -1;

    Statement st = db.createStatement();

    ResultSet rs = st.executeQuery("SELECT fieldtype from phfields where id = " + fieldNumber + ";");

    if(rs != null)
    {
      while(rs.next())
      {
        type = rs.getInt("fieldtype");
      }
      rs.close();
    }

    st.close();

    return type;
  }

  /**
   * Adds the name to the catalogue only if it is not already there, ignoring SQL errors, and
   * always registers it with the timed actions, which must already exist.
   */
  public void addDB(String dbName)
  {
    if(m_phdtinfoSt != null)
    {
      try
      {
        PreparedStatement lookupSt = m_phdtinfoDB.prepareStatement("SELECT dbname FROM phdtinfo WHERE dbname = ?");
        lookupSt.setString(1, dbName);
        ResultSet lurs = lookupSt.executeQuery();
        boolean alreadyThere = false;
  
        if(lurs != null)
        {
          if(lurs.next())
          {
            alreadyThere = true;
          }
          lurs.close();
        }
        lookupSt.close();
  
        if(!alreadyThere)
        {
          PreparedStatement insertSt = m_phdtinfoDB.prepareStatement("INSERT INTO phdtinfo (dbname) VALUES (?)");
          insertSt.setString(1, dbName);
          insertSt.execute();
          insertSt.close();
        }
      }
      catch(SQLException sqle)
      {
      }
    }
    m_timedActions.addDB(dbName);
  }

  /**
   * Queues the action on the Swing event thread, so it runs later and one at a time, not on the
   * connection thread that asked for it.
   */
  public void runAction(String dbName, int actionId, int defectId)
  {
    Runnable doUpdate = new RunAction(m_timedActions, dbName, actionId, defectId);
    SwingUtilities.invokeLater(doUpdate);
  }

  /**
   * Accepts clients until the socket is closed or nulled. A client is started on its own thread
   * and listed only when its constructor reports success; on an exception the socket is closed and
   * the loop goes on. After the loop it sleeps five seconds before returning to main.
   */
  private void handleConnection()
  {
    while(ssock != null && !ssock.isClosed())
    {
      Socket sock = null;
      try 
      {
        sock = ssock.accept();
        OneConnection client = new OneConnection(this, sock);
        if(client.success())
        {
          Thread thread = new Thread(client);
          Thread.UncaughtExceptionHandler connectionHandler = new StackWindow("PhDTMain: Connection: Show Exception Stack", 400, 200);
          thread.setUncaughtExceptionHandler(connectionHandler);
          thread.start();
          m_connectionList.add(client);
        }
        else
        {
          PhTrace.trace("main faled to create connection");
        }
      } 
      catch(Exception e) 
      {
        PhTrace.trace(e, "failed to make connection: ");
        if(sock != null)
        {
          try
          {
            sock.close();
            sock = null;
          }
          catch(Exception esock)
          {
          }
        }
      } 
    }
    try
    {
      Thread.sleep(5000);
    }
    catch(Exception e)
    {
    }
  }

  public EmailControl getMailControl()
  {
    return m_emailControl;
  }

  /**
   * Starts the mail thread and then the timed-actions thread, both as daemons so they don't keep
   * the JVM alive. It then registers only the first database named in phdtinfo and makes it the
   * default mail database when none is configured; any failure is traced, and later methods then
   * find these fields null.
   */
  private void startTimedActions()
  {
    try
    {
      m_emailControl = new EmailControl(this);
      Thread emailThread = new Thread(m_emailControl);
      Thread.UncaughtExceptionHandler emailHandler = new StackWindow("PhDTMain: Email: Show Exception Stack", 400, 200);
      emailThread.setUncaughtExceptionHandler(emailHandler);
      emailThread.setDaemon(true);
      emailThread.start();

      // Needed by timedactions to do mail stuff
      m_timedActions = new TimedActions(this, m_emailControl);
      Thread actionsThread = new Thread(m_timedActions);
      actionsThread.setDaemon(true);
      actionsThread.start();
      // This handler is attached after the thread has started, so an exception thrown before this
      // line uses the default handler set in the constructor.
      Thread.UncaughtExceptionHandler timedThreadHandler = new StackWindow("PhDTMain: TimedThread: Show Exception Stack", 400, 200);
      actionsThread.setUncaughtExceptionHandler(timedThreadHandler);

// Also get info for default db

      ResultSet lurs = m_phdtinfoSt.executeQuery("SELECT dbname FROM phdtinfo");
      if(lurs != null)
      {
        if(lurs.next())
        {
          String name = lurs.getString("dbname");
          addDB(name);
          if(getProperty("INI_EMAIL_IN_DEFAULT_DB") == null || getProperty("INI_EMAIL_IN_DEFAULT_DB").length() == 0)
          {
            setProperty("INI_EMAIL_IN_DEFAULT_DB", name);
          }
        }
        lurs.close();
      }
    }
    catch(Exception e)
    {
      PhTrace.trace(e, "Starting timed actions:");
    }
  }

  /**
   * Shuts the server down in order: save properties, record each database's last defect id, stop
   * the helper threads, close the listening socket and interrupt every thread. It then waits about
   * one second per thread, sends the SHUTDOWN command on the given connection and exits the
   * process.
   */
  public boolean handleShutdown(Connection db)
  {
    saveProperties();

    synchronized(m_nextId)
    {
      for(String url : m_nextId.keySet())
      {
        try
        {
          // The last id handed out is one less than the next one, so a next id of 42 stores
          // lastid=41; the UPDATE has no WHERE clause and sets every phdtinfo row in that
          // database.
          int id = m_nextId.get(url).probeNextId() - 1;
          String updateStr = "UPDATE phdtinfo SET running=false, lastid=" + id + ";";
          Connection idDb = DriverManager.getConnection(url, s_phdtUtil.getDB().getDefaultUser(), s_phdtUtil.getDB().getPassword());
          Statement st = idDb.createStatement();
          st.executeUpdate(updateStr);
          st.close();
          idDb.close();
        }
        catch(Exception e)
        {
          PhTrace.trace(e);
        }
      }
    }
 
    try
    {
      m_timedActions.allDone();
    }
    catch(Exception e)
    {
    }

    try
    {
      m_emailControl.allDone();
    }
    catch(Exception e)
    {
    }

    try
    {
      ssock.close();
      ssock = null;
    }
    catch(Exception e)
    {
    }

    // Counted before the interrupts and used to size the wait below, so six active threads mean
    // about six seconds.
    int threadCount = Thread.activeCount();
    try
    {
      // Slots that enumerate leaves empty throw when interrupted, and the inner catch skips them.
      Thread [] thrds = new Thread[Thread.activeCount()];
      Thread.enumerate(thrds);
      for(Thread thrd : thrds)
      {
        try
        {
          thrd.interrupt();
        }
        catch(Exception e)
        {
        }
      }
    }
    catch(Exception e)
    {
    }

// Give the other threads time to end before the database is shut down.

    for(int i = 0; i < threadCount; i++)
    {
      Thread.yield();
      try
      {
        Thread.sleep(1000);
      }
      catch(Exception e)
      {
      }
    }

    Thread.yield();

    try
    {
      db.setAutoCommit(true);
      Statement st = db.createStatement();

      Object[] args = new Object[1];
      // Placed into the SHUTDOWN command template as its only argument.
      args[0] = " COMPACT";
      String command = s_phdtUtil.getDBCommand("SHUTDOWN").format(args);
      PhTrace.trace("SEND " + command);

      st.execute(command);

      st.close();
    }
    catch(Exception e)
    {
      PhTrace.trace(e);
    }
    Thread.yield();
    try
    {
      Thread.sleep(1000);
    }
    catch(Exception e)
    {
    }
    Thread.yield();

    try
    {
      PhTrace.trace("FINALLY EXIT ##");
      System.exit(0);

      return true;
    }
    catch(Exception e)
    {
      return false;
    }
  }

  /**
   * The constructor opens the socket and database; the timed actions must start before
   * handleConnection, because clients can call addDB and notifyChange, which use them.
   */
  public static void main(String[] args)
  {
    PhDTMain phdt = new PhDTMain(args);
    try
    {
      phdt.startTimedActions();
      phdt.handleConnection();
    }
    catch(Exception e)
    {
      PhTrace.trace(e);
    }
  }

  /**
   * Counters are keyed by the connection's JDBC URL, and a new one starts at -1; every caller
   * holds the m_nextId lock.
   */
  private IdInteger nextIdFor(Connection db) throws SQLException
  {
    String url = db.getMetaData().getURL();
    if(m_nextId.get(url) == null)
      m_nextId.put(url, new IdInteger(-1));
    return m_nextId.get(url);
  }

  /**
   * Reads the next id without using it; initForDB treats a value of 0 or less as a counter not yet
   * seeded.
   */
  public int probeNextId(Connection db) throws SQLException
  {
    int id = -1;
    synchronized(m_nextId)
    {
      id = nextIdFor(db).probeNextId();
    }
    return id;
  }

  /**
   * Hands out a defect number; the lock on m_nextId stops two connections getting the same one.
   */
  public int getNextId(Connection db) throws SQLException
  {
    int id = -1;
    synchronized(m_nextId)
    {
      id = nextIdFor(db).getNextId();
    }
    return id;
  }

  /**
   * Seeds the counter for this connection's URL; initForDB calls it with the saved or highest
   * defect number.
   */
  public void setNextId(Connection db, int id) throws SQLException
  {
    synchronized(m_nextId)
    {
      nextIdFor(db).setId(id);
    }
  }

  public void removeConnection(OneConnection connection)
  {
    m_connectionList.remove(connection);
  }

  /**
   * Every connection whose current user matches is forced off, so a user with several sessions
   * loses all of them.
   */
  public void logoff(int userId)
  {
    for(OneConnection conn : m_connectionList)
    {
      if(conn.getCurrentUser() == userId)
      {
        conn.forcedLogoff();
      }
    }
  }

  /**
   * Locks the set while sizing the array and filling it, so the size and the iteration agree;
   * connections with no user give -1 entries.
   */
  public int[] getUserIds()
  {
    int [] ids = null;
    synchronized(m_connectionList)
    {
      ids = new int[m_connectionList.size()];
      int index = 0;
      for(OneConnection conn : m_connectionList)
      {
        ids[index++] = conn.getCurrentUser();
      }
    }
    return ids;
  }

  /**
   * Action, database, field and user changes are passed to the timed actions. A field change also
   * clears the field, filter, rule and action caches so they are rebuilt, but not the column
   * cache. Every connection is then notified on the Swing thread, using a copy of the set so
   * connections that close meanwhile don't disturb the loop.
   */
  public void notifyChange(DatabaseChangeEvent.DatabaseEventType type)
  {
    if(type == DatabaseChangeEvent.DatabaseEventType.ACTION_CHANGE ||
       type == DatabaseChangeEvent.DatabaseEventType.DATABASE_CHANGE ||
       type == DatabaseChangeEvent.DatabaseEventType.FIELD_CHANGE ||
       type == DatabaseChangeEvent.DatabaseEventType.USER_CHANGE)
      m_timedActions.databaseChange(type);

    if(type == DatabaseChangeEvent.DatabaseEventType.FIELD_CHANGE)
    {
      m_fieldMap.clear(); // Force remake on next getfieldobjects...
      m_savedFilters.clear();
      m_savedRules.clear();
      m_actionsNoTime.clear();
      m_actionsWithTime.clear();
    }

    for(OneConnection connection : m_connectionList.toArray(new OneConnection[0]))
    {
      Runnable doNotify = new NotifyObject(type, connection);
      SwingUtilities.invokeLater(doNotify);
    }
  }

  /**
   * The range form only notifies connections; it neither clears caches nor tells the timed
   * actions.
   */
  public void notifyChange(DatabaseChangeEvent.DatabaseEventType type, int lower, int upper)
  {
    for(OneConnection connection : m_connectionList.toArray(new OneConnection[0]))
    {
      Runnable doNotify = new NotifyObject(type, connection, lower, upper);
      SwingUtilities.invokeLater(doNotify);
    }
  }

  /**
   * Turns comma-separated search tokens into a SQL query over the detail view. Connector and
   * bracket tokens are copied as they are; other tokens come as key, operator and value.
   * "defecttype" picks the Defecttype<N>Detail view instead of adding a condition, while a
   * masterId or defectId of 0 or more restricts the query to one defect. The caller owns the
   * returned result set.
   */
  public ResultSet listDefects(Connection db, Scanner inScanner, int defectId, int masterId) throws SQLException
  {
    int type = -1;
    boolean justOneType = true;

    StringBuffer conditions = new StringBuffer();
    // Field definitions, used to tell which fields need quotes or repeat.

    ArrayList<FieldObject> list = getAllFieldObjects(db);

    StringBuffer thisCondition = new StringBuffer();

    // Example: the tokens id3, like, abc for a plain text field give " AND ( id3 like '%abc%')";
    // abc is quoted because it doesn't match s_plainValue.
    while(inScanner.hasNext())
    {
      thisCondition.setLength(0);

      String conditionKey = inScanner.next();

      if(conditionKey.equals("AND") || conditionKey.equals("AND NOT") || conditionKey.equals("NOT") ||
           conditionKey.equals("OR NOT") || conditionKey.equals("OR"))
      {
        thisCondition.append(" ");
        thisCondition.append(conditionKey);
        thisCondition.append(" ");

        conditions.append(thisCondition.toString());
        continue;
      }
      else if(conditionKey.matches("^[()]+$"))
      {
        thisCondition.append(" ");
        thisCondition.append(conditionKey);
        thisCondition.append(" ");

        conditions.append(thisCondition.toString());
        continue;
      }

      // A key with no operator after it makes this next() throw, since only connector and bracket
      // tokens may stand alone.
      String condOperator = inScanner.next();
      // Field names and operators go into the SQL text as they are: only those the clients send are taken,
      // an operator with the number it is glued to (",id1,=5") among them
      if(!condOperator.matches("(<|<=|=|<>|>=|>)-?[0-9]*|like") || !(conditionKey.matches("defecttype|number|id[0-9]+")))
        throw new SQLException("Bad search condition " + conditionKey + " " + condOperator);

      String conditionValue = "";

      if(inScanner.hasNext())
      {
        conditionValue = PhDTUtil.extractAfterTransmissionSQL(inScanner.next());
      }

      // "_empty_" is the token a client sends for an empty value; it becomes an IS NULL or NOT IN
      // test instead of a comparison.
      boolean isEmpty = conditionValue.equals("_empty_");
      if(isEmpty)
         conditionValue = "null";

      if(conditionKey.equals("defecttype"))
      {
        try
        {
          type = Integer.parseInt(conditionValue);
        }
        catch(NumberFormatException nfe)
        {
          type = -1;
        }
      }
      else if(conditionKey.equals("number"))
      {
        int number = -1;
        try
        {
          number = Integer.parseInt(conditionValue);
        }
        catch(NumberFormatException nfe)
        {
          number = -1;
        }
        // A negative or non-numeric value adds no text for this token, e.g. number > x; a value of
        // 10 with > gives " id1 > 10 ".
        if(number >= 0)
          {
        thisCondition.append(" id1 " + condOperator + " " + number + " ");
          }

      }
      else
      {
        String fieldName = conditionKey;
        int fieldId = -1;
        boolean needQuotes = false;
        boolean repeats = false;

        try
        {
          // The key has matched id followed by digits, so "id12" gives field id 12; a number too
          // large to parse leaves -1, and no field definition will match it.
          fieldId = Integer.parseInt(fieldName.substring(2));
        }
        catch(NumberFormatException nfe)
        {
        }
        for(FieldObject fo : list)
        {
          if(fo.getId() == fieldId)
          {
            needQuotes = PhDTUtil.needsQuotes(fo.getType()) || fo.getType() == 4;
            repeats = fo.doesRepeat();
            // Date fields are rewritten into the form normaliseDate produces, so they compare with
            // stored values.
            if(fo.getType() == 5 && !isEmpty)
              conditionValue = normaliseDate(conditionValue);
          }
        }
        // A value that is not a number or flag is quoted (and escaped) like a text
        if(!needQuotes && !isEmpty && !conditionValue.matches(s_plainValue))
          needQuotes = true;

        if(isEmpty)
        {
          // For a repeating field, "= _empty_" means the defect has no rows in its field table, so
          // field5 gives "m.id NOT IN (SELECT masterid FROM field5)"; any other operator gives IN.
          if(repeats)
            thisCondition.append("m.id " + (condOperator.equals("=") ? "NOT IN" : "IN") + " (SELECT masterid FROM field" + fieldId + ")");
          else
            thisCondition.append(fieldName + (condOperator.equals("=") ? " IS NULL" : " IS NOT NULL"));
        }
        else if(repeats)
        {
            // Repeating fields are kept in their own table
            thisCondition.insert(0, "m.id IN (SELECT masterid FROM field");
            // thisCondition is empty here, so the insert at position 0 simply starts it; field7
            // with = and 3 gives "m.id IN (SELECT masterid FROM field7 WHERE value = 3)".
            thisCondition.append(fieldId);
            thisCondition.append(" WHERE value ");
            thisCondition.append(condOperator);
            thisCondition.append(" ");
            if(needQuotes)
              thisCondition.append("'");
            if(condOperator.equals("like"))
                  thisCondition.append("%");
            thisCondition.append(conditionValue);
            if(condOperator.equals("like"))
                  thisCondition.append("%");
            if(needQuotes)
              thisCondition.append("'");
            thisCondition.append(")");
        }
        else
        {
          thisCondition.append(fieldName);
          thisCondition.append(" ");
          thisCondition.append(condOperator);
          thisCondition.append(" ");
          if(needQuotes)
            thisCondition.append("'");
          if(condOperator.equals("like"))
                thisCondition.append("%");
          thisCondition.append(conditionValue);
          if(condOperator.equals("like"))
                thisCondition.append("%");
          if(needQuotes)
            thisCondition.append("'");
        }
      }
      conditions.append(thisCondition.toString());
    }
    if(conditions.length() > 0)
    {
      // The whole condition is wrapped in brackets and joined to the join clause with AND, so OR
      // inside it can't escape the defect restriction.
      conditions.insert(0, " AND ( ");
      conditions.append(")");
    }
 
    String command;
    // masterId wins over defectId when both are 0 or more; both negative lists every defect that
    // passes the conditions.
    if(masterId >= 0)
    {
      if(justOneType && type != -1)
      {
        command = "SELECT DISTINCT d.* FROM Defecttype" + type + "Detail d, master m WHERE m.id=" + masterId + 
          " AND d.id1=m.number" + conditions.toString() + ";";
      }
      else
      {
        command = "SELECT DISTINCT d.* FROM DefectDetail d, master m WHERE m.id=" + masterId + 
          " AND d.id1=m.number " + conditions.toString() + ";";
      }
    }
    else if(defectId >= 0)
    {
      if(justOneType && type != -1)
      {
        command = "SELECT DISTINCT d.* FROM Defecttype" + type + "Detail d, master m WHERE m.number=" + defectId + 
          " AND d.id1=m.number" + conditions.toString() + ";";
      }
      else
      {
        command = "SELECT DISTINCT d.* FROM DefectDetail d, master m WHERE m.number=" + defectId + 
          " AND d.id1=m.number " + conditions.toString() + ";";
      }
    }
    else
    {
      if(justOneType && type != -1)
      {
        command = "SELECT DISTINCT d.* FROM Defecttype" + type + "Detail d, master m WHERE d.id1=m.number" + conditions.toString() + ";";
      }
      else
      {
        command = "SELECT DISTINCT d.* FROM DefectDetail d, master m WHERE d.id1=m.number " + conditions.toString() + ";";
      }
    }

    // The statement is left open because closing it would close the returned result set.
    Statement st = db.createStatement();

    return st.executeQuery(command);

  }

  public ArrayList<FieldObject> getAllFieldObjects(Connection db) throws SQLException
  {
    return getFieldObjectsForDefectType(-1, db);
  }

  /**
   * Fields are cached under "databasename:type". Type -1 reads every phfields row, and any other
   * type reads only the fields joined to it through fieldtype, ordered by id. The cached list
   * object itself is returned, so a caller that changes it changes the cache.
   */
  public ArrayList<FieldObject> getFieldObjectsForDefectType(int type, Connection db) throws SQLException
  {
    // The fields of each database are kept apart
    String key = s_phdtUtil.getDB().databaseName(db) + ":" + type;
    ArrayList<FieldObject> list = m_fieldMap.get(key);
    if(list == null)
    {
      Statement st = db.createStatement();
      list = new ArrayList<FieldObject>();

      String command = "SELECT id, name, description, fieldtype, masterfieldname, defaultvalue, required, repeats, repeatsaslist, canmail, canbrowse, multiselect, hidename, editable, isfilename, groupid, propagateprops FROM phfields f, fieldtype ft WHERE ft.defecttypeid = " + type + " and ft.fieldid = f.id ORDER BY f.id;";
      if(type == -1)
        command = "SELECT id, name, description, fieldtype, masterfieldname, defaultvalue, required, repeats, repeatsaslist, canmail, canbrowse, multiselect, hidename, editable, isfilename, groupid, propagateprops FROM phfields ORDER BY id;";
      ResultSet rs = st.executeQuery(command);
      if(rs != null)
      {
        while(rs.next())
        {
          int id = rs.getInt("id");
          String name = rs.getString("name");
          String description = rs.getString("description");
          int t = rs.getInt("fieldtype");
          String masterFieldName = rs.getString("masterfieldname");
          String defaultValue = rs.getString("defaultValue");
          Boolean required = rs.getBoolean("required");
          Boolean repeats = rs.getBoolean("repeats");
          Boolean repeatsAsList = rs.getBoolean("repeatsaslist");
          Boolean canmail = rs.getBoolean("canmail");
          Boolean canbrowse = rs.getBoolean("canbrowse");
          Boolean multiselect = rs.getBoolean("multiselect");
          Boolean hidename = rs.getBoolean("hidename");
          Boolean editable = rs.getBoolean("editable");
          Boolean isFileName = rs.getBoolean("isfilename");
          Boolean propagateProperties = rs.getBoolean("propagateprops");
          int groupid = rs.getInt("groupid");
          // The fourth argument is true only for field ids 1 to 8.
          FieldObject obj = new FieldObject(name, description, t, id <= 8, 
                id, masterFieldName, defaultValue, required, repeats, repeatsAsList, canmail, canbrowse, multiselect, hidename, editable, isFileName, groupid, propagateProperties);
          list.add(obj);
        }

        rs.close();

        // Cached only when a result set came back; otherwise the empty list is returned and the
        // next call queries again.
        m_fieldMap.put(key, list);
      }
      st.close();
    }
    return list;
  }

  /**
   * Reads the defect type, then tokens of the form name=value; a name that is not idNN is mapped
   * to its id by a case-insensitive match on the field name. A number is taken from the counter, a
   * master row is inserted and then one row per value in each field table. Any active rule that
   * fails makes it roll back and return -1; otherwise it returns the new defect number.
   */
  public int doCreateDefect(Scanner inScanner, Connection db, int currentUserId, OneConnection conn) throws SQLException
  {
    Statement st = db.createStatement();

    int type = inScanner.nextInt();

    ArrayList<FieldObject> list = getFieldObjectsForDefectType(type, db);

    HashMap<String, String> fields = new HashMap<String, String>();

    while(inScanner.hasNext())
    {
      String field = inScanner.next();

      // Only the text between the first and second "=" is kept, so "id4=a=b" stores "a", and "id4"
      // alone stores "".
      String [] parts = field.split("=");

      String val = "";
      if(parts.length > 1)
        val = parts[1];
      String idName = parts[0];

      // Fields given by name are mapped to their idNN form
      if(!idName.matches("id[0-9]+"))
      {
        for(FieldObject obj : list)
        {
          if(obj.getFieldName().toLowerCase().equals(idName.toLowerCase()))
          {
            idName = "id" + obj.getId();
          }
        }
      }
      fields.put(idName, val);
    }

    StringBuffer fieldNames = new StringBuffer();
    StringBuffer fieldValues = new StringBuffer();

    // The number is taken before any insert and is not handed back if a rule later rejects the
    // defect.
    int defectId = getNextId(db);

    for(FieldObject obj : list)
    {
      String value = fields.get("id" + obj.getId());

      if(obj.isFileName() && value != null)
      {
        fields.put("id" + obj.getId(), PhDTUtil.fixupFileNameForServer(value, conn.getClientFileSeparator()));
      }

      if(obj.inMaster())
      {
        if(value != null)
        {
          fieldValues.append(",");
          fieldNames.append(",");
        
          fieldNames.append(obj.getMasterFieldName());

          String val = PhDTUtil.extractAfterTransmissionSQL(value);
          if(obj.getType() == 5)
            val = normaliseDate(val);
          // a value, from a client or a mail, that is not a number or flag is quoted (and escaped) like a text
          boolean quote = PhDTUtil.needsQuotes(obj.getType()) || !val.matches(s_plainValue);

          if(quote)
            fieldValues.append("'");

          fieldValues.append(val);

          if(quote)
            fieldValues.append("'");
        }
        else
        {
          // Field 1 with no value given gets the new defect number in the number column.
          if(obj.getId() == 1)
          {
            fieldNames.append("number");
            fieldValues.append(defectId);
          }
          else
          {
            String defaultValue = obj.getDefaultValue();

            if(defaultValue != null)
            {
              // The keywords "currentuser" for type 6 and "now" for type 5 are replaced by the
              // creating user's id and the current time.
              if(obj.getType() == 6 && defaultValue.equals("currentuser"))
                defaultValue = Integer.toString(currentUserId);

              if(obj.getType() == 5 && defaultValue.equals("now"))
                defaultValue = normaliseDate("now");

              fieldValues.append(",");
              fieldNames.append(",");
            
              fieldNames.append(obj.getMasterFieldName());
  
              if(PhDTUtil.needsQuotes(obj.getType()))
                fieldValues.append("'");
  
              fieldValues.append(defaultValue);
  
              if(PhDTUtil.needsQuotes(obj.getType()))
                fieldValues.append("'");
  
            }
          }

        }
      }

    }

    // INSERT_ROW is a format template taking the table name, the column list and the value list.
    Object [] args = { "master", fieldNames.toString(), fieldValues};

    String command = s_phdtUtil.getDBCommand("INSERT_ROW").format(args);

    int resultSetAvailable = st.executeUpdate(command);
    if(conn != null)
    {
      if(resultSetAvailable == 1)
      {
        conn.nextResponse("INSERT OK");
      }
      else
      {
        conn.nextResponse("INSERT FAILED");
      }
    }

    s_phdtUtil.logAnyWarnings("INSERT", st);

    // The master row id is found through the defect number just inserted; the field-table rows
    // below point to it.
    int masterId = getDefectIdFromNumber(defectId, db);

// Insert the values of the fields that are not stored in master, one row per value.
    for(FieldObject obj : list)
    {
      if(!obj.inMaster())
      {
        String value = fields.get("id" + obj.getId());
        String [] values;

        if(obj.doesRepeat() && value != null)
        {
          // Repeating values are split on ";" keeping trailing empties, so "a;b;" makes three
          // rows, the last one "".
          values = value.split(";", -1);
        }
        else
        {
          values = new String[1];
          values[0] = value;
        }

        for(String val : values)
        {
          fieldNames.setLength(0);
          fieldValues.setLength(0);

          fieldNames.append("masterid");
          fieldValues.append(masterId);

          String tableName = "field" + obj.getId();

          // A field with no value gets no row at all, though masterid was already added to the
          // buffers.
          if(val != null)
          {
            fieldNames.append(",");
            fieldValues.append(",");
          
            fieldNames.append("value");
  
            String v = PhDTUtil.extractAfterTransmissionSQL(val); 
            if(obj.getType() == 5)
              v = normaliseDate(v);
            boolean quote = PhDTUtil.needsQuotes(obj.getType()) || !v.matches(s_plainValue);

            if(quote)
              fieldValues.append("'");

              fieldValues.append(v);
  
            if(quote)
              fieldValues.append("'");
  
            Object [] args2 = { tableName, fieldNames.toString(), fieldValues};
            command = s_phdtUtil.getDBCommand("INSERT_ROW").format(args2);

            resultSetAvailable = st.executeUpdate(command);
            if(conn != null)
            {
              if(resultSetAvailable == 1)
              {
                conn.nextResponse("INSERT OK");
              }
              else
              {
                conn.nextResponse("INSERT FAILED");
              }
            }
            s_phdtUtil.logAnyWarnings("INSERT", st);
          }
        }
      }
    }

    // Check the new defect against the active rules.

    Iterator<Integer> iterateRules = getRules(db).iterator();
    while(iterateRules.hasNext())
    {
      int ruleId = iterateRules.next();
      // A rule fails when the new defect matches its "if" conditions but not its "then"
      // conditions; masterId is passed so both checks look at this one defect.
      if(defectMatchesFilter(defectId, masterId, "rulesif", "ruleid", ruleId, db) && !defectMatchesFilter(defectId, masterId, "rulesthen", "ruleid", ruleId, db))
      {
        // mail has no connection to answer, but is rolled back all the same
        if(conn != null)
          conn.nextResponse("ERROR,RULE_TEST," + ruleId);
        Statement deleteSt = db.createStatement();
        // ROLLBACK is sent to undo the rows inserted above before -1 is returned to the caller.
        deleteSt.execute("ROLLBACK;");
        return -1;
      }
    }

    // Writes the number onto the master row once all rules have passed.
    st.executeUpdate("UPDATE master SET number=" + defectId + " WHERE id=" + masterId);

    // Only untimed actions that don't depend on a changed field are considered, and each one whose
    // filter matches the new defect is queued through runAction.
    Iterator<ActionFilterObject> iterateActions = getNoTimeActions(db, true).iterator();
    while(iterateActions.hasNext())
    {
      ActionFilterObject obj = iterateActions.next();
      if(defectMatchesFilter(defectId, -1, "filtercondition", "filterid", obj.m_filterId, db))
      {
        runAction(s_phdtUtil.getDB().databaseName(db), obj.m_actionId, defectId);
      }
    }

    st.close();
    return defectId;
  }

  /**
   * Starts a transaction if the engine has a command for it, then seeds this database's number
   * counter. A database flagged as running from an unclean stop, or one not running, is seeded
   * from its saved lastid, while an already seeded counter is kept. It then flags the database as
   * running, and if any defect is numbered above the saved id, it reseeds from the highest number
   * and commits.
   */
  public void initForDB(Connection db) throws SQLException
  {
    Statement st = db.createStatement();

    if(s_phdtUtil.getDB().startTransaction() != null)
    {
      try
      {
        st.execute(s_phdtUtil.getDB().startTransaction());
      }
      catch(SQLException sqle)
      {
      }
    }

// Fill the next defect number slot.
    int id = -1;
    ResultSet rs = st.executeQuery("SELECT running, lastid FROM phdtinfo;");
    if(rs != null)
    {
      // With several phdtinfo rows, the last row read decides the seeded id.
      while(rs.next())
      {
        id = rs.getInt("lastid");
        boolean running = rs.getBoolean("running");
        int nextId = probeNextId(db);
        if(running && nextId <= 0)
        {
          s_phdtUtil.addToLog("Database maybe did not close cleanly\n");
          setNextId(db, id);
        }
        else if(!running)
        {
          setNextId(db, id);
        }
      }
      rs.close();
      st.executeUpdate("UPDATE phdtinfo SET running=true;");
    }

    // Defects numbered beyond the saved last id mean the stored id is stale
    boolean foundId = false;

    // LIMIT 1 only tests whether a higher number exists; with no phdtinfo row, id is still -1 and
    // any defect triggers the reseed.
    rs = st.executeQuery("SELECT number FROM master WHERE number > " + id + " LIMIT 1;");
    if(rs != null)
    {
      if(rs.next())
      {
        foundId = true;
      }
      rs.close();
    }
    if(foundId)
    {
      // Example: lastid 40 with defects up to 45 seeds the counter from 45, so new numbers don't
      // collide with existing defects.
      rs = st.executeQuery("SELECT number FROM master ORDER BY number DESC LIMIT 1;");
      if(rs != null)
      {
        while(rs.next())
        {
          id = rs.getInt("number");
          s_phdtUtil.addToLog("Database maybe did not close cleanly\n");
          setNextId(db, id);
        }
        rs.close();
      }
    }
    db.commit();
  }

  /**
   * A filterId of -1 always matches. Otherwise the filter's rows are read once from the table
   * named by filterSource and turned into a condition by SearchFilter, which is cached under
   * "databasename:filterSource" until a field change. The condition is then run through
   * listDefects restricted to this defect, and any returned row means a match.
   */
  public boolean defectMatchesFilter(int defectId, int masterId, String filterSource, String idName, int filterId, Connection db) throws SQLException
  {
    if(filterId == -1)
      return true;

    SavedFilter f = null;
    String key = s_phdtUtil.getDB().databaseName(db) + ":" + filterSource;

    if(m_savedFilters.get(key) == null)
    {
      m_savedFilters.put(key, new HashMap<Integer, SavedFilter>());
    }

    f = m_savedFilters.get(key).get(filterId);

    boolean matches = false;

// Build the filter condition once and cache it
    if(f == null)
    {
      Statement st = db.createStatement();
      SearchFilter filter = new SearchFilter();

      // Each row is rebuilt as "open,isnot,logicalop,fieldid,operator,value,close" for
      // SearchFilter.addCriteria.
      ResultSet rs = st.executeQuery("SELECT openbracket, isnot, logicalop, fieldid, condoperator, value, closebracket FROM " + filterSource + " WHERE " + idName + " = " + filterId + ";");

      if(rs != null)
      {
        StringBuffer in = new StringBuffer();

        while(rs.next())
        {
          in.setLength(0);
          int fieldId = rs.getInt("fieldid");
          int fieldType = getFieldTypeFor(fieldId, db);

          String resp = "";

          resp = rs.getString("openbracket");
          if(resp == null || rs.wasNull())
          {
            resp = "";
          }
          in.append(resp);
          in.append(",");

          Boolean b = rs.getBoolean("isnot");
          in.append(b.toString());
          in.append(",");

          resp = rs.getString("logicalop");
          if(resp == null || rs.wasNull())
          {
            resp = "";
          }
          in.append(resp);
          in.append(",");
          in.append(fieldId);
          in.append(",");

          resp = rs.getString("condoperator");
          if(resp == null || rs.wasNull())
          {
            resp = "";
          }
          in.append(resp);
          in.append(",");

          String a = rs.getString("value");

          if(a == null)
          {
            a = "null";
          }

          if(rs.wasNull())
          {
            a = "null";
          }

          resp = PhDTUtil.extractAfterTransmissionSQL(a);

          // An empty value is replaced by a default that depends on the field type
          if(a.equals("null") || a.length() == 0 || a.equals("''"))
          {
            // Empty values get a default by field type: -1 for types 0, 1, 4, 6 and 9, "true" for
            // type 7, and "" for any other type.
            switch(fieldType)
            {
              case 0:
              case 1:
              case 4:
              case 6:
              case 9:
                resp = "-1";
                break;
              case 7:
                resp = "true";
                break;
              default:
                resp = "";
                break;
            }
          }

          in.append(resp);
          resp = rs.getString("closebracket");
          if(resp == null || rs.wasNull())
          {
            resp = "";
          }
          in.append(",");
          in.append(resp);

          filter.addCriteria(in.toString());
        }

        rs.close();
      }

      StringBuffer condition = new StringBuffer();
      StringBuffer save = new StringBuffer();
      filter.getConditionAndSave(condition, save);
      m_savedFilters.get(key).put(filterId, new SavedFilter(condition));

      f = m_savedFilters.get(key).get(filterId);
    }

    // The cached condition text is split on commas, the same token form listDefects reads from
    // clients.
    ResultSet rs = listDefects(db, new Scanner(f.getCondition().toString()).useDelimiter(","), defectId, masterId);
    if(rs != null)
    {
      // Look for a non zero result.
      if(rs.next())
      {
        matches = true;
      }
      rs.close();
    }

    return matches;
  }

// Parses a table description such as "phdtinfo,id 0 PRIMARY_KEY,dbname 2,description 3,verinfo 2"
  public void doCreateTable(Scanner inScanner, Statement st) throws InputMismatchException, IOException, SQLException
  {
    try
    {
      String name = inScanner.next();
      Object[] args = { name, "", ""};
      StringBuffer commandBuffer = new StringBuffer();
      StringBuffer primaryKeys = new StringBuffer();

      commandBuffer.append(s_phdtUtil.getDBCommand("CREATE_TABLE_PREFIX").format(args));

      while(inScanner.hasNext())
      {
        String field = inScanner.next();

        Scanner fieldScanner = new Scanner(field).useDelimiter(" ");

        String fieldName = PhDTUtil.extractAfterTransmissionSQL(fieldScanner.next());
        // "id 0 PRIMARY_KEY" gives column id with DBTypeString[0] and adds id to the key list.
        int fieldType = fieldScanner.nextInt();
        String fieldTypeStr = getDBTypeString(fieldType);

        commandBuffer.append(fieldName);
        commandBuffer.append(" ");
        commandBuffer.append(fieldTypeStr);

        if(fieldScanner.hasNext())
        {
          String qualifiers = fieldScanner.next();
          if(qualifiers.equals("PRIMARY_KEY"))
          {
            if(primaryKeys.length() == 0)
            {
              primaryKeys.append(", PRIMARY KEY (");
            }
            else
            {
              primaryKeys.append(", ");
            }
            primaryKeys.append(fieldName);
          }
          else
          {
            commandBuffer.append(" ");
            commandBuffer.append(qualifiers);
          }
        }

        if(inScanner.hasNext())
        {
          commandBuffer.append(",");
        }
      }

      if(primaryKeys.length() != 0)
      {
        primaryKeys.append(")");
      }
      args[2] = primaryKeys.toString();
      commandBuffer.append(s_phdtUtil.getDBCommand("CREATE_TABLE_SUFFIX").format(args));

      st.execute(commandBuffer.toString());
      s_phdtUtil.logAnyWarnings("CREATE TABLE", st);

    }
    catch(SQLException esql)
    {
      PhTrace.trace(esql, "create table: ");
    }
  }

  /**
   * The list is cached before the query runs, so a SQL error leaves an empty or partial list
   * cached until a field change clears it.
   */
  public ArrayList<Integer> getRules(Connection db)
  {
    String key = s_phdtUtil.getDB().databaseName(db);
    if(m_savedRules.get(key) == null)
    {
      try
      {
        m_savedRules.put(key, new ArrayList<Integer>());
        Statement st = db.createStatement();
        ResultSet rulesRS = st.executeQuery("SELECT id  FROM rulestab WHERE active=true;");
        if(rulesRS != null)
        {
          while(rulesRS.next())
          {
            int ruleId = rulesRS.getInt("id");
            m_savedRules.get(key).add(ruleId);
          }
          rulesRS.close();
        }
        st.close();
      }
      catch(SQLException sqle)
      {
      }
    }
    return m_savedRules.get(key);
  }

  /**
   * Reads actions whose time is null, empty or the text "null", optionally excluding field-changed
   * actions, and for each field-changed one keeps the last matching actionfield id. The cache
   * ignores the flag, so whichever caller fills it first decides the contents. When no rows are
   * found nothing is cached and the shared empty list is returned.
   */
  public ArrayList<ActionFilterObject> getNoTimeActions(Connection db, boolean ignoreFieldChangedActions)
  {
    String key = s_phdtUtil.getDB().databaseName(db);
    if(m_actionsNoTime.get(key) == null)
    {
      try
      {
        Statement st = db.createStatement();
        String extra = "";
        if(ignoreFieldChangedActions)
          extra = " AND fieldchanged=false";
        ResultSet actionRS = st.executeQuery("SELECT id, actionfilter, fieldchanged FROM actiontab WHERE actiontime IS NULL OR actiontime='' OR actiontime='null'" + extra + ";");
        if(actionRS != null)
        {
          while(actionRS.next())
          {
            int actionId = actionRS.getInt("id");
            int actionFilter = actionRS.getInt("actionfilter");
            boolean changedField = actionRS.getBoolean("fieldchanged");
            int changedFieldId = 0;
            if(changedField)
            {
              Statement idSt = db.createStatement();

              ResultSet idRS = idSt.executeQuery("SELECT fieldid FROM actionfield WHERE actionid=" + actionId + " AND fieldoperator='changed';");
              if(idRS != null)
              {
                while(idRS.next())
                {
                  changedFieldId = idRS.getInt("fieldid");
                }
                idRS.close();
              }
              idSt.close();
            }

            if(m_actionsNoTime.get(key) == null)
              m_actionsNoTime.put(key, new ArrayList<ActionFilterObject>());

            m_actionsNoTime.get(key).add(new ActionFilterObject(actionId, actionFilter, changedField, changedFieldId));
          }
          actionRS.close();
        }
        st.close();
      }
      catch(SQLException sqle)
      {
      }
    }

    if(m_actionsNoTime.get(key) != null)
    {
      return m_actionsNoTime.get(key);
    }
    else
    {
      return m_nullActions;
    }
  }

  public ArrayList<ActionFilterObject> getWithTimeActions(Connection db)
  {
    String key = s_phdtUtil.getDB().databaseName(db);
    if(m_actionsWithTime.get(key) == null)
    {
      try
      {
        Statement st = db.createStatement();
        // In SQL a null actiontime never satisfies <>, so only actions with a non-empty time are
        // read here.
        ResultSet actionRS = st.executeQuery("SELECT id, actionfilter, fieldchanged FROM actiontab WHERE actiontime<>''");
        if(actionRS != null)
        {
          while(actionRS.next())
          {
            int actionId = actionRS.getInt("id");
            int actionFilter = actionRS.getInt("actionfilter");
            boolean changedField = actionRS.getBoolean("fieldchanged");
            int changedFieldId = 0;
            if(changedField)
            {
              Statement idSt = db.createStatement();

              ResultSet idRS = idSt.executeQuery("SELECT fieldid FROM actionfield WHERE actionid=" + actionId + " AND fieldoperator='changed';");
              if(idRS != null)
              {
                while(idRS.next())
                {
                  changedFieldId = idRS.getInt("fieldid");
                }
                idRS.close();
              }
              idSt.close();
            }

            if(m_actionsWithTime.get(key) == null)
              m_actionsWithTime.put(key, new ArrayList<ActionFilterObject>());

            m_actionsWithTime.get(key).add(new ActionFilterObject(actionId, actionFilter, changedField, changedFieldId));
          }
          actionRS.close();
        }
        st.close();
      }
      catch(SQLException sqle)
      {
      }
    }

    if(m_actionsWithTime.get(key) != null)
    {
      return m_actionsWithTime.get(key);
    }
    else
    {
      return m_nullActions;
    }
  }

  public String normaliseDate(String date)
  {
    return normaliseDate(date, false);
  }
  /**
   * Returns the date as year-month-day padded to two digits, a space and a time. Without andTime
   * the time is the parsed hour and minute plus ":00", for example 9:05 giving "09:05:00". With
   * andTime the text after the last space before the last colon is appended unchanged, or the
   * whole input when there is no such space.
   */
  public String normaliseDate(String date, boolean andTime)
  {
    String timeStr = "00:00";

    if(date != null && andTime)
    {
      try
      {
        int colon = date.lastIndexOf(':');
        if(colon > 0)
        {
  // Only interested in the time, so keep what follows the last space before the colon
          int startOfDate = date.lastIndexOf(' ', colon);
          timeStr = date.substring(startOfDate + 1);
        }
      }
      catch(Exception e)
      {
        timeStr = "00:00";
      }
    }

    StringBuffer dateStr = new StringBuffer();

    // A date that cannot be parsed (including null and "now") gives the current date and time
    Calendar c = new GregorianCalendar();

    boolean parsed = false;
    try
    {
      // Leniency is set on every call because the formats are shared statics.
      PhDTMain.s_df.setLenient(true);
      Date d = PhDTMain.s_df.parse(date);
      c.setTime(d);
      parsed = true;
    }
    catch(Exception e)
    {
      parsed = false;
    }

    // Reached for text that the short date-time format rejects; if this form also fails, the
    // calendar keeps the current time.
    if(!parsed)
    {
      try
      {
        PhDTMain.s_df2.setLenient(true);
        Date d = PhDTMain.s_df2.parse(date);
        c.setTime(d);
        parsed = true;
      }
      catch(Exception e)
      {
        parsed = false;
      }
    }

    dateStr.append(c.get(Calendar.YEAR));
    dateStr.append("-");
    int m = c.get(Calendar.MONTH) + 1;
    if(m < 10)
      dateStr.append("0");
    dateStr.append(m);
    dateStr.append("-");
    int d = c.get(Calendar.DAY_OF_MONTH);
    if(d < 10)
      dateStr.append("0");
    dateStr.append(d);
    dateStr.append(" ");
    
    if(!andTime)
    {
      if(c.get(Calendar.HOUR_OF_DAY) < 10)
        dateStr.append("0");
      dateStr.append(c.get(Calendar.HOUR_OF_DAY));
      dateStr.append(":");
      if(c.get(Calendar.MINUTE) < 10)
        dateStr.append("0");
      dateStr.append(c.get(Calendar.MINUTE));
      return dateStr.toString() + ":00";
    }
    else
    {
      return dateStr.toString() + timeStr;
    }
  }
}
