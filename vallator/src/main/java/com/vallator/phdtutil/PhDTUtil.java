package com.vallator.phdtutil;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

/**
 * Helpers shared by the server and the clients: the command line, escaping for the comma and
 * line protocol, icons, the database dialect of the server, and the clients' reads of the
 * database structure, which are kept until the database changes.
 */
public class PhDTUtil implements DatabaseChangeListener
{
    public enum DBType { Generic, Hsqldb, Postgresql }

    /** Prefixes of the e-mail addresses of actions that name a group, a user or a field. */
    public static final String GROUP_PREFIX = "Group:";
    public static final String USER_PREFIX = "User:";
    public static final String FIELD_PREFIX = "Field:";

    /**
     * '%' is in the list so decoding is unambiguous. Control and non-ASCII characters are escaped
     * as well.
     */
    private static final String s_escaped = "%,\n\r=; @";
    private static final byte[] s_key = "PhDT-Vallator-Ky".getBytes();
    static final int s_defaultPort = 5577;

    /**
     * Static, so setDB on any instance changes the dialect for every caller, including the static
     * needsQuotes.
     */
    private static PhDTDatabaseAccess s_db;

    private Properties m_args = new Properties();
    /**
     * Keyed by the full command text and emptied by databaseChanged.
     */
    private HashMap<String, ArrayList<String>> m_cache = new HashMap<String, ArrayList<String>>();

    public PhDTUtil(String[] args)
    {
	// "-name value" or a flag "-name" alone, which is then set to ""
	for(int i = 0; args != null && i < args.length; i++)
	{
	    if(args[i].startsWith("-"))
	    {
		// A following argument that starts with "-" is never a value: "-offset -5" sets -offset to
		// "" and makes -5 a flag. Arguments that follow no flag are ignored. A repeated flag keeps
		// its last value.
		boolean hasValue = i + 1 < args.length && !args[i + 1].startsWith("-");
		m_args.setProperty(args[i], hasValue ? args[i + 1] : "");
	    }
	}
    }

    public Properties getArgs()
    {
	return m_args;
    }

    public static ImageIcon createImageIcon(String path, String description)
    {
	URL imgURL = PhDTUtil.class.getResource(path);
	if(imgURL == null)
	{
	    PhTrace.trace("Couldn't find file: " + path);
	    return null;
	}
	return new ImageIcon(imgURL, description);
    }

    public static ImageIcon createToolBarIcon(String fileName)
    {
	return createImageIcon("Resources/images/16x16/" + fileName, fileName);
    }

