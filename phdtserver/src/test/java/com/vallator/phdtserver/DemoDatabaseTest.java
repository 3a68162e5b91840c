/*
 * Drives the real admin and client Swing programs against the test server, and checks the results
 * through a second protocol Client. demo builds the shared "demo" database once with the admin's
 * own create-database action, while other tests make databases of their own with newDatabase. A
 * daemon thread started by answerDialogs answers modal dialogs until s_answering is cleared, so
 * tests put their clicks between those two steps. Components are found by walking the container
 * tree with find, and next finds the cell that follows a label. Each client session ends with
 * done, so that queued loads finish before EXIT.
 */
package com.vallator.phdtserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.Test;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;
import com.vallator.phdtadmin.PhDTAdminMain;
import com.vallator.phdtclient.ActionView;
import com.vallator.phdtclient.FilterView;
import com.vallator.phdtclient.PhDTClientMain;
import com.vallator.phdtclient.RulesView;
import com.vallator.phdtserver.ServerTestHelper.Client;
import com.vallator.phdtutil.CreateDBAction;
import com.vallator.phdtutil.DatabaseChangeEvent;
import com.vallator.phdtutil.DefectDetail;
import com.vallator.phdtutil.EditFieldPanel;
import com.vallator.phdtutil.EditItems;
import com.vallator.phdtutil.FieldObject;
import com.vallator.phdtutil.GroupPanel;
import com.vallator.phdtutil.PhDTFrame;
import com.vallator.phdtutil.PhDTInternalFrame;
import com.vallator.phdtutil.PhDTUtil;
import com.vallator.phdtutil.ProgressDialog;
import com.vallator.phdtutil.SearchFrame;
import com.vallator.phdtutil.SortedComboBox;
import com.vallator.phdtutil.SummaryView;
import com.vallator.phdtutil.TableSorter;
import com.vallator.phdtutil.UserPanel;

/**
 * The admin's own demo database script, run against the server.
 */
public class DemoDatabaseTest
{
    /**
     * Read by the answering thread and set by the tests; the thread's loop ends once the flag is
     * false.
     */
    static volatile boolean s_answering;
    /** The button that answers a question: the first unless a test says otherwise. */
    static volatile int s_option;
    /**
     * The answering thread adds to this list while the tests clear and stream it, so it must
     * tolerate concurrent use. The same message is added again on each poll while its dialog stays
     * shown.
     */
    static List<String> s_asked = new java.util.concurrent.CopyOnWriteArrayList<String>();

    static <T> T find(Container c, Class<T> type)
    {
	// The first instance of the type found depth-first, or null; casting null is allowed.
	return type.cast(find(c, type::isInstance));
    }

