/*
 * Builds the application's main window, a desktop pane of internal frames with a tool bar above
 * and a hint label below, and runs the line-based exchange with a server over one socket.
 * askConnection takes logon details from saved Properties or a UserLogon dialog, opens the socket,
 * starts daemon threads for CommsToServer and CommsFromServer, sends USE for the database and then
 * calls logon, which sends LOGON, shows any message of the day and ends in licenseOk. Each request
 * is sent through sendToServer, which returns a transaction id, and its reply lines are pulled
 * with readFromServer under that id, usually until a line starting with END. m_logonStatus and the
 * enabled state of tool bar and menu actions are kept in step by enableCommsRelatedStuff.
 * m_properties, which holds the saved logon details and per-window geometry keyed by frame name
 * and instance count, is shared by the logon methods, addFrame, internalFrameClosed and doExit.
 */
package com.vallator.phdtutil;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Scanner;

import javax.help.CSH;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

/**
 * Main application window: a desktop of internal frames with a tool bar,
 * a hint line, and the connection to the PhDT server.
 */
@SuppressWarnings("serial")
public class PhDTFrame extends JFrame implements InternalFrameListener, VetoableChangeListener
{
	static final int xOffset = 30, yOffset = 30;
	
	/**
	 * There are 4 different ways a user can be logged on.
	 */
    public enum LogonType {
    	NoAttached,		/** The user is running in standalone mode with no comms */
        JustServer,		/** The user is connected to a server but not to a database */
        ServerAndDatabase,  /** The user is connected to a server an a database */
        JustDatabase	/** The user is directly attached to a database but not to a server */
	};
	/**
	 * Starts as NoAttached; askConnection sets JustServer once the socket opens, and
	 * enableCommsRelatedStuff moves it between ServerAndDatabase, JustServer and NoAttached.
	 */
	protected LogonType m_logonStatus = LogonType.NoAttached;

	// String constants for the main window menu.
    public static final String QUIT =
        ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Exit");
    /**
     * Written in the text form that KeyStroke.getKeyStroke(String) parses.
     */
    public static final String QUIT_KEY = "ctrl pressed Q";
    
    /**
     * All three start at -1; logon sends the first two to the server and displayAboutBox joins all
     * three with dots, so unset values appear as -1.-1.-1.
     */
    protected static int s_myVersion = -1, s_mySubVersion = -1, s_myMinorVersion = -1;

	protected JToolBar m_toolBar;
	protected JMenuBar m_menuBar;
	/**
	 * Raised by incOpenFrameCount in addFrame and lowered by decOpenFrameCount in
	 * internalFrameClosed, never below zero; addFrame uses it to place frames whose saved position
	 * can't be parsed, 10 pixels further per open frame.
	 */
	int m_openFrameCount = 0;
	/**
	 * Holds the LAST_ logon keys, the ALLOW_REFRESH flag and window geometry under keys of the
	 * form name_WIDTH_n; getProperties hands out this same object, so callers change frame state
	 * directly.
	 */
	private Properties m_properties;

	/**
	 * Set by askConnection through m_phdtUtil.connectTo and set back to null by closeConnection;
	 * askConnection creates the comms objects only when it is non-null.
	 */
	public Socket m_serverSocket = null;

	protected static String INI_FILE_NAME = "";

	/**
	 * Keys for the logon details: askConnection writes the server name and port, logon writes the
	 * rest. LAST_PASSWORD holds the Base64 text of the encrypted password, and SAVE_PASSWORD and
	 * AUTO_LOGON count as set only when their value is exactly TRUE.
	 */
	public static final String 
		LAST_USER_NAME = "LAST_USER_NAME",
		LAST_DATABASE_NAME = "LAST_DATABASE_NAME",
		LAST_SERVER_NAME = "LAST_SERVER_NAME",
		LAST_PORT_NUMBER = "LAST_PORT_NUMBER",
		LAST_PASSWORD = "LAST_PASSWORD",
		SAVE_PASSWORD = "SAVE_PASSWORD",
		AUTO_LOGON = "AUTO_LOGON";
	
	/**
	 * Some useful utility functions that could be used "anywhere".
	 */
	public PhDTUtil m_phdtUtil;
    /**
     * Every frame passed to addFrame is added here.
     */
    protected JDesktopPane m_desktop; 
	/**
	 * Created on the first addFrame call, so it is null until a window has been opened;
	 * enableCommsRelatedStuff and doExit test for that, and internalFrameClosed removes each
	 * closed frame from it.
	 */
	protected HashSet<JInternalFrame> m_internalFrames;
	/**
	 * Number of open frames per getPhName value. The count is the slot n in the geometry keys, so
	 * a second open window of one kind reads and writes the layout under slot 2.
	 */
	protected HashMap<String, Integer> m_frameCounts;
	/**
	 * Only touched inside the synchronized listener methods below.
	 */
	private ArrayList<DatabaseChangeListener> m_listeners;
	/**
	 * Both comms objects stay null until askConnection connects; sendToServer and readFromServer
	 * test for null and downgrade the logon status instead of using them.
	 */
	CommsFromServer m_commsFromServer;
	CommsToServer m_commsToServer;

	/**
	 * Set by logon once the server accepts the user; its getId value goes into the
	 * message-of-the-day request.
	 */
	UserObject m_currentUser; 
	
	// The main help system.
	private static HelpBroker s_mainHelpBroker = null;
	/**
	 * Static, so every PhDTFrame shares one broker and one listener; both are built once, by the
	 * first getHelpAction call that finds the help set.
	 */
	private static CSH.DisplayHelpFromSource s_helpFromSource = null;
	/**
	 * Looked up by HelpSet.findHelpSet with a null class loader.
	 */
	private static final String m_mainHelpSetName =
		"JavaHelp/PhDTHelp.hs";
	/**
	 * Replaced by a new item on each getHelpAction call.
	 */
	private JMenuItem m_helpItem = null;
	
    /**
     * A JToggleButton, not a JButton, so the tool bar loops in enableCommsRelatedStuff and
     * enableActionStuff pass over it; toggleAllowRefresh sets its selected state.
     */
    protected JToggleButton m_allowRefreshButton;

	/**
	 * Writes hint text into the label placed at the bottom of the window in the constructor.
	 */
	MouseOverHintManager m_hintManager;

	/* License items, as reported by the server. */

	boolean m_validLicense = false;
	/**
	 * Error code from the license reply; licenseOk turns -1, -2, -3, -4 and -6 into specific
	 * messages and any other value into the unknown-error message.
	 */
	int m_validLicenseInt = -1;
	/**
	 * These flags start true and change only when licenseOk parses a license line; if it never
	 * does, m_validLicense stays false and licenseOk ends the program.
	 */
	boolean m_isExpired = true;
	boolean m_demoOpt = true;
	boolean m_printingOpt = true;
	boolean m_savingOpt = true;
	boolean m_limitDefectsOpt = true;
	/**
	 * File names reported by the server and shown by displayFileLocations; null until licenseOk
	 * parses a license line.
	 */
	String m_licenseFileName;
	String m_logFileName;
	String m_expiryDate = "";
	String m_product = "";
	String m_licenseDir = "";
	String m_customer = "";
	/**
	 * Server version numbers from the license reply, shown in the About box.
	 */
	int m_version = -1, m_subVersion = -1;
	/**
	 * User limit and current user count from the license reply; the full-license About box uses
	 * them as arguments 4 and 5.
	 */
	int m_maxUsers;
	int m_userCount;
	/**
	 * Set from a DATABASE line of the GET,VERSION reply; left null when none arrives, and then the
	 * About box omits the database line.
	 */
	String m_dbVersion;

	/* LicenseItems */
	String m_title;

	//Current database
	String m_currentDB;

