/*
 * A modal dialog shows a heading, a running count of found items and an indeterminate progress bar
 * while a ProgressTask runs, with a single Cancel button. Progress events from the task are moved
 * onto the event thread. There they either refresh the count or, once the task reports it is done,
 * notify the owning view and hide the dialog. After the modal setVisible returns, callers read
 * normalExit to tell a finished task from a Cancel.
 */
package com.vallator.phdtutil;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ProgressDialog extends JDialog 
		implements ProgressListener, ActionListener
{
    
    JProgressBar m_progressBar;
    JLabel m_heading;
    JLabel m_progress;
    String m_progressText;
    private JOptionPane optionPane;
    private String btnString1 = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Cancel");
    ProgressTask m_task;
    /**
     * Only completion sets this; Cancel leaves it false.
     */
    boolean m_normalExit = false;
    PhDTInternalFrame m_view;
    
    public ProgressDialog(Frame aFrame, PhDTInternalFrame view, String title, String heading, String progress, ProgressTask task) {
	super(aFrame, true);
	m_task = task;
	m_view = view;
	
	init(aFrame, title, heading, progress);
	this.pack();
        if (view != null) {
            setLocationRelativeTo(view);
        } else {
            setLocationRelativeTo(aFrame);
        }
    }
    
    /**
     * Cancel only hides the dialog; it does not call stop on the task.
     */
    @Override
    public void actionPerformed(ActionEvent ev) {
	this.setVisible(false);
    }
    
    @Override
    public void progressMade(ProgressEvent event)
    {
        // Events can come from the task's worker, so every Swing change is posted through
        // invokeLater.
        final Runnable doUpdate = new Runnable() {
	    public void run() {
		if (m_task.isDone()) {
		    if (m_view != null) {
			m_view.progressTaskFinished();
		    }
		    m_normalExit = true;
		    setVisible(false);
		} else {
		    // m_progressText is a MessageFormat pattern whose {0} becomes the number of strings
		    // collected so far; for example, the pattern "Found {0}" with 12 results reads "Found
		    // 12".
		    m_progress.setText(MessageFormat.format(m_progressText,
			    new Object[]{m_task.getFound()}));
		}
	    }
	};
	SwingUtilities.invokeLater(doUpdate);
    }
    
    public boolean normalExit() {
	return m_normalExit;
    }
    
    private void init(Frame aFrame, String title, String heading, String progress) { 
	setTitle(title);
	
	m_heading = new JLabel(heading);
	m_progressText = progress;
	m_progress = new JLabel(MessageFormat.format(m_progressText,
	    new Object[]{new Integer(m_task.getFound())}));
	
        JProgressBar m_progressBar = new JProgressBar();

	m_progressBar.setIndeterminate(true);
	
	Object[] array = {m_heading, m_progress, m_progressBar};
	
        //Create an array specifying the number of dialog buttons
        //and their text.
        JButton b = new JButton(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Cancel"));
        b.addActionListener(this);
        // Because the JButton itself is the only option, the pane adds no buttons of its own, and
        // a click goes to actionPerformed instead of setting the pane's value.
        Object[] options = {b};

	optionPane = new JOptionPane(array,
			JOptionPane.QUESTION_MESSAGE,
			JOptionPane.OK_CANCEL_OPTION,
			null,
			options);
	
	setContentPane(optionPane);
    }

}
