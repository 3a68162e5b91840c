/*
 * Asks for preview options and, if the user confirms, builds a print preview of the summary table
 * on a new thread, wrapped in startPrinting and stopPrinting on the view.
 */
package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.SwingUtilities;

class PrintSummaryAction extends PrintAction {
   
    SummaryView m_summaryView;
    PrintOptionsDialog m_printOptions;

    public PrintSummaryAction(SummaryView summaryView) {
        putValue(Action.NAME, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Print_preview"));
        m_summaryView = summaryView;
    }

    public void actionPerformed(ActionEvent e) {

        try {
            // Each click makes a new dialog and switches it to Preview and Cancel; setVisible
            // blocks until the user answers.
            m_printOptions = new PrintOptionsDialog(null, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Print_Options"));
	    m_printOptions.setType(PrintOptionsDialog.OptionsType.PreviewOptions);
            m_printOptions.setVisible(true);

	    // This is false after Cancel or after closing the window.
	    if (!m_printOptions.actionIt) {
		return;
	    }

	    m_summaryView.startPrinting(m_printOptions.printAll());
    
        // The preview is built on this thread, and stopPrinting is queued back on the event thread
        // after the PrintPreview constructor returns.
        Thread runner = new Thread() {
            @Override
            public void run() {
                new PrintPreview(m_summaryView.getTable().getPhPrintable(m_printOptions.getMode(), new MessageFormat(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Header_{0}")), new MessageFormat(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Footer_{0}"))), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("_preview"));
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        m_summaryView.stopPrinting();
                    }
                });
            }
        };

        runner.start();

	} catch (Exception ex) {
	    PhTrace.trace(ex);
	}
    }

}