	/**
	 * Order matters here: the wait-cursor queue and the default exception handler go in before any
	 * component exists, m_phdtUtil is built from args before tracing reads its -trace option, and
	 * m_hintManager must exist before the final addHintFor call. The frame ends NoAttached with no
	 * comms objects; askConnection does the connecting.
	 */
	public PhDTFrame(String title, String[] args)
	{
	    super(title);
		
		// Pushes a WaitCursorEventQueue built with 140 onto the system queue, so every later AWT
		// event passes through it.
		Toolkit.getDefaultToolkit().getSystemEventQueue().push(new WaitCursorEventQueue(140));

		/**
		 * Set the top level windows for catching uncaught exceptions and their
		 * stacks.
		 */
		StackWindow stackWindow = new StackWindow(title + ": Show Exception Stack", 400, 200, true);
        // The StackWindow becomes the handler for any thread that has no handler of its own.
        Thread.UncaughtExceptionHandler h = stackWindow;
        Thread.setDefaultUncaughtExceptionHandler(h);

		m_title = title;
		m_logonStatus = LogonType.NoAttached;
        m_properties = new Properties();
        
    	m_phdtUtil = new PhDTUtil(args);
    	// m_phdtUtil must already be built, since the trace option is read from its parsed
    	// arguments.
    	PhTrace.startTrace(m_phdtUtil.getArgs().getProperty("-trace"));
    	
    	m_listeners = new ArrayList<DatabaseChangeListener>();
    	
    	m_commsFromServer = null;
    	m_commsToServer = null;

    	setIconImage(PhDTUtil.createImageIcon("Resources/images/32x32/PhDTIcon.gif", "Icon").getImage());
    	// If the system look and feel can't be set, the exception is ignored and Swing's default
    	// look and feel stays.
    	try {
    		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    	} catch (Exception e) {}

    	m_allowRefreshButton = new JToggleButton(new AllowRefreshAction(this));
    	// Pressed and selected share one image, so the button looks the same while held down and
    	// while toggled on.
    	m_allowRefreshButton.setPressedIcon(PhDTUtil.createToolBarIcon("RefreshAllowed.gif"));
    	m_allowRefreshButton.setSelectedIcon(PhDTUtil.createToolBarIcon("RefreshAllowed.gif"));
        
    	//Make the big window be indented 50 pixels from each edge
        //of the screen.
        int inset = 50;
        // A 1920x1080 screen gives a 1820x980 window whose top-left corner is at (50,50).
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setBounds(inset, inset,
                  screenSize.width  - inset*2,
                  screenSize.height - inset*2);

	//Set up the GUI.
		m_desktop = new JDesktopPane();
		m_desktop.setBackground(Color.WHITE);
		getContentPane().add(m_desktop, BorderLayout.CENTER);
		JLabel hintLabel = new JLabel();
		// The label goes in the south slot and enableHints(this) makes the hint manager work on
		// this frame.
		m_hintManager = new MouseOverHintManager(hintLabel);
		getContentPane().add(hintLabel,BorderLayout.SOUTH);
		m_hintManager.enableHints(this);
		m_toolBar = new JToolBar();
		getContentPane().add(m_toolBar, BorderLayout.NORTH);
    	PhDTFrame.this.addHintFor(m_toolBar, "test hints");
    }

	/**
	 * Set or change the database and changes the window title to show
	 * the database.  NOT the default behaviour of setTitle.
	 * @param db
	 */
	public void setDatabase(String db) {
		m_currentDB = db;
		// Example: db "sales" with m_title "App" sets the title "sales:App"; null or empty db sets
		// plain "App". m_title keeps the bare title, so the prefix never stacks up.
		if (db != null && db.length() > 0) {
			super.setTitle(db + ":" + m_title);
		} else {
			super.setTitle(m_title);
		}
	}
	
	public LogonType getLogonStatus() {
		return m_logonStatus;
	}

	public void addHintFor(Component comp, String hint) {
		m_hintManager.addHintFor(comp, hint);
	}

	/**
	 * Show hints for this gui component.
	 * @param c
	 */
	public void enableHints(Component c) {
		m_hintManager.enableHints(c);
	}
    
    /**
     * Returns null when the key is absent, as Properties.getProperty does.
     */
    public String getProperty(String key) {
    	return m_properties.getProperty(key);
    }
    
    /**
     * Returns the value the key held before, or null, as Properties.setProperty does.
     */
    public Object setProperty(String key, String value) {
    	return m_properties.setProperty(key, value);
    }
    
    public Properties getProperties() {
    	return m_properties;
    }
    
    /**
     * Makes a new menu item on every call, but loads the help set at most once: the static broker
     * is built on the first call that finds and opens the help set, and later calls reuse it. If
     * the help set is missing or can't be opened, only a trace line is written and the item comes
     * back with no listener, so choosing it does nothing.
     */
    public JMenuItem getHelpAction() {
		m_helpItem = new JMenuItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Help_Contents"));
		if (s_mainHelpBroker == null) {
			HelpSet mainHelpSet = null;
			try {
					URL hsURL = HelpSet.findHelpSet(null, m_mainHelpSetName);
					if (hsURL == null) {
						PhTrace.trace(
							"HelpSet "
							+ m_mainHelpSetName
							+ ResourceBundle.getBundle(
								"com/vallator/phdtutil/TextResources")
								.getString("_not_found."));
					} else {
						mainHelpSet = new HelpSet(null, hsURL);
					}
			} catch (HelpSetException ee) {
				PhTrace.trace(
					ee,
					"HelpSet "
						+ m_mainHelpSetName
						+ ResourceBundle.getBundle(
							"com/vallator/phdtutil/TextResources")
							.getString("_could_not_be_opened."));
			}

			if (mainHelpSet != null) {
				s_mainHelpBroker = mainHelpSet.createHelpBroker();
			}
			// The broker exists only when a help set was created just above.
			if (s_mainHelpBroker != null) {
				//
				// The CSH help ID can be added to the context of a component
				// using setHelpIDString(Object, String)
				//
				s_helpFromSource =
					new CSH.DisplayHelpFromSource(s_mainHelpBroker);
			}
		}
		// Every item handed out shares the one static listener.
		if (s_helpFromSource != null) {
			m_helpItem.addActionListener(s_helpFromSource);
		}
		return m_helpItem;
	}

    /**
     * Creates the action for context sensitive help, which tracks the
     * component the user clicks on next.
     * @return
     */
	public Action getContextHelpAction() {
		// Takes s_mainHelpBroker as it is at this moment, so the action has a broker only if
		// getHelpAction has already run and loaded the help set.
		Action action =
			new ContextHelpAction(new CSH.DisplayHelpAfterTracking(s_mainHelpBroker));
		return action;
	}
	
