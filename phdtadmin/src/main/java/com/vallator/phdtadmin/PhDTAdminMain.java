/*
 * Main window of the administration client: it builds its toolbar and menus from shared Swing
 * actions, restores and saves window geometry through an XML properties file, and accepts a logon
 * only from a member of the group with id 1. Startup in main runs in a fixed order: splash screen,
 * construction (which loads properties before reading geometry from them), a wait of at least two
 * seconds, showing the frame, and then a logon prompt whose result enables or disables the
 * connection-dependent actions. The inherited properties object is the shared state:
 * initProperties fills in defaults and overlays the file, internal-frame closes record sizes into
 * it, and doExit writes it back before ending the process. The Window menu is rebuilt from the
 * desktop's frames whenever one is activated or closed.
 */
package com.vallator.phdtadmin;

import com.vallator.phdtutil.ArrangeIconsAction;
import com.vallator.phdtutil.CascadeAction;
import com.vallator.phdtutil.ConnectAction;
import com.vallator.phdtutil.CreateDBAction;
import com.vallator.phdtutil.EditItems;
import com.vallator.phdtutil.FieldObject;
import com.vallator.phdtutil.IconifyAction;
import com.vallator.phdtutil.LogoffAction;
import com.vallator.phdtutil.PhDTFrame;
import com.vallator.phdtutil.PhDTInternalFrame;
import com.vallator.phdtutil.PhDTUtil;
import com.vallator.phdtutil.PhTrace;
import com.vallator.phdtutil.SplashWindow;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.InternalFrameEvent;

public class PhDTAdminMain extends PhDTFrame {

    /**
     * The localized Exit text also serves as the property key under which the quit accelerator
     * stroke is stored; initProperties sets it to "ctrl pressed Q" before the ini file can
     * override it.
     */
    static final String QUIT = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Exit");
    static final String QUIT_KEY = "ctrl pressed Q";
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
    ArrayList < FieldObject > m_fields;
    /**
     * Its first four items are the three arrangement actions and a separator; updateWindowMenu
     * keeps those and regenerates everything after them.
     */
    JMenu m_windowMenu;
    /**
     * The connect and logoff actions are shared by the toolbar and the Use menu, so enabling or
     * disabling one action affects both places.
     */
    Action m_connectServerAction;
    Action m_connectDatabaseAction;
    Action m_logoffAction;
    Action m_createDBAction;
    Action m_createTestDBAction;
    Action m_createDemoDBAction;

    public PhDTAdminMain(String[] args) {
        super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("PhDT_Admin"), args);

        m_fields = new ArrayList < FieldObject > ();

        // Set before the trace below, so the trace reports 0.9.1.
        s_myVersion = 0;
        s_mySubVersion = 9;
        s_myMinorVersion = 1;

        PhTrace.trace(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Version:") +
            s_myVersion + "." + s_mySubVersion + "." + s_myMinorVersion);

        // Must be set before initProperties, which resolves the file path through iniFileName().
        INI_FILE_NAME = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("PhDTAdmin.ini");
        // Runs before any getProperty call below, so the geometry keys come from the saved file
        // when there is one and are absent otherwise.
        initProperties();
        // the reads kept by the utilities follow the database's changes, as the client's do
        addDatabaseChangeListener(m_phdtUtil);

        // The two connect actions differ only in logon type: the server alone, or the server
        // together with a database.
        m_connectServerAction = new ConnectAction(this, PhDTFrame.LogonType.JustServer);
        m_connectDatabaseAction = new ConnectAction(this, PhDTFrame.LogonType.ServerAndDatabase);
        m_logoffAction = new LogoffAction(this);

        // Must come after the three actions above, because createMenuBar wraps them in menu items.
        setJMenuBar(createMenuBar());

