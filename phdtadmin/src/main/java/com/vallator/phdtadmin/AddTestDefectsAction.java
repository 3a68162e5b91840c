package com.vallator.phdtadmin;

import com.vallator.phdtutil.CustomDialog;
import com.vallator.phdtutil.FieldListObject;
import com.vallator.phdtutil.FieldObject;
import com.vallator.phdtutil.PhDTFrame;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Action called to add test defects
 */
class AddTestDefectsAction extends AbstractAction
{
	/**
	 * A reference to the main frame class
	 */
	PhDTFrame m_main;

	// constructor
	public AddTestDefectsAction ( PhDTFrame main )
	{
		super ( ResourceBundle.getBundle ( "com/vallator/phdtutil/TextResources" ).getString ( "Add_test_defects" ) );

		m_main = main;
	}

	/**
	 * Asks how many defects to make, sends one CREATE,DEFECT command per defect, then reports the
	 * timing. Each command is answered before the next is sent.
	 */
	public void actionPerformed ( ActionEvent e )
	{
		// ask how many to create
		CustomDialog dialog = new CustomDialog ( m_main,
			ResourceBundle.getBundle ( "com/vallator/phdtutil/TextResources" ).getString ( "Number_to_create" ),
			ResourceBundle.getBundle ( "com/vallator/phdtutil/TextResources" ).getString ( "Number_to_create" ),
			"100", ResourceBundle.getBundle ( "com/vallator/phdtutil/TextResources" ).getString ( "Add_defects" ),
			ResourceBundle.getBundle ( "com/vallator/phdtutil/TextResources" ).getString ( "Cancel" ) );
		dialog.setVisible ( true );

		// A null validated text means the dialog was cancelled, so nothing is created.
		if ( dialog.getValidatedText () == null ) {
			return;
		}

		// get the text
		int count = 100;
		try {
			// Non-numeric input keeps the default of 100. A zero or negative count skips the loop,
			// and the report then shows 0 for the averages.
			count = Integer.parseInt ( dialog.getValidatedText () );
		} catch ( NumberFormatException nfe ) { /* keep the default */ }

		// the defect types 
		ArrayList<Integer> defectTypes = new ArrayList<Integer> ();
		// get all the defect types to use
		Iterator<FieldListObject> it = m_main.getUtils ().getFieldListObjects ( m_main, 3 ).iterator ();
		while ( it.hasNext () ) {
			FieldListObject o = it.next ();
			defectTypes.add ( o.getId () );
		}

		// start the count
		Date startTime = new Date ();

		ArrayList<FieldObject> fields = m_main.getUtils ().getFieldObjects ( m_main, 1 );
		// create the defects
		for ( int i = 1; i <= count; i++ ) {
			// the fields string
			StringBuffer fieldStr = new StringBuffer ();
			// the initial defect type
			int type = 1;
			// add the fields in turn
			for ( FieldObject obj : fields ) {
				// Field 1 and any field type not matched below stay null and are left out of the
				// command.
				String addVal = null;
				// can't do project
				if ( obj.getId () != 1 ) {
					// summary is numbered
					if ( obj.getId () == 2 ) {
						addVal = ResourceBundle.getBundle ( "com/vallator/phdtutil/TextResources" ).getString ( "Summary_" ) + i;
					}
					// cycle through the defect types
					else if ( obj.getId () == 3 ) {
						// defectTypes must not be empty, because its size is the divisor. With
						// three types, i = 1, 2, 3 picks indexes 1, 2, 0.
						int t = i % defectTypes.size ();
						type = defectTypes.get ( t );
						addVal = Integer.toString ( type );
					}
					// severity is 1
					else if ( obj.getId () == 5 ) {
						addVal = "1";
					}
					// boolean
					else if ( obj.getType () == 7 ) {
						// change booleans
						boolean tf = ( i % 2 ) == 0;
						// field 14 is always false
						if ( obj.getId () == 14 ) {
							tf = false;
						}
						addVal = Boolean.toString ( tf );
					}
					// date and time
					else if ( obj.getType () == 5 ) {
						addVal = "now";
					}
					// textarea or mail address
					else if ( ( obj.getType () == 2 ) ||
						( obj.getType () == 3 ) ) {
						// mail addresses get a test address
						if ( obj.canMail () ) {
							addVal = "tester@mail.example";
						}
						// textareas are dummied up
						else {
							addVal = ResourceBundle.getBundle ( "com/vallator/phdtutil/TextResources" ).getString ( "example_text_" ) + i;
						}
					}
					// numbers
					else if ( ( obj.getType () == 9) ||
						( obj.getType () == 1 ) ) {
						addVal = Integer.toString ( i );
					}
					// dropdown or percent
					else if ( obj.getType () == 6 ||
						obj.getType () == 4 ) {
						addVal = "1";
					}
				}
				// add field to command
				if ( addVal != null ) {
					// The comma goes only between entries, giving e.g. "id2=...,id3=2,id5=1".
					if ( fieldStr.length () > 0 ) {
						fieldStr.append ( "," );
					}
					fieldStr.append ( "id" );
					fieldStr.append ( obj.getId () );
					fieldStr.append ( "=" );
					fieldStr.append ( addVal );
				}
			}
			// send the command
			try {
				// The type picked for field 3 also goes in the command header. If no field has id
				// 3, it stays 1.
				long txId = m_main.sendToServer ( "CREATE,DEFECT," + type + "," + fieldStr.toString () );
				m_main.gobbleResult ( txId );
			} catch ( IOException ioe ) {
				// The first comms failure ends the run. Defects already sent remain, and no timing
				// dialog is shown.
				m_main.commsFailed ( ioe );
				return;
			}
		}

		// finish the count
		Date endTime = new Date ();
		// get the elapsed time
		long startMillis = startTime.getTime ();
		long endMillis = endTime.getTime ();
		// work out difference in millis
		long difference = ( endMillis - startMillis );
		// work out difference in seconds
		long diffSec = difference / 1000L;

		// work out average time per defect in msec
		long avMsec = count > 0 ? difference / count : 0;
		// calculate the number of defects we can create in a second
		long perSec = avMsec > 0 ? 1000L / avMsec : 0;

		// show a dialog to finish
		JOptionPane.showMessageDialog ( m_main, MessageFormat.format ( ResourceBundle.getBundle ( "com/vallator/phdtutil/TextResources" ).getString ( "Elapsed_time_to_create_{0}_defects_=_{1}_sec_which_is_{2}_msec_per_defect,_or_{3}_defects_per_second" ), count, diffSec, avMsec, perSec ),
			ResourceBundle.getBundle ( "com/vallator/phdtutil/TextResources" ).getString ( "Warning" ), JOptionPane.INFORMATION_MESSAGE );
	}
}
