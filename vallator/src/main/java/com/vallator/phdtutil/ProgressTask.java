/*
 * Sends one request to the server on a SwingWorker, gathers the reply lines and tells the
 * registered ProgressListeners as it goes. go() starts the worker. Its construct resets the
 * counters and creates ActualTask, whose constructor does the whole exchange: it sends the task
 * text, then polls for lines until END, a read failure or stop(). The worker's finished marks the
 * task totallyDone, which isDone reports, and fires one last event unless it was cancelled.
 * getResults returns the collected lines and getFound counts them.
 */
package com.vallator.phdtutil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

// This class is observable and observers get ProgressEvent events
public class ProgressTask {

    private List<ProgressListener> progressListeners =
		    new LinkedList<ProgressListener>();
    private int lengthOfTask;
    private int current = 0;
    private boolean done = false;
    private boolean canceled = false;
    private String statMessage;
    private String m_task;
    private PhDTFrame m_main;
    long txId;
    boolean totallyDone = false;
    ArrayList<String> inStrs = new ArrayList<String>();
    boolean m_reportNoResults = false;

    public ProgressTask(PhDTFrame main, String task) {
	// Fixed at 2000; nothing shown changes it.
	lengthOfTask = 2 * 1000;
	m_main = main;
	m_task = task;
    }
    
    public void setReportNoResults(boolean tf) {
	m_reportNoResults = tf;
    }
    
    public boolean getReportNoResults() {
	return m_reportNoResults;
    }
    
    public void addProgressListener(ProgressListener listener)
    {
	progressListeners.add(listener);
    }

    public void removeProgressListener(ProgressListener listener)
    {
	progressListeners.remove(listener);
    }

    protected void fireProgressMade(int dataChunk)
    {
	// construct the event object
	ProgressEvent event = new ProgressEvent(dataChunk);

	Iterator<ProgressListener> listeners =
		    progressListeners.iterator();

	// notify all listeners
	while (listeners.hasNext())
	{
	    ProgressListener next = listeners.next();
	    next.progressMade(event);
	}
    }
    
    public ArrayList<String> getResults() {
	return inStrs;
    }

    // Called to start the task.
    public void go() {
	final SwingWorker worker = new SwingWorker() {

	    public Object construct() {
		// These are reset at the start of each run.
		current = 0;
		done = false;
		canceled = false;
		statMessage = null;
		return new ActualTask();
	    }
	    
	    public void incCurrent() {
		current++;
	    }

	    public void finished() {
		// mark the task finished and notify listeners unless cancelled
		totallyDone = true;
		// After stop(), no final event is fired, but totallyDone is still set.
		if (!canceled) {
		    current++;
		    fireProgressMade(current);
		}
	    }
	};
	worker.start();
    }

    /**
     * @return the length of the task
     **/
    public int getLengthOfTask() {
	return lengthOfTask;
    }

    /**
     * @return the current amount of work done
     **/
    public int getCurrent() {
	return current;
    }

    public int getFound() {
	if (inStrs == null) {
	    return 0;
	}
	return inStrs.size();
    }

    /**
     * Requests cancellation by setting our canceled flag.
     **/
    public void stop() {
	canceled = true;
	statMessage = null;
    }

    /**
     * @return true if finished
     **/
    public boolean isDone() {
	// This reports totallyDone, which is set by finished, an ERROR line or a read failure; the END
	// line alone does not set it.
	return totallyDone;
    }

    /**
     * @return the most recent status message
     **/
    public String getMessage() {
	return statMessage;
    }

    class ActualTask {
	
	ActualTask()
	{
	    boolean collect = false;
	    try {
		txId = m_main.sendToServer(m_task);
	    } catch (IOException ioe) {
		// A failed send sets done, so the loop is skipped.
		done = true;
	    }
	    while (!canceled && !done) {
		try {
		    // Each pass sleeps 1 ms and fires an event, even when no line arrived, so listeners
		    // get a steady stream of ticks.
		    Thread.sleep(1);
		    current++;
		    fireProgressMade(current);
		    try {
			String in = m_main.readFromServer(txId, 100);
			// A null reply means nothing arrived on this pass; poll again.
			if (in == null) {
			    continue;
			}
			// Only lines after START are kept, up to END. ERROR sets totallyDone but does not end
			// the loop, which still waits for END, a failure or stop().
			if (in.startsWith("START")) {
			    collect = true;
			} else if (in.startsWith("ERROR")) {
			    totallyDone = true;
			} else if (in.equals("END")) {
			    done = true;
			} else if (collect) {
			    inStrs.add(in);
			}
		    } catch (IOException ioe) {
			// A read failure ends the loop and marks the task finished.
			totallyDone = true;
			done = true;
		    }
		} catch (InterruptedException e) {
		    PhTrace.trace("ActualTask_interrupted");
		}
	    }
	}
    }
}
