package com.vallator.phdtclient;

import com.vallator.phdtutil.PhTrace;
import com.vallator.phdtutil.PrintAction;
import com.vallator.phdtutil.PrintOptionsDialog;
import com.vallator.phdtutil.PrintPreview;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;

/**
 * Provides printing action
 */
class PrintHistoryAction extends PrintAction
{
	HistoryView m_historyView;
	PrintOptionsDialog m_printOptions;

	/**
	 * Constructor
	 * @param historyView
	 * The history view to base the action upon
	 */
	public PrintHistoryAction(HistoryView historyView)
	{
		// Construct the action and name
		putValue(
			AbstractAction.NAME, 
			ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Print_preview"));
		
		// Note the history view
		m_historyView = historyView;
	}
	
	/**
	 * Called when the action is to be performed
	 * @param e
	 * The associated details of the action
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Set the mode up, and initialise comment option.
		try
		{
			// A new dialog is built on each run, so options chosen in an earlier run never carry
			// over.
			m_printOptions = new PrintOptionsDialog(null, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Print_Options"));
			m_printOptions.setType(PrintOptionsDialog.OptionsType.PreviewOptions);
			m_printOptions.setVisible(true);
			
			// See if we should do anything or not
			if (!m_printOptions.actionIt)
			{
				// Returning here leaves the history view untouched, since startPrinting has not
				// yet been called.
				return;
			}

			// Tell the history view to get all of the extra information ready for printing.
			m_historyView.startPrinting(m_printOptions.printAll());

			// The preview is built on its own thread so actionPerformed returns at once. That
			// thread reads m_historyView and m_printOptions when it runs.
			Thread runner =
				new Thread()
				{
					/**
					 * Method called to start the run.
					 */
					@Override
					public void run()
					{
						new PrintPreview(
							// Argument 1
							m_historyView.getTable().getPhPrintable(m_printOptions.getMode(), 
								// Argument 2
								new MessageFormat(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Header_{0}")),
								// Argument 3
								new MessageFormat(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Footer_{0}"))
							),
							// Argument 4, which is the suffix
							"_preview");
					}
				};
			// Exceptions thrown inside the runner occur on that thread and are not caught by the
			// handler below.
			runner.start();
		}
		catch (Exception ex)
		{
			// Definitely shouldn't get here
			PhTrace.trace(ex, "Oops");
		}
	}
}
