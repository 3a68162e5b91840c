/*
 * Integer entry field whose document accepts only digits and sign characters. After each insert, a
 * value that is out of range and cannot return to range by typing more digits is pulled back to
 * m_min or m_max.
 */
package com.vallator.phdtutil;

import javax.swing.JTextField;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class NumberField extends JTextField {
	/**
	 * Bounds default to the full int range, so fields built by the one- and two-argument
	 * constructors never clamp.
	 */
	int m_min, m_max;
	
	public NumberField( DocumentListener documentListener ) {
		super( 5 );
		m_min = Integer.MIN_VALUE;
		m_max = Integer.MAX_VALUE;
		if ( null != documentListener )
			this.getDocument().addDocumentListener( documentListener );
	}
	
	public NumberField( int init, DocumentListener documentListener ) {
		super(5);
		m_min = Integer.MIN_VALUE;
		m_max = Integer.MAX_VALUE;
		this.setText( "" + init );
		if ( null != documentListener )
			this.getDocument().addDocumentListener( documentListener );		
	}
	
	public NumberField(int min, int max, DocumentListener documentListener ) {
		super( max > 999 ? 6 : 3 );
		m_min = min;
		m_max = max;
		
		if ( null != documentListener )
			this.getDocument().addDocumentListener( documentListener );
	}

	public NumberField(int min, int max, int init, DocumentListener documentListener ) {
		super( max > 999 ? 5 : 3 );
		m_min = min;
		m_max = max;
		this.setText( "" + init );
		if ( null != documentListener )
			this.getDocument().addDocumentListener( documentListener );
	}
	
	public void setAsInt() {
		m_min = Integer.MIN_VALUE;
		m_max = Integer.MAX_VALUE;
	}
		
	/**
	 * Empty or unparsable text, such as a lone minus, returns m_min, which is Integer.MIN_VALUE
	 * unless bounds were given.
	 */
	public int getNumber() {
		try {
			int i = Integer.parseInt( getText() );
			return i;
		}
		catch ( NumberFormatException e ) {
			return m_min;
		}
	}
	
	public void setNumber( int n ) {
		setText( "" + n );
	}
	
	protected Document createDefaultModel() {
		return new NumberDocument();
	}
	
	class NumberDocument extends PlainDocument {
		static final String allowedChars = "01234567890+-";
		
		
		/* (non-Javadoc)
		 * @see javax.swing.text.PlainDocument#insertString(int, java.lang.String, javax.swing.text.AttributeSet)
		 */
		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
			if ( null == str )
				return;
			
			for ( int i = 0; i < str.length(); i++ ) {
				// One disallowed character rejects the whole insert, so pasting 12a3 adds nothing.
				if ( allowedChars.indexOf( str.charAt( i ) ) < 0) {
					return;
				}
			}
			
			super.insertString( offs, str, a );
			try {
				// only a value that more digits cannot bring into range is set to its limit
				int i = Integer.parseInt( getText( 0, getLength() ) );
				// With min 1 and max 100, typing 0 is kept because it is not negative, while 150
				// is positive and above 100, so it becomes 100.
				if ( i < m_min && i < 0 )
					setText( String.valueOf( m_min ) );
				else if ( i > m_max && i > 0 )
					setText( String.valueOf( m_max ) );			
			} catch ( NumberFormatException e ) {
				// A lone sign is kept so that a number can follow it; any other unparsable text,
				// such as 5- or a value beyond the int range, is replaced by m_min.
				if ( !getText( 0, getLength() ).matches( "[+-]" ) )
					setText( String.valueOf( m_min ) );
			}
		}
	}
}
