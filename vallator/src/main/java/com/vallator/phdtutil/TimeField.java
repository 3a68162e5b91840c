/*
 * A text field for a time of day. Its document drops any inserted text that holds a character
 * other than a digit or a colon, and an optional listener on that document hears each change.
 */
package com.vallator.phdtutil;

import javax.swing.JTextField;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * A text field that takes a time of day, such as 10:30.
 */
public class TimeField extends JTextField {

	public TimeField( DocumentListener documentListener ) {
		// Five columns fit a value such as 10:30, but the column count sets only the preferred
		// width and does not limit the length.
		super( 5 );
		if ( null != documentListener )
			this.getDocument().addDocumentListener( documentListener );
	}

	public String getTime() {
		return getText();
	}

	/**
	 * JTextField's constructor calls this, so the filtering document is in place before the
	 * constructor adds the listener.
	 */
	protected Document createDefaultModel() {
		return new TimeDocument();
	}

	class TimeDocument extends PlainDocument {
		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
			// A rejected insert adds nothing, so pasting "10.30" is dropped whole rather than
			// trimmed to "1030".
			if ( null == str || !str.matches( "[0-9:]*" ) )
				return;
			super.insertString( offs, str, a );
		}
	}
}
