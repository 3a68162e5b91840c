/*
 * An event queue that times each event whose source lies in a window. A timer task set for the
 * delay puts up the wait cursor if dispatch is still running when it fires. The finally block then
 * cancels the task and clears the cursor only if the task ran.
 */
package com.vallator.phdtutil;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

/**
 * Shows the wait cursor on a window while one event takes longer than the delay to dispatch.
 */
public class WaitCursorEventQueue extends EventQueue
{
    private int m_delay;
    /**
     * A daemon thread, so it does not keep the program alive, and one timer serves every dispatch.
     */
    private Timer m_timer = new Timer("WaitCursor", true);

    public WaitCursorEventQueue(int delay)
    {
	m_delay = delay;
    }

    protected void dispatchEvent(AWTEvent event)
    {
	Object source = event.getSource();
	final Window window = source instanceof Component ? SwingUtilities.getWindowAncestor((Component)source) : null;
	if(window == null)
	{
	    // Events whose source has no window ancestor are dispatched without timing.
	    super.dispatchEvent(event);
	    return;
	}
	// A one-element array, because the anonymous task can only capture final locals and still has
	// to report back that it fired.
	final boolean[] waiting = {false};
	TimerTask task = new TimerTask() {
	    public void run()
	    {
		waiting[0] = true;
		window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    }
	};
	// With a delay of 500, any event handled within 500 ms never changes the cursor.
	m_timer.schedule(task, m_delay);
	try
	{
	    super.dispatchEvent(event);
	}
	finally
	{
	    task.cancel();
	    // A null cursor makes the window fall back to the cursor inherited from its parent.
	    if(waiting[0])
		window.setCursor(null);
	}
    }
}
