package com.vallator.phdtutil;

import java.util.TimerTask;

/**
 * Run daily by PhTrace: rolls the trace file over.
 */
class TraceHandlerTask extends TimerTask
{
    /**
     * Runs on the Timer's own thread, not on the thread that scheduled it.
     */
    public void run()
    {
	PhTrace.reinitTrace();
    }
}