        m_desktop.setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);
        m_desktop.setVisible(true);

        // Closing the window is routed to doExit, and the default close does nothing, so a doExit
        // that returns false leaves the window open.
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent e) {
                doExit();
            }
        });
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        m_toolBar.add(m_connectServerAction);
        m_toolBar.add(m_connectDatabaseAction);
        m_toolBar.addSeparator();

        // The toolbar's create actions are kept in fields so that enableCommsRelatedStuff can
        // toggle them.
        m_createDBAction = new CreateDBAction(this, CreateDBAction.DBType.normalDB);
        m_toolBar.add(m_createDBAction);

        Action editItemsAction = new EditItemsAction(this);
        m_toolBar.add(editItemsAction);
        m_toolBar.addSeparator();

        m_createDemoDBAction = new CreateDBAction(this, CreateDBAction.DBType.demoDB);
        m_toolBar.add(m_createDemoDBAction);
        Action addTestDefectsAction = new AddTestDefectsAction(this);
        m_toolBar.add(addTestDefectsAction);

        Action testQueryDefectsAction = new TestQueryDefectsAction(this);
        m_toolBar.add(testQueryDefectsAction);
        m_toolBar.addSeparator();

        Action shutdownAction = new ShutdownAction();
        m_toolBar.add(shutdownAction);
        m_toolBar.addSeparator();

        Action viewUsersAction = new ViewUsersAction(this);
        m_toolBar.add(viewUsersAction);
        Action viewMailQueueAction = new ViewMailQueueAction(this);
        m_toolBar.add(viewMailQueueAction);
        m_toolBar.addSeparator();

        m_toolBar.add(getContextHelpAction());

        // Each saved geometry value falls back to its default when it is missing or not an
        // integer; for example, an ADMIN_WIDTH of "abc" gives 300.
        int width = 300;
        int height = 300;

        String widthStr = getProperty("ADMIN_WIDTH");

        if (widthStr != null) {

            try {
                width = Integer.parseInt(widthStr);
            } catch (NumberFormatException nfe) {
                width = 300;
            }
        }

        String heightStr = getProperty("ADMIN_HEIGHT");

        if (heightStr != null) {

            try {
                height = Integer.parseInt(heightStr);
            } catch (NumberFormatException nfe) {
                height = 300;
            }
        }

        setPreferredSize(new Dimension(width, height));

        int x = 0;
        String xStr = getProperty("ADMIN_X");

        if (xStr != null) {

            try {
                x = Integer.parseInt(xStr);
            } catch (NumberFormatException nfe) {
                x = 0;
            }
        }

        int y = 0;
        String yStr = getProperty("ADMIN_Y");

        if (yStr != null) {

            try {
                y = Integer.parseInt(yStr);
            } catch (NumberFormatException nfe) {
                y = 0;
            }
        }

        setLocation(x, y);

        // 0 is Frame.NORMAL, and a saved value of 6 (MAXIMIZED_BOTH) reopens the window maximized.
        int extendedState = 0;
        String extendedStateStr = getProperty("ADMIN_EXTENDED_STATE");

        if (extendedStateStr != null) {

            try {
                extendedState = Integer.parseInt(extendedStateStr);
            } catch (NumberFormatException nfe) {
                extendedState = 0;
            }
        }

        setExtendedState(extendedState);
        // Starts with the connection-dependent actions disabled; main passes them the logon result
        // later.
        enableCommsRelatedStuff(false);

    }

    @Override
    public void enableCommsRelatedStuff(boolean tf) {
        super.enableCommsRelatedStuff(tf);

        if (tf) {
            // Once connected, the frame is no longer treated as a first run.
            m_firstTime = false;
        }

        PhTrace.trace(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("logon_status_=_") +
            getLogonStatus());
        // Creating a database needs at least a server connection, so both create actions are
        // enabled for JustServer and ServerAndDatabase alike.
        m_createDBAction.setEnabled(getLogonStatus() != PhDTFrame.LogonType.NoAttached);
        m_createDemoDBAction.setEnabled(getLogonStatus() != PhDTFrame.LogonType.NoAttached);

    }

    /**
     * Builds the File, Use, Tools, Window and Help menus. File and Tools use fresh action
     * instances, while Use shares the connect and logoff actions with the toolbar.
     */
    private JMenuBar createMenuBar() {
        m_menuBar = new JMenuBar();
        JMenu menu = new JMenu(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("File"));
        Action createDBAction = new CreateDBAction(this, CreateDBAction.DBType.normalDB);
        JMenuItem menuItem = new JMenuItem(createDBAction);
        menu.add(menuItem);
        Action shutdownAction = new ShutdownAction();
        menuItem = new JMenuItem(shutdownAction);
        menu.add(menuItem);
        menu.addSeparator();
        Action exitAction = new PhDTFrame.ExitAction(this);
        menuItem = new JMenuItem(exitAction);
        // The property holds stroke text such as "ctrl pressed Q", which KeyStroke parses; text it
        // cannot parse gives null, which leaves the item with no accelerator.
        KeyStroke k = KeyStroke.getKeyStroke(getProperty(QUIT));
        menuItem.setAccelerator(k);
        menu.add(menuItem);
        m_menuBar.add(menu);

        menu = new JMenu(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Use"));
        menuItem = new JMenuItem(m_connectServerAction);
        menu.add(menuItem);
        menuItem = new JMenuItem(m_connectDatabaseAction);
        menu.add(menuItem);
        menuItem = new JMenuItem(m_logoffAction);
        menu.add(menuItem);

        m_menuBar.add(menu);

        menu = new JMenu(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Tools"));
        Action editItemsAction = new EditItemsAction(this);
        menuItem = new JMenuItem(editItemsAction);
        menu.add(menuItem);
        Action viewUsersAction = new ViewUsersAction(this);
        menuItem = new JMenuItem(viewUsersAction);
        menu.add(menuItem);
        Action viewMailQueueAction = new ViewMailQueueAction(this);
        menuItem = new JMenuItem(viewMailQueueAction);
        menu.add(menuItem);
        m_menuBar.add(menu);

        // the Window menu
        m_windowMenu = new JMenu(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Window"));
        Action cascadeAction = new CascadeAction(m_desktop);
        m_windowMenu.add(cascadeAction);
        Action iconifyAction = new IconifyAction(m_desktop);
        m_windowMenu.add(iconifyAction);
        Action arrangeIconsAction = new ArrangeIconsAction(m_desktop);
        m_windowMenu.add(arrangeIconsAction);
        // This separator is the fourth item; updateWindowMenu relies on exactly four fixed items
        // coming before the frame list.
        m_windowMenu.addSeparator();

        m_menuBar.add(m_windowMenu);

        // the Help menu
        menu = new JMenu(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Help"));
        menu.add(getHelpAction());
        menuItem = new JMenuItem(new PhDTFrame.LocationsAction(this));
        menu.add(menuItem);
        menuItem = new JMenuItem(new PhDTFrame.AboutAction(this));
        menu.add(menuItem);
        m_menuBar.add(menu);

        return m_menuBar;
    }

    public static void main(String[] args) {

        LogonType logonType = LogonType.ServerAndDatabase;

        SplashWindow.splash(PhDTUtil.class.getResource("Resources/images/splash.jpg"));
        // The start time is taken right after the splash appears, so construction time counts
        // toward the two-second minimum.
        long currTime = System.currentTimeMillis();

        PhDTAdminMain mainClient = new PhDTAdminMain(args);
        mainClient.pack();

        // Sleeps only for the time remaining; for example, if construction took 1500 ms it sleeps
        // about 500 ms. After an interrupt the loop simply checks again.
        while (System.currentTimeMillis() < (currTime + 2000)) {

            try {
                Thread.sleep(Math.max(0L, currTime + 2000 - System.currentTimeMillis()));
            } catch (InterruptedException ie) {}
        }

        // On a first run, with no ini file loaded, the window is centred because there is no saved
        // position.
        if (mainClient.isFirstTime()) {
            mainClient.setLocationRelativeTo(null);
        }

        mainClient.setVisible(true);

        if (mainClient.isFirstTime()) {

            // A first run asks for a server-only logon instead of server plus database.
            logonType = PhDTFrame.LogonType.JustServer;
        }

        SplashWindow.disposeSplash();
        // The logon outcome decides whether the connection-dependent actions are enabled.
        mainClient.enableCommsRelatedStuff(mainClient.askConnection(logonType, true));

        mainClient.toFront();
    }

    /**
     * Accepts a successful logon only when the current user's group id is 1; any other user is
     * warned, logged off on the server and reported as not logged on.
     */
    public boolean logon(String userName, String lastPassword, String databaseName, boolean savePassword,
        boolean autoLogon) {

        boolean loggedOn = super.logon(userName, lastPassword, databaseName, savePassword, autoLogon);

        if (loggedOn) {

            if ((getCurrentUser() != null) && (getCurrentUser().groupObject().getId() != 1)) {
                JOptionPane.showMessageDialog(this,
                    ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Must_be_a_member_of_the_Administrator_group_to_use_Admin_program"),
                    ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"),
                    JOptionPane.WARNING_MESSAGE);

                try {
                    // A failure to send the logoff is ignored; the method returns false either
                    // way.
                    sendToServer("LOGOFF");
                } catch (Exception e) {}

                loggedOn = false;
            }

        }

        return loggedOn;
    }

    /**
     * Defaults are set first and then overwritten by any keys in the ini file, so keys missing
     * from the file keep these values.
     */
    public void initProperties() {
        setProperty("LAST_USER_NAME", "");
        setProperty("LAST_DATABASE_NAME", "");
        setProperty("LAST_SERVER_NAME", "");
        setProperty("LAST_PORT_NUMBER", "");

        setProperty(QUIT, "ctrl pressed Q");
        setProperty("ALLOW_REFRESH", "true");

        String fileName = iniFileName();
        File testFile = new File(fileName);

        if (testFile.exists()) {

            try {
                FileInputStream is = new FileInputStream(fileName);
                getProperties().loadFromXML(is);
                // A file that loads marks this as not the first run; a failed load keeps the
                // defaults and leaves the first-run flag unchanged.
                m_firstTime = false;

            } catch (Exception ex) {
                PhTrace.trace(ex,
                    ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Exception_loading_ini_file_") +
                    fileName + ": ");
            }
        }

        // ALLOW_REFRESH always has a value here because of the default set above.
        boolean allowRefresh = getProperty("ALLOW_REFRESH").equals("true");
        m_allowRefreshButton.setSelected(allowRefresh);
    }

    /**
     * Does nothing when there is no server socket. Otherwise it asks the server to stop, waits for
     * the reply with a limit of 2000 passed to readFromServer, then closes the connection and
     * marks the frame unattached; an IOException skips these resets.
     */
    public void doShutdown() {

        if (m_serverSocket != null) {

            try {
                long txId = sendToServer("SHUTDOWN");
                String in = readFromServer(txId, 2000);
                PhTrace.trace("client_got:_" + in);
                closeConnection();
                m_logonStatus = LogonType.NoAttached;
                enableCommsRelatedStuff(false);

            } catch (IOException eio) {}
        }
    }

    public boolean doExit() {
        // A false result from the superclass cancels the exit before anything is sent or saved.
        if (!super.doExit()) {
            return false;
        }

        // Send failures for the logoff and exit messages are ignored, so the exit goes ahead even
        // when the server is unreachable.
        try {
            sendToServer(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("LOGOFF"));
        } catch (Exception e) {}

        try {
            sendToServer(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("EXIT"));
        } catch (Exception e) {}

        setVisible(false);

        String fileName = iniFileName();
        File dirFile = (new File(fileName)).getParentFile();

        // Creates the ini file's parent folder when it is missing so the write below can open the
        // file; if creation fails, this is only traced.
        if (!dirFile.exists()) {

            if (!dirFile.mkdirs()) {
                PhTrace.trace("RETURNED FALSE");
            }
        }

        // Records the frame's last size, position and extended state so the constructor can
        // restore them on the next start.
        setProperty("ADMIN_WIDTH", Integer.toString(getWidth()));
        setProperty("ADMIN_HEIGHT", Integer.toString(getHeight()));
        setProperty("ADMIN_X", Integer.toString(getX()));
        setProperty("ADMIN_Y", Integer.toString(getY()));
        setProperty("ADMIN_EXTENDED_STATE", Integer.toString(getExtendedState()));

        try {
            // Write errors are ignored, so a failed save loses this session's settings without any
            // notice.
            PrintStream out = new PrintStream(new FileOutputStream(new File(fileName)));
            getProperties().storeToXML(out, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("PhDT_Properties"));

            closeConnection();

        } catch (Exception ex) {}

        PhTrace.trace("client_exit");
        System.exit(0);

        return true;
    }

    /**
     * Stops the server only after a Yes answer; any other answer, including closing the dialog,
     * cancels the action.
     */
    class ShutdownAction extends AbstractAction {

        public ShutdownAction() {
            super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Shutdown"));

            putValue(SHORT_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Shutdown"));
            putValue(SMALL_ICON, PhDTUtil.createToolBarIcon("Stop.gif"));
        }

        public void actionPerformed(ActionEvent e) {
            int opt = JOptionPane.showConfirmDialog(PhDTAdminMain.this,
                    ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Are_you_really_sure_you_want_to_stop_the_server?This_will_cancel_any_current_user_connections."),
                    ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"),
                    JOptionPane.YES_NO_OPTION);

            if (opt != JOptionPane.YES_OPTION) {
                return;
            }

            doShutdown();
        }
    }

    /**
     * Each use opens a new EditItems frame. A failed addFrame or a vetoed selection is ignored,
     * and the frame stays visible.
     */
    class EditItemsAction extends AbstractAction {
        PhDTFrame m_main;

        public EditItemsAction(PhDTFrame main) {
            super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Edit_Database_Structure"));

            putValue(SHORT_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Edit_Database_Structure"));
            putValue(SMALL_ICON, PhDTUtil.createToolBarIcon("EditData.gif"));
            m_main = main;
        }

        public void actionPerformed(ActionEvent e) {
            JInternalFrame frame = new EditItems(m_main);
            frame.setVisible(true);

            try {
                m_main.addFrame(frame);
            } catch (IOException ex) {}

            try {
                frame.setSelected(true);
            } catch (java.beans.PropertyVetoException ex) {}
        }
    }

    void updateWindowMenu() {
        // The open windows follow the separator; choosing one brings it to the front.
        while (m_windowMenu.getItemCount() > 4) {
            m_windowMenu.remove(4);
        }
        // getAllFrames includes iconified frames, which setIcon(false) restores before they are
        // selected.
        for (final JInternalFrame frame : m_desktop.getAllFrames()) {
            JMenuItem item = new JMenuItem(frame.getTitle());
            item.addActionListener(e -> {
                try {
                    frame.setIcon(false);
                    frame.setSelected(true);
                } catch (java.beans.PropertyVetoException ex) {}
            });
            m_windowMenu.add(item);
        }
    }

    public void internalFrameActivated(InternalFrameEvent e) {
        super.internalFrameActivated(e);
        // The menu is rebuilt on activation as well as on close, so a newly added frame is listed
        // once it becomes selected.
        updateWindowMenu();
    }

    /**
     * Saves a closing frame's size under its getPhName() value: a name X stores X_WIDTH and
     * X_HEIGHT. These values reach disk only when doExit writes the properties.
     */
    public void internalFrameClosing(InternalFrameEvent e) {
        if (e.getInternalFrame() instanceof PhDTInternalFrame) {
            PhDTInternalFrame frame = (PhDTInternalFrame) e.getInternalFrame();
            setProperty(frame.getPhName() + "_WIDTH", Integer.toString(frame.getWidth()));
            setProperty(frame.getPhName() + "_HEIGHT", Integer.toString(frame.getHeight()));
        }
    }

    public void internalFrameClosed(InternalFrameEvent e) {
        super.internalFrameClosed(e);
        updateWindowMenu();
    }

    /**
     * Opens a new UsersView on each use, handled the same way as EditItemsAction.
     */
    class ViewUsersAction extends AbstractAction {
        PhDTFrame m_main;

        public ViewUsersAction(PhDTFrame main) {
            super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Logged_On_Users"));

            putValue(SHORT_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Logged_On_Users"));
            putValue(SMALL_ICON, PhDTUtil.createToolBarIcon("Users.gif"));
            m_main = main;
        }

        public void actionPerformed(ActionEvent e) {
            UsersView frame = new UsersView(m_main);
            frame.setVisible(true);

            try {
                m_main.addFrame(frame);
            } catch (IOException ex) {}

            try {
                frame.setSelected(true);
            } catch (java.beans.PropertyVetoException ex) {}
        }
    }

    /**
     * Opens a new MailView on each use, handled the same way as EditItemsAction.
     */
    class ViewMailQueueAction extends AbstractAction {
        PhDTFrame m_main;

        public ViewMailQueueAction(PhDTFrame main) {
            super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("View_mail_queue"));

            putValue(SHORT_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("View_mail_queue"));
            putValue(SMALL_ICON, PhDTUtil.createToolBarIcon("Envelope.gif"));
            m_main = main;
        }

        public void actionPerformed(ActionEvent e) {
            MailView frame = new MailView(m_main);
            frame.setVisible(true);

            try {
                m_main.addFrame(frame);
            } catch (IOException ex) {}

            try {
                frame.setSelected(true);
            } catch (java.beans.PropertyVetoException ex) {}
        }
    }
}