	/**
	 * Logs the user on to the server, saves the logon details, shows the
	 * message of the day and checks the license.
	 * @param userName
	 * @param lastPassword
	 * @param databaseName
	 * @param savePassword
	 * @param autoLogon
	 * @return true if the user is logged on
	 */
    public boolean logon(String userName, String lastPassword,
    		String databaseName, boolean savePassword, boolean autoLogon) {
    	// The early returns inside the rejection paths hand back false; the forced-logon path sets
    	// true once FORCELOGON has been sent, and every accepted path still passes through the
    	// license check at the end.
    	boolean loggedOn = false;
		try {
			byte[] password;
			// The password is encrypted by m_phdtUtil and then Base64-encoded, whose alphabet has
			// no comma, so it fits in the comma-separated request; this same text is what gets
			// saved under LAST_PASSWORD.
			password = m_phdtUtil.encrypt(lastPassword);
			String passwordStr = new String(Base64.encode(password));
			// Request layout: LOGON,user,version,subversion,file separator,password; the separator
			// passes through prepareForTransmission first.
			long txId = sendToServer("LOGON," +
					userName + "," +
					PhDTFrame.s_myVersion + "," + PhDTFrame.s_mySubVersion +"," +
					PhDTUtil.prepareForTransmission(System
							.getProperty("file.separator")) + ","
					+ passwordStr);
			String in = readFromServer(txId);
			// Reads lines for this transaction until one starts with LOGON or END.
			while (!in.startsWith("LOGON") && !in.startsWith("END")) {
				in = readFromServer(txId);
			}
			Scanner inScanner = new Scanner(in).useDelimiter(",");
			if (inScanner.next().equals("LOGON")) {
				// Example: "LOGON,OK" is accepted. For "LOGON,X,ALREADYON,pc7" the second token
				// isn't OK, the third is ALREADYON, and pc7 goes into the already-logged-on text.
				if (inScanner.next().equals("OK")) {
					// Now deal with the Message of the Day.
				} else {
					//Already on? The second token will then say where.
					String reasonWord = inScanner.next();
					String reason = reasonWord;
					// Only ALREADYON offers a choice; any other reason word is shown as it stands
					// and logon gives up.
					if (reasonWord.equals("ALREADYON")) {
						//Give the userName the option to override this.
						reason =
							MessageFormat.format(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
										.getString("Already_logged_on_at_{0}"),
									inScanner.next());
				        Object[] options = {ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Force_me_on_here"), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Cancel")};
				        Object msg = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Cannot_logon_as_")+ userName + "\n" + reason;
				        JOptionPane pane = 
				        	new JOptionPane(msg,
	    				    JOptionPane.WARNING_MESSAGE,
	    				    JOptionPane.DEFAULT_OPTION,
						    new ImageIcon(),
						    options);
				        JDialog dialog = pane.createDialog(this, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"));
				        dialog.setVisible(true);
	
				        Object selectedValue = pane.getValue();
				        // Closing the dialog leaves a value other than the first option, so it
				        // counts as Cancel and false is returned.
				        if(!options[0].equals(selectedValue)) {
				        	return loggedOn;
				        }
						// FORCELOGON carries the same fields as the LOGON request.
						txId = sendToServer("FORCELOGON," +
								userName + "," + PhDTFrame.s_myVersion + "," + PhDTFrame.s_mySubVersion + "," +
								PhDTUtil.prepareForTransmission(System
										.getProperty("file.separator")) + ","
								+ passwordStr);
						loggedOn = true;
					} else {
						JOptionPane
							.showMessageDialog(
								this,
								ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
									.getString("Cannot_logon_as_")
									+ userName
									+ "\n"
									+ reason,
								ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
									.getString("Warning"),
								JOptionPane.WARNING_MESSAGE);
						return loggedOn;
					}
				}
			}
			// Reached on acceptance or a forced logon: loads the user object and records the
			// details for the next askConnection.
			m_currentUser = m_phdtUtil.getUserObject(this, userName);
			m_properties.setProperty(LAST_USER_NAME, userName);
			m_properties.setProperty(LAST_DATABASE_NAME, databaseName);
			if (savePassword) {
				m_properties.setProperty(LAST_PASSWORD, passwordStr);
				m_properties.setProperty(SAVE_PASSWORD, "TRUE");
			} else {
				// Both keys go, so a later askConnection finds no saved password and starts with
				// savePassword false.
				m_properties.remove(LAST_PASSWORD);
				m_properties.remove(SAVE_PASSWORD);
			}
			if (autoLogon) {
				m_properties.setProperty(AUTO_LOGON, "TRUE");
			} else {
				m_properties.remove(AUTO_LOGON);
			}
			loggedOn = true;
		} catch (IOException e) {
			JOptionPane
				.showMessageDialog(
					this,
					ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
						.getString("Cannot_attach_io_streams_to_server_socket"),
					ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
						.getString("Warning"),
					JOptionPane.WARNING_MESSAGE);
		}
		if (loggedOn) {
			try {
				// The message-of-the-day stage runs only after a successful logon.
				long txId = sendToServer("GET,MOTDCHECK," + m_currentUser.getId());
				String in = readFromServer(txId);
				while (!in.startsWith("START")) {
					in = readFromServer(txId);
				}
				// The line after START holds the message of the day.
				in = readFromServer(txId);
				Scanner inScanner = new Scanner(in).useDelimiter(",");
				String motd = null;
				boolean exists = inScanner.nextBoolean();
				if (exists) {
					motd = inScanner.next();
				}
				if (motd != null && motd.length() != 0) {
					motd = PhDTUtil.extractAfterTransmission(motd);
					JOptionPane.showMessageDialog(
							this, motd,
									ResourceBundle.getBundle(
									"com/vallator/phdtutil/TextResources")
									.getString("Message_of_the_day"),
							JOptionPane.INFORMATION_MESSAGE);
				}
				// Reached only when the message-of-the-day exchange finishes; any exception there
				// is traced, the title keeps its old text, and logon still goes on to the license
				// check.
				setDatabase(databaseName);
			} catch (Exception e) {
				PhTrace.trace(e);
			}
			// The license check has the last word; it may end the whole program instead of
			// returning.
			loggedOn = licenseOk(m_title);
		}
		return loggedOn;
    }
    
	/**
	 * Details of the database, server, user name etc. to log the user on
	 * may be obtained from:
	 * 		saved Properties
	 * 		the logon dialog
	 * @param logonType
	 * @param tryAuto
	 * @return true if the user has connected to the database and logged on
	 */
	public boolean askConnection(LogonType logonType, boolean tryAuto) {
	   	// Returns false for a JustServer connection even when the socket opens, since that branch
	   	// returns before loggedOn is set; only the database path can return true, through logon.
	   	boolean loggedOn = false;
	   	boolean savePassword = true;
		// Both flags count only when exactly TRUE; a missing or other value clears them.
		if (
				getProperty(PhDTFrame.SAVE_PASSWORD) == null || 
				!getProperty(PhDTFrame.SAVE_PASSWORD).equals("TRUE")) {
			savePassword = false;
		}
		boolean autoLogon = true;
		if (
				getProperty(PhDTFrame.AUTO_LOGON) == null || 
				!getProperty(PhDTFrame.AUTO_LOGON).equals("TRUE"))
		{
			autoLogon = false;
			// Without a saved auto-logon setting, the dialog is always shown.
			tryAuto = false;
		} 
		String lastPassword = null;
		
		String serverName = getProperty(PhDTFrame.LAST_SERVER_NAME);
		String databaseName = getProperty(PhDTFrame.LAST_DATABASE_NAME);
		String userName = getProperty(PhDTFrame.LAST_USER_NAME);
		int port = -1;
		try {
			// A missing or non-numeric port fails parseInt and becomes -1, which forces the
			// dialog.
			port = Integer.parseInt(getProperty(PhDTFrame.LAST_PORT_NUMBER));
		} catch (Exception e1) {
			port = -1;
		}
		if (getProperty(PhDTFrame.LAST_PASSWORD) != null
				&& getProperty(PhDTFrame.LAST_PASSWORD).length() != 0)
		{
			try {
				// Reverses what logon saved: Base64-decode, then decrypt. Any failure leaves
				// lastPassword null, which forces the dialog for database logons.
				lastPassword =
					m_phdtUtil.decrypt(Base64
							.decode(getProperty(PhDTFrame.LAST_PASSWORD)));
			} catch (Exception e) {
				lastPassword = null;
			}
		}
		boolean askDetails = false;
		if (logonType == LogonType.JustServer) {
			// Example: a JustServer logon with saved server "db1" and port 4000 needs no dialog; a
			// database logon with the same values but no saved password does.
			askDetails = port == -1 || serverName == null
				|| serverName.length() == 0;
		} else {
			askDetails = port == -1 || userName == null
				|| userName.length() == 0
				|| databaseName == null || databaseName.length() == 0
				|| serverName == null
				|| serverName.length() == 0 || lastPassword == null
				|| lastPassword.length() == 0;
		}
		// The dialog is filled from the saved values, and its fields are read back as soon as
		// setVisible returns, replacing all seven local values.
		if (!tryAuto || askDetails) {
			// Get all the user details.
			UserLogon getServer =
				new UserLogon(
					this,
					logonType,
					ResourceBundle.getBundle(
						"com/vallator/phdtutil/TextResources")
						.getString("Connect"),
					getProperty(PhDTFrame.LAST_SERVER_NAME),
					getProperty(PhDTFrame.LAST_PORT_NUMBER),
					getProperty(PhDTFrame.LAST_DATABASE_NAME),
					getProperty(PhDTFrame.LAST_USER_NAME),
					lastPassword, savePassword, autoLogon);
			getServer.setLocationRelativeTo(this);
			getServer.setVisible(true);
			serverName = getServer.getServer();
			port = getServer.getPort();
			lastPassword = getServer.getPassword();
			databaseName = getServer.getDatabase();
			userName = getServer.getUserName();
			autoLogon = getServer.getAutoLogon();
			savePassword = getServer.getSavePassword();
		}
		// Connect to the server, then select the database and log on.
		if (serverName != null) {
			try {
				m_serverSocket = m_phdtUtil.connectTo(serverName,
						port);
				// m_logonStatus becomes JustServer as soon as the socket opens, before any logon.
				m_logonStatus = LogonType.JustServer;
			} catch (IOException e) {
				JOptionPane.showMessageDialog(this,
					ResourceBundle.getBundle(
							"com/vallator/phdtutil/TextResources").getString(
							"Cannot_connect_to_PhDT_server"),
					ResourceBundle
							.getBundle(
							"com/vallator/phdtutil/TextResources").getString(
							"Warning"), JOptionPane.WARNING_MESSAGE
				);
				m_logonStatus = LogonType.NoAttached;
			}
			if (m_serverSocket != null) {
				try {
					// Both comms objects share the one socket; their threads are daemons, so they
					// don't keep the JVM running after the other threads end.
					m_commsToServer = new CommsToServer(m_serverSocket, this);
					m_commsFromServer = new CommsFromServer(m_serverSocket, this);
					Thread fromServer = new Thread(m_commsFromServer);
					fromServer.setDaemon(true);
					fromServer.start();
					Thread toServer = new Thread(m_commsToServer);
					toServer.setDaemon(true);
					toServer.start();
					// JustServer stops after the license check and after saving the server and
					// port.
					if (logonType == LogonType.JustServer) {
						licenseOk(m_title);
						m_properties.setProperty(
							LAST_SERVER_NAME,
							serverName);
						m_properties.setProperty(
							LAST_PORT_NUMBER,
							Integer.toString(port));
						return loggedOn;
					} else {
						// Selects the database before logon; the reply is "USE,OK" or
						// "USE,<word>,<error>".
						long txId = sendToServer("USE,"
								+ databaseName);
						String in = readFromServer(txId);
						while (!in.startsWith("USE")) {
							in = readFromServer(txId);
						}
						Scanner inScanner =
							new Scanner(in).useDelimiter(",");
						if (inScanner.next().equals("USE")) {
							if (!inScanner.next().equals("OK")) {
								// Example: "USE,FAIL,java.sql.SQLException: Unknown database"
								// leaves " Unknown database". Because the Scanner splits on
								// commas, any error text after a further comma is lost.
								String dbError =
									inScanner.next().replaceAll(
											"^.*SQLException *:", "");
								JOptionPane.showMessageDialog(
									this,
									ResourceBundle.getBundle(
										"com/vallator/phdtutil/TextResources")
										.getString(
											"Cannot_connect_to_database_")
										+ databaseName
										+ "\n"
										+ dbError,
									ResourceBundle.getBundle(
										"com/vallator/phdtutil/TextResources")
										.getString("Warning"),
									JOptionPane.WARNING_MESSAGE);
								return false;
							}
							//else fall through to logon.
						}
						// The server and port are saved before logon, so they are kept even when
						// logon then fails.
						m_properties.setProperty(
							LAST_SERVER_NAME,
							serverName);
						m_properties.setProperty(
							LAST_PORT_NUMBER,
							Integer.toString(port));
						loggedOn = logon(
							userName,
							lastPassword,
							databaseName,
							savePassword,
							autoLogon);
						return loggedOn;
					}
				} catch (IOException e) {
					JOptionPane
						.showMessageDialog(
							this,
							ResourceBundle.getBundle(
									"com/vallator/phdtutil/TextResources")
									.getString(
											"Cannot_attach_io_streams_to_server_socket"),
							ResourceBundle
									.getBundle(
											"com/vallator/phdtutil/TextResources")
									.getString("Warning"),
							JOptionPane.WARNING_MESSAGE);
					loggedOn = false;
					return loggedOn;
				}
			}
		}
		return loggedOn;
    }

