/*
 * JUnit tests that start the client with a fresh temporary ini directory and check its menus, a
 * failed connection and the reopening of internal frames. closeNextMessage runs on a helper thread
 * and polls the open windows for a showing dialog that holds a JOptionPane. It hides that dialog
 * on the event thread and hands back the message, so a test can drive code that blocks inside a
 * modal box. Each test disposes its client at the end.
 */
package com.vallator.phdtclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.vallator.phdtutil.PhDTFrame;
import com.vallator.phdtutil.PhDTInternalFrame;

public class PhDTClientMainTest
{
    /**
     * Close the next modal message box and return its message. The box is to be shown from the event thread, as
     * the program shows it when a user clicks: the closing then comes inside the box's wait.
     */
    public static String closeNextMessage() throws Exception
    {
	// 200 passes with a 50 ms sleep allow about ten seconds before it gives up and returns null.
	for (int i = 0; i < 200; i++)
	{
	    for (Window w : Window.getWindows())
	    {
		JOptionPane pane = w instanceof JDialog && w.isShowing() ? findPane(((JDialog)w).getContentPane()) : null;
		if (pane != null)
		{
		    // Hiding the dialog ends the modal wait on the event thread, while the message is read
		    // here at once.
		    SwingUtilities.invokeLater(() -> w.setVisible(false));
		    return String.valueOf(pane.getMessage());
		}
	    }
	    Thread.sleep(50);
	}
	return null;
    }

    /**
     * A depth-first search through the container tree that returns the first JOptionPane found, or
     * null if there is none.
     */
    static JOptionPane findPane(Container c)
    {
	if (c instanceof JOptionPane)
	    return (JOptionPane)c;
	for (Component child : c.getComponents())
	{
	    JOptionPane pane = child instanceof Container ? findPane((Container)child) : null;
	    if (pane != null)
		return pane;
	}
	return null;
    }

    @Test
    public void clientStartsWithMenusToolbarAndHelp() throws Exception
    {
	String dir = Files.createTempDirectory("client").toString();
	PhDTClientMain client = new PhDTClientMain(new String[] {"-inidir", dir});
	assertTrue(client.getJMenuBar().getMenuCount() >= 5);
	assertNotNull(client.getContextHelpAction());
	client.dispose();
    }

    @Test
    public void connectingToNoServerWarnsAndCarriesOn() throws Exception
    {
	int port;
	// Binding port 0 and then closing the socket yields a port that was free a moment ago, so
	// connecting to it is refused.
	try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
	String dir = Files.createTempDirectory("client").toString();
	PhDTClientMain client = new PhDTClientMain(new String[] {"-inidir", dir});
	client.setProperty(PhDTFrame.LAST_SERVER_NAME, "localhost");
	client.setProperty(PhDTFrame.LAST_PORT_NUMBER, "" + port);
	client.setProperty(PhDTFrame.AUTO_LOGON, "TRUE");
	String[] message = new String[1];
	// The closer starts first because askConnection blocks on the event thread inside the warning
	// box. Exceptions are swallowed, so a missed box shows up as a null message and fails the
	// equality check.
	Thread closer = new Thread(() -> { try { message[0] = closeNextMessage(); } catch (Exception e) { } });
	closer.start();
	boolean[] connected = new boolean[1];
	SwingUtilities.invokeAndWait(() -> connected[0] = client.askConnection(PhDTFrame.LogonType.JustServer, true));
	closer.join();
	assertFalse(connected[0]);
	assertEquals("Cannot connect to PhDT server", message[0]);
	// After the failed attempt the client reports that it is not attached.
	assertEquals(PhDTFrame.LogonType.NoAttached, client.getLogonStatus());
	client.dispose();
    }

    @Test
    public void aWindowReopensWhereAndHowItWasClosedAndTheWindowMenuListsIt() throws Exception
    {
	PhDTClientMain client = new PhDTClientMain(new String[] {"-inidir", Files.createTempDirectory("client").toString()});
	client.setVisible(true);
	PhDTInternalFrame frame = new PhDTInternalFrame("Notes", true, true, true, true);
	frame.setName("NOTES");
	client.addFrame(frame);
	frame.setVisible(true);
	frame.setSelected(true);
	// Once the frame is selected, the last item of the Window menu carries its title.
	assertEquals("Notes", client.m_windowMenu.getItem(client.m_windowMenu.getItemCount() - 1).getText());
	frame.setBounds(40, 50, 320, 200);
	// The frame is iconified and then closed, so the reopened frame must bring back both its
	// bounds and its icon state.
	frame.setIcon(true);
	frame.setClosed(true);
	// The new frame has the same title and name as the one just closed.
	PhDTInternalFrame again = new PhDTInternalFrame("Notes", true, true, true, true);
	again.setName("NOTES");
	client.addFrame(again);
	assertEquals(new Rectangle(40, 50, 320, 200), again.getBounds());
	assertTrue(again.isIcon());
	client.dispose();
    }
}
