package com.vallator.phdtutil;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a worker thread, then finished() on the event dispatching thread.
 */
public abstract class SwingWorker
{
    public abstract Object construct();

    public void finished()
    {
    }

    public void start()
    {
	new Thread(new Runnable() {
	    public void run()
	    {
		// The result of construct() is discarded; if it throws, finished() is never queued.
		construct();
		SwingUtilities.invokeLater(new Runnable() {
		    public void run()
		    {
			finished();
		    }
		});
	    }
	}).start();
    }
}
