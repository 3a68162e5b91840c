/*
 * Edits two server-side options: the number of repeating groups with a name for each, and the root
 * directory for uploaded files. The edit frame that hosts the panel supplies the Save and Cancel
 * actions. The constructor builds a three-by-three grid, then initCenter loads the current values
 * through the main frame's utilities and builds the names sub-panel. Changing the group count
 * fires actionPerformed, which shows, hides or adds name rows and re-lays both grids. saveChanges
 * reads the count, names and root back and sends them to the server as two UPDATE commands, group
 * settings first.
 */
package com.vallator.phdtutil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.TitledBorder;

public class OptionsPanel extends EditPanel implements ActionListener
{

	PhDTFrame 		m_main;			// The main frame !
	JPanel			m_infoPanel;	// Panel that this form lives in....
	EditItems 		m_internalFrame;// The frame in which this form lives
	JPanel	   		m_optsPanel;	// The main panel	
	/**
	 * Holds the group count; setNumber fills it from stored values and getNumber is what every
	 * other method reads.
	 */
	NumberField	   	m_repeatingGroupsCount;		
	JTextField		m_fileRoot;
	JPanel			m_repeatingNamesPanel;
	/**
	 * Labels and name fields grow in step and are indexed by group number minus one; they are
	 * never shrunk, only hidden past the current count.
	 */
	ArrayList<JLabel>		m_repeatingLabels;
	ArrayList<JTextField>	m_repeatingNames;
	
