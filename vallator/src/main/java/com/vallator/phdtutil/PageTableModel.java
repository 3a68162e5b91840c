/*
 * Table model for placing a record type's fields on one page of a grid at least ten rows by four
 * columns. Cell contents come from positions stored in the TypePanel's GroupObject, keyed by type
 * id and field id, so the model holds no cell data of its own. setValueAt handles a name placed in
 * a cell. It strips a group prefix or records a group marker position, refuses cross-group
 * placements, shifts occupants of the target column down, stores the new position and asks the
 * TypePanel to refresh its tables.
 */
package com.vallator.phdtutil;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

public class PageTableModel extends AbstractTableModel 
{
	/**
	 * Minimum row count; getRowCount grows past it to fit every field plus one spare row and one
	 * row per group name.
	 */
	int	m_rows = 10;
	int	m_columns = 4;
	int m_pageNumber = 1;
	/**
	 * Zero or less shows only non-repeating fields on this page; a positive id also shows that
	 * group's fields.
	 */
	int m_repeatingGroup = 0;
    ArrayList<FieldObject> m_fields;
    TypePanel	m_typePanel;
    String[] m_groupNames;


    public PageTableModel( TypePanel typePanel, int pageNumber, int repeatingGroup, ArrayList<FieldObject> fields, String[] groupNames ) 
    {
        super();
        m_typePanel = typePanel;
        m_pageNumber = pageNumber;
        m_repeatingGroup = repeatingGroup;
        m_fields = fields;
        m_groupNames = groupNames;
    }


    public int getColumnCount() 
    {
        return m_columns;
    }


    public int getRowCount() 
    {
    	int groupCount = 0;
    	if ( m_groupNames != null )
    	{
    		groupCount = m_groupNames.length;
    	}
        // 12 fields and 3 group names give max(10, 16) = 16 rows.
        return ((m_fields.size()+1+groupCount < m_rows) ? m_rows : m_fields.size()+1+groupCount);
    }


	public Object getValueAt(int row, int col) 
    {
		if ( m_typePanel == null )
		{
			return "";
		}
		// -1 is used as the type id when no type object is selected.
		int typeId = -1;
		if ( m_typePanel.getTypeObject() != null )
		{
			typeId = m_typePanel.getTypeObject().getId();
		}
		
		GroupObject group = m_typePanel.getGroup();
		
    	/* Go through the fields and see if we have one for this location.
    	 */
		for ( FieldObject o: m_fields )
		{
			// Non-repeating fields must be stored on this page, while fields of the shown
			// repeating group match without a page check.
			if ( (o.groupId() <= 0 && group.getPageId( typeId, o.getId()) == m_pageNumber )
					|| (m_repeatingGroup > 0 && o.groupId() == m_repeatingGroup ) )
			{
				if ( group.getFieldX( typeId, o.getId()) == col )
				{
					if ( group.getFieldY( typeId, o.getId()) == row )
					{
						return o.getFieldName();
					}
				}
			}
		}
		
		/* Also check to see if it's the special group indicator
		 */
		if ( m_typePanel.groupPage( 1 ) == m_pageNumber )
		{
			if ( m_typePanel.groupX( 1 ) == col )
			{
				if ( m_typePanel.groupY( 1 ) == row )
				{
					// Only group 1's marker is shown, and only in a cell no field occupies, since
					// fields are checked first.
					return ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources").getString( "Group1" );
				}
			}
		}
        return "";
    }
    

    public void setValueAt( int page, Object obj, int row, int col, int repeatingGroup )
    {
    	String name = (String )obj;
    	// "Group 2: Size" becomes "Size" and is placed as an ordinary field; a bare "Group 2"
    	// moves the marker for group 2 instead.
    	if ( name.matches( "^Group [12345]: .*" ) )
        {
    		name = name.replaceFirst( "^Group [12345]: ", "" );
        }
    	else if ( name.matches( "^Group [12345].*" ) )
    	{
    		name = name.replaceFirst( "^Group ", "" );
    		// The match guarantees this character is a digit from 1 to 5.
    		name = name.substring( 0, 1 ); // Cheaper than multiple matches !
    		int g = 1;
    		try
    		{
    			g = Integer.parseInt( name );
    		}
    		catch( Exception e )
    		{
    			PhTrace.trace( "CANNOT PARSE " + name );
    		}
    		// The marker position uses the page argument, then the method returns without touching
    		// any field.
    		m_typePanel.setGroupInfo( g, row, col, page );
    		m_typePanel.updateTables();
    		return;
    	}
    	
		int typeId = -1;
		if ( m_typePanel.getTypeObject() != null )
		{
			typeId = m_typePanel.getTypeObject().getId();
		}
		
		GroupObject group = m_typePanel.getGroup();

    	/* Are we about to duplicate an existing field ??
    	 */
		for ( FieldObject o: m_fields )
		{
			// A same-group match proceeds; a match in a different group, where either side is a
			// repeating group, returns with no change.
			if ( o.getFieldName().equals( name) )
			{
				if ( o.groupId() == m_repeatingGroup )
				{}
				else if ( o.groupId() > 0 || m_repeatingGroup > 0 )
				{
					return;
				}
			}
		}
    	
    	/* Do we need to shunt others down ?
    	 */
    	for ( FieldObject o: m_fields )
		{
			// If this page's target cell is occupied, every field on this page in that column at
			// or below the row moves down one; placing at row 2 moves fields at rows 2 and 3 to 3
			// and 4.
			if ( group.getPageId( typeId, o.getId() ) == m_pageNumber )
			{
				if ( group.getFieldX( typeId, o.getId()) == col )
				{
					if ( group.getFieldY( typeId, o.getId()) == row ) // Move down	
					{
						for ( FieldObject moveField: m_fields )
						{
							if ( group.getPageId( typeId, moveField.getId()) == m_pageNumber )
							{
								if ( group.getFieldX( typeId, moveField.getId()) == col && group.getFieldY( typeId, moveField.getId()) >= row )
								{
									int oldY = group.getFieldY( typeId, moveField.getId());
									group.setFieldY( typeId, moveField.getId(), (oldY+1), m_pageNumber );
								}
							}
						}
						break;
					}
					
				}
    		}
    	}
    	
    	/* Make sure we're placing the field in the same page 
         */
		for ( FieldObject o: m_fields )
		{
			if ( o.getFieldName().equals( name) )
			{
				// Every field with this name gets the new column and row on m_pageNumber.
				group.setFieldX( typeId, o.getId(), col, m_pageNumber ); // Move across
				group.setFieldY( typeId, o.getId(), row, m_pageNumber ); // Move down
			}
    	}
		m_typePanel.updateTables();
    }


}