    public long sendToServer(String s) throws IOException
    {
    	// Without a CommsToServer this returns -1 having sent nothing and downgrades the logon
    	// status; readFromServer throws on any negative id, so the failure shows up at the read.
    	long txId = -1;
		if (m_commsToServer != null) {
			txId = m_commsToServer.sendToServer(s);
		} else {
			PhTrace.trace("TRYING TO SEND TO NULL COMMS");
			enableCommsRelatedStuff(false);
		}
    	return txId;
    }
    
    public long sendFileToServer(int defectId, int fieldId, String fileName) throws IOException
    {
    	// Same contract as sendToServer: -1 means nothing was sent.
    	long txId = -1;
		if (m_commsToServer != null) {
			txId = m_commsToServer.sendFileToServer(defectId, fieldId, fileName);
		} else {
			PhTrace.trace("TRYING TO SEND TO NULL COMMS");
			enableCommsRelatedStuff(false);
		}
    	return txId;
    }

	/**
	 * If the user got a comms exception we pop up a dialog asking whether
	 * to retry.  If the user does not want to retry, the comms related
	 * stuff is disabled.
	 * 
	 * @param e
	 * @return Returning true indicates that the client code can retry ONCE
	 */
	public boolean gotException(Exception e) {
		// Only IOExceptions prompt the user; anything else returns false with no dialog and no
		// change of state.
		boolean retry = false;
		if (e instanceof IOException) {
			String msg = e.getMessage();
			// An IOException with no message, such as the ones readFromServer creates, gets the
			// Server_not_responding text instead.
			if (msg == null || msg.length() == 0) {
			msg =
				ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
						.getString("Server_not_responding");
			}
			int opt = JOptionPane
					.showConfirmDialog(
							this,
							MessageFormat
									.format(
											ResourceBundle
													.getBundle(
															"com/vallator/phdtutil/TextResources")
													.getString(
															"Got_a_server_comms_exception{0}\nDo_you_want_to_retry?"),
											msg), ResourceBundle.getBundle(
							"com/vallator/phdtutil/TextResources").getString(
							"Warning"), JOptionPane.YES_NO_OPTION);
			if (opt == JOptionPane.YES_OPTION) {
				retry = true;
			} else {
				// Declining to retry disables everything that needs the server.
				enableCommsRelatedStuff(false);
			}
		}
		return retry;
	}

	/**
	 * Tells the user that work with the server failed: what it was to do was not done.
	 */
	public void commsFailed(Exception e) {
		// Traces the exception and then warns the user.
		PhTrace.trace(e);
		JOptionPane.showMessageDialog(this,
				ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Cannot_send_to_server"),
				ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"),
				JOptionPane.WARNING_MESSAGE);
	}

	public void enableCommsRelatedStuff(boolean tf) {
		// true means server and database; false keeps JustServer if any server link was recorded
		// and otherwise drops to NoAttached, so JustDatabase also becomes NoAttached.
		if (tf) {
			m_logonStatus = LogonType.ServerAndDatabase;
		} else {
			if (m_logonStatus == LogonType.ServerAndDatabase ||
					m_logonStatus == LogonType.JustServer)
			{
				m_logonStatus = LogonType.JustServer;
			} else {
				m_logonStatus = LogonType.NoAttached;
			}
		}
		// m_internalFrames is null until the first addFrame, so there may be no frames to change.
		if (m_internalFrames != null) {
	        Iterator<JInternalFrame> internalFrames = m_internalFrames.iterator();
			while (internalFrames.hasNext()) {
				JInternalFrame internalFrame = internalFrames.next();
				internalFrame.setEnabled(tf);
			}
		}

		if (m_toolBar != null) {
			// Only JButtons with actions are changed. NonCommsAction ones are left alone,
			// ConnectAction gets the opposite of tf, and CreateDBAction stays enabled while any
			// link is recorded. Example: tf false from ServerAndDatabase gives JustServer, so
			// Connect and CreateDB are enabled and the rest disabled.
			for (Component c : m_toolBar.getComponents()) {
				if (c instanceof JButton) {
					JButton b = (JButton) c;
					if (b.getAction() != null) {
						if (b.getAction() instanceof NonCommsAction) {
							continue;
						}
						if (b.getAction() instanceof ConnectAction) {
							b.getAction().setEnabled(! tf);
						} else if (b.getAction() instanceof CreateDBAction
								&& m_logonStatus != LogonType.NoAttached) {
							b.getAction().setEnabled(true);
						} else {
							b.getAction().setEnabled(tf);
						}
					}
				}
			}
		}
		if (m_menuBar != null) {
			for (Component c : m_menuBar.getComponents()) {
				if (c instanceof JMenu) {
					JMenu m = (JMenu) c;
					// Order matters: the blanket call sets every item, and each later call
					// overrides its own class, so NonCommsAction items always end enabled and
					// CreateDBAction items follow the logon status.
					enableMenu(m, null, tf);
					enableMenu(m, ConnectAction.class, !tf);
					enableMenu(m, NonCommsAction.class, true);
					enableMenu(m, CreateDBAction.class, m_logonStatus != LogonType.NoAttached);
				}
			}
		}
	}
	
	@SuppressWarnings("rawtypes")
	private void enableMenu(JMenu menu, Class actionClass, boolean b) {
		for (Component c : menu.getMenuComponents()) {
			if (c instanceof JMenu) {
				enableMenu((JMenu) c, actionClass, b);
			} else if (c instanceof JMenuItem) {
				JMenuItem mi = (JMenuItem) c;
				if (mi.getAction() != null) {
					if (actionClass == null) {
						mi.getAction().setEnabled(b);
					} else if (actionClass.isAssignableFrom(mi.getAction().getClass())) {
						mi.getAction().setEnabled(b);
					}
				}
			}
		}
	}
	
	/**
	 * There has been a changed requiring certain controls to enabled or
	 * disabled.
	 * @param actionClass
	 */
	@SuppressWarnings("rawtypes")
	public void enableActionStuff(Class actionClass, boolean b) {
		// The tool bar test requires isAssignableFrom both ways, which is an exact class match,
		// while the menus go through enableMenu and also match subclasses. Example: a subclass of
		// PrintAction changes in the menus but not on the tool bar.
		if (m_toolBar != null) {
			for (Component c : m_toolBar.getComponents()) {
				if (c instanceof JButton) {
					JButton b2 = (JButton) c;
					if (b2.getAction() != null 
							&& actionClass.isAssignableFrom(b2.getAction().getClass()) 
							&& (b2.getAction().getClass().isAssignableFrom(actionClass))) {
						b2.getAction().setEnabled(b);
					}
				}
			}
		}
		if (m_menuBar != null) {
			for (Component c : m_menuBar.getComponents()) {
				if (c instanceof JMenu) {
					JMenu m = (JMenu) c;
					enableMenu(m, actionClass, b);
				}
			}
		}
	}

