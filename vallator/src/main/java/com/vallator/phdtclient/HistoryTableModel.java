package com.vallator.phdtclient;

import com.vallator.phdtutil.PhDTFrame;
import com.vallator.phdtutil.PhDTUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Scanner;

import javax.swing.table.AbstractTableModel;

//**************************************************************************
//
// History of defects
//
//**************************************************************************

public class HistoryTableModel extends AbstractTableModel
{
   /**
    * Each row is {masterId, field, user, date}, in the same order as m_columnNames. loadData
    * clears and refills the list.
    */
   ArrayList<Object[]> m_historyData = new ArrayList<Object[]>();

   // Column names
   String[] m_columnNames = { ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "Defect_Number" ),
                              ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "Field" ),
                              ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "User" ),
                              ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "Date_Modified" ) };

   PhDTUtil m_phdtUtil;

   public HistoryTableModel( PhDTUtil pUtil )
   {
      m_phdtUtil = pUtil;
   }

   public int getColumnCount()
   {
      int l_size = 0;

      l_size = m_columnNames.length;

      return l_size;
   }

   public int getRowCount()
   {
      int l_size = 0;

      l_size = m_historyData.size();

      return l_size;
   }

   //*******************************************************************************************
   // getValueAt
   //
   // Function to provide content of each cell.
   //
   // Inputs :
   //     row : int - Row index to return data from
   //     col : int - Column index to return data from
   //
   // Returns: Object
   //
   //*******************************************************************************************
   public Object getValueAt( int row, int col )
   {
      // deal with undefined data
      if( m_historyData == null )
      {
         return "";
      }

      // check the row is within the data
      if( row < m_historyData.size() )
      {
         // check if no data for column
         // NOTE: This might happen if row information is inconsistent
         Object[] l_rowData = m_historyData.get( row );
         // A row shorter than the column count shows "" in the missing cells instead of throwing.
         if( col < l_rowData.length )
         {
            return l_rowData[ col ];
         }
      }

      return "";
   }

   @Override
   public String getColumnName( int col )
   {
      if( col >= m_columnNames.length )
      {
         // dummy value in case of inconsistency
         return "";
      }
      else
      {
         return m_columnNames[ col ];
      }
   }

   @Override
   public Class getColumnClass( int c )
   {
      // deal with undefined data
      // defaulting to object allows overriding
      // methods to be called for background
      // color of cell
      if( getValueAt( 0, c ) == null )
      {
         // A cell can only be null if a stored value is null. With no rows, getValueAt returns "",
         // so the column class is String.
         return Object.class;
      }
      else
      {
         // Column 0 holds boxed Integer ids, so JTable treats it as a Number column, not text.
         return getValueAt( 0, c ).getClass();
      }
   }

   //********************************************************************************************
   // loadData
   //
   // This method is used to take a string returned from the server and load the data in
   // the proper format into the table.
   //
   // Note the parameter contains the txId. The method will continue to read from the
   // server until it finds the marker that signifies no more data.
   //
   // Inputs:
   //    main : PhDTFrame - reference to main frame
   //    txId : long - transaction id used for reading txn from server
   //
   // Returns: n/a
   //
   //********************************************************************************************
   public void loadData( PhDTFrame main, long txId )
   {
      // reset the data
      m_historyData.clear();

      String l_actionString = null;
      int l_masterId;
      String l_fieldUsed;
      String l_dateModified;
      String l_user;

      // The first line read for the transaction is discarded. Data rows start with the second
      // read.
      try
      {
         // read from server
         l_actionString = main.readFromServer( txId );

         // process data returned
         // Note "END" marks the end of data
         l_actionString = main.readFromServer( txId );
         // Only an exact "END" line stops the loop.
         while( !l_actionString.equals( "END" ) )
         {
            // Each row is comma separated: int id, user, field, date. For example,
            // "42,u1,Status,d1" becomes {42, "Status", "u1", "d1"}.
            Scanner l_in = new Scanner( l_actionString ).useDelimiter( "," );

            // Got a row, so just load data as string
            l_masterId = l_in.nextInt();
            l_user = l_in.next();
            l_fieldUsed = l_in.next();
            l_dateModified = l_in.next();
            // User and field are swapped here so the row matches the column order, not the order
            // they arrive in.
            m_historyData.add( new Object[]
            {
               l_masterId, l_fieldUsed, l_user, l_dateModified
            } );

            // get next row
            l_actionString = main.readFromServer( txId );
         }

      }
      catch( IOException ioe )
      {
         // errors reading from the server are ignored
      }

   }   // end loadData

}   // end HistoryTableModel