    /**
     * Answer every modal message or question with its first button, typing the text given into a text field.
     * The boxes are shown from the event thread, as the program shows them when a user clicks: the answer then
     * comes inside the box's wait, after the pane has reset its value on showing.
     */
    static Thread answerDialogs(String text)
    {
	// Each call resets the answer to the first button, so a test that wants another button sets
	// s_option after this call.
	s_option = 0;
	s_answering = true;
	Thread t = new Thread(() -> {
	    while (s_answering)
	    {
		for (Window w : Window.getWindows())
		{
		    // Only a dialog that is showing and contains an option pane is answered; other windows
		    // are skipped.
		    JOptionPane pane = w instanceof JDialog && w.isShowing() ? find((JDialog)w, JOptionPane.class) : null;
		    if (pane != null)
		    {
			JTextField field = find(pane, JTextField.class);
			Object[] options = pane.getOptions();
			s_asked.add(String.valueOf(pane.getMessage()));
			SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(() -> {
			    if (field != null)
				field.setText(text);
			    // Message boxes without custom options get OK_OPTION. Otherwise s_option is read
			    // when the answer runs, and it must index an existing button.
			    pane.setValue(options != null ? options[s_option] : Integer.valueOf(JOptionPane.OK_OPTION));
			}));
		    }
		}
		// Polls every 200 ms; an interrupt is ignored, so only the flag stops the thread.
		try { Thread.sleep(200); } catch (InterruptedException e) { }
	    }
	});
	// As a daemon, a thread that is never stopped does not keep the JVM running.
	t.setDaemon(true);
	t.start();
	return t;
    }

    /**
     * A client started as a user starts it, logged on at start-up from its saved settings.
     */
    static PhDTClientMain client(String db, String user) throws Exception
    {
	// Each client gets a fresh settings folder, so no saved property carries over from another
	// client.
	return logOn(new PhDTClientMain(new String[] {"-inidir", Files.createTempDirectory("client").toString()}), db, user);
    }

    static <T extends PhDTFrame> T logOn(T client, String db, String user) throws Exception
    {
	client.setProperty(PhDTFrame.LAST_SERVER_NAME, "127.0.0.1");
	client.setProperty(PhDTFrame.LAST_PORT_NUMBER, "" + ServerTestHelper.s_port);
	client.setProperty(PhDTFrame.LAST_DATABASE_NAME, db);
	client.setProperty(PhDTFrame.LAST_USER_NAME, user);
	// The password is stored the way the client saves it: encrypted, then Base64-encoded.
	client.setProperty(PhDTFrame.LAST_PASSWORD, Base64.encode(new PhDTUtil(null).encrypt("password")));
	client.setProperty(PhDTFrame.AUTO_LOGON, "TRUE");
	answerDialogs("");
	try
	{
	    boolean[] connected = new boolean[1];
	    // askConnection runs on the event thread, as a user's logon does. A one-element array
	    // carries its result out of the lambda.
	    SwingUtilities.invokeAndWait(() -> connected[0] = client.askConnection(PhDTFrame.LogonType.ServerAndDatabase, true));
	    assertTrue(connected[0]);
	}
	finally
	{
	    // The answering stops even when the logon fails, so no thread keeps answering later tests'
	    // dialogs.
	    s_answering = false;
	}
	return client;
    }

    /**
     * End the client's session, as its exit does, so that it takes no place of the licence's users. First its
     * windows stop hearing changes and the reads that changes already queued finish: a read started after
     * the session has ended waits for ever on the event thread.
     */
    static void done(PhDTFrame client) throws Exception
    {
	// The frame's private listener list is reached by reflection and emptied while the client's
	// monitor is held.
	java.lang.reflect.Field listeners = PhDTFrame.class.getDeclaredField("m_listeners");
	listeners.setAccessible(true);
	synchronized (client)
	{
	    ((List<?>)listeners.get(client)).clear();
	}
	// Up to 100 rounds of 100 ms. Each round drains the event queue with an empty task and stops
	// once no progress dialog shows.
	for (int i = 0; i < 100; i++, Thread.sleep(100))
	{
	    SwingUtilities.invokeAndWait(() -> { });
	    if (!loading())
		break;
	}
	// The pause after EXIT gives the server time to act on it before the window is disposed.
	client.sendToServer("EXIT");
	Thread.sleep(500);
	client.dispose();
    }

    /**
     * Whether a summary is reading defects: its progress dialog shows.
     */
    static boolean loading()
    {
	return Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof ProgressDialog && w.isShowing());
    }

    /**
     * A new database of its own, with the user Watcher besides Admin, as whom the protocol client given logs on to it.
     */
    static void newDatabase(Client admin, String db) throws Exception
    {
	admin.ask("CREATE,DATABASE," + db);
	admin.logon(db, "Admin", "password");
	// The new user has group 1, the fourth column that LIST,USERS reports, which is the group
	// later layouts address.
	admin.ask("CREATE,USER,-1,Watcher,Watches,1,,true");
    }

    /**
     * A summary of Number and Summary, made on the event thread as a user's is.
     */
    static SummaryView summary(PhDTClientMain client) throws Exception
    {
	client.setProperty("SUMMARY_VIEW_FIELDS", "1,2");
	SummaryView[] view = new SummaryView[1];
	SwingUtilities.invokeAndWait(() -> view[0] = new SummaryView(client));
	return view[0];
    }

    /**
     * Set only after the script completes, so after a failed run the next test tries again; demo
     * is synchronized around it.
     */
    static boolean s_demoMade;

    /**
     * The admin, logged on to the server only, runs its demo database script.
     */
    static synchronized void demo() throws Exception
    {
	ServerTestHelper.startServer();
	if (s_demoMade)
	    return;
	PhDTAdminMain admin = new PhDTAdminMain(new String[] {"-inidir", Files.createTempDirectory("admin").toString()});
	admin.setProperty(PhDTFrame.LAST_SERVER_NAME, "127.0.0.1");
	admin.setProperty(PhDTFrame.LAST_PORT_NUMBER, "" + ServerTestHelper.s_port);
	admin.setProperty(PhDTFrame.AUTO_LOGON, "TRUE");
	// "demo" is the text typed into any prompt during the script. The tests later log on to a
	// database of that name.
	answerDialogs("demo");
	try
	{
	    SwingUtilities.invokeAndWait(() -> admin.askConnection(PhDTFrame.LogonType.JustServer, true));
	    assertEquals(PhDTFrame.LogonType.JustServer, admin.getLogonStatus());
	    // The menu action runs on the event thread with no event, as if it were chosen from the
	    // menu.
	    SwingUtilities.invokeAndWait(() -> new CreateDBAction(admin, CreateDBAction.DBType.demoDB).actionPerformed(null));
	}
	finally
	{
	    s_answering = false;
	}
	admin.dispose();
	s_demoMade = true;
    }

    static Component find(Container c, Predicate<Component> test)
    {
	// Depth-first: a child is tested before its descendants, and a matching container is returned
	// without looking inside it. Returns null when nothing matches.
	for (Component child : c.getComponents())
	{
	    Component found = test.test(child) ? child : child instanceof Container ? find((Container)child, test) : null;
	    if (found != null)
		return found;
	}
	return null;
    }

    /**
     * The cells that follow the labels with this text in a grid.
     */
    static List<Component> next(Container grid, String label)
    {
	List<Component> cells = new ArrayList<Component>();
	Component[] all = grid.getComponents();
	// Relies on the grid holding each label directly before its input. In [A label, field, B
	// label, field], next(grid, "B") gives the fourth component. Each repeated label adds a cell,
	// so a repeating group gives one cell for each entry.
	for (int i = 0; i + 1 < all.length; i++)
	    if (all[i] instanceof JLabel && label.equals(((JLabel)all[i]).getText()))
		cells.add(all[i + 1]);
	return cells;
    }

    static JPanel fixGroup(DefectDetail form)
    {
	// The demo's repeating group, whose panel border carries its title.
	return (JPanel)find(form, c -> c instanceof JPanel && ((JPanel)c).getBorder() instanceof TitledBorder
			    && "Fix Details".equals(((TitledBorder)((JPanel)c).getBorder()).getTitle()));
    }

    static JTextArea text(Component scrolled)
    {
	// Multi-line inputs sit in a scroll pane, and the text area is its viewport's view.
	return (JTextArea)((JScrollPane)scrolled).getViewport().getView();
    }

    @Test
    public void twoFixesAddedToANewDefectComeBackInItsFixGroup() throws Exception
    {
	demo();
	PhDTClientMain client = client("demo", "Robin");
	DefectDetail form = new DefectDetail(client, -1, false);
	JPanel group = fixGroup(form);
	// The height before any entry is added, compared after two entries are added.
	int height = group.getParent().getPreferredSize().height;
	JButton add = (JButton)find(form, c -> c instanceof JButton && "Add a repeating group".equals(((JButton)c).getToolTipText()));
	add.doClick();
	add.doClick();
	// Drains the event queue so that the layout changes from the two clicks have happened.
	SwingUtilities.invokeAndWait(() -> { });
	// the page makes room for the two entries
	assertTrue(group.getParent().getPreferredSize().height > height + 100);
	List<Component> descriptions = next(group, "Fix description");
	text(descriptions.get(0)).setText("first fix");
	text(descriptions.get(1)).setText("second fix");
	((JComboBox<?>)next(group, "Fix Type").get(0)).setSelectedIndex(1);
	summaryField(form).setText("two fixes");
	answerDialogs("");
	try
	{
	    // The save is clicked on the event thread while dialogs are answered, because saving may
	    // ask a question.
	    SwingUtilities.invokeAndWait(() -> ((JButton)find(form, c -> c instanceof JButton && "Save and close".equals(((JButton)c).getText()))).doClick());
	}
	finally
	{
	    s_answering = false;
	}
	int number;
	try (Client admin = new Client(ServerTestHelper.s_port))
	{
	    // The protocol session finds the saved defect's number by its unique summary text.
	    admin.logon("demo", "Tester", "password");
	    String row = admin.ask("LIST,DEFECTS,id2,=,two%20fixes").get(1);
	    number = Integer.parseInt(row.substring("id1=".length(), row.indexOf(',')));
	}
	// The defect is opened again for viewing, so the check reads what the server stored, not the
	// form that was typed in.
	JPanel shown = fixGroup(new DefectDetail(client, number, true));
	List<Component> types = next(shown, "Fix Type");
	assertEquals(2, types.size());
	assertEquals("Code change", ((JComboBox<?>)types.get(0)).getSelectedItem().toString());
	assertEquals("second fix", text(next(shown, "Fix description").get(1)).getText());
	done(client);
    }

    @Test
    public void aRepeatingGroupPlacedBelowTheFieldsShowsInItsRow() throws Exception
    {
	ServerTestHelper.startServer();
	try (Client admin = new Client(ServerTestHelper.s_port))
	{
	    newDatabase(admin, "groupdb");
	    // Repeating group 1 is named Fixes; the field created next belongs to it and gives the
	    // panel its title.
	    admin.ask("UPDATE,REPEATINGGROUPS,1,Fixes");
	    String fix = admin.ask("CREATE,FIELD,Fix,desc,2,false,true,false,false,false,false,false,false,false,1,,2,false")
		.get(1).substring("FIELDID,".length());
	    admin.ask("UPDATE,FIELDTYPE,1," + fix + ",true");
	    // on the first page, in the free row before Merged into
	    admin.ask("UPDATE,PAGECOUNT,1,1,1,0,0,0,0,General,,,,0,0,7");
	    admin.ask("UPDATE,VIEWS");
	    PhDTClientMain client = client("groupdb", "Watcher");
	    DefectDetail[] form = new DefectDetail[1];
	    // The form is built on the event thread, as a user's form is.
	    SwingUtilities.invokeAndWait(() -> form[0] = new DefectDetail(client, -1, false));
	    JPanel group = (JPanel)find(form[0], c -> c instanceof JPanel && ((JPanel)c).getBorder() instanceof TitledBorder
					 && "Fixes".equals(((TitledBorder)((JPanel)c).getBorder()).getTitle()));
	    // the first cell of row 7 in its page's grid of label and input columns
	    assertEquals(7 * 2, Arrays.asList(group.getParent().getComponents()).indexOf(group));
	    done(client);
	}
    }

    static String summaryShown(DefectDetail view)
    {
	Component label = find(view, c -> c instanceof JLabel && "Summary".equals(((JLabel)c).getText()));
	// The text field after the "Summary" label in the same parent.
	return ((JTextField)next(label.getParent(), "Summary").get(0)).getText();
    }

    static JTextField summaryField(DefectDetail view)
    {
	Component label = find(view, c -> c instanceof JLabel && "Summary".equals(((JLabel)c).getText()));
	return (JTextField)next(label.getParent(), "Summary").get(0);
    }

    @Test
    public void aViewSwitchedToEditSavesTwiceAndKeepsEachPersonOfARepeatingField() throws Exception
    {
	demo();
	PhDTClientMain client = client("demo", "Robin");
	try (Client tester = new Client(ServerTestHelper.s_port))
	{
	    tester.logon("demo", "Tester", "password");
	    // two fixes, by Alex and by Robin
	    int number = DefectTest.create(tester, "id2=to%20edit,id12=first;second,id13=Jan%2002%2C%202020;Jan%2003%2C%202020,"
					   + "id14=null;null,id15=2;3");
	    DefectDetail view = new DefectDetail(client, number, true);
	    List<Component> fixers = next(fixGroup(view), "Fixed By");
	    // each in its combo, inside the panel that holds the mail button
	    for (int i = 0; i < 2; i++)
		assertEquals(i == 0 ? "Alex" : "Robin", ((JComboBox<?>)((Container)((JScrollPane)fixers.get(i)).getViewport().getView())
							  .getComponent(0)).getSelectedItem().toString());
	    view.switchToEdit();
	    assertTrue(view.getTitle(), view.getTitle().startsWith("Edit"));
	    // a person who can be mailed stands for that user's address: no one is asked about it
	    s_asked.clear();
	    answerDialogs("");
	    // The first two saves use the Save button and the third calls saveChanges directly. After
	    // each one, the server's row must show the new summary.
	    for (String summary : new String[] {"once", "twice", "prompted"})
	    {
		summaryField(view).setText(summary);
		SwingUtilities.invokeAndWait(() -> {
		    if (summary.equals("prompted"))
			view.saveChanges();
		    else
			((JButton)find(view, c -> c instanceof JButton && "Save".equals(((JButton)c).getText()))).doClick();
		});
		assertTrue(DefectTest.row(tester, number).contains(",id2=" + summary + ","));
	    }
	    s_answering = false;
	    assertFalse(s_asked.toString(), s_asked.stream().anyMatch(m -> m.contains("email address")));
	    // After three saves, both fixers are still stored as ids 2 and 3.
	    assertEquals(Arrays.asList("START", "2", "3"), tester.ask("GET,REPEATFIELD," + number + ",15"));
	}
	done(client);
    }

    @Test
    public void anOpenDefectFollowsAnotherUsersChangeOnlyWhileRefreshIsAllowed() throws Exception
    {
	demo();
	PhDTClientMain client = client("demo", "Admin");
	try (Client alex = new Client(ServerTestHelper.s_port))
	{
	    alex.logon("demo", "Alex", "password");
	    int number = DefectTest.create(alex, "id2=before");
	    DefectDetail view = new DefectDetail(client, number, true);
	    // The toggle is found by its localized tooltip text, so the check does not depend on the
	    // language.
	    AbstractButton allow = (AbstractButton)find(client, c -> c instanceof JToggleButton && ResourceBundle.getBundle(
		"com/vallator/phdtutil/TextResources").getString("Allow_automatic_refresh").equals(((JToggleButton)c).getToolTipText()));
	    // it starts allowed; the first click stops it, the second allows it again
	    String[][] shown = {{"while%20off", "before"}, {"after", "after"}};
	    // Each pair is the summary sent and the summary the open view must show afterwards. A
	    // change sent while refresh is off leaves "before" shown.
	    for (String[] change : shown)
	    {
		allow.doClick();
		alex.ask("UPDATE,DEFECT,1," + DefectTest.token(DefectTest.row(alex, number)) + ",id1=" + number + ",id2=" + change[0]);
		// Gives the change event two seconds to reach the client and be applied.
		Thread.sleep(2000);
		assertEquals(change[1], summaryShown(view));
	    }
	}
	done(client);
    }

    static AbstractButton button(Container c, String key)
    {
	String name = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString(key);
	// Matches by the name of the button's Action, taken from the resource bundle; buttons without
	// an Action are skipped.
	return (AbstractButton)find(c, b -> b instanceof AbstractButton && ((AbstractButton)b).getAction() != null
				    && name.equals(((AbstractButton)b).getAction().getValue(Action.NAME)));
    }

    static void select(JTable table, int... viewRows) throws Exception
    {
	SwingUtilities.invokeAndWait(() -> {
	    // Rows are view indexes, so in a sorted table they follow the order on screen, not the
	    // model's.
	    table.clearSelection();
	    for (int row : viewRows)
		table.addRowSelectionInterval(row, row);
	});
    }

    /**
     * Wait while the summary reads changed defects again, as it does after each change's event.
     */
    static void settle(JTable table, int rows) throws Exception
    {
	// Returns once the row count has equalled rows on four checks in a row, 500 ms apart, or after
	// 60 checks. It never fails on its own; the assertions that follow do.
	for (int i = 0, stable = 0; i < 60 && stable < 4; i++, Thread.sleep(500))
	{
	    int[] count = new int[1];
	    SwingUtilities.invokeAndWait(() -> count[0] = table.getRowCount());
	    stable = count[0] == rows ? stable + 1 : 0;
	}
    }

    @Test
    public void aSortedSummaryEditsDeletesAndMergesTheDefectsSelectedAndReopensOnItsFilter() throws Exception
    {
	demo();
	try (Client alex = new Client(ServerTestHelper.s_port))
	{
	    alex.logon("demo", "Alex", "password");
	    int[] n = new int[3];
	    for (int i = 0; i < 3; i++)
		n[i] = DefectTest.create(alex, "id2=sorted" + i);
	    // a status whose text has a space
	    String inProgress = alex.ask("UPDATE,FIELDLIST,5,In%20progress,3,0,null,null").get(1).substring(3);
	    PhDTClientMain client = client("demo", "Robin");
	    // Number, Summary, Status and Verified, after the hidden Merged into
	    client.setProperty("SUMMARY_VIEW_FIELDS", "1,2,5,11");
	    SummaryView view = new SummaryView(client);
	    client.addSummary(view);
	    for (int number : n)
		view.getSummaryTableModel().addRow(DefectTest.row(alex, number), true);
	    JTable table = view.getTable();
	    ((TableSorter)table.getModel()).setSortingStatus(0, TableSorter.DESCENDING);
	    button(view, "Allow_edit").doClick();
	    // Verified comes as typed text, as under All, where a Comment's first row makes the column text:
	    // first on a defect without one, then over the value read back
	    Object[][] edits = {{"edited", 1}, {"edited again", 1}, {"In progress", 2}, {"false", 3}, {"true", 3}};
	    for (Object[] edit : edits)
	    {
		SwingUtilities.invokeAndWait(() -> table.setValueAt(edit[0], 0, (Integer)edit[1]));
		settle(table, 3);
	    }
	    String row = DefectTest.row(alex, n[2]);
	    // The row must show the edited summary, the new status item's id and Verified true.
	    assertTrue(row, row.startsWith("id1=" + n[2] + ",id2=edited%20again,id3=1,id4=2,id5=" + inProgress + ",") && row.contains(",id11=true,"));
	    // Only Verified received the value: id12 was not written.
	    assertTrue(row, !row.contains(",id12=true"));
	    answerDialogs("");
	    try
	    {
		select(table, 0);
		// clicked as a user clicks, on the event thread that also handles the server's events
		SwingUtilities.invokeAndWait(() -> button(view, "Delete_defect").doClick());
		assertEquals(Arrays.asList("START"), alex.ask("LIST,DEFECTS,number,=," + n[2]));
		settle(table, 2);
		// After the delete, row 0 holds n[1] and row 1 holds n[0]. The merge makes n[0] the
		// master, as the check that follows shows.
		select(table, 1, 0);
		SwingUtilities.invokeAndWait(() -> button(view, "Merge_Selected").doClick());
		assertEquals(Arrays.asList("START", "" + n[1]), alex.ask("GET,MERGECHECK,INTO," + n[0]));
		// the merged defect leaves the summary
		settle(table, 1);
		// after a print preview the rows can be chosen again
		SwingUtilities.invokeAndWait(() -> button(view, "Print_preview").doClick());
		// Waits up to ten seconds, in 250 ms steps, for the table to be enabled again.
		for (int i = 0; i < 40 && !table.isEnabled(); i++)
		    Thread.sleep(250);
		assertTrue(table.isEnabled());
	    }
	    finally
	    {
		s_answering = false;
	    }
	    alex.ask("CREATE,FILTER,Shared,A%20shared%20filter,2,true,,,false,1,>,0,");
	    // a summary closed on a saved filter opens on it again; summaries load on the event thread, as a user's do
	    SummaryView[] views = new SummaryView[2];
	    SwingUtilities.invokeAndWait(() -> views[0] = new SummaryView(client));
	    // The filter combo is recognised by its first item, "All".
	    JComboBox<?> filters = (JComboBox<?>)find(views[0], c -> c instanceof JComboBox && ((JComboBox<?>)c).getItemAt(0).equals("All"));
	    SwingUtilities.invokeAndWait(() -> choose(filters, "Shared"));
	    // The saved settings make the second summary open on the same filter.
	    views[0].saveLocalProperties(client);
	    SwingUtilities.invokeAndWait(() -> views[1] = new SummaryView(client));
	    assertEquals(filters.getSelectedItem().toString(), views[1].getFilterSelected().toString());
	    done(client);
	}
    }

    @Test
    public void theClosePromptsSaveAFilterARuleAndAnActionNamedWithACommaAsTheirSaveButtons() throws Exception
    {
	demo();
	PhDTClientMain client = client("demo", "Robin");
	// A filter editor, a rule editor and an action editor, each of which takes a name and saves
	// it.
	PhDTInternalFrame[] views = {new FilterView(client), new RulesView(client), new ActionView(client)};
	String[] lists = {"LIST,FILTERS,3", "LIST,RULES,3", "LIST,ACTIONS,3"};
	try (Client tester = new Client(ServerTestHelper.s_port))
	{
	    tester.logon("demo", "Tester", "password");
	    for (int i = 0; i < views.length; i++)
	    {
		Component name = find(views[i], c -> c instanceof JLabel && "Name".equals(((JLabel)c).getText()));
		((JTextField)next(name.getParent(), "Name").get(0)).setText("Open, mine " + i);
		views[i].saveChanges();
		// The listing returns the name percent-encoded: the comma becomes %2C and the space %20.
		String saved = "Open%2C%20mine%20" + i;
		assertTrue(tester.ask(lists[i]).stream().anyMatch(row -> row.contains("," + saved + ",")));
	    }
	}
	done(client);
    }

    static void choose(JComboBox<?> box, String item)
    {
	// Selects every item whose text matches, so the last match wins. With no match, the selection
	// is left unchanged.
	for (int i = 0; i < box.getItemCount(); i++)
	    if (box.getItemAt(i).toString().equals(item))
		box.setSelectedIndex(i);
    }

    static JComboBox<?> criterionField(Container view)
    {
	// The first combo found depth-first whose first item is a FieldObject: the criterion's field
	// chooser.
	return (JComboBox<?>)find(view, c -> c instanceof JComboBox && ((JComboBox<?>)c).getItemCount() > 0
				  && ((JComboBox<?>)c).getItemAt(0) instanceof FieldObject);
    }

    @Test
    public void aFilterCriterionTakesAListItemFromItsFieldsOwnInput() throws Exception
    {
	demo();
	PhDTClientMain client = client("demo", "Robin");
	FilterView view = new FilterView(client);
	JComboBox<?> fields = criterionField(view);
	choose(fields, "Status");
	// the operand follows the condition: Status offers its items
	JComboBox<?> operand = (JComboBox<?>)fields.getParent().getComponent(5);
	choose(operand, "Fixed");
	Component name = find(view, c -> c instanceof JLabel && "Name".equals(((JLabel)c).getText()));
	((JTextField)next(name.getParent(), "Name").get(0)).setText("Fixed ones");
	view.saveChanges();
	try (Client tester = new Client(ServerTestHelper.s_port))
	{
	    tester.logon("demo", "Tester", "password");
	    String row = tester.ask("LIST,FILTERS,3").stream().filter(r -> r.contains(",Fixed%20ones,")).findFirst().get();
	    ArrayList<String> criteria = tester.ask("GET,FILTER," + row.substring(0, row.indexOf(',')));
	    // The saved criterion reads field 5 (Status), "=" percent-encoded as %3D, and item 2
	    // (Fixed).
	    assertTrue(criteria.toString(), criteria.get(2).contains(",5,%3D,2,"));
	}
	done(client);
    }

    @Test
    public void aRuleMadeInactiveAndActiveAgainHasItsCriteriaUsable() throws Exception
    {
	demo();
	PhDTClientMain client = client("demo", "Robin");
	RulesView view = new RulesView(client);
	Component label = find(view, c -> c instanceof JLabel && "Active".equals(((JLabel)c).getText()));
	JCheckBox active = (JCheckBox)next(label.getParent(), "Active").get(0);
	// Each click toggles the box: inactive disables the criteria, and active enables them again.
	active.doClick();
	assertFalse(criterionField(view).isEnabled());
	active.doClick();
	assertTrue(criterionField(view).isEnabled());
	done(client);
    }

    @Test
    public void aCriterionsInputIsUsableAfterADefectWindowGaveItBackDisabled() throws Exception
    {
	demo();
	PhDTClientMain client = client("demo", "Tester");
	// a tester may not change who raised a defect: its input is disabled, and Cancel gives it back to the pool
	DefectDetail form = new DefectDetail(client, -1, false);
	// The disabled input is kept so that its identity can be checked when it comes back.
	Component disabled = find(form, c -> c instanceof SortedComboBox && !c.isEnabled());
	button(form, "Cancel").doClick();
	JComboBox<?> fields = criterionField(new FilterView(client));
	Component operand = null;
	// Reselecting Status can yield the operand component that Cancel gave back. It is tried up to
	// 500 times until that same instance, compared by identity, appears, and then it must be
	// enabled.
	for (int i = 0; i < 500 && operand != disabled; i++)
	{
	    choose(fields, "Status");
	    operand = fields.getParent().getComponent(5);
	}
	assertTrue(operand == disabled && operand.isEnabled());
	done(client);
    }

    @Test
    public void aListItemsColourAndInPlaceEditorStayOnItsOwnDefectInASortedSummary() throws Exception
    {
	demo();
	try (Client alex = new Client(ServerTestHelper.s_port))
	{
	    alex.logon("demo", "Alex", "password");
	    // A list item row starts with the item's id, taken up to the first comma.
	    String closedItem = alex.ask("LIST,FIELDLIST,5").stream().filter(r -> r.contains(",Closed,")).findFirst().get();
	    int closed = DefectTest.create(alex, "id2=closed,id5=" + closedItem.substring(0, closedItem.indexOf(',')));
	    int open = DefectTest.create(alex, "id2=open,id5=1");
	    PhDTClientMain client = client("demo", "Robin");
	    client.setProperty("SUMMARY_VIEW_FIELDS", "1,2,5");
	    SummaryView view = new SummaryView(client);
	    // each read in as a changed defect is
	    SwingUtilities.invokeAndWait(() -> {
		// reload takes the same condition text as a change event, so each defect is read in as a
		// changed one.
		view.reload(",id1,=" + closed);
		view.reload(",id1,=" + open);
	    });
	    JTable table = view.getTable();
	    // from the highest number: the closed defect, added first, shows second
	    ((TableSorter)table.getModel()).setSortingStatus(0, TableSorter.DESCENDING);
	    Color[] shown = new Color[2];
	    SwingUtilities.invokeAndWait(() -> {
		for (int row = 0; row < 2; row++)
		    shown[row] = table.prepareRenderer(table.getCellRenderer(row, 1), row, 1).getBackground();
	    });
	    assertEquals(Arrays.asList(open, closed), Arrays.asList(table.getValueAt(0, 0), table.getValueAt(1, 0)));
	    // Only the closed defect's row has the light grey background.
	    assertEquals(new Color(0xcccccc), shown[1]);
	    assertFalse(shown[0].equals(shown[1]));
	    // edited in place, the open defect's Status starts at its own item, and left so it stays
	    button(view, "Allow_edit").doClick();
	    Object[] start = new Object[1];
	    SwingUtilities.invokeAndWait(() -> {
		// Opens the editor on the open defect's Status cell, reads the item it starts on, and
		// stops editing without a change.
		table.editCellAt(0, 2);
		start[0] = ((JComboBox<?>)table.getEditorComponent()).getSelectedItem();
		table.getCellEditor().stopCellEditing();
	    });
	    assertEquals("Open", start[0]);
	    // Status is still item 1 on the server, so leaving the editor wrote no other item.
	    assertTrue(DefectTest.row(alex, open).contains(",id5=1,"));
	    done(client);
	}
    }

    @Test
    public void aListFieldsCellShowsItsOwnItemsColourAndHighlightAndItsRowTheColourItPropagates() throws Exception
    {
	ServerTestHelper.startServer();
	try (Client admin = new Client(ServerTestHelper.s_port))
	{
	    newDatabase(admin, "colourdb");
	    // a field after Merged into, which has no column of its own
	    int priority = Integer.parseInt(admin.ask("CREATE,FIELD,Priority,desc,4,false,false,false,false,false,false,false,false,false,-1,null,2,true")
					    .get(1).substring("FIELDID,".length()));
	    admin.ask("UPDATE,FIELDTYPE,1," + priority + ",true");
	    admin.ask("UPDATE,VIEWS");
	    // Adds the list item Urgent with colour ff0000, which the cells show as Color.RED.
	    admin.ask("UPDATE,ALLFIELDLIST," + priority + ",-1,Urgent,0,ff0000,null,2");
	    String item = admin.ask("LIST,FIELDLIST," + priority).get(1);
	    int urgent = DefectTest.create(admin, "id2=urgent,id" + priority + "=" + item.substring(0, item.indexOf(',')));
	    PhDTClientMain client = client("colourdb", "Watcher");
	    client.setProperty("SUMMARY_VIEW_FIELDS", "1," + priority);
	    Component[] cell = new Component[2];
	    SwingUtilities.invokeAndWait(() -> {
		// read in as a changed defect is
		SummaryView view = new SummaryView(client);
		view.reload(",id1,=" + urgent);
		JTable table = view.getTable();
		// Column 0 is Number and column 1 is Priority.
		for (int column = 0; column < 2; column++)
		    cell[column] = table.prepareRenderer(table.getCellRenderer(0, column), 0, column);
	    });
	    assertEquals(Color.RED, cell[1].getForeground());
	    assertTrue(cell[1].getFont().isItalic());
	    // The Number cell takes the row colour propagated from the Priority item.
	    assertEquals(Color.RED, cell[0].getForeground());
	    done(client);
	}
    }

    @Test
    public void aCurrentUserDefaultShowsAndSavesTheUserLoggedOn() throws Exception
    {
	demo();
	PhDTClientMain client = client("demo", "Alex");
	DefectDetail form = new DefectDetail(client, -1, false);
	Component label = find(form, c -> c instanceof JLabel && "Raised by".equals(((JLabel)c).getText()));
	// The Raised by combo shows the logged-on user as its default.
	assertEquals("Alex", ((JComboBox<?>)next(label.getParent(), "Raised by").get(0)).getSelectedItem().toString());
	// one the user may write is saved as it shows: who made a fix added to the form
	((JButton)find(form, c -> c instanceof JButton && "Add a repeating group".equals(((JButton)c).getToolTipText()))).doClick();
	summaryField(form).setText("fixed by Alex");
	SwingUtilities.invokeAndWait(() -> button(form, "Save_and_close").doClick());
	try (Client tester = new Client(ServerTestHelper.s_port))
	{
	    tester.logon("demo", "Tester", "password");
	    String row = tester.ask("LIST,DEFECTS,id2,=,fixed%20by%20Alex").get(1);
	    // Fixer id 2 is the logged-on user, saved as it was shown.
	    assertEquals(Arrays.asList("START", "2"), tester.ask("GET,REPEATFIELD," + row.substring("id1=".length(), row.indexOf(',')) + ",15"));
	}
	done(client);
    }

    static DefectDetail newDefect(PhDTClientMain client) throws Exception
    {
	DefectDetail form = new DefectDetail(client, -1, false);
	// Added to the client's desktop and shown like a user's window, so Cancel really closes it and
	// isClosed reflects that.
	client.addFrame(form);
	form.setVisible(true);
	return form;
    }

    @Test
    public void cancelClosesANewDefectJustSavedWhileThePromptKeepsOrSavesWhatAWindowShows() throws Exception
    {
	demo();
	PhDTClientMain client = client("demo", "Robin");
	try (Client tester = new Client(ServerTestHelper.s_port))
	{
	    tester.logon("demo", "Tester", "password");
	    answerDialogs("");
	    try
	    {
		DefectDetail saved = newDefect(client);
		summaryField(saved).setText("saved then cancelled");
		SwingUtilities.invokeAndWait(() -> button(saved, "Save").doClick());
		// The line count, START included, is taken after the save so that any later blank save
		// would change it.
		int defects = tester.ask("LIST,DEFECTS,number,>,0").size();
		SwingUtilities.invokeAndWait(() -> button(saved, "Cancel").doClick());
		// no question was answered Save with a blank defect
		assertTrue(saved.isClosed());
		assertEquals(defects, tester.ask("LIST,DEFECTS,number,>,0").size());
		// a typed change: the prompt's Cancel keeps the window whole, then its Save stores the change
		DefectDetail typed = newDefect(client);
		summaryField(typed).setText("kept whole");
		// The third button of the prompt is Cancel. It is set after answerDialogs, which resets
		// the button to the first.
		s_option = 2;
		SwingUtilities.invokeAndWait(() -> button(typed, "Cancel").doClick());
		assertFalse(typed.isClosed());
		s_option = 0;
		SwingUtilities.invokeAndWait(() -> button(typed, "Cancel").doClick());
		assertTrue(typed.isClosed());
		// START plus the one defect saved by the prompt's Save.
		assertEquals(2, tester.ask("LIST,DEFECTS,id2,=,kept%20whole").size());
	    }
	    finally
	    {
		s_answering = false;
	    }
	}
	done(client);
    }

    @Test
    public void aSummaryTakesChangesThatComeWhileItLoadsOnceThatLoadHasEnded() throws Exception
    {
	ServerTestHelper.startServer();
	try (Client admin = new Client(ServerTestHelper.s_port))
	{
	    newDatabase(admin, "burstdb");
	    int[] numbers = {DefectTest.create(admin, "id2=one"), DefectTest.create(admin, "id2=two")};
	    PhDTClientMain client = client("burstdb", "Watcher");
	    JTable table = summary(client).getTable();
	    s_asked.clear();
	    answerDialogs("");
	    try
	    {
		// one structure save tells of many changes at once
		for (int i = 0; i < 6; i++)
		    client.fireDatabaseChangeEvent(DatabaseChangeEvent.DatabaseEventType.FIELD_CHANGE);
		// each load in its turn: no loading window for two seconds
		for (int i = 0, quiet = 0; i < 120 && quiet < 8; i++, Thread.sleep(250))
		    quiet = loading() ? 0 : quiet + 1;
		List<Object> shown = new ArrayList<Object>();
		SwingUtilities.invokeAndWait(() -> {
		    for (int row = 0; row < table.getRowCount(); row++)
			shown.add(table.getValueAt(row, 0));
		});
		// Sorted first, because the table's row order is not under test.
		assertEquals(Arrays.asList(numbers[0], numbers[1]), shown.stream().sorted().collect(Collectors.toList()));
		// No load ended in the empty-result message while the changes were queued.
		assertFalse(s_asked.toString(), s_asked.stream().anyMatch(m -> m.contains("No matching defects")));
		assertFalse(loading());
	    }
	    finally
	    {
		s_answering = false;
	    }
	    done(client);
	}
    }

    @Test
    public void aSearchNotYetMadeHasOneWindowWhateverChangesCome() throws Exception
    {
	ServerTestHelper.startServer();
	try (Client admin = new Client(ServerTestHelper.s_port))
	{
	    newDatabase(admin, "searchdb");
	    PhDTClientMain client = client("searchdb", "Watcher");
	    SummaryView view = summary(client);
	    String newSearch = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("New_Search");
	    // The filter combo whose third item is the localized New Search entry.
	    JComboBox<?> filters = (JComboBox<?>)find(view, c -> c instanceof JComboBox && ((JComboBox<?>)c).getItemCount() > 2
		&& newSearch.equals(((JComboBox<?>)c).getItemAt(2)));
	    SwingUtilities.invokeAndWait(() -> filters.setSelectedItem(newSearch));
	    for (int i = 0; i < 3; i++)
		client.fireDatabaseChangeEvent(DatabaseChangeEvent.DatabaseEventType.FIELD_CHANGE);
	    // Waits for four quiet checks 250 ms apart, or at most 40 checks, then drains the event
	    // queue once more.
	    for (int i = 0, quiet = 0; i < 40 && quiet < 4; i++, Thread.sleep(250))
		quiet = loading() ? 0 : quiet + 1;
	    SwingUtilities.invokeAndWait(() -> { });
	    JDesktopPane desktop = find(client.getContentPane(), JDesktopPane.class);
	    // However many change events arrive, only one search window exists.
	    assertEquals(1, Arrays.stream(desktop.getAllFrames()).filter(f -> f instanceof SearchFrame).count());
	    done(client);
	}
    }

    @Test
    public void aSummaryOnASavedFilterKeepsAChangedDefectOnlyWhileItMatches() throws Exception
    {
	ServerTestHelper.startServer();
	try (Client admin = new Client(ServerTestHelper.s_port))
	{
	    newDatabase(admin, "summarydb");
	    int kept = DefectTest.create(admin, "id2=filtered%20one,id5=1");
	    int dropped = DefectTest.create(admin, "id2=filtered%20two,id5=1");
	    // The filter matches summaries like "filtered" AND field 5 (Status) equal to 1.
	    admin.ask("CREATE,FILTER,Filtered,Open%20filtered%20ones,2,true,,,false,2,like,filtered,AND,,false,5,=,1,");
	    PhDTClientMain client = client("summarydb", "Watcher");
	    SummaryView view = summary(client);
	    JComboBox<?> filters = (JComboBox<?>)find(view, c -> c instanceof JComboBox && ((JComboBox<?>)c).getItemAt(0).equals("All"));
	    SwingUtilities.invokeAndWait(() -> choose(filters, "Filtered"));
	    JTable table = view.getTable();
	    // Both defects match at first, so the summary settles on two rows.
	    settle(table, 2);
	    // one that no longer matches leaves, one changed that still matches stays
	    admin.ask("UPDATE,DEFECT,1," + DefectTest.token(DefectTest.row(admin, dropped)) + ",id1=" + dropped + ",id5=2");
	    settle(table, 1);
	    // Only the summary text changes here; the defect still matches the filter and stays,
	    // showing the new text.
	    admin.ask("UPDATE,DEFECT,1," + DefectTest.token(DefectTest.row(admin, kept)) + ",id1=" + kept + ",id2=filtered%20still");
	    settle(table, 1);
	    Object[] shown = new Object[3];
	    SwingUtilities.invokeAndWait(() -> { shown[0] = table.getRowCount(); shown[1] = table.getValueAt(0, 0); shown[2] = table.getValueAt(0, 1); });
	    assertEquals(Arrays.asList(1, kept, "filtered still"), Arrays.asList(shown));
	    done(client);
	}
    }

    @Test
    public void theStructureEditorFollowsChangesSavesTheGroupChosenAndDeletesNoFolder() throws Exception
    {
	ServerTestHelper.startServer();
	try (Client other = new Client(ServerTestHelper.s_port))
	{
	    other.ask("CREATE,DATABASE,structdb");
	    other.logon("structdb", "Admin", "password");
	    // the groups' ids are not in the order of their names
	    other.ask("CREATE,GROUP,-1,Testers,Test%20people,false,false");
	    other.ask("CREATE,GROUP,-1,Dev%20Team,Developers,false,false");
	    // The admin logs on as this user of group 1.
	    other.ask("CREATE,USER,-1,Boss,Admins,1,,true");
	    PhDTAdminMain admin = logOn(new PhDTAdminMain(new String[] {"-inidir", Files.createTempDirectory("admin").toString()}),
					"structdb", "Boss");
	    answerDialogs("");
	    try
	    {
		List<String> events = new java.util.concurrent.CopyOnWriteArrayList<String>();
		admin.addDatabaseChangeListener(e -> events.add(e.getChangeType().toString()));
		// Admin and the new group 1 user.
		assertEquals(2, admin.getUtils().getUserObjects(admin).size());
		// another's changes reach the admin's reads and listeners
		other.ask("CREATE,USER,-1,Later,Comes%20later,1,,true");
		other.ask("UPDATE,REPEATINGGROUPS,1,Renamed");
		// Polls up to 50 times, 200 ms apart, for the rename event to arrive.
		for (int i = 0; i < 50 && !events.contains("REPEATING_GROUP_CHANGE"); i++)
		    Thread.sleep(200);
		assertTrue(events.toString(), events.contains("REPEATING_GROUP_CHANGE"));
		assertEquals(3, admin.getUtils().getUserObjects(admin).size());
		// a user is saved in the group chosen by its name
		UserPanel user = new UserPanel(null, new JPanel(), null, admin);
		find(user, JTextField.class).setText("Carol");
		// The combo lists groups by name, so index 1 is Dev Team although its id is 3:
		// Administrator is 1, Testers 2 and Dev Team 3.
		JComboBox<?> groups = (JComboBox<?>)find(user, c -> c instanceof JComboBox && "Dev Team".equals(((JComboBox<?>)c).getItemAt(1)));
		groups.setSelectedIndex(1);
		SwingUtilities.invokeAndWait(user::saveChanges);
		// The saved user's group column must be 3, the id of the group chosen by name, not its
		// position.
		assertTrue(other.ask("LIST,USERS").stream().anyMatch(row -> row.matches("[0-9]+,Carol,.*,3,,true,-1")));
		// Delete on a folder deletes nothing and leaves the admin working
		admin.setVisible(true);
		EditItems items = new EditItems(admin);
		admin.addFrame(items);
		items.setVisible(true);
		// a group saved keeps its rights to edit users and groups
		GroupPanel administrators = new GroupPanel(items, new JPanel(), admin.getUtils().getGroupObject(admin, 1), admin);
		SwingUtilities.invokeAndWait(administrators::saveChanges);
		// Group 1 keeps both rights, shown as true,true, after being saved unchanged.
		assertTrue(other.ask("LIST,GROUPS").toString(), other.ask("LIST,GROUPS").contains("1,Administrator,true,true"));
		// a new field offers Editable once it is made a list
		ResourceBundle texts = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources");
		EditFieldPanel added = new EditFieldPanel(items, new JPanel(), null, admin);
		// The type combo is the one whose fourth item is the localized "list".
		JComboBox<?> type = (JComboBox<?>)find(added, c -> c instanceof JComboBox && texts.getString("list").equals(((JComboBox<?>)c).getItemAt(3)));
		SwingUtilities.invokeAndWait(() -> type.setSelectedIndex(3));
		assertTrue(choice(added, texts.getString("Editable")));
		JTree tree = find(items, JTree.class);
		SwingUtilities.invokeAndWait(() -> { });
		// Tree row 2 is the folder that is right-clicked; the button-3 press opens its popup menu.
		Rectangle types = tree.getRowBounds(2);
		SwingUtilities.invokeAndWait(() -> tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0,
		    types.x + 5, types.y + 5, 1, false, MouseEvent.BUTTON3)));
		String deleteName = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Delete_");
		JMenuItem delete = (JMenuItem)find(admin.getLayeredPane(), c -> c instanceof JMenuItem && ((JMenuItem)c).getText().equals(deleteName));
		// Clicked on a thread of its own and joined for at most ten seconds, so a hang fails the
		// test instead of blocking it.
		Thread deleting = new Thread(delete::doClick);
		deleting.start();
		deleting.join(10000);
		assertFalse(deleting.isAlive());
		// Four users, the new user included: the delete on a folder removed none.
		assertEquals(4, admin.getUtils().getUserObjects(admin).size());
		// a list's default, given by name as the admin saves it, shows as its item once the admin has heard of both changes
		other.ask("CREATE,FIELD,Contact,desc,2,false,false,false,false,false,false,false,false,false,-1,,2,false");
		String id = other.ask("CREATE,FIELD,Severity,desc,4,false,false,false,false,false,false,false,false,false,-1,Medium,2,false")
		    .get(1).substring("FIELDID,".length());
		// Adds the items Low and Medium, so the default given by name can show as an item.
		other.ask("UPDATE,ALLFIELDLIST," + id + ",-1,Low,0,null,null,0,-1,Medium,1,null,null,0");
		boolean shown = false;
		// Polls up to 50 times, 200 ms apart, until the admin's field list has Severity and its
		// editor's combo shows Medium.
		for (int i = 0; i < 50 && !shown; i++, Thread.sleep(200))
		{
		    FieldObject severity = admin.getUtils().getFieldObjects(admin, -1).stream().filter(f -> id.equals("" + f.getId())).findFirst().orElse(null);
		    shown = severity != null && find(new EditFieldPanel(items, new JPanel(), severity, admin),
						     c -> c instanceof JComboBox && "Medium".equals(String.valueOf(((JComboBox<?>)c).getSelectedItem()))) != null;
		}
		assertTrue(shown);
		// a text field of its own offers to be a file name
		FieldObject contact = admin.getUtils().getFieldObjects(admin, -1).stream().filter(f -> "Contact".equals(f.getFieldName())).findFirst().get();
		assertTrue(choice(new EditFieldPanel(items, new JPanel(), contact, admin), texts.getString("Represents_file_name_(which_will_be_copied_to_PhDT_server)")));
	    }
	    finally
	    {
		s_answering = false;
	    }
	    done(admin);
	}
    }

    /**
     * Whether a field editor shows the check box of this text.
     */
    static boolean choice(EditFieldPanel editor, String text)
    {
	Component box = find(editor, c -> c instanceof JCheckBox && text.equals(((JCheckBox)c).getText()));
	// The check box may exist while its panel is hidden, so the parent's visibility decides the
	// result.
	return box != null && box.getParent().isVisible();
    }

    @Test
    public void aFieldAddedElsewhereReachesAnOpenClient() throws Exception
    {
	ServerTestHelper.startServer();
	try (Client admin = new Client(ServerTestHelper.s_port))
	{
	    newDatabase(admin, "clientdb");
	    PhDTClientMain client = client("clientdb", "Watcher");
	    int before = client.getUtils().getFieldObjects(client, -1).size();
	    int added = StructureTest.field(admin, "Added", 2, false);
	    // laid out for the user's group on the Defect type, where a value typed in it is saved
	    admin.ask("UPDATE,GROUPFIELD,1,1," + added + ",2,0,20,0");
	    admin.ask("UPDATE,FIELDTYPE,1," + added + ",true");
	    admin.ask("UPDATE,VIEWS");
	    int after = before;
	    // Polls up to 50 times, 200 ms apart, until the client's field count changes.
	    for (int i = 0; i < 50 && after == before; i++, Thread.sleep(200))
		after = client.getUtils().getFieldObjects(client, -1).size();
	    assertEquals(before + 1, after);
	    DefectDetail form = new DefectDetail(client, -1, false);
	    Component label = find(form, c -> c instanceof JLabel && "Added".equals(((JLabel)c).getText()));
	    ((JTextField)next(label.getParent(), "Added").get(0)).setText("typed later");
	    SwingUtilities.invokeAndWait(() -> button(form, "Save_and_close").doClick());
	    // START plus the defect saved with the typed value.
	    assertEquals(2, admin.ask("LIST,DEFECTS,id" + added + ",=,typed%20later").size());
	    done(client);
	}
    }

    @Test
    public void adminCreatesTheDemoDatabaseThatAlexLogsOnTo() throws Exception
    {
	demo();
	try (Client alex = new Client(ServerTestHelper.s_port))
	{
	    assertEquals(Arrays.asList("LOGON,OK"), alex.logon("demo", "Alex", "password"));
	    ArrayList<String> users = alex.ask("LIST,USERS");
	    assertEquals(Arrays.asList("START", "1,Admin,Administrator,1,,true,-1", "2,Alex,Alex,1,,true,-1",
				       "3,Robin,Robin,1,,true,-1", "4,Tester,A%20tester,2,,true,-1"), users);
	    assertEquals(Arrays.asList("START", "1,Defect,0,0,null,null", "2,Comment,1,0,null,null"), alex.ask("LIST,FIELDLIST,3"));
	    assertEquals(Arrays.asList("START", "1,Administrator,true,true", "2,Testers,false,false"), alex.ask("LIST,GROUPS"));
	    // Sixteen fields plus the START line.
	    assertEquals(17, alex.ask("LIST,FIELDS,-1").size());
	    assertEquals(Arrays.asList("START", "1,Fix%20Details"), alex.ask("GET,REPEATINGGROUPS"));
	}
    }
}