	/**
	 * Reads a line from the server, blocking until one arrives.
	 * If sending the transaction failed, the user is asked whether to retry.
	 * @return
	 */
	public String readFromServer(long txId) throws IOException {
		// A negative id means the send never happened: the status is downgraded and an IOException
		// with no message is thrown.
		if (txId < 0) {
			enableCommsRelatedStuff(false);
			throw new IOException();
		}
		String in = "";
		// The user is asked again each time the send still reports failure; declining throws, and
		// agreeing asks m_commsToServer to resend and yields before checking again.
		while (CommsToServer.hasCommsFailed(txId)) {
			IOException e = new IOException(ResourceBundle.getBundle(
						"com/vallator/phdtutil/TextResources").getString(
							"Cannot_send_to_server"));
			if (! gotException(e)) {
				throw e;
			}
			m_commsToServer.retryFailedComms(txId);
			Thread.currentThread();
			Thread.yield();
		}
		// The reply is read through CommsFromServer under this transaction id.
		if (m_commsFromServer != null) {
			in = m_commsFromServer.readFromServer(txId);
		} else {
			PhTrace.trace("TRYING TO READ FROM NULL COMMS");
			enableCommsRelatedStuff(false);
			throw new IOException(ResourceBundle.getBundle(
					"com/vallator/phdtutil/TextResources").getString("Not_connected_to_server"));
		}
		return in;
	}

	/**
	 *Reads a line from the server, blocking until one arrives, or until the
	 *timeout in msec has elapsed.
	 *If sending the transaction failed, the user is asked whether to retry.
	 * @param msecTimeout
	 * @return
	 */
	public String readFromServer(long txId, int msecTimeout) throws IOException {
		// Same rules as readFromServer(long), but msecTimeout is passed on to CommsFromServer.
		if (txId < 0) {
			enableCommsRelatedStuff(false);
			throw new IOException();
		}
		String in = "";
		while (CommsToServer.hasCommsFailed(txId)) {
			// Its empty message makes gotException show the Server_not_responding text.
			IOException e = new IOException();
			if (! gotException(e)) {
				throw e;
			}
			m_commsToServer.retryFailedComms(txId);
			Thread.currentThread();
			Thread.yield();
		}
		if (m_commsFromServer != null) {
			in = m_commsFromServer.readFromServer(txId, msecTimeout);
		} else {
			PhTrace.trace("TRYING TO READ FROM NULL COMMS");
			enableCommsRelatedStuff(false);
			throw new IOException();
		}
		return in;
	}

	/**
	 * Useful to call after requesting an operation where we are not interested
	 * in any reply from the server; reads and discards lines up to END.
	 * A failure to read is the caller's to tell: the work was not done.
	 * @param txId
	 */
	public void gobbleResult(long txId) throws IOException {
		// Reads and drops lines for this id until one starts with END or a null arrives; any
		// IOException goes to the caller.
		String in = readFromServer(txId);
		while (in != null && !in.startsWith("END")) {
			in = readFromServer(txId);
		}
	}

	/**
	 * Expects both comms objects to exist, since they are shut down before the socket is touched.
	 * Each socket step has its own try, so a failed output shutdown doesn't stop the input
	 * shutdown or the close, and m_serverSocket always ends null.
	 */
	protected void closeConnection() throws IOException {
		m_commsToServer.shutdown();
		m_commsFromServer.shutdown();
		if (m_serverSocket != null) {
			try {
				m_serverSocket.shutdownOutput();
			} catch (Exception e2) {
			}
			try {
				m_serverSocket.shutdownInput();
			} catch (Exception e2) {
			}
			try {
				m_serverSocket.close();
			} catch (Exception e2) {
			}
			m_serverSocket = null;
		}
	}

	public UserObject getCurrentUser() {
		return m_currentUser;
	}
	
	/*****************************************************************************
	* Interface methods for windows listener					*
	*****************************************************************************/
	@Override
	public void internalFrameClosing(InternalFrameEvent e) {
		// Lets a PhDTInternalFrame run closeDown before the frame is closed.
		JInternalFrame frame = e.getInternalFrame();
		//This is the window being closed
		if (frame instanceof PhDTInternalFrame) {
			PhDTInternalFrame phdtFrame = (PhDTInternalFrame)frame;
			phdtFrame.closeDown();
		}
	}

	/**
	 * Removes the frame from m_internalFrames so doExit no longer sees it, and saves its geometry
	 * under the current count slot before lowering the count. Example: with two frames of one name
	 * open, closing either writes slot 2 and leaves a count of 1.
	 */
	public void internalFrameClosed(InternalFrameEvent e) {
		JInternalFrame frame = e.getInternalFrame();
		m_internalFrames.remove(frame);
		if (frame instanceof PhDTInternalFrame) {
			PhDTInternalFrame phdtFrame = (PhDTInternalFrame)frame;
			if (m_frameCounts.get(phdtFrame.getPhName()) != null && 
					m_frameCounts.get(phdtFrame.getPhName()) > 0) {
				int count = m_frameCounts.get(phdtFrame.getPhName());
				String name = phdtFrame.getPhName();
				setProperty(name +"_WIDTH_" + count, Integer.toString(phdtFrame.getWidth()));
				setProperty(name +"_HEIGHT_" + count, Integer.toString(phdtFrame.getHeight()));
				setProperty(name +"_X_" + count, Integer.toString(phdtFrame.getX()));
				setProperty(name +"_Y_" + count, Integer.toString(phdtFrame.getY()));
				setProperty(name +"_MAXIMIZED_" + count, Boolean.toString(phdtFrame.isMaximum()));
				setProperty(name +"_ICONIZED_" + count, Boolean.toString(phdtFrame.isIcon()));
				m_frameCounts.put(phdtFrame.getPhName(), count - 1);
			}
		}
		// Runs for every frame, PhDTInternalFrame or not.
		decOpenFrameCount();
	}

    public void internalFrameOpened(InternalFrameEvent e) {}
	public void internalFrameIconified(InternalFrameEvent e) {}
	public void internalFrameDeiconified(InternalFrameEvent e) {}

    public void internalFrameActivated(InternalFrameEvent e)
    {
    	// Printing is only enabled when the active window allows it.
		if (e.getInternalFrame() instanceof PhDTInternalFrame) {
			PhDTInternalFrame frame = (PhDTInternalFrame)e.getInternalFrame();
			// Printing follows the active window through enableActionStuff, whose tool bar match
			// is exact on PrintAction.
			enableActionStuff(PrintAction.class, frame.allowsPrinting());
		}
    }

    public void internalFrameDeactivated(InternalFrameEvent e) {}
    
    /*****************************************************************************
    * VetoableChangeListener Interface.									                     *
    *****************************************************************************/
    public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException
   	{
        // Acts only when a PhDTInternalFrame's isClosed is about to become true and it reports
        // unsaved changes. Cancel (index 2) or closing the dialog throws the veto, so the frame
        // stays open; Save calls saveChanges and lets the close go ahead; Discard lets it close
        // with nothing saved.
        JInternalFrame iframe = (JInternalFrame)evt.getSource();
        String name = evt.getPropertyName();
        Object value = evt.getNewValue();

        if ((name.equals(JInternalFrame.IS_CLOSED_PROPERTY) && value.equals(Boolean.TRUE) && 
        		iframe instanceof PhDTInternalFrame)) {
        	// If this frame needs to be saved ask the user.
        	PhDTInternalFrame phdtIframe = (PhDTInternalFrame)iframe;
        	if (phdtIframe.unsavedChanges()) {
        		JPanel report = new JPanel();
        		report.setLayout(new BorderLayout());
        		report.add(new JLabel("You have unsaved changes in this window:"), BorderLayout.NORTH);
        		report.add(new JLabel(phdtIframe.getTitle()), BorderLayout.CENTER);
        		report.add(new JLabel("Do you want to save changes?"), BorderLayout.SOUTH);
        		Object[] options = {"Save", "Discard", "Cancel"};
        		int result = JOptionPane.showOptionDialog(this, report, "Unsaved Changes", 
        				JOptionPane.DEFAULT_OPTION,
        				JOptionPane.WARNING_MESSAGE, 
        				null, options, options[2]);
        		if (result ==2 || result == JOptionPane.CLOSED_OPTION) {
        			throw new PropertyVetoException("User canceled close", evt);
        		} else if (result == 0) {
        			phdtIframe.saveChanges();
        		}
        	}
        }
   	}
 
