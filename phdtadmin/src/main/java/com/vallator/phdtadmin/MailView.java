package com.vallator.phdtadmin;

import com.vallator.phdtutil.PhDTFrame;
import com.vallator.phdtutil.PhDTInternalFrame;
import com.vallator.phdtutil.PhDTUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Scanner;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * A view of the mail queue
 */
class MailView extends PhDTInternalFrame
{
	// the offsets for the mail view window
	static final int xOffset = 30;
	static final int yOffset = 30;

	// reference to the main frame
	PhDTFrame m_main;
	// the mail list
	JTable m_mailList;
	// the table model
	MailTableModel m_mailTableModel;

	// constructor
	public MailView ( PhDTFrame main )
	{
		super ( ResourceBundle.getBundle ( "com/vallator/phdtutil/TextResources" ).getString ( "Mail_Queue" ), true, true, true, true );
		m_main = main;
		setLayout ( new BorderLayout () );
		// set up icon
		setFrameIcon ( PhDTUtil.createImageIcon ( "Resources/images/32x32/Envelope.gif", ResourceBundle.getBundle ( "com/vallator/phdtutil/TextResources" ).getString ( "Mail_Queue" ) ) );
		setName ( "MAIL_VIEW" );

		// init components
		initCenter ( -1 );
		// initCenter queries the server straight away, so opening this view fetches the queue. If
		// the query fails, the table stays empty.
		initBottom ();
		initTop ();
	}

	/**
	 * Get the reference to the main window
	 *
	 * @return the main window
	 */
	public PhDTFrame getMain ()
	{
		return m_main;
	}

	/**
	 * Get the selected mail id
	 *
	 * @return the selected mail id
	 */
	public int getSelectedMailId ()
	{
		if ( m_mailList != null ) {
			if ( m_mailList.getSelectedRow () >= 0 ) {
				// Column 2 is not counted by getColumnCount, so it is never displayed, but
				// getValueAt still serves it. No row sorter is set, so the selected view row is
				// the model row.
				Object o = m_mailTableModel.getValueAt ( m_mailList.getSelectedRow (), 2 );
				if ( o instanceof Integer ) {
					return ( ( Integer ) o ).intValue ();
				}
			}
		}
		// none
		return -1;
	}

	/**
	 * Initialise the central area
	 *
	 * @param max not used
	 */
	void initCenter ( int max )
	{
		// set up a table model to show all the mail
		m_mailTableModel = new MailTableModel ();
		// perform the update
		updateCenter ();
		// the table
		m_mailList = new JTable ( m_mailTableModel );

		// embed the result in a scroller
		add ( new JScrollPane ( m_mailList ), BorderLayout.CENTER );
	}

	/**
	 * Update the central area
	 */
	protected void updateCenter ()
	{
		// clear all mail
		m_mailTableModel.clearMail ();
		// Clears the model, then reads reply lines until "END". After the discarded first line,
		// each line is "id,recipient[,subject]". The id must be numeric, or nextInt throws.
		try {
			// send the query
			long txId = m_main.sendToServer ( "MAILQUEUE,GET" );

			// the first line is discarded
			String in = m_main.readFromServer ( txId );

			in = m_main.readFromServer ( txId );
			// till end
			while ( !in.equals ( "END" ) ) {
				// get details
				Scanner inScanner = new Scanner ( in ).useDelimiter ( "," );
				// get the id
				int id = inScanner.nextInt ();
				// who it's going to
				String to = inScanner.next ();
				// add any other parameters
				String subject = "";
				// The subject is optional; a line with only id and recipient shows an empty
				// subject.
				if ( inScanner.hasNext () ) {
					// the subject
					subject = inScanner.next ();
				}
				// add details to model
				m_mailTableModel.addMailObject ( new MailInfoObject ( to, subject, id ) );
				// get next line
				in = m_main.readFromServer ( txId );
			}

			// update table structure
			m_mailTableModel.fireTableStructureChanged ();
		} catch ( IOException ioe ) {}
	}

