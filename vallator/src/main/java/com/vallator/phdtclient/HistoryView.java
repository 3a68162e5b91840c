package com.vallator.phdtclient;

import com.vallator.phdtutil.DatabaseChangeEvent;
import com.vallator.phdtutil.DatabaseChangeListener;
import com.vallator.phdtutil.DateComboBox;
import com.vallator.phdtutil.FieldObject;
import com.vallator.phdtutil.FilterIdObject;
import com.vallator.phdtutil.NumberField;
import com.vallator.phdtutil.PhDTFrame;
import com.vallator.phdtutil.PhDTInternalFrame;
import com.vallator.phdtutil.PhDTUtil;
import com.vallator.phdtutil.PhTable;
import com.vallator.phdtutil.PhTrace;
import com.vallator.phdtutil.PrintOptionsDialog;
import com.vallator.phdtutil.SpringUtilities;
import com.vallator.phdtutil.StatusBar;
import com.vallator.phdtutil.TableSorter;
import com.vallator.phdtutil.UserObject;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.Printable;
import java.text.ChoiceFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.help.CSH;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

//************************************************************************************
// HistoryView - internal frame
//
// This class displays the History Of Defects.
//
//************************************************************************************

public class HistoryView extends PhDTInternalFrame implements TableModelListener, ListSelectionListener,
                                                              ActionListener, DatabaseChangeListener
{
   HistoryTable m_table; // table component
   HistoryTableModel m_tableModel; // underlying table model

   // placement offsets
   static final int xOffset = 30, yOffset = 30;

   // reference to main utilities class
   PhDTUtil m_phdtUtil;

   // main frame reference
   PhDTFrame m_main;

   // status bar
   StatusBar m_statusBar;
   MessageFormat m_leftTextFormat;

   JToolBar m_toolbar;

   // filter component
   JCheckBox m_filterDate;
   DateComboBox m_fromDate;
   DateComboBox m_toDate;
   JCheckBox m_filterUser;
   JComboBox m_users;
   JCheckBox m_filterFields;
   JComboBox m_fieldList;
   JCheckBox m_filterNumbers;
   NumberField m_fromNumber;
   NumberField m_toNumber;

   // cached filter id objects
   HashMap<String, FilterIdObject> m_filterList;

   public PrintOptionsDialog m_printOptions;

   //*******************************************************************************************
   // HistoryView
   //
   // Constructor that creates internal frame with table
   // view of History table.
   //
   // Inputs:
   //    main : PhDTFrame - reference to main screen
   //
   // Returns:
   //
   //*******************************************************************************************
   public HistoryView( PhDTFrame p_main )
   {
      // call superclass constructor to enable
      // resizable/closable/etc.
      super( ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "History_View" ), true, // resizable
             true, // closable
             true, // maximizable
             true ); // iconifiable

      setLayout( new BorderLayout() );

      // Frame icon
      setFrameIcon( PhDTUtil.createImageIcon( "Resources/images/32x32/History.gif", "History view" ) );

      // create frame and init
      m_main = p_main;
      m_phdtUtil = m_main.getUtils();
      setName( "HISTORY_VIEW" );

      // used to cache filter ids
      m_filterList = new HashMap<String, FilterIdObject>();

      // create the table and table model
      // note creation and addition sequence is important
      m_tableModel = new HistoryTableModel( m_phdtUtil );

      // get notified of updates to the data model
      m_tableModel.addTableModelListener( this );

      // wrap table model with sorter wrapper
      TableSorter sorter = new TableSorter( m_tableModel );

      // The table sees the sorter rather than the model, so getHistoryTableModel has to unwrap the
      // sorter to reach the model.
      m_table = new HistoryTable( this, sorter );
      // Gives the sorter the header whose clicks drive sorting, as the hint below tells the user.
      sorter.setTableHeader( m_table.getTableHeader() );

      // Set a hint for the table column headers
      m_main.addHintFor( m_table.getTableHeader(), ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "Click_column_headers_to_sort_the_table" ) );
      m_main.enableHints( m_table.getTableHeader() );

      // use custom renderer for history list
      m_table.setDefaultRenderer( JLabel.class, new HistoryListRenderer() );

      m_table.getSelectionModel().addListSelectionListener( this );
      add( new JScrollPane( m_table ), BorderLayout.CENTER );
      // In this pattern, argument 0 is the row count and argument 1 the selected-row count.
      // setLeftText fills them in that order.
      m_leftTextFormat = new MessageFormat( ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "{0},_{1}" ) );

      // create choice formats for left label text
      double[] limits = { 0, 1, 2 };

      // A choice text that contains a brace is formatted again by MessageFormat with the same
      // arguments. So the plural defect text must use {0}, the row count, and the plural selection
      // text must use {1}.
      String[] defectPart = { ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "No_defects" ),
                              ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "1_defect" ),
                              ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "{0,number}_defects" ) };
      ChoiceFormat defectForm = new ChoiceFormat( limits, defectPart );

      String[] selectPart = { ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "None_selected" ),
                              ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "1_selected" ),
                              ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "{1,number}_selected" ) };
      ChoiceFormat selectForm = new ChoiceFormat( limits, selectPart );

      // Arguments 0 and 1 take these choice formats in place of whatever the pattern itself
      // declared for them.
      m_leftTextFormat.setFormatByArgumentIndex( 0, defectForm );
      m_leftTextFormat.setFormatByArgumentIndex( 1, selectForm );

      // set up status bar
      m_statusBar = new StatusBar();
      // This needs m_tableModel, m_table, m_statusBar and m_leftTextFormat to exist already, so it
      // must stay after all of them.
      setLeftText();
      add( m_statusBar, BorderLayout.SOUTH );

      // extra panel so filter appears below buttons
      JPanel l_topPanel = new JPanel( new BorderLayout() );

      // initialize toolbar
      m_toolbar = new JToolBar();

      // use custom Action class for Reload button
      JButton reloadButton = new JButton( new HistoryReloadAction( this ) );

      m_toolbar.add( reloadButton );
      m_toolbar.add( new ScaleHistoryAction( this, true ) ); // expand columns
      m_toolbar.add( new ScaleHistoryAction( this, false ) ); // shrink columns
      m_toolbar.add( new UnscaleHistoryAction( this ) ); // reset to normal
      m_toolbar.add( new PrintHistoryAction( this ) ); // print

      l_topPanel.add( m_toolbar, BorderLayout.NORTH );

      // create filter panel
      // layout is uses springs
      JPanel l_filterOpts = new JPanel();
      SpringLayout layout = new SpringLayout();
      l_filterOpts.setLayout( layout );

      // create the filter UI components
      m_filterNumbers = new JCheckBox( ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "Defect_Number" ) );
      l_filterOpts.add( m_filterNumbers );
      l_filterOpts.add( new JLabel( ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "From" ) ) );
      m_fromNumber = new NumberField( null );
      l_filterOpts.add( m_fromNumber );
      l_filterOpts.add( new JLabel( ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "to" ) ) );
      m_toNumber = new NumberField( null );
      l_filterOpts.add( m_toNumber );

      m_filterUser = new JCheckBox( ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "User" ) );
      l_filterOpts.add( m_filterUser );
      // Takes the place of the "From" label column.
      l_filterOpts.add( new JLabel() ); // dummy label to make layout
      m_users = new JComboBox<String>();
      // The user list is read once, at construction; users added later appear only in a newly
      // opened view.
      ArrayList<UserObject> l_users = m_main.getUtils().getUserObjects( m_main );
      for( UserObject u : l_users )
      {
         m_users.addItem( u.getUserName() );
      }
      l_filterOpts.add( m_users );
      // These fill the "to" and last columns so the row stays five wide.
      l_filterOpts.add( new JLabel() ); // dummy labels to make layout
      l_filterOpts.add( new JLabel() ); // tidy

      m_filterFields = new JCheckBox( ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "Field" ) );
      l_filterOpts.add( m_filterFields );
      l_filterOpts.add( new JLabel() ); // dummy label to make layout
      m_fieldList = new JComboBox<String>();
      ArrayList<FieldObject> l_fields = m_main.getUtils().getFieldObjects( p_main, -1 );
      for( FieldObject f : l_fields )
      {
         m_fieldList.addItem( f.getFieldName() );
      }
      l_filterOpts.add( m_fieldList );
      l_filterOpts.add( new JLabel() ); // dummy labels to make layout
      l_filterOpts.add( new JLabel() ); // tidy

      m_filterDate = new JCheckBox( ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "Date_Range" ) );
      l_filterOpts.add( m_filterDate );
      l_filterOpts.add( new JLabel( ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "From" ) ) );
      m_fromDate = new DateComboBox();
      l_filterOpts.add( m_fromDate );
      l_filterOpts.add( new JLabel( ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "to" ) ) );
      m_toDate = new DateComboBox();
      l_filterOpts.add( m_toDate );

      // The panel is laid out as 4 rows by 5 columns, filled row by row. Each filter row must
      // therefore add exactly five components, which is why dummy labels pad the user and field
      // rows.
      SpringUtilities.makeCompactGrid( l_filterOpts, 4, 5, 6, 6, 6, 6, false, true );

      l_topPanel.add( l_filterOpts, BorderLayout.SOUTH );

      // add component to frame
      add( l_topPanel, BorderLayout.NORTH );

      // enable/disable correctly for options
      searchUpdated();

      // listen for changes to the filter
      m_filterNumbers.addActionListener( this );
      // Only the filter checkboxes report to this view. A click enables or disables their fields;
      // new data needs a reload.
      m_filterUser.addActionListener( this );
      m_filterDate.addActionListener( this );
      m_filterFields.addActionListener( this );

      // register topic Id with help
      CSH.setHelpIDString( this,
                           ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "History" ) );

      // Register this view so that it gets database
      // change notifications.
      m_main.addDatabaseChangeListener( this );

      // Set a hint for the table
      m_main.addHintFor( this,
                         ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "History_table_of_defects_matching_selected_filter" ) );
      m_main.enableHints( this );

   }

   //*******************************************************************************************
   // allowsPrinting
   //
   // Return false to prevent PRINT option being
   // presented.
   //
   // Inputs: n/a
   //
   // Returns:
   //
   //*******************************************************************************************
   @Override
   public boolean allowsPrinting()
   {
      // ClientPrintAction in PhDTClientMain skips any frame that returns false, so the main Print
      // menu never prints this view.
      return false;
   }

   @Override
   public void actionPerformed( ActionEvent e )
   {
      // Any JButton source reloads. Every other source, such as the filter checkboxes, only
      // updates which filter fields are enabled and does not reload.
      if( e.getSource() instanceof JButton )
      {
         reload();
      }
      else
      {
         // accept updated filter data
         searchUpdated();
      }
   }

   //******************************************************************************************
   // searchUpdated
   //
   // This function is called to update the options panel to allow for an
   // updated search filter. Disables the filter options not selected.
   //
   // Inputs: n/a
   //
   // Returns:
   //
   //******************************************************************************************
   public void searchUpdated()
   {
      // disable correct options
      m_fromNumber.setEnabled( m_filterNumbers.isSelected() );
      m_toNumber.setEnabled( m_filterNumbers.isSelected() );
      m_users.setEnabled( m_filterUser.isSelected() );
      m_fieldList.setEnabled( m_filterFields.isSelected() );
      m_fromDate.setEnabled( m_filterDate.isSelected() );
      m_toDate.setEnabled( m_filterDate.isSelected() );
   }

   //*******************************************************************************************
   // getTable
   //
   // accessor to History table
   //
   // Inputs: n/a
   //
   // Returns: HistoryTable
   //
   //*******************************************************************************************
   public HistoryTable getTable()
   {
      return m_table;
   }

   //******************************************************************************************
   // getHistoryTableModel
   //
   // accessor for the table data model
   //
   // Inputs: n/a
   //
   // Returns: HistoryTableModel
   //
   //******************************************************************************************
   public HistoryTableModel getHistoryTableModel()
   {
      // This assumes the table's model is still the TableSorter set in the constructor; any other
      // model makes the cast throw ClassCastException.
      return (HistoryTableModel)( ( (TableSorter)getTable().getModel() ).getTableModel() );
   }

   private void setLeftText()
   {
      Object[] ints = new Object[ 2 ];

      // The row count comes from the unsorted model and the selection count from the table view.
      ints[ 0 ] = new Integer( m_tableModel.getRowCount() );
      ints[ 1 ] = new Integer( m_table.getSelectedRowCount() );
      m_statusBar.setLeftText( m_leftTextFormat.format( ints ) );
   }

   public void tableChanged( TableModelEvent e )
   {
      setLeftText();
   }

   public void valueChanged( ListSelectionEvent e )
   {
      setLeftText();
   }

   //********************************************************************************************
   // reload
   //
   // This function re-gets the data from the server. It is
   // mapped to the reload button.
   //
   //********************************************************************************************
   public void reload()
   {
      // remember the current sorting
      String status = m_table.getSortingStatus();
      // The table's lock is held while the request is sent and the model reloaded, so other code
      // synchronizing on m_table waits for the new data.
      synchronized( m_table )
      {
         try
         {
            // determine what filters should be applied
            StringBuffer opts = new StringBuffer();

            // Each active filter appends ",name,values" in a fixed order: number range, date,
            // user, field. Numbers 10 to 20 plus user u give
            // "GET,HISTORY,numberrange,10,20,user,u". With no filter, only "GET,HISTORY" is sent.
            if( m_filterNumbers.isSelected() )
            {
               opts.append( ",numberrange," );
               // -1 marks an empty field. If only one end is filled, both ends take its value, so
               // from empty and to 42 sends "42,42". Both ends empty sends "-1,-1".
               int from = -1;
               int to = -1;
               if( m_fromNumber.getText().length() != 0 )
               {
                  from = m_fromNumber.getNumber();
               }
               if( m_toNumber.getText().length() != 0 )
               {
                  to = m_toNumber.getNumber();
               }
               if( from == -1 )
               {
                  from = to;
               }
               if( to == -1 )
               {
                  to = from;
               }
               opts.append( from );
               opts.append( "," );
               opts.append( to );
            }

            if( m_filterDate.isSelected() )
            {
               opts.append( ",date," );
               // The dates are sent as the string forms of the selected items.
               opts.append( m_fromDate.getSelectedItem() );
               opts.append( "," );
               opts.append( m_toDate.getSelectedItem() );
            }

            // The user and field filters are left out when nothing is selected, for example when
            // the list loaded empty.
            if( m_filterUser.isSelected() && m_users.getSelectedItem() != null )
            {
               opts.append( ",user," );
               opts.append( m_users.getSelectedItem() );
            }

            if( m_filterFields.isSelected() && m_fieldList.getSelectedItem() != null )
            {
               opts.append( ",field," );
               opts.append( m_fieldList.getSelectedItem() );
            }

            // create string containing data to send to server
            long txId = m_main.sendToServer( "GET,HISTORY" + opts.toString() );

            // read from server into our data model
            m_tableModel.loadData( m_main, txId );

            // Sorting is applied here and again after the structure change below, because that
            // change comes after this point.
            m_table.setSortingStatus( status );

         }
         catch( Exception ex )
         {
            // The error is handed to the main frame; the structure change and sort restore below
            // still run.
            m_main.commsFailed( ex );
         }

      }

      // This is fired outside the lock, so listeners such as the status bar text run without
      // holding m_table.
      m_tableModel.fireTableStructureChanged();

      // restore the previous sorting
      m_table.setSortingStatus( status );

   }

   //*****************************************************************************************
   // startPrinting
   //
   // Prepares the table for printing.
   //
   //*****************************************************************************************
   public void startPrinting( boolean p_printAll )
   {
      // need to reset column widths and change any custom style objects
      // to simple JComponents
      HistoryTableModel dataModel = getHistoryTableModel();
      dataModel.fireTableStructureChanged();

      // reset column sizes
      m_table.m_isPrinting = true;
      // m_isPrinting is set before this call, so the sizes are computed in printing mode.
      m_table.initColumnSizes();

      // set table to disabled to reduce the amount of notifications required by table
      m_table.setEnabled( false );
   }

   public void stopPrinting()
   {
      // put table back how it was
      m_table.m_isPrinting = false;
      HistoryTableModel dataModel = getHistoryTableModel();
      // The columns are rebuilt with m_isPrinting already false, then sized and re-enabled,
      // reversing startPrinting.
      dataModel.fireTableStructureChanged();
      m_table.initColumnSizes();
      m_table.setEnabled( true );

   }

   //*****************************************************************************************
   // getPrintableTable
   //
   // Standard routine for obtaining a printable table.
   //
   //*****************************************************************************************

   public Printable getPrintableTable()
   {
      PhTable.PrintMode mode = PhTable.PrintMode.NORMAL;
      // m_printOptions is not assigned in this class and must be set before printing. If both
      // options are selected, fit-width wins.
      if( m_printOptions.m_widthPage.isSelected() )
      {
         mode = PhTable.PrintMode.FIT_WIDTH;
      }
      else if( m_printOptions.m_onePage.isSelected() )
      {
         mode = PhTable.PrintMode.FIT_PAGE;
      }

      String headerText = ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "Defects_{0}_-_{1}_{2}_{3}" );
      String footerText = ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "Defects_{0}_-_{1}_{2}_{3}" );
      // Header and footer come from the same resource. {0} becomes the literal "$PAGE_NUMBER", {1}
      // the "defects" text, and {2} and {3} both get the current Date.
      headerText = MessageFormat.format( headerText, "$PAGE_NUMBER",
                                         ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "defects" ),
                                         new Date(), new Date() );

      footerText = MessageFormat.format( footerText, "$PAGE_NUMBER",
                                         ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "defects" ),
                                         new Date(), new Date() );

      // The formatted strings are used again as MessageFormat patterns, so any quote or brace left
      // in them is read as pattern syntax.
      return m_table.getPhPrintable( mode, new MessageFormat( headerText ), new MessageFormat( footerText ) );

   }

   //******************************************************************************************
   // databaseChanged
   //
   // This method is called when the database changes. The view
   // is reloaded from the server.
   //
   //******************************************************************************************
   public void databaseChanged( DatabaseChangeEvent e )
   {
      // update GUI on event dispatch thread
      Runnable doUpdate = new Runnable()
         {
            public void run()
            {
               try
               {
                  reload();
               }
               catch( Exception e )
               {
                  // Exceptions that escape reload are only traced and never reach the caller.
                  PhTrace.trace( "ERROR FROM doUpdate" );
               }
            }
         };

      // The change event may arrive on any thread, and reload touches Swing components, so the
      // work is queued for the event dispatch thread.
      SwingUtilities.invokeLater( doUpdate );
   }

}   // end HistoryView