    protected String iniFileName()
    {
    	// Example: with -inidir /tmp/cfg the result is /tmp/cfg plus the file separator plus
    	// INI_FILE_NAME. Without it, a home of C:\Users\me becomes C:/Users/me, followed by a
    	// fixed subdirectory and the file name.
    	String dir = System.getProperty("user.home");
    	if (m_phdtUtil != null && m_phdtUtil.getArgs() != null 
    			&& m_phdtUtil.getArgs().getProperty("-inidir") != null) {
    		dir = m_phdtUtil.getArgs().getProperty("-inidir");
    		// A -inidir given with an empty value falls back to the home directory.
    		if (dir == null || dir.length() == 0) {
            	dir = System.getProperty("user.home");
    		} else {
    			return dir + System.getProperty("file.separator") + INI_FILE_NAME;
    		}
    	}
    	// An empty home directory falls back to the working directory.
    	if (dir == null || dir.length() == 0) {
    		dir = System.getProperty("user.dir");
    	}
        return (dir).replace('\\', '/') + "/.vallator/" + INI_FILE_NAME;
    }

    public int incOpenFrameCount() {
    	// Returns the new count, which addFrame uses for fallback positions.
    	m_openFrameCount++;
    	return m_openFrameCount;
    }
    
    public void decOpenFrameCount() {
    	if (m_openFrameCount > 0) {
    		m_openFrameCount--;
    	}
    }

    public PhDTUtil getUtils() {
    	return m_phdtUtil;
    }
    
    /*****************************************************************************
	* Action that exits the application.                                         *
	*****************************************************************************/
    public class ExitAction extends AbstractAction implements NonCommsAction
    {
        /**
         * Holds the frame passed in, which need not be the enclosing instance; actionPerformed
         * calls doExit on it.
         */
        PhDTFrame m_main;
    
        public ExitAction(PhDTFrame main)
        {
            
            // The name comes from the resource bundle through QUIT.
            super(QUIT);
            m_main = main;
        }

        public void actionPerformed(ActionEvent e)
        {
            m_main.doExit();
        }
    }
    
    /*****************************************************************************
	* Action that throws up the standard about box.                              *
	*****************************************************************************/
	public class AboutAction extends AbstractAction implements NonCommsAction
	{
	    /**
	     * actionPerformed calls displayAboutBox on the enclosing instance, not on m_main.
	     */
	    private PhDTFrame m_main;
		public AboutAction(PhDTFrame main)
		{
			super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("About"));
		    m_main = main;
		}