    /**
     * Escape the characters that would break a line of the protocol as %XX.
     */
    public static String prepareForTransmission(String in)
    {
	if(in == null)
	    return null;
	StringBuffer out = new StringBuffer();
	for(char c : in.toCharArray())
	{
	    if(s_escaped.indexOf(c) >= 0 || c < ' ' || c > '~')
	    {
		// Escaped characters become their UTF-8 bytes: ',' is "%2C" and 'é' is "%C3%A9".
		for(byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8))
		    out.append(String.format("%%%02X", b & 0xff));
	    }
	    else
		out.append(c);
	}
	return out.toString();
    }

    /**
     * Undo prepareForTransmission: only %XX is decoded, everything else stays as it is.
     */
    public static String extractAfterTransmission(String in)
    {
	// Strings without '%' are returned as the same instance.
	if(in == null || in.indexOf('%') < 0)
	    return in;
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	for(int i = 0; i < in.length(); i++)
	{
	    char c = in.charAt(i);
	    // A '%' that is not followed by two hex digits is copied as it is.
	    if(c == '%' && i + 2 < in.length() && isHex(in.charAt(i + 1)) && isHex(in.charAt(i + 2)))
	    {
		// Bytes are collected and decoded together at the end, so "%C3%A9" becomes 'é' again.
		out.write(Integer.parseInt(in.substring(i + 1, i + 3), 16));
		i += 2;
	    }
	    else
	    {
		byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
		out.write(bytes, 0, bytes.length);
	    }
	}
	return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c)
    {
	return Character.digit(c, 16) >= 0;
    }

    /**
     * A database value on its way to a client.
     */
    public static String prepareForTransmissionSQL(String in)
    {
	// A database null travels as the text "null", which text() turns back into null.
	return prepareForTransmission(in == null ? "null" : in);
    }

    /**
     * A value from a client as the body of an SQL string literal.
     */
    public static String extractAfterTransmissionSQL(String in)
    {
	String out = extractAfterTransmission(in);
	// Quotes are doubled for the literal: O'Brien becomes O''Brien.
	return out == null ? null : out.replace("'", "''");
    }

    public static boolean needsQuotes(int fieldType)
    {
	if(s_db != null)
	    return s_db.needsQuotes(fieldType);
	// Fallback used until setDB has run. Unlike the generic dialect, it also quotes type 7.
	return fieldType == 2 || fieldType == 3 || fieldType == 5 || fieldType == 7;
    }

    /**
     * Give the file names of a value (joined by ';') this client's separator.
     */
    public static String fixupFileNameForClient(String value, String localSeparator)
    {
	if(value == null)
	    return null;
	// Both separators are replaced: "a/b;c\d" with "\" gives "a\b;c\d".
	return value.replace("\\", localSeparator).replace("/", localSeparator);
    }

    /**
     * Give the file names sent by a client with its own separator the server's form, '/'.
     */
    public static String fixupFileNameForServer(String value, String clientSeparator)
    {
	if(value == null || clientSeparator == null || clientSeparator.equals("/"))
	    return value;
	return value.replace(clientSeparator, "/");
    }

    public static boolean typeCanBrowse(int fieldType)
    {
	return fieldType == 2;
    }

    public static boolean typeCanMail(int fieldType)
    {
	return fieldType == 2 || fieldType == 6;
    }

    public static boolean typeCanMultiSelect(int fieldType)
    {
	return fieldType == 4;
    }

    public static boolean typeCanSetEditable(int fieldType)
    {
	return fieldType == 4;
    }

    public static boolean typeCanBeFileName(int fieldType)
    {
	return fieldType == 2;
    }

    public static boolean validEmailAddress(String address)
    {
	// Exactly one '@' with text on both sides, and no whitespace, ',' or ';'.
	return address != null && address.matches("[^@\\s,;]+@[^@\\s,;]+");
    }

    /**
     * @return the date of an action's start time "MMM d, yyyy time", or "now"
     */
    public static String datePart(String dateTime)
    {
	if(dateTime == null || dateTime.equals("now") || dateTime.indexOf(',') < 0)
	    return dateTime;
	// The search starts two characters past the comma to skip the space after it, so the next
	// space ends the year.
	int space = dateTime.indexOf(' ', dateTime.indexOf(',') + 2);
	return space < 0 ? dateTime : dateTime.substring(0, space);
    }

    /**
     * @return the time of an action's start time "MMM d, yyyy time", or "" for "now"
     */
    public static String timePart(String dateTime)
    {
	String date = datePart(dateTime);
	// When datePart returned the input unchanged (null, "now", no comma or no time), there is no
	// time part.
	if(date == null || date.equals(dateTime))
	    return "";
	return dateTime.substring(date.length()).trim();
    }

    public void setDB(DBType type, Properties iniProps)
    {
	// Any other type, null included, selects Hsqldb.
	if(type == DBType.Generic)
	    s_db = new PhDTGenericDB(iniProps);
	else if(type == DBType.Postgresql)
	    s_db = new PhDTPostgreSQL(iniProps);
	else
	    s_db = new PhDTHsqldb(iniProps);
    }

    public PhDTDatabaseAccess getDB()
    {
	return s_db;
    }

    public MessageFormat getDBCommand(String key)
    {
	return getDB().getDBCommand(key);
    }

    public void logAnyWarnings(String operation, Statement st) throws SQLException
    {
	for(SQLWarning w = st.getWarnings(); w != null; w = w.getNextWarning())
	    PhTrace.trace(operation + ": " + w.getMessage());
    }

    public void addToLog(String line)
    {
	PhTrace.trace(line);
    }

    public String getTraceFileName()
    {
	return PhTrace.traceFileName();
    }

    public byte[] encrypt(String in) throws IOException
    {
	// A null input encrypts the same as "".
	return crypt(Cipher.ENCRYPT_MODE, (in == null ? "" : in).getBytes("UTF-8"));
    }

    public String decrypt(byte[] in) throws IOException
    {
	return new String(crypt(Cipher.DECRYPT_MODE, in), "UTF-8");
    }

    private byte[] crypt(int mode, byte[] in) throws IOException
    {
	try
	{
	    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
	    cipher.init(mode, new SecretKeySpec(s_key, "AES"));
	    return cipher.doFinal(in);
	}
	catch(GeneralSecurityException e)
	{
	    throw new IOException(e.getMessage());
	}
    }

    public Socket connectTo(String host, int port) throws IOException
    {
	// A port of 0 or less uses s_defaultPort.
	Socket socket = new Socket(host, port > 0 ? port : s_defaultPort);
	// a command leaves at once, without waiting for the server's acknowledgement of its first byte
	socket.setTcpNoDelay(true);
	return socket;
    }

    /**
     * @return the value of a field's editor, ready to be sent
     */
    public String getValueFromComponent(JComponent comp)
    {
	// Only the panel's first child is read.
	if(comp instanceof JPanel && ((JPanel)comp).getComponentCount() > 0)
	    return getValueFromComponent((JComponent)((JPanel)comp).getComponent(0));
	// An empty NumberField sends SQL null rather than "". This check comes before the text
	// component case.
	if(comp instanceof NumberField && ((NumberField)comp).getText().length() == 0)
	    return "null";
	if(comp instanceof JTextComponent)
	    return prepareForTransmission(((JTextComponent)comp).getText());
	if(comp instanceof JCheckBox)
	    return String.valueOf(((JCheckBox)comp).isSelected());
	if(comp instanceof JList)
	    return valueOf(((JList)comp).getSelectedValue());
	if(comp instanceof JComboBox)
	    return valueOf(((JComboBox)comp).getSelectedItem());
	return "";
    }

    private String valueOf(Object item)
    {
	if(item instanceof ListDisplayObject)
	    return String.valueOf(((ListDisplayObject)item).getId());
	if(item instanceof UserObject)
	    return String.valueOf(((UserObject)item).getId());
	// "null" is the value of a list or person left empty
	if(item == null)
	    return "";
	// The localized "_empty_" entry is sent as null.
	if(item.equals(java.util.ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("_empty_")))
	    return "null";
	return prepareForTransmission(item.toString());
    }

    /**
     * @return the one selected value of an editor that may hold several, such as a list of file names
     */
    public String getSelectedValueFromComponent(JComponent comp)
    {
	JList list = findList(comp);
	if(list != null && list.getSelectedValue() != null)
	    return list.getSelectedValue().toString();
	return extractAfterTransmission(getValueFromComponent(comp));
    }

    /**
     * @return the list of values inside an editor, if it has one
     */
    private static JList findList(Component comp)
    {
	if(comp instanceof JList)
	    return (JList)comp;
	if(comp instanceof java.awt.Container)
	{
	    for(Component c : ((java.awt.Container)comp).getComponents())
	    {
		JList list = findList(c);
		if(list != null)
		    return list;
	    }
	}
	return null;
    }

    /**
     * Send a read command once and keep its rows (the lines between START and END) until the
     * database changes.
     */
    private ArrayList<String> fetch(PhDTFrame frame, String command)
    {
	// Failed sends and IOExceptions are not cached, so the next call tries again.
	ArrayList<String> rows = m_cache.get(command);
	if(rows != null)
	    return rows;
	rows = new ArrayList<String>();
	try
	{
	    long txId = frame.sendToServer(command);
	    if(txId < 0)
		return rows;
	    String in = frame.readFromServer(txId);
	    // Lines before START are skipped. If END comes first, the empty list is cached.
	    while(!in.startsWith("START") && !in.startsWith("END"))
		in = frame.readFromServer(txId);
	    if(in.startsWith("START"))
	    {
		for(in = frame.readFromServer(txId); !in.startsWith("END"); in = frame.readFromServer(txId))
		    rows.add(in);
	    }
	    m_cache.put(command, rows);
	}
	catch(IOException e)
	{
	    PhTrace.trace(e, command);
	}
	return rows;
    }

    public void databaseChanged(DatabaseChangeEvent e)
    {
	m_cache.clear();
    }

    public ArrayList<FieldObject> getFieldObjects(PhDTFrame frame, int typeId)
    {
	ArrayList<FieldObject> fields = new ArrayList<FieldObject>();
	for(String row : fetch(frame, "LIST,FIELDS," + typeId))
	{
	    // The -1 limit keeps trailing empty values, so v still has the 18 entries read below.
	    String[] v = row.split(",", -1);
	    fields.add(new FieldObject(text(v[0]), text(v[1]), Integer.parseInt(v[2]), flag(v[3]),
			Integer.parseInt(v[4]), text(v[5]), text(v[6]), flag(v[7]), flag(v[8]), flag(v[9]),
			flag(v[10]), flag(v[11]), flag(v[12]), flag(v[13]), flag(v[14]), flag(v[15]),
			Integer.parseInt(v[16]), flag(v[17])));
	}
	return fields;
    }

    private static String text(String t)
    {
	return t.equals("null") ? null : extractAfterTransmission(t);
    }

    private static boolean flag(String t)
    {
	return Boolean.parseBoolean(t);
    }

    public int maximumAccessForField(int fieldId)
    {
	// Number, Raised by, Date raised, Last updated and Merged into are kept by the server.
	return (fieldId == 1 || fieldId == 4 || fieldId == 6 || fieldId == 7 || fieldId == 8) ? 1 : 2;
    }

    public ArrayList<UserObject> getUserObjects(PhDTFrame frame)
    {
	ArrayList<UserObject> users = new ArrayList<UserObject>();
	for(String row : fetch(frame, "LIST,USERS"))
	{
	    UserObject user = new UserObject(row);
	    // Each user's group is looked up as well; that lookup is cached per group id.
	    user.m_group = getGroupObject(frame, user.getGroupId());
	    users.add(user);
	}
	return users;
    }

    public UserObject getUserObject(PhDTFrame frame, String userName)
    {
	for(UserObject user : getUserObjects(frame))
	{
	    if(user.getUserName().equals(userName))
		return user;
	}
	return null;
    }

    public ArrayList<GroupObject> getGroupObjects(PhDTFrame frame)
    {
	ArrayList<GroupObject> groups = new ArrayList<GroupObject>();
	for(String row : fetch(frame, "LIST,GROUPS"))
	    groups.add(getGroupObject(frame, new Scanner(row).useDelimiter(",").nextInt()));
	return groups;
    }

    public GroupObject getGroupObject(PhDTFrame frame, int groupId)
    {
	GroupObject group = null;
	for(String row : fetch(frame, "GET,GROUPBYID," + groupId))
	{
	    Scanner s = new Scanner(row).useDelimiter(",");
	    // The first row that is not TYPE or FIELD creates the group. TYPE and FIELD rows that come
	    // before it are ignored.
	    if(row.startsWith("TYPE,") && group != null)
	    {
		s.next();
		group.setTypeInfo(s.nextInt(), s.nextInt());
	    }
	    else if(row.startsWith("FIELD,") && group != null)
	    {
		s.next();
		group.setFieldInfo(s.nextInt(), s.nextInt(), s.nextInt(), s.nextInt(), s.nextInt(), s.nextInt());
	    }
	    else if(group == null)
		group = new GroupObject(s.nextInt(), extractAfterTransmission(s.next()), s.nextBoolean(), s.nextBoolean());
	}
	return group;
    }

    public ArrayList<FieldListObject> getFieldListObjects(PhDTFrame frame, int fieldId)
    {
	ArrayList<FieldListObject> items = new ArrayList<FieldListObject>();
	for(String row : fetch(frame, "LIST,FIELDLIST," + fieldId))
	{
	    try
	    {
		// Field 3 holds the defect types, so its rows become TypeObjects; getDefectTypes relies on
		// this for its cast. Rows that fail to parse are traced and skipped.
		items.add(fieldId == 3 ? new TypeObject(row) : new FieldListObject(row));
	    }
	    catch(Exception e)
	    {
		PhTrace.trace(e, row);
	    }
	}
	return items;
    }

    public ArrayList<TypeObject> getDefectTypes(PhDTFrame frame)
    {
	ArrayList<TypeObject> types = new ArrayList<TypeObject>();
	for(FieldListObject o : getFieldListObjects(frame, 3))
	    types.add((TypeObject)o);
	return types;
    }

    /**
     * @return the count of repeating groups, then their names
     */
    private String[] repeatingGroups(PhDTFrame frame)
    {
	ArrayList<String> rows = fetch(frame, "GET,REPEATINGGROUPS");
	// No reply means a count of 0.
	return rows.isEmpty() ? new String[] {"0"} : rows.get(0).split(",", -1);
    }

    public int getGroupCount(PhDTFrame frame)
    {
	return Integer.parseInt(repeatingGroups(frame)[0]);
    }

    public String getRepeatingGroupName(PhDTFrame frame, int group)
    {
	String[] groups = repeatingGroups(frame);
	// Index 0 holds the count, so groups are numbered from 1.
	if(group < 1 || group >= groups.length)
	    return "";
	return extractAfterTransmission(groups[group]);
    }

    /**
     * @return a type's layout for a group: page count, 4 splits, 4 names, then the page, X and Y of repeating group 1
     */
    private String[] pageLayout(PhDTFrame frame, int typeId, int groupId)
    {
	ArrayList<String> rows = fetch(frame, "GET,PAGECOUNT," + typeId + "," + groupId);
	// Indexes: [0] page count, [1..4] splits, [5..8] names, [9..11] page, X and Y. The default is
	// one page with no splits, no names and position -1.
	String row = rows.isEmpty() ? "1,0,0,0,0,,,,,-1,-1,-1" : rows.get(0);
	return row.split(",", -1);
    }

    public int getPageCount(PhDTFrame frame, int typeId, int groupId)
    {
	return Integer.parseInt(pageLayout(frame, typeId, groupId)[0]);
    }

    public int getPageSplit(PhDTFrame frame, int typeId, int groupId, int page)
    {
	// Pages run from 0 to 3: page 0 reads index 1.
	return Integer.parseInt(pageLayout(frame, typeId, groupId)[1 + page]);
    }

    public String getPageName(PhDTFrame frame, int typeId, int groupId, int page)
    {
	return extractAfterTransmission(pageLayout(frame, typeId, groupId)[5 + page]);
    }

    public int getGroupPage(PhDTFrame frame, int typeId, int groupId, int repeatingGroup)
    {
	// Only repeating group 1 has a stored position; every other group gives -1.
	return repeatingGroup == 1 ? Integer.parseInt(pageLayout(frame, typeId, groupId)[9]) : -1;
    }

    public int getGroupX(PhDTFrame frame, int typeId, int groupId, int repeatingGroup)
    {
	return repeatingGroup == 1 ? Integer.parseInt(pageLayout(frame, typeId, groupId)[10]) : -1;
    }

    public int getGroupY(PhDTFrame frame, int typeId, int groupId, int repeatingGroup)
    {
	return repeatingGroup == 1 ? Integer.parseInt(pageLayout(frame, typeId, groupId)[11]) : -1;
    }

    public String getFileRoot(PhDTFrame frame)
    {
	ArrayList<String> rows = fetch(frame, "GET,FILEROOT");
	return rows.isEmpty() ? "" : extractAfterTransmission(rows.get(0));
    }

    /**
     * Send a LIST,DEFECTS command, which is never kept, and return the lines after START.
     */
    public ArrayList<String> getDefects(PhDTFrame frame, String command) throws IOException
    {
	ArrayList<String> rows = new ArrayList<String>();
	long txId = frame.sendToServer(command);
	String in = frame.readFromServer(txId);
	// ERROR lines before START are returned among the rows so the caller sees them. Nothing here
	// is cached.
	while(!in.startsWith("START") && !in.startsWith("END"))
	{
	    if(in.startsWith("ERROR"))
		rows.add(in);
	    in = frame.readFromServer(txId);
	}
	if(in.startsWith("START"))
	{
	    for(in = frame.readFromServer(txId); !in.startsWith("END"); in = frame.readFromServer(txId))
		rows.add(in);
	}
	return rows;
    }
}
