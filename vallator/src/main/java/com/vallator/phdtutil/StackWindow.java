/*
 * Acts as an uncaught-exception handler for threads: each reported Throwable is traced through
 * PhTrace on the event thread. When showing is allowed and PhTrace echoes to stderr, the stack
 * trace is also shown in a read-only text area in this window.
 */
package com.vallator.phdtutil;

import java.awt.EventQueue;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class StackWindow extends JFrame implements Thread.UncaughtExceptionHandler
{
    private JTextArea textArea;
    private int reportCount = 0;
    /**
     * This is false unless the four-argument constructor passes true.
     */
    boolean m_canShow = false;

    public StackWindow(String title, int width, int height)
    {
    	super(title);
    	init(width, height, false);
    }

    public StackWindow(String title, int width, int height, boolean canShow)
    {
    	super(title);
    	init(width, height, canShow);
    }
    
    private void init(int width, int height, boolean canShow)
    {
        setSize(width, height);
        textArea = new JTextArea();
        JScrollPane pane = new JScrollPane(textArea);
        textArea.setEditable(false);
        getContentPane().add(pane);
        m_canShow = canShow;
    }


    public void uncaughtException(Thread t, Throwable e)
    {
    	addStackInfo(e);
    }
    
    public void addStackInfo(final Throwable t)
    {
        // Work is queued onto the event thread so that reportCount and the Swing components are
        // touched only there, even when the exception arises on another thread.
        EventQueue.invokeLater(new Runnable()
        {
        	public void run()
        	{
        		if (t instanceof Exception)
        		{
        			PhTrace.trace((Exception)t);
        		}
        		else
        		{
        			PhTrace.trace(t);
        		}
        		reportCount++;
        		// reportCount is incremented first, so it is 1 on the first report and 2 on the
        		// second, and the third fails the check; at most two reports are shown, while
        		// every report is still traced.
        		if (m_canShow && PhTrace.echoToStderr() && reportCount < 3)
        		{
        			setVisible(true);
        			toFront();
        			StringWriter sw = new StringWriter();
        			PrintWriter out = new PrintWriter(sw);
        			t.printStackTrace(out);
        			textArea.setText("Exception found in PhDT: please copy and paste the contents of this window and email to\nhelpdesk@vendor.example\n\n");
        			textArea.append(sw.toString());
        		}
        	}
        });
    }
}