		public void actionPerformed(ActionEvent e)
		{
		    displayAboutBox();
		}
	}

	/*****************************************************************************
	* Action that shows the locations of the files used.                         *
	*****************************************************************************/
	public class LocationsAction extends AbstractAction implements NonCommsAction
	{
	    /**
	     * As with AboutAction, actionPerformed uses the enclosing instance rather than m_main.
	     */
	    private PhDTFrame m_main;

		public LocationsAction(PhDTFrame main)
		{
			super("File locations");
		    m_main = main;
		}

		public void actionPerformed(ActionEvent e)
		{
		    displayFileLocations();
		}
	}

	/**
	 * Toggles the ALLOW_REFRESH property and the state of
	 * {@link #m_allowRefreshButton}.
	 */
	public void toggleAllowRefresh() {
		// A missing property counts as false, so the first call stores "true" and selects the
		// button.
		boolean allowRefresh = "true".equals(getProperty("ALLOW_REFRESH"));
		allowRefresh = !allowRefresh;
		m_allowRefreshButton.setSelected(allowRefresh);
		setProperty("ALLOW_REFRESH", allowRefresh ? "true" : "false");
	}

	protected boolean m_firstTime = true;

	public boolean isFirstTime() {
		return m_firstTime;
	}

	public void addFrame(JInternalFrame frame) throws IOException {
		// Both collections are created together here, so m_frameCounts exists whenever
		// m_internalFrames does.
		if (m_internalFrames == null) {
			m_internalFrames = new HashSet<JInternalFrame>();
			if (m_frameCounts == null) {
				m_frameCounts = new HashMap<String, Integer>();
			}
		}
		if (frame instanceof PhDTInternalFrame) {
			PhDTInternalFrame phdtFrame = (PhDTInternalFrame)frame;
			// Raises the per-name count and uses it as the slot. Example: the first frame of a
			// name reads name_WIDTH_1; when that is absent the default width stays, and when it
			// can't be parsed the default is used again.
			if (m_frameCounts.get(phdtFrame.getPhName()) == null) {
				m_frameCounts.put(phdtFrame.getPhName(), 0);
			}
			int width = phdtFrame.getDefaultWidth();
			int height = phdtFrame.getDefaultHeight();
			int count = 0;
			if (m_frameCounts.get(phdtFrame.getPhName()) != null) {
				count = m_frameCounts.get(phdtFrame.getPhName());
			}
			count++;
			m_frameCounts.put(phdtFrame.getPhName(), count);
			String widthStr = getProperty(phdtFrame.getPhName() + "_WIDTH_" + count);
			if (widthStr != null) {
					try {
						width = Integer.parseInt(widthStr);
					} catch (NumberFormatException nfe) {
						width = phdtFrame.getDefaultWidth();
					}
			}
			String heightStr = getProperty(phdtFrame.getPhName() + "_HEIGHT_" + count);
			if (heightStr != null) {
					try {
						height = Integer.parseInt(heightStr);
					} catch (NumberFormatException nfe) {
						height = phdtFrame.getDefaultHeight();
					}
			}
			phdtFrame.setSize(width, height);
			boolean isMaximized = false, isIconized = false;
			String maximizedStr = getProperty(phdtFrame.getPhName()+ "_MAXIMIZED_" + count);
			if (maximizedStr != null) {
				isMaximized = Boolean.parseBoolean(maximizedStr);
			}
			String iconizedStr = getProperty(phdtFrame.getPhName() + "_ICONIZED_" + count);
			if (iconizedStr != null) {
				isIconized = Boolean.parseBoolean(iconizedStr);
			}
			// setMaximum runs before setIcon, and a veto of either is ignored.
			if (isMaximized || isIconized) {
				try {
					phdtFrame.setMaximum(isMaximized);
					phdtFrame.setIcon(isIconized);
				} catch (PropertyVetoException pve) {
				}
			}
			// Missing X or Y keys give 0, while unparseable ones give 10 times the open-frame
			// count. Example: the third open frame with a bad X value goes to x = 30.
			int frameCount = incOpenFrameCount(); 
			int x = 0;
			String xStr = getProperty(phdtFrame.getPhName() + "_X_" + count);
			if (xStr != null) {
					try {
						x = Integer.parseInt(xStr);
					} catch (NumberFormatException nfe) {
						x = 10 * frameCount;
					}
			}
			int y = 0;
			String yStr = getProperty(phdtFrame.getPhName() + "_Y_" + count);
			if (yStr != null) {
					try {
						y = Integer.parseInt(yStr);
					} catch (NumberFormatException nfe) {
						y = 10 * frameCount;
					}
			}
			phdtFrame.setLocation(x, y);
		}
        // Every frame, PhDTInternalFrame or not, is tracked and reports its close events and
        // vetoable changes to this frame.
        m_internalFrames.add(frame);
        m_desktop.add(frame);
        frame.addInternalFrameListener(this); 
        frame.addVetoableChangeListener(this);
	}

	/**
	 * All listener methods lock this frame. A listener must not add or remove listeners from
	 * databaseChanged, since the fire methods iterate the ArrayList while holding the lock and its
	 * iterator would throw ConcurrentModificationException.
	 */
	public synchronized void addDatabaseChangeListener(DatabaseChangeListener l) {
		m_listeners.add(l);
	}
	
	public synchronized void removeDatabaseChangeListener(DatabaseChangeListener l) {
		m_listeners.remove(l);
	}
	
	public synchronized void fireDatabaseChangeEvent(DatabaseChangeEvent.DatabaseEventType type) {
		DatabaseChangeEvent change = new DatabaseChangeEvent(this, type);
		for (DatabaseChangeListener l : m_listeners) {
			l.databaseChanged(change);
		}
	}

	/**
	 * Same as the one-argument fire, with from and to passed into the event.
	 */
	public synchronized void fireDatabaseChangeEvent(DatabaseChangeEvent.DatabaseEventType type, int from, int to) {
		DatabaseChangeEvent change = new DatabaseChangeEvent(this, type, from, to);
		for (DatabaseChangeListener l : m_listeners) {
			l.databaseChanged(change);
		}
	}

	/**
	 * Saves the window layouts and asks the user what to do about windows
	 * with unsaved changes.
	 * @return true if the application may exit
	 */
    protected boolean doExit()
    {
    	// a save that fails keeps the program open
    	boolean saving = false;
    	// saving decides the result of an exception: before Save All is chosen it yields true,
    	// after that false.
    	try {
	    	//Check all windows and see which have unsaved changes.
	    	ArrayList<String> changedFrames = new ArrayList<String>();
	    	//This here to deal with multiple windows per class
	    	HashMap<String, Integer> frameCounts = new HashMap<String, Integer>();
	    	// With no window ever opened, nothing is written and exit is allowed.
	    	if (m_internalFrames == null) {
	    		//No windows have been opened, so there is nothing to save.
	    		return true;
	    	}
	    	// Slots are numbered 1, 2 and so on per name in HashSet order, which isn't the opening
	    	// order, so same-named windows may swap saved layouts.
	    	for (JInternalFrame frame: m_internalFrames) {
	    		if (frame instanceof PhDTInternalFrame) {
	    			PhDTInternalFrame phdtFrame = (PhDTInternalFrame) frame;
	    			if (frameCounts.get(phdtFrame.getPhName()) == null) {
	    				frameCounts.put(phdtFrame.getPhName(), 0);
	    			}
	    			frameCounts.put(phdtFrame.getPhName(),frameCounts.get(phdtFrame.getPhName())+1);
	    			int count = frameCounts.get(phdtFrame.getPhName());
	    			setProperty(phdtFrame.getPhName() + "_WIDTH_" + count, Integer.toString(phdtFrame.getWidth()));
	    			setProperty(phdtFrame.getPhName() + "_HEIGHT_" + count, Integer.toString(phdtFrame.getHeight()));
	    			setProperty(phdtFrame.getPhName() + "_X_" + count, Integer.toString(phdtFrame.getLocation().x));
	    			setProperty(phdtFrame.getPhName() + "_Y_" + count, Integer.toString(phdtFrame.getLocation().y));
					setProperty(phdtFrame.getPhName() +"_MAXIMIZED_" + count, Boolean.toString(phdtFrame.isMaximum()));
					setProperty(phdtFrame.getPhName() +"_ICONIZED_" + count, Boolean.toString(phdtFrame.isIcon()));
	    			// Each PhDTInternalFrame also writes its own properties through this frame.
	    			phdtFrame.saveLocalProperties(this);
	    			if (phdtFrame.unsavedChanges()) {
	    				changedFrames.add(phdtFrame.getTitle());
	    			}
	    		}
	    	}
	    	if (changedFrames.size() > 0) {
	    		//Ask the user to confirm the exit.
	    		JPanel report = new JPanel();
	    		report.setLayout(new BorderLayout());
	    		report.add(new JLabel("You have unsaved changes in these windows:"), BorderLayout.NORTH);
	    		JList list = new JList(changedFrames.toArray());
				report.add(new JScrollPane(list), BorderLayout.CENTER);
	    		report.add(new JLabel("<html><p>Do you want to " +
	    				"save changes?<br><span style=\"font-size: 90%;\">(Cancel alows you to continue working and " +
	    				"to choose what to save.)</span></p>"), BorderLayout.SOUTH);
	    		Object[] options = {"Save All", "Discard All", "Cancel"};
	    		int result = JOptionPane.showOptionDialog(this, report, "Unsaved Changes", 
	    				JOptionPane.DEFAULT_OPTION,
	    				JOptionPane.WARNING_MESSAGE, 
	    				null, options, options[2]);
	    		// Cancel (index 2) or closing the dialog keeps the program open; Discard All
	    		// (index 1) lets it exit with nothing saved.
	    		if (result ==2 || result == JOptionPane.CLOSED_OPTION) {
	    			return false;
	    		} else if (result == 0) {
	    			saving = true;
	    	    	// Save All asks every PhDTInternalFrame to save, not just the listed ones, and
	    	    	// the first one that reports failure stops the exit.
	    	    	for (JInternalFrame frame: m_internalFrames) {
	    	    		if (frame instanceof PhDTInternalFrame) {
	    	    			PhDTInternalFrame phdtFrame = (PhDTInternalFrame) frame;
	    	    			if (!phdtFrame.saveChanges()) {
	    	    				return false;
	    	    			}
	    	    		}
	    	    	}
	    		}
	    		
	    	}
    	} catch (Exception e) {
    		// Traces the exception, then allows the exit unless saving had begun.
    		PhTrace.trace(e);
    		return !saving;
    	}
    	return true;
    }
    
    private boolean licenseOk(String type) {
		try {
			// The first reply line is discarded and the second parsed; END there leaves every
			// license field at its default.
			long txId = sendToServer("GET,LICENSE");
			String in = readFromServer(txId);
			in = readFromServer(txId);
			if (!in.equals("END")) {
				Scanner inScanner =
					new Scanner(in).useDelimiter(",");
				// A license line whose first field isn't a boolean returns false at once, skipping
				// the version request and the exit checks.
				if (!inScanner.hasNextBoolean()) {
					return false;
				}
				// Field order: valid, code, expired, demo, printing, saving, limit, expiry,
				// product, license dir, customer, max users, user count, version, subversion,
				// license file, log file. A missing or mistyped field throws Scanner's unchecked
				// exception, which the IOException handler below doesn't catch.
				m_validLicense = inScanner.nextBoolean();
				m_validLicenseInt =
					inScanner.nextInt();
				m_isExpired = inScanner.nextBoolean();
				m_demoOpt = inScanner.nextBoolean();
				m_printingOpt = inScanner.nextBoolean();
				m_savingOpt = inScanner.nextBoolean();
				m_limitDefectsOpt =
					inScanner.nextBoolean();
				m_expiryDate =
					PhDTUtil
							.extractAfterTransmission(inScanner.next());
				m_product =
					PhDTUtil
							.extractAfterTransmission(inScanner.next());
				m_licenseDir =
					PhDTUtil
							.extractAfterTransmission(inScanner.next());
				m_customer =
					PhDTUtil
							.extractAfterTransmission(inScanner.next());
				m_maxUsers = inScanner.nextInt();
				m_userCount = inScanner.nextInt();
				//read master version - independent of mode
				m_version = inScanner.nextInt();
				m_subVersion = inScanner.nextInt();
				m_licenseFileName = inScanner.next();
				m_logFileName = inScanner.next();
			}
			// Get the database version for the About box.
			txId = sendToServer("GET,VERSION");
			in = readFromServer(txId);
			in = readFromServer(txId);
			m_dbVersion = null;
			while (!in.equals("END")) {
				Scanner inScanner = new Scanner(in).useDelimiter(",");
				String verType = inScanner.next();	// as there is no guaranteed order we check the returns are right.
				if (verType.equals("SERVER")) {
					//Not used for anything yet.
				} else if (verType.equals("DATABASE")) {
					m_dbVersion = inScanner.next();
				}
				in = readFromServer(txId);
			}
		} catch (IOException ioe) {
		}
		// An invalid license shows the error text and ends the program with status -1. Example:
		// code -2 picks Can't_find_license_file, while -5 falls through to the default text.
		if (!m_validLicense) {
			MessageFormat form = 
				new MessageFormat(
						ResourceBundle.getBundle(
								"com/vallator/phdtutil/TextResources")
							.getString(
									"<html><h3>PhDt_-_Easy_Timetable_Creation</h3>PhDT_license_file_in__{0}__is_invalid:<br>&nbsp;Error:_{1}<br>PhDT_will_exit_when_you_click_OK<br>Contact_phdt-support@vallator.co.uk_for_help.</html>"));
			// Writes a trace line naming a data file in the working directory.
			PhTrace
					.trace(ResourceBundle.getBundle(
							"com/vallator/phdtutil/TextResources").getString(
							"File:")
							+ System.getProperty("user.dir")
							+ System.getProperty("file.separator")
							+ "PhDTData.dat");
			String str = "";
			switch (m_validLicenseInt) {
				case -1 :
					str =
						ResourceBundle.getBundle(
								"com/vallator/phdtutil/TextResources")
								.getString("Missing_file_specification");
					break;
				case -2 :
					str =
						ResourceBundle.getBundle(
								"com/vallator/phdtutil/TextResources")
								.getString("Can't_find_license_file");
					break;
				case -3 :
					str =
						ResourceBundle.getBundle(
								"com/vallator/phdtutil/TextResources")
								.getString("Product_line_missing");
					break;
				case -4 :
					str =
						ResourceBundle.getBundle(
								"com/vallator/phdtutil/TextResources")
								.getString("Customer_line_missing");
					break;
				case -6 :
					str =
						ResourceBundle.getBundle(
								"com/vallator/phdtutil/TextResources")
								.getString("Invalid_license");
					break;
				default :
					str =
						ResourceBundle.getBundle(
								"com/vallator/phdtutil/TextResources")
								.getString("Unknown_license_error");
					break;
			}
			Object[] msgArgs = { m_licenseDir, str };
			JOptionPane
					.showMessageDialog(
							this,
							form.format(msgArgs),
						ResourceBundle.getBundle(
								"com/vallator/phdtutil/TextResources")
								.getString("Warning"),
							JOptionPane.WARNING_MESSAGE
					);
		    System.exit(-1);
		}

		// An expired license shows the product and expiry date and ends the program with status 1.
		if (m_isExpired) {
			JOptionPane
				.showMessageDialog(
					this,
					MessageFormat
					.format(
                        ResourceBundle
                        .getBundle(
                                "com/vallator/phdtutil/TextResources")
                                .getString(
                                    "<html><h3?PhDT_-_Defect_Tracking</h3>Your_license_for_{0}_expired_on_{1}<br>{0}_willl_exit_when_you_click_OK<br>Contact_phdt-support@vallator.co.uk_for_help.</html>"),
                        m_product, m_expiryDate), 
						ResourceBundle.getBundle(
								"com/vallator/phdtutil/TextResources")
								.getString("Warning"), 
								JOptionPane.WARNING_MESSAGE);
		    System.exit(1);
		}

		// A demo license shows the About box on every successful license check.
		if (m_demoOpt) {
			displayAboutBox();
		}
		return true;
	}
    
    /**
     * Assumes that the licence information has been updated with this
     * information
     */
    protected void displayFileLocations() {
		// Shows the values left by the last licenseOk; before any license line is parsed both
		// server names are null, which the text fields show as empty.
		String licenseFile = "unknown";
		String logFile = "unknown";
		String traceFile = "unknown";

		traceFile = PhTrace.traceFileName();
		licenseFile = m_licenseFileName;
		logFile = m_logFileName;
		Object[] messages = new Object[2];
		messages[0] = "File locations for files used by PhDT";
		JPanel p1 = new JPanel();
		SpringLayout layout = new SpringLayout();
		p1.setLayout(layout); 
        p1.add(new JLabel("License file on server"));
        JTextField f1 = new JTextField(licenseFile, 80);
        f1.setEditable(false);
        p1.add(f1); 
        p1.add(new JLabel("Log file on server"));
        JTextField f2 = new JTextField(logFile, 80);
        f2.setEditable(false);
        p1.add(f2);
        p1.add(new JLabel("Local trace file"));
        JTextField f3 = new JTextField(traceFile, 80);
        f3.setEditable(false);
        p1.add(f3);
        //Lay out the panel.
        SpringUtilities.makeCompactGrid(p1,
                3, 2,        //rows, cols
                6, 6,        //initX, initY
                6, 6,        //xPad, yPad
                false);
        messages[1] = new JScrollPane(p1);
		JOptionPane.showMessageDialog(this, messages, 
				"File Locations",
				JOptionPane.PLAIN_MESSAGE);
	}

	/**
	 * Shows the about box, with the demo or the full license details.
	 */
	protected void displayAboutBox()
	{
		
		// dbVerStr stays empty unless a database version was received.
		String dbVerStr = "";
		String myVersionStr = s_myVersion + "." + s_mySubVersion + "." + s_myMinorVersion;
		if (m_dbVersion != null && m_dbVersion.length() > 0) {
			dbVerStr = MessageFormat.format("Database version {0}", m_dbVersion);
		}
		ImageIcon img = PhDTUtil.createImageIcon("Resources/images/64x64/icon64x64.gif", "icon");
		if (m_demoOpt) {
			JLabel title = new JLabel(
					ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
						.getString("<html><h3>PhDT_-_Defect_Tracking</h3></html>"),
									img, SwingConstants.LEFT);
	        MessageFormat form = 
					new MessageFormat(
							ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
								.getString("<html>Demo_version_{5}.{6}<br><br>") + 
							ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
								.getString("Your_demo_license_for_{0}_will_expire_on__{1}<br>In_the_demo_version<blockquote>{2}{3}{4}</blockquote><br>") +
							ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
									.getString("Contact_phdt-support@vallator.co.uk_for_help.<br>") +
							ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
									.getString("<br>No_warranty_of_any_kind_implied_or_expressed_is_given.<br>Copyright_&copy;_2005_Vallator_Software</html>"));

	        // Each option line mixes literal text and bundle text, depending on which way the flag
	        // is set.
	        String str1 =
				(m_printingOpt)
					? "Printing is allowed<br>"
					: ResourceBundle.getBundle(
						"com/vallator/phdtutil/TextResources").getString(
						"Printing_is_disabled<br>");
	        String str2 =
				(m_savingOpt)
					? "Saving is allowed<br>"
					: ResourceBundle.getBundle(
						"com/vallator/phdtutil/TextResources").getString(
						"Saving_disabled<br>");
	        String str3 =
				(m_limitDefectsOpt)
					? ResourceBundle.getBundle(
						"com/vallator/phdtutil/TextResources").getString(
						"Saving_limited_to_100_defects<br>")
					: "Unlimited defects allowed<br>";
			JLabel urlLabel =
				new JLabel(
					ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
						.getString("<html>Web:_<a_href='www.vallator.co.uk'>www.vallator.co.uk</a>"));
			
			urlLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
			// Clicking the label opens the address from the bundle's vallator_url key through
			// BrowserControl.displayURL.
			MouseAdapter ma  = new MouseAdapter()	{
			      public void mouseClicked( MouseEvent e)	{
			    	  BrowserControl.displayURL(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("vallator_url"));
			        }
		    };
		    urlLabel.addMouseListener(ma);
			// Array position is the MessageFormat index: 0 product, 1 expiry, 2 to 4 option lines,
			// 5 and 6 server version, 7 database line, 8 customer, 9 client version.
			Object[] msgArgs =
				{
					m_product,
					m_expiryDate,
					str1,
					str2,
					str3,
					m_version,
					m_subVersion, 
					dbVerStr,
					m_customer,
					myVersionStr
        };
	        JOptionPane.showMessageDialog(this,
	                new Object[]
	                { title, form.format(msgArgs), urlLabel},
					ResourceBundle.getBundle(
							"com/vallator/phdtutil/TextResources")
							.getString("About_PhDT"), JOptionPane.PLAIN_MESSAGE);
		}
		else {
			JLabel title =new JLabel(
					ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
						.getString("<html><h3>PhDT_-_DefectTracking</h3></html>"),
					img, SwingConstants.LEFT);
	        // Full-license branch: the About text is assembled from four bundle pieces into one
	        // pattern, with no option lines.
	        MessageFormat form = new MessageFormat(
					ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
						.getString("<html>{0}_Version_{2}.{3}<br>Licensed_to:_{1}_<br><br>") +
					ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
						.getString("Licensed_for_{4}_users<br><br>") +
					ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
							.getString("Contact_phdt-support@vallator.co.uk_for_help.<br>") +
					ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
							.getString("<br>See_license_agreement_for_conditions_of_use.<br><br>Copyright_&copy;_2005_Vallator_Software</html>"));
	        
			JLabel urlLabel = new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
					.getString("<html>Web:_<a_href='www.vallator.co.uk'>www.vallator.co.uk</a>"));
			urlLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
			urlLabel.setToolTipText(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
								.getString("Visit_http://www.vallator.co.uk_on_the_web"));
			MouseAdapter ma  = new MouseAdapter()	{
			      public void mouseClicked( MouseEvent e)	{
			    	  BrowserControl.displayURL(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("vallator_url"));
			        }
		    };
		    urlLabel.addMouseListener(ma);
			// Array position is the MessageFormat index: 0 product, 1 customer, 2 and 3 server
			// version, 4 max users, 5 user count, 6 database line, 7 client version.
			Object[] msgArgs =
				{ 
					m_product, 
					m_customer, 
					m_version, 
					m_subVersion,
					m_maxUsers, 
					m_userCount,
					dbVerStr,
					myVersionStr
				};
			JOptionPane.showMessageDialog(
				this,
				new Object[]{title, form.format(msgArgs), urlLabel},
				ResourceBundle.getBundle(
						"com/vallator/phdtutil/TextResources")
						.getString("About_PhDT"),
					JOptionPane.PLAIN_MESSAGE);
		}
	}
}