	/*
	 * Construct from the parent frame, which contains the
	 * Save and Cancel buttons.
	 * 
	 */
	public OptionsPanel( EditItems internalFrame, JPanel panel, PhDTFrame main )
	{
	      m_main = main;
	      m_infoPanel = panel;
	      m_internalFrame = internalFrame;
	      m_repeatingNames = new ArrayList<JTextField>();
	      m_repeatingLabels = new ArrayList<JLabel>();
	      Action save = new SaveOptionsAction( m_infoPanel, main, this, m_internalFrame );
	      Action cancel = new CancelOptionsAction( m_infoPanel, this, m_internalFrame );
	      init( save, cancel );
	      
	      m_optsPanel = new JPanel();
	      SpringLayout layout = new SpringLayout();
	      m_optsPanel.setLayout( layout );
	      m_optsPanel.add( new JLabel( ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources").getString("Number_of_repeating_groups") ) );
	      m_repeatingGroupsCount = new NumberField( 1, null );
	      // Edits to the count and the root are reported to the hosting frame through its document
	      // listener.
	      m_repeatingGroupsCount.getDocument().addDocumentListener( m_internalFrame );
	      Dimension dim = m_repeatingGroupsCount.getPreferredSize();
	      // Caps the count field at 5 pixels wide for both preferred and maximum size, so the
	      // layout does not widen it.
	      dim.width = 5;
	      m_repeatingGroupsCount.setMaximumSize( dim );
	      m_repeatingGroupsCount.setPreferredSize( dim );
	      m_optsPanel.add( m_repeatingGroupsCount );
	      // Blank label fills the third cell of the first row so the grid stays three columns
	      // wide.
	      m_optsPanel.add( new JLabel() );
	      m_optsPanel.add( new JLabel( ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources").getString("Root_directory_for_uploaded_files") ) );
	      m_fileRoot = new JTextField( 50 );
	      m_fileRoot.getDocument().addDocumentListener( m_internalFrame );
	      m_optsPanel.add( m_fileRoot );
	      // Browse button opens a directory chooser that writes its result into m_fileRoot.
	      m_optsPanel.add( new JButton( new SelectDirectoryAction( this )));
	      // Must run before the adds below: it loads the stored count and root and creates
	      // m_repeatingNamesPanel, which would otherwise still be null when added.
	      initCenter();
	      m_optsPanel.add( new JLabel() );
	      m_optsPanel.add( m_repeatingNamesPanel );
	      m_optsPanel.add( new JLabel() );
	      
	      // Nine cells in order: count row, root row with browse button, then the names panel
	      // between two blank labels.
	      SpringUtilities.makeCompactGrid( m_optsPanel, 3, 3, 6, 6, 6, 6, false, false );
	      add( m_optsPanel, BorderLayout.CENTER );
	      
	      // Registered only after the names panel exists and the grid is built.
	      m_repeatingGroupsCount.addActionListener( this );
	}

	/**
	 * Something changed - in this case the repeating groups count
	 */
	public void actionPerformed( ActionEvent e )
	{
		// Skips events that arrive before initCenter has created the names panel.
		if ( m_repeatingNamesPanel != null )
		{
			populateRepeatingNamesPanel( );
		    // The names panel's new height changes the outer grid, so both layouts are rebuilt and
		    // revalidated.
		    SpringUtilities.makeCompactGrid( m_optsPanel, 3, 3, 6, 6, 6, 6, false, false );
		    m_optsPanel.revalidate();
			revalidate();
		}
	}

	/**
	 * Put up the current set of names
	 */
	private void populateRepeatingNamesPanel( )
	{
		int count = getRepeatingGroupsCount();
		/*
		 * Sort out the panel
		 */
		if ( m_repeatingNamesPanel == null )
		{
			// First call only: builds one row per group, seeding each field with the stored name
			// for group g+1, which is one-based.
			m_repeatingNamesPanel = new JPanel();
			m_repeatingNamesPanel.setBorder( new TitledBorder(ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources").getString( "Repeating_Group_Names")));
			SpringLayout layout = new SpringLayout();
			m_repeatingNamesPanel.setLayout( layout );
			for ( int g=0; g<count; g++ )
			{
				m_repeatingLabels.add( new JLabel( ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources").getString( "Group_" ) +(g+1) ) );
				m_repeatingNamesPanel.add(m_repeatingLabels.get( g ) );
				m_repeatingNames.add( new JTextField( m_main.getUtils().getRepeatingGroupName(m_main, g+1 ) ) );
				m_repeatingNamesPanel.add( m_repeatingNames.get(g) );
			}
		}
		
		/*
		 * Hide or show any that we need to
		 */
		for ( int r=m_repeatingNames.size(); r>count && r > 0; r-- )
		{
			// Hides rows beyond the new count without removing them, so their text survives if the
			// count is raised again; going from 3 to 1 hides indexes 2 and 1.
			m_repeatingLabels.get( r-1 ).setVisible(false);
			m_repeatingNames.get( r-1 ).setVisible(false);
		}
		
		for ( int r=0; r<count; r++ )
		{
			// Rows created after the first build default to the Group_ text plus the number, not
			// the stored name. A row goes into the panel only when its text field is new, which
			// keeps labels and fields paired in grid order.
			boolean wasAdded = false;
			if ( m_repeatingLabels.size() <= r )
			{
				m_repeatingLabels.add( new JLabel( ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources").getString( "Group_" ) +(r+1) ) );
			}
			if ( m_repeatingNames.size() <= r )
			{
				m_repeatingNames.add( new JTextField( ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources").getString( "Group_" ) +(r+1) ) );
				wasAdded = true;
			}
			if (wasAdded)
			{
				m_repeatingNamesPanel.add(m_repeatingLabels.get( r ) );
				m_repeatingNamesPanel.add( m_repeatingNames.get(r) );
			}
			m_repeatingNames.get(  r ).setVisible(true);
			m_repeatingLabels.get( r).setVisible( true );
		}
		
	    // Re-grids with exactly count rows of label and field.
	    SpringUtilities.makeCompactGrid( m_repeatingNamesPanel, count, 2, 6, 6, 6, 6, false );
	}

	
	public int getRepeatingGroupsCount()
	{
		return m_repeatingGroupsCount.getNumber();
	}
	
	/**
	 * Get the total string... from the current values
	 * @return The repeating group names, formatted ready for the server
	 */
	public String getRepeatingNames( )
	{
		// Builds a comma-separated list with one entry per group; count 2 with fields "A" and "B"
		// gives A,B after each passes prepareForTransmission.
		StringBuffer names = new StringBuffer();
		for ( int g=0; g < getRepeatingGroupsCount(); g++ )
		{
			if ( names.length() > 0 )
			{
				names.append( "," );
			}

			if ( m_repeatingNames.size() > g )
			{
				names.append( PhDTUtil.prepareForTransmission( m_repeatingNames.get( g ).getText() ));
			}
			else
			{
				// Groups without a text field get the default label, which is not passed through
				// prepareForTransmission.
				names.append( ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources").getString( "Group_" ) +(g+1) );
			}
		}
		return names.toString();
	}
	
	public String getFileRoot()
	{
		return m_fileRoot.getText();
	}
	
	/*
	 * Initialise the class, based on where it currently is
	 */
	public void initCenter()
	{
		int groups = m_main.getUtils().getGroupCount(m_main);
		m_repeatingGroupsCount.setNumber( groups );
		String fileRoot = m_main.getUtils().getFileRoot(m_main);
		m_fileRoot.setText( fileRoot );
		populateRepeatingNamesPanel( );
	}
	
	/**
	 * Action to select a file directory..
	 *
	 */
	class SelectDirectoryAction extends AbstractAction
	{
		OptionsPanel m_panel;
		
		public SelectDirectoryAction( OptionsPanel panel )
		{
			super(ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources").getString( "..."));
			m_panel = panel;
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// Chooser opens at the directory currently typed in the root field and accepts
			// directories only.
			JFileChooser chooser = new JFileChooser( m_fileRoot.getText() );
			chooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
			int returnVal = chooser.showOpenDialog( m_panel );
			if(returnVal == JFileChooser.APPROVE_OPTION) 
			{
				try
				{
					if (chooser.getSelectedFile().getName() != null)
					{
						// Writes the canonical path of the chosen directory into the root field,
						// which the document listener then reports.
						m_fileRoot.setText( chooser.getSelectedFile().getCanonicalPath() );
					}
				}
				catch( IOException ioe )
				{}
			}
		}
	}
	
	/*
	 * Actually save the changes, by sending them to the server
	 */
	@Override
	public boolean saveChanges()
	{
		int groups = getRepeatingGroupsCount();
		String fileRoot = PhDTUtil.prepareForTransmission( getFileRoot() );
		try
		{
			// Two round trips in order, each result consumed by gobbleResult before the next send;
			// the first message looks like UPDATE,REPEATINGGROUPS,2,A,B.
			long txId = m_main.sendToServer( "UPDATE,REPEATINGGROUPS," + groups + "," + getRepeatingNames() );
			m_main.gobbleResult( txId );
			txId = m_main.sendToServer( "UPDATE,FILEROOT," + fileRoot );
			m_main.gobbleResult( txId );
		}
		catch( IOException ioe )
		{
			// An IOException from either send stops the sequence, is reported through the main
			// frame and returns false. If it comes from the second send, the group update has
			// already gone.
			m_main.commsFailed( ioe );
			return false;
		}
		return true;
	}
	
}
