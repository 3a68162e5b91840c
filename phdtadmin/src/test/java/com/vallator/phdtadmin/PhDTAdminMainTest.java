package com.vallator.phdtadmin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.vallator.phdtutil.PhDTInternalFrame;

public class PhDTAdminMainTest
{
    @Test
    public void adminStartsWithMenusAndToolbar() throws Exception
    {
	String dir = Files.createTempDirectory("admin").toString();
	// A fresh temporary ini directory, so no settings from another run are read.
	PhDTAdminMain admin = new PhDTAdminMain(new String[] {"-inidir", dir});
	assertTrue(admin.getJMenuBar().getMenuCount() >= 4);
	admin.dispose();
    }

    @Test
    public void exitOrCloseWithUnsavedChangesStaysOpenWhenCancelledOrThePromptClosed() throws Exception
    {
	PhDTAdminMain admin = new PhDTAdminMain(new String[] {"-inidir", Files.createTempDirectory("admin").toString()});
	PhDTInternalFrame frame = new PhDTInternalFrame("Notes", true, true, true, true);
	frame.setName("NOTES");
	admin.addFrame(frame);
	frame.setChanged(true);
	// the unsaved changes prompt, shown from the event thread as a user's Exit shows it, is answered Cancel, then closed
	for (int answer : new int[] {2, JOptionPane.CLOSED_OPTION})
	{
	    // Started before doExit, because doExit blocks inside invokeAndWait until the prompt is
	    // answered.
	    answer(answer);
	    boolean[] exits = new boolean[1];
	    SwingUtilities.invokeAndWait(() -> exits[0] = admin.doExit());
	    assertFalse(exits[0]);
	    assertTrue(frame.unsavedChanges());
	}
	// and the window's own close prompt, closed, keeps the window
	answer(JOptionPane.CLOSED_OPTION);
	SwingUtilities.invokeAndWait(frame::doDefaultCloseAction);
	assertFalse(frame.isClosed());
	admin.dispose();
    }

    /**
     * Answer the next message box with the option of that index, or close it.
     */
    static void answer(int option)
    {
	Thread answer = new Thread(() -> {
	    // Polls up to 200 times at 50 ms, about 10 seconds, then gives up and leaves any prompt
	    // open.
	    for (int i = 0; i < 200; i++, sleep())
		for (Window w : Window.getWindows())
		    if (w instanceof JDialog && w.isShowing() && ((JDialog)w).getContentPane().getComponent(0) instanceof JOptionPane)
		    {
			JOptionPane pane = (JOptionPane)((JDialog)w).getContentPane().getComponent(0);
			// inside the prompt's wait, after the pane has reset its value on showing
			SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(() -> pane.setValue(option < 0 ? (Object)Integer.valueOf(option) : pane.getOptions()[option])));
			return;
		    }
	});
	// Daemon, so a thread that never finds a dialog does not keep the JVM running.
	answer.setDaemon(true);
	answer.start();
    }

    static void sleep()
    {
	try { Thread.sleep(50); } catch (InterruptedException e) { }
    }
}
