/*
 * Edit panel for the message of the day and how often users see it. The constructor builds a 7 by
 * 2 SpringLayout grid holding a text area and five mutually exclusive radio buttons, then loads
 * the stored values through initCenter, and saveChanges sends them back. getFreq and initCenter
 * share one frequency code table running from 0 to 4.
 */
package com.vallator.phdtutil;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.Scanner;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;

public class MOTDPanel extends EditPanel {
	PhDTFrame m_main;
	JPanel m_infoPanel;
	EditItems m_internalFrame;
	
	// components
	JTextArea m_motd;
	JRadioButton m_everyLogon;
	JRadioButton m_everyDay;
	JRadioButton m_everyWeek;
	JRadioButton m_justOnce;
	JRadioButton m_never;
	
	public MOTDPanel(EditItems internalFrame, JPanel panel, PhDTFrame main) {
		m_main = main;
		m_infoPanel = panel;
		m_internalFrame = internalFrame;
		
	    Action save = new SaveMOTDAction(m_infoPanel, main, m_internalFrame, this);
	    Action cancel = new CancelMOTDAction(m_infoPanel, m_internalFrame, this);
	    init(save, cancel);
	    
		//build panel
		JPanel p = new JPanel();
		SpringLayout layout = new SpringLayout();
		p.setLayout(layout);
		
		// add controls
	    p.add(new JLabel( ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("MOTD_text") ));
	    m_motd = new JTextArea( 4, 40 );
	    m_motd.getDocument().addDocumentListener( m_internalFrame );
	    p.add( m_motd );
	    
	    p.add(new JLabel( ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Show_to_users") ));
	    // Empty labels fill the second column of the heading row and of each radio button row,
	    // keeping the cell count at the 14 that the grid below expects.
	    p.add(new JLabel( "" ));
	    ButtonGroup group = new ButtonGroup();
	    m_everyLogon = new JRadioButton( ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Every_logon"));
	    m_everyLogon.addActionListener( m_internalFrame );
	    group.add( m_everyLogon );
	    p.add( m_everyLogon );
	    
	    p.add(new JLabel( "" ));
	    m_everyDay = new JRadioButton( ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Every_day"));
	    m_everyDay.addActionListener( m_internalFrame );
	    group.add( m_everyDay );
	    p.add( m_everyDay );
	    
	    p.add(new JLabel( "" ));
	    m_everyWeek = new JRadioButton( ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Every_week"));
	    m_everyWeek.addActionListener( m_internalFrame );
	    group.add( m_everyWeek );
	    p.add( m_everyWeek );
	    
	    p.add(new JLabel( "" ));
	    m_justOnce = new JRadioButton( ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Just_once"));
	    m_justOnce.addActionListener( m_internalFrame );
	    group.add( m_justOnce );
	    p.add( m_justOnce );
	    
	    p.add(new JLabel( "" ));
	    m_never = new JRadioButton( ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Never"));
	    m_never.addActionListener( m_internalFrame );
	    group.add( m_never );
	    p.add( m_never );
	    
	    p.add(new JLabel( "" ));
	    
	    // initCenter fills m_motd and the radio buttons, so it has to run after all of them are
	    // created.
	    initCenter();
	    
	    SpringUtilities.makeCompactGrid( p, 7, 2, 6, 6, 6, 6, false);
	    add( p, BorderLayout.CENTER );
	    add( new JLabel( ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Message_of_the_day")), BorderLayout.NORTH );
	    // Resets the changed state after loading, so values filled in by initCenter are not
	    // counted as user edits.
	    m_internalFrame.setChanged(false);
	}
	
	/*
	 * returns message of the day in the panel
	 */
	public String getMOTD() {
		return m_motd.getText();
	}
	
	/*
	 * returns frequency of message of the day updates
	 */
	public int getFreq() {
		// Codes run from 0 for never to 4 for every logon; with no button selected the result is
		// 0, the same as never.
		if ( m_never.isSelected())
			return 0;
		else if ( m_justOnce.isSelected())
			return 1;
		else if ( m_everyWeek.isSelected())
			return 2;
		else if ( m_everyDay.isSelected())
			return 3;
		else if ( m_everyLogon.isSelected())
			return 4;
		
		return 0;
	}
	
	/*
	 * Initialises the panel in the center
	 */
	public void initCenter() {
		// Sends GET,MOTD, skips reply lines until one starting with START, then reads one line; a
		// line starting with END leaves the controls untouched. Otherwise the line holds the
		// frequency and the text separated by a comma, for example a leading 3 selects every day,
		// and only the token up to the next comma is decoded as the message. A code outside 0 to 4
		// selects no button, and an IOException ends loading quietly.
		try {
			long txId = m_main.sendToServer("GET,MOTD");
			String in;
			while ( !(in = m_main.readFromServer( txId )).startsWith("START"));
			in = m_main.readFromServer( txId );
			if ( !in.startsWith("END") ) {
				Scanner inScanner = new Scanner( in ).useDelimiter(",");
				int freq = inScanner.nextInt();
				String motd = PhDTUtil.extractAfterTransmission( inScanner.next());
				m_motd.setText( motd );

				switch (freq) {
				case 0:
					m_never.setSelected( true );
					break;
				case 1:
					m_justOnce.setSelected( true );
					break;
				case 2:
					m_everyWeek.setSelected( true );
					break;
				case 3:
					m_everyDay.setSelected( true );
					break;
				case 4:
					m_everyLogon.setSelected( true );
					break;
				}			
			}

		} catch ( IOException ioe ) { }
	}

	@Override
	public boolean saveChanges() {		
		// For every week with the text hello, the command is UPDATE,MOTD,2, followed by the
		// encoded form of hello.
		String motd = PhDTUtil.prepareForTransmission( getMOTD() );
		int freq = getFreq();
		try {
			long txId = m_main.sendToServer("UPDATE,MOTD," + freq + "," + motd);
			m_main.gobbleResult( txId );
		} catch ( IOException ioe ) {
			// The frame is told of the failure, and returning false tells the caller that nothing
			// was saved.
			m_main.commsFailed( ioe );
			return false;
		}
		
		return true;
	}

}
