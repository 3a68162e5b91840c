package com.vallator.phdtclient;

import com.vallator.phdtutil.ArrangeIconsAction;
import com.vallator.phdtutil.CascadeAction;
import com.vallator.phdtutil.ConnectAction;
import com.vallator.phdtutil.DatabaseChangeEvent;
import com.vallator.phdtutil.DatabaseChangeListener;
import com.vallator.phdtutil.EditDefectAction;
import com.vallator.phdtutil.FieldObject;
import com.vallator.phdtutil.IconifyAction;
import com.vallator.phdtutil.LogoffAction;
import com.vallator.phdtutil.NewDefectAction;
import com.vallator.phdtutil.PhDTFrame;
import com.vallator.phdtutil.PhDTInternalFrame;
import com.vallator.phdtutil.PhDTUtil;
import com.vallator.phdtutil.PhTrace;
import com.vallator.phdtutil.PrintAction;
import com.vallator.phdtutil.SplashWindow;
import com.vallator.phdtutil.SummaryTableModel;
import com.vallator.phdtutil.SummaryView;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.help.CSH;
import javax.swing.Action;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.InternalFrameEvent;

/**
 * This is the main client class
 */
public class PhDTClientMain extends PhDTFrame implements DatabaseChangeListener
{
	/**
	 * These localized texts double as property names for key bindings. initProperties stores
	 * PRINT_KEY under PRINT and createMenuBar reads it back, so the keys in the saved file depend
	 * on the locale.
	 */
	static final String PRINT = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Print");
	/**
	 * Bindings use KeyStroke.getKeyStroke syntax. A missing or malformed string yields null, and
	 * the menu item then has no accelerator.
	 */
	static final String PRINT_KEY = "ctrl pressed P";
	static final String UNDO = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Undo");
	static final String UNDO_KEY = "ctrl pressed Z";
	static final String REDO = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Redo");
	static final String REDO_KEY = "ctrl pressed Y";
	static final String CUT = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Cut");
	static final String CUT_KEY = "ctrl pressed X";
	static final String COPY = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Copy");
	static final String COPY_KEY = "ctrl pressed C";
	static final String PASTE = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Paste");
	static final String PASTE_KEY = "ctrl pressed V";

	ArrayList<FieldObject> m_fields = new ArrayList<FieldObject>();
	JMenu m_windowMenu;
	
	Action m_connectServerAction;
	Action m_connectDatabaseAction;
	Action m_logoffAction;
	
	/**
	 * Constructor
	 * @param args
	 * Command line arguments
	 */
	public PhDTClientMain(String[] args)
	{
		// Construct the form
		super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("PhDT_Client"), args);
		
		// Define version numbers
		s_myVersion = 0;
		// Traced as "Version:0.9.1".
		s_mySubVersion = 9;
		s_myMinorVersion = 1;
		PhTrace.trace("Version:"+s_myVersion+"."+s_mySubVersion+"."+s_myMinorVersion);

		// Initiate the INI file name
		INI_FILE_NAME = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("PhDTClient.ini");

		// Initiate some work area variables.
		initProperties();
		// The frame listens to its own database change events and passes them on to m_phdtUtil.
		addDatabaseChangeListener(this);
		
		// Create the server connection actions
		m_connectServerAction = new ConnectAction(this, LogonType.JustServer);
		m_connectDatabaseAction = new ConnectAction(this, LogonType.ServerAndDatabase);
		m_logoffAction = new LogoffAction(this);
		
		// Add the menu bar
		setJMenuBar(createMenuBar());
		