	/**
	 * Initialise the bottom
	 */
	protected void initBottom ()
	{
		// hold the buttons together
		JPanel bottomPanel = new JPanel ();

		// clear the queue
		JButton clearButton = new JButton ( new ClearMailAction ( this ) );
		bottomPanel.add ( clearButton );

		// refresh the queue
		JButton refreshButton = new JButton ( new AbstractAction ()
			{
				// The enclosing view is held so the refresh re-runs the same query and repaints
				// this table.
				MailView m_view = MailView.this;

				public void actionPerformed ( ActionEvent e )
				{
					m_view.updateCenter ();
				}
			}
		);
		refreshButton.setText ( ResourceBundle.getBundle ( "com/vallator/phdtutil/TextResources" ).getString ( "Refresh" ) );
		bottomPanel.add ( refreshButton );

		// close the view
		JButton cancelButton = new JButton ( new AbstractAction ()
			{
				MailView m_view = MailView.this;

				public void actionPerformed ( ActionEvent e )
				{
					try {
						// A vetoed close is ignored, which leaves the view open.
						m_view.setClosed ( true );
					} catch ( PropertyVetoException pve ) {}
				}
			}
		);
		cancelButton.setText ( ResourceBundle.getBundle ( "com/vallator/phdtutil/TextResources" ).getString ( "Cancel" ) );
		bottomPanel.add ( cancelButton );

		add ( bottomPanel, BorderLayout.SOUTH );
	}

	/**
	 * Initialise the top
	 */
	void initTop ()
	{
		// the top panel
		JPanel topPanel = new JPanel ();

		topPanel.add ( new JLabel ( ResourceBundle.getBundle ( "com/vallator/phdtutil/TextResources" ).getString ( "Outgoing_mail_queue" ) ) );

		add ( topPanel, BorderLayout.NORTH );
	}

	/**
	 * An action to clear the mail queue by sending a clear command to the server
	 */
	class ClearMailAction extends AbstractAction
	{
		MailView m_view;

		public ClearMailAction ( MailView view )
		{
			super ( ResourceBundle.getBundle ( "com/vallator/phdtutil/TextResources" ).getString ( "Clear_queue" ) );
			m_view = view;
		}

		public void actionPerformed ( ActionEvent e )
		{
			try {
				long txId = m_view.getMain ().sendToServer ( "MAILQUEUE,CLEAR" );
				// Drains the replies up to the one starting with "END", so the GET in updateCenter
				// reads only its own lines.
				while ( !m_view.getMain ().readFromServer ( txId ).startsWith ( "END" ) ) {}
			} catch ( IOException ioe ) {}
			// update the center
			m_view.updateCenter ();
		}
	}

	/**
	 * An object handling the information about mail to be sent
	 */
	class MailInfoObject
	{
		// who it's to
		String m_to;
		// the subject
		String m_subject;
		// the mail id
		int m_id;

		// constructor
		public MailInfoObject ( String to, String subject, int id )
		{
			m_to = to;
			m_subject = subject;
			m_id = id;
		}
	}

	/**
	 * The model for the mail table
	 */
	class MailTableModel extends AbstractTableModel
	{
		ArrayList<MailInfoObject> m_mailInfo = new ArrayList<MailInfoObject> ();

		// blank constructor
		public MailTableModel ()
		{
		}

		public void clearMail ()
		{
			m_mailInfo.clear ();
		}

		public void addMailObject ( MailInfoObject obj )
		{
			m_mailInfo.add ( obj );
		}

		/**
		 * Get the column name from a number
		 */
	 	public String getColumnName ( int column )
		{
			// Any column other than 0 or 1 gets an empty heading.
			switch ( column ) {
			case 0:
				return ResourceBundle.getBundle ( "com/vallator/phdtutil/TextResources" ).getString ( "To" );
			case 1:
				return ResourceBundle.getBundle ( "com/vallator/phdtutil/TextResources" ).getString ( "Subject" );
			}
			return "";
		}

		/**
		 * @return the column count
		 */
		public int getColumnCount ()
		{
			// recipient and subject
			return 2;
		}

		/**
		 * @return the current row count
		 */
		public int getRowCount ()
		{
			return m_mailInfo.size ();
		}
		
		/**
		 * Get the object in the specified cell
		 *
		 * @param row the row
		 * @param col the column
		 * @return the value
		 */
		public Object getValueAt ( int row, int col )
		{
			// An out-of-range row, or a column of 3 or more, returns "" rather than throwing.
			if ( ( row < m_mailInfo.size () ) &&
				( col < 3 ) ) {
				// get the object
				MailInfoObject obj = m_mailInfo.get ( row );
				switch ( col ) {
				case 0:
					return obj.m_to;
				case 1:
					return obj.m_subject;
				case 2:
					// hidden column holding the mail id
					return Integer.valueOf ( obj.m_id );
				}
			}

			return "";
		}
	}
}