		m_desktop.setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);
		m_desktop.setVisible(true);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				doExit();
			}
		});
		// Closing is left to doExit, so a declined exit keeps the window open.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// Sort out the toolbar
		m_toolBar.add(m_connectServerAction);
		m_toolBar.add(m_connectDatabaseAction);
		m_toolBar.addSeparator();
		Action viewSummaryAction = new ViewSummaryAction(this);
		m_toolBar.add(viewSummaryAction);
		m_toolBar.addSeparator();
		Action viewHistoryAction = new ViewHistoryAction(this);
		m_toolBar.add(viewHistoryAction);
		m_toolBar.addSeparator();
		Action newDefectAction = new NewDefectAction(this);
		m_toolBar.add(newDefectAction);
		Action viewDetailAction = new ViewDetailAction(this);
		m_toolBar.add(viewDetailAction);
		Action editDefectAction = new EditDefectAction(this);
		m_toolBar.add(editDefectAction);
		m_toolBar.addSeparator();
		Action filterAction = new FilterAction(this);
		m_toolBar.add(filterAction);
		Action actionAction = new ActionAction(this);
		m_toolBar.add(actionAction);
		Action rulesAction = new RulesAction(this);
		m_toolBar.add(rulesAction);
		m_toolBar.addSeparator();
		m_toolBar.add(m_allowRefreshButton);
		m_toolBar.addSeparator();
		m_toolBar.add(getContextHelpAction());

		// Set the size
		int width = 300;
		int height = 300;
		// Saved values come from initProperties. A missing or non-numeric value falls back to 300,
		// so "abc" gives a width of 300.
		String widthStr = getProperty("CLIENT_WIDTH");
		if (widthStr != null)
		{
			try
			{
				width = Integer.parseInt(widthStr);
			}
			catch (NumberFormatException nfe)
			{
				width = 300;
			}
		}
		String heightStr = getProperty("CLIENT_HEIGHT");
		if (heightStr != null)
		{
			try
			{
				height = Integer.parseInt(heightStr);
			}
			catch (NumberFormatException nfe)
			{
				height = 300;
			}
		}
		// Only the preferred size is set here; pack() in main applies it.
		setPreferredSize(new Dimension(width, height));
		
		// Set up the position
		int x = 0;
		// Missing or unparsable coordinates default to 0.
		String xStr = getProperty("CLIENT_X");
		if (xStr != null)
		{
			try
			{
				x = Integer.parseInt(xStr);
			}
			catch (NumberFormatException nfe)
			{
				x = 0;
			}
		}
		int y = 0;
		String yStr = getProperty("CLIENT_Y");
		if (yStr != null)
		{
			try
			{
				y = Integer.parseInt(yStr);
			}
			catch (NumberFormatException nfe)
			{
				y = 0;
			}
		}
		setLocation(x, y);

		//Set up the expanded state
		int extendedState = 0;
		// 0 is Frame.NORMAL. The saved value is passed to setExtendedState as read.
		String extendedStateStr = getProperty("CLIENT_EXTENDED_STATE");
		if (extendedStateStr != null)
		{
			try
			{
				extendedState = Integer.parseInt(extendedStateStr);
			}
			catch (NumberFormatException nfe)
			{
				extendedState = 0;
			}
		}
		setExtendedState(extendedState);

		// Disable/Enable stuff
		enableCommsRelatedStuff(false);
	}

	/**
	 * Get the list of fields,
	 * checking that the headings for the summary view are still valid.
	 * @return ArrayList
	 * The return list of fields.
	 * @throws IOException
	 * Thrown when an I/O exception of some sort has occurred
	 */
	public ArrayList<FieldObject> getFields() throws IOException
	{
		// Get the fields list
		ArrayList<FieldObject> fields = m_phdtUtil.getFieldObjects(this, -1); 
		// The summaries show list items and people by their texts
		for (FieldObject obj : fields)
		{
			if (obj.getType() == 4)
				obj.setListStuff(this);
			if (obj.getType() == 6)
				obj.getPersonList(this);
		}

		// Update the headings of the summary view
		if (m_internalFrames != null)
		{
			// When m_internalFrames is null, no summary headings are updated.
			for (JInternalFrame iframe: m_internalFrames)
			{
				if (iframe instanceof SummaryView)
				{
					SummaryView summary = (SummaryView) iframe;
					SummaryTableModel model = summary.getSummaryTableModel();
					model.updateHeadings(fields);
				}
			}
		}
		
		// Return the new list of fields
		return fields;
	}
	
	/**
	 * Get an active summary view.
	 * If no summary views are open then one is opened and returned.
	 * @return SummaryView
	 * The found, or newly created  SummaryView
	 * @throws IOException
	 * Thrown when an I/O error occurs
	 */
	public SummaryView getActiveSummaryView() throws IOException
	{
		SummaryView summary = null;
		
		// Picks the selected SummaryView. If none is selected, the last SummaryView in
		// m_internalFrames is returned. A new view is created only when no SummaryView exists at
		// all.
		for (JInternalFrame iframe: m_internalFrames)
		{
			if (!(iframe instanceof SummaryView))
			{
				continue;
			}
			
			summary = (SummaryView) iframe;
			if (summary.isSelected())
			{
				break;
			}
		}
		
		if (summary == null)
		{
			summary = new SummaryView(this);
			addSummary(summary);
		}
		
		return summary;
	}
	
	/**
	 * Add a new summary view to the desktop
	 * @param view
	 * The view to add
	 * @throws IOException
	 * Thrown when an I/O exception occurs
	 */
	public void addSummary(SummaryView view) throws IOException
	{
		addFrame(view);
		// Refreshes the headings of the SummaryViews in m_internalFrames once the new view has
		// been added; the returned list is discarded.
		getFields(); //To validate the fields in the summary view.
	}
	/**
	 * Create the menu bar
	 * @return JMenuBar
	 * The created menu bar
	 */
	private JMenuBar createMenuBar()
	{
		m_menuBar = new JMenuBar();
		JMenu menu = new JMenu(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("File"));
		Action printAction = new ClientPrintAction();
		JMenuItem menuItem = new JMenuItem(printAction);
		// PRINT is used as a property name here. The accelerator comes from the stored binding,
		// which defaults to PRINT_KEY.
		KeyStroke k = KeyStroke.getKeyStroke(getProperty(PRINT));
		menuItem.setAccelerator(k);
		menu.add(menuItem);
		menu.addSeparator();
		Action exitAction = new PhDTFrame.ExitAction(this);
		menuItem = new JMenuItem(exitAction);
		// QUIT defaults to "ctrl pressed Q" in initProperties.
		k = KeyStroke.getKeyStroke(getProperty(QUIT));
		menuItem.setAccelerator(k);
		menu.add(menuItem);
		m_menuBar.add(menu);
		
		menu = new JMenu(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Defects"));
		CSH.setHelpIDString(menu, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Detail"));
		menuItem = new JMenuItem(new NewDefectAction(this));
		CSH.setHelpIDString(menuItem, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Detail"));
		menu.add(menuItem);
		menuItem = new JMenuItem(new ViewDetailAction(this));
		menu.add(menuItem);
		menuItem = new JMenuItem(new EditDefectAction(this));
		menu.add(menuItem);
		menu.addSeparator();
		menuItem = new JMenuItem(new ViewSummaryAction(this));
		CSH.setHelpIDString(menuItem, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Summary"));
		menu.add(menuItem);
		menu.addSeparator();
		menuItem = new JMenuItem(new FilterAction(this));
		menu.add(menuItem);
		m_menuBar.add(menu);
		
		menu = new JMenu(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("User"));
		menuItem = new JMenuItem(m_connectServerAction);
		menu.add(menuItem);
		menuItem = new JMenuItem(m_connectDatabaseAction);
		menu.add(menuItem);
		menuItem = new JMenuItem(m_logoffAction);
		menu.add(menuItem);
		m_menuBar.add(menu);
		
		menu = new JMenu(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Tools"));
		menuItem = new JMenuItem(new RulesAction(this));
		menu.add(menuItem);
		menuItem = new JMenuItem(new ActionAction(this));
		menu.add(menuItem);
		m_menuBar.add(menu);
		
		// This menu must start with exactly four fixed entries, because updateWindowMenu keeps
		// indexes 0 to 3 and rebuilds the rest.
		m_windowMenu = new JMenu(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Window"));
		Action cascadeAction = new CascadeAction(m_desktop);
		m_windowMenu.add(cascadeAction);
		Action iconifyAction = new IconifyAction(m_desktop);
		m_windowMenu.add(iconifyAction);
		Action arrangeIconsAction = new ArrangeIconsAction(m_desktop);
		m_windowMenu.add(arrangeIconsAction);
		m_windowMenu.addSeparator();
		m_menuBar.add(m_windowMenu);
		
		menu = new JMenu(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Help"));
		menu.add(getHelpAction());
		menuItem = new JMenuItem(new PhDTFrame.LocationsAction(this));
		menu.add(menuItem);
		menuItem = new JMenuItem(new PhDTFrame.AboutAction(this));
		menu.add(menuItem);
		m_menuBar.add(menu);
		return m_menuBar;
	}


	/**
	 * Allows class extensions to exit the application or otherwise
	 * @return boolean
	 * true if we are really to exit.  Otherwise false
	 */
	@Override
	public boolean doExit()
	{
		// See if we are really to exit
		if (!super.doExit())
		{
			// On a declined exit nothing is sent or saved.
			return false;
		}
		
		//Disconnect from the server.
		try
		{
			// Each command is sent on its own, so a LOGOFF failure still lets EXIT be tried. No
			// failure stops the exit.
			sendToServer("LOGOFF");
		}
		catch (Exception e)
		{
			// Nothing that we can do here
		}

		try
		{
			sendToServer("EXIT");
		}
		catch (Exception e)
		{
			// Nothing that we can do here
		}
		
		// The frame is hidden first; its size, position and state stay readable for saving below.
		setVisible(false);
		
		// Try and save any properties.
		String fileName = iniFileName();
		File dirFile = new File(fileName).getParentFile();
		// A mkdirs failure is only traced. The write below then throws, that exception is
		// swallowed, and no settings are saved.
		if (!dirFile.exists())
		{
			if (!dirFile.mkdirs())
			{
				PhTrace.trace("RETURNED FALSE");
			}
		}
		// The constructor reads these five keys back on the next start.
		setProperty("CLIENT_WIDTH", Integer.toString(getWidth()));
		setProperty("CLIENT_HEIGHT", Integer.toString(getHeight()));
		setProperty("CLIENT_X", Integer.toString(getX()));
		setProperty("CLIENT_Y", Integer.toString(getY()));
		setProperty("CLIENT_EXTENDED_STATE", Integer.toString(getExtendedState()));
		try
		{
			PrintStream out = new PrintStream(
				new FileOutputStream(new File(fileName)));
			// closeConnection runs only if storing the properties succeeds.
			getProperties().storeToXML(out, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("PhDT_Properties"));
			closeConnection();
		}
		catch (Exception ex)
		{
			// Do nothing
		}
		
		// Let folks know
		PhTrace.trace(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("client_exit"));
		
		// This terminates the JVM, so the return below is not reached.
		System.exit(0);
		return true;
	}

	/**
	 * The main function.
	 * @param args
	 * The command line arguments
	 */
	public static void main(String[] args)
	{
		// Keep this up for at least 2 seconds
		SplashWindow.splash(PhDTUtil.class.getResource("Resources/images/splash.jpg"));
		// Splash time is measured from before construction, so slow start-up counts toward the 2
		// seconds. A 500 ms construction leaves about 1500 ms of sleep.
		long currTime = System.currentTimeMillis();
		
		// Create the client
		PhDTClientMain mainClient = new PhDTClientMain(args);
		mainClient.pack();
		
		// Wait for 2 seconds
		while (System.currentTimeMillis() < currTime + 2000)
		{
			try
			{
				// Math.max keeps the sleep non-negative, which Thread.sleep requires. After an
				// interrupt, the loop sleeps again until the full 2 seconds have passed.
				Thread.sleep(
					Math.max(0L, currTime + 2000 - System.currentTimeMillis()));
			}
			catch (InterruptedException ie)
			{
				// We be woke up
			}
		}
		
		// If the first time then center it
		if (mainClient.isFirstTime())
		{
			// Centres the frame only when no ini file was loaded, overriding the saved or default
			// position.
			mainClient.setLocationRelativeTo(null);
		}
		
		mainClient.setVisible(true);

		// Get rid of that splash window
		SplashWindow.disposeSplash();

		// Get a connection to the client server
		mainClient.enableCommsRelatedStuff(
			mainClient.askConnection(LogonType.ServerAndDatabase, true));
		mainClient.toFront();
	}

	/**
	 * Initialise the set of properties so that the defaults are in place
	 */
	public void initProperties()
	{
		// Set default values
		setProperty("LAST_USER_NAME", "");
		setProperty("LAST_DATABASE_NAME", "");
		setProperty("LAST_SERVER_NAME", "");
		setProperty("LAST_PORT_NUMBER", "");
		setProperty(PhDTFrame.QUIT, "ctrl pressed Q");
		setProperty(PRINT, PRINT_KEY);
		setProperty(CUT, CUT_KEY);
		setProperty(COPY, COPY_KEY);
		setProperty(PASTE, PASTE_KEY);
		setProperty(UNDO, UNDO_KEY);
		setProperty(REDO, REDO_KEY);
		setProperty("ALLOW_REFRESH", "true");

		// Try and read the properties file
		String fileName = iniFileName();
		// Loaded values overwrite the defaults above; keys missing from the file keep their
		// defaults.
		File testFile = new File(fileName);
		if (testFile.exists())
		{
			try
			{
				FileInputStream is = new FileInputStream(fileName);
				getProperties().loadFromXML(is);
				// m_firstTime is cleared only after a successful load. A file that fails to load
				// is traced and leaves it set.
				m_firstTime =  false;
			}
			catch (Exception ex)
			{
				PhTrace.trace(ex, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Exception_loading_ini_file_")+fileName+": ");
			}
		}
		
		// Handle the allow refresh button.
		boolean allowRefresh = getProperty("ALLOW_REFRESH").equals("true");
		// ALLOW_REFRESH always has a value because of its default. Only the exact text "true"
		// selects the button.
		m_allowRefreshButton.setSelected(allowRefresh);
	}

	/**
	 * Update the window menu
	 */
	void updateWindowMenu()
	{
		// The open windows follow the separator; choosing one brings it to the front.
		while (m_windowMenu.getItemCount() > 4)
		{
			// Removes everything after the four fixed entries (three actions and a separator).
			// Index 4 must change if fixed entries are added to the menu.
			m_windowMenu.remove(4);
		}
		for (final JInternalFrame frame : m_desktop.getAllFrames())
		{
			JMenuItem item = new JMenuItem(frame.getTitle());
			// De-iconifies before selecting. A vetoed change is ignored and the frame stays as it
			// was.
			item.addActionListener(e -> {
				try
				{
					frame.setIcon(false);
					frame.setSelected(true);
				}
				catch (PropertyVetoException ex)
				{
				}
			});
			m_windowMenu.add(item);
		}
	}

	/**
	 * Called when an internal frame is activated.
	 * @param e
	 * The associated event
	 */
	@Override
	public void internalFrameActivated(InternalFrameEvent e)
	{
		super.internalFrameActivated(e);
		// The menu is rebuilt from the desktop's current frames, so each item's title is the one
		// it had at this moment.
		updateWindowMenu();
	}

	/**
	 * Called when an internal frame is closing.
	 * @param e
	 * The associated event
	 */
	@Override
	public void internalFrameClosing(InternalFrameEvent e)
	{
		super.internalFrameClosing(e);
		if (e.getInternalFrame() instanceof PhDTInternalFrame)
		{
			PhDTInternalFrame frame = 
				(PhDTInternalFrame) e.getInternalFrame();
			// Saved as the frame's name plus "_WIDTH" and "_HEIGHT". They reach the ini file only
			// when doExit stores the properties.
			setProperty(frame.getPhName()+"_WIDTH", Integer.toString(frame.getWidth()));
			setProperty(frame.getPhName()+"_HEIGHT", Integer.toString(frame.getHeight()));
			frame.saveLocalProperties(this);
		}
	}

	/**
	 * Called when an internal frame has been closed.
	 * @param e
	 * The associated event
	 */
	@Override
	public void internalFrameClosed(InternalFrameEvent e)
	{
		super.internalFrameClosed(e);
		updateWindowMenu();
	}
	
	/**
	 * Client print action.  Susses out the required PhDTInternalFrame
	 * to invoke the printing.
	 */
	class ClientPrintAction extends PrintAction
	{
		/**
		 * Constructor
		 */
		public ClientPrintAction()
		{
			super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Print"));
		}
		
		/**
		 * Do the printing
		 * @param e
		 * The associated action event
		 */
		public void actionPerformed(ActionEvent e)
		{
			// Prints each selected PhDTInternalFrame whose allowsPrinting returns true.
			// HistoryView returns false and is skipped.
			for (JInternalFrame f: m_internalFrames)
			{
				// only the window chosen is printed
				if (f instanceof PhDTInternalFrame && f.isSelected())
				{
					PhDTInternalFrame phdtif = (PhDTInternalFrame)f;
					if (phdtif.allowsPrinting())
					{
						phdtif.printThis(e);
					}
				}
			}
		}
	}

	@Override
	public void databaseChanged(DatabaseChangeEvent e)
	{
		// Changes are not passed on while m_phdtUtil is null.
		if (m_phdtUtil != null)
		{
			m_phdtUtil.databaseChanged(e);
		}		
	}
}
