/*
 * Shows defects fetched from a server in a sortable, editable table inside an internal frame, with
 * a toolbar combo box that picks which defects to load: all, one defect type, a new search, the
 * latest search results or a saved filter. init builds the model, sorter and table first, then
 * fills the combo boxes and restores saved settings, and only then attaches the filter listener so
 * the restore does not reload twice. Filter choices go through reload, which starts a ProgressTask
 * whose results come back through progressTaskFinished and displayList. Single-row edits are sent
 * back to the server from tableChanged. Database change notices are replayed on the Swing thread
 * to refresh, remove or reload rows.
 */
package com.vallator.phdtutil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.Printable;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.text.ChoiceFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.TreeSet;

import javax.help.CSH;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

/**
 * Listens to its own table model for edits, to the table selection for status text, to the filter
 * combo box for reloads, and to the main frame for database changes.
 */
public class SummaryView extends PhDTInternalFrame
implements TableModelListener, ListSelectionListener, ActionListener, DatabaseChangeListener {
  SummaryTable m_table;
  SummaryTableModel m_tableModel;
  private JToolBar m_toolBar;
  final static int xOffset = 30, yOffset = 30;
  PhDTUtil m_phdtUtil;
  PhDTFrame m_main;
  StatusBar m_statusBar;
  /**
   * The pattern's arguments 0 and 1 get ChoiceFormats in init, so both counts in the status text
   * are worded by number.
   */
  MessageFormat m_leftTextFormat = new MessageFormat(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("{0},_{1}"));
  JComboBox m_filterSelected;
  SearchFilter m_filter;
  // A hashmap of name to filter
  HashMap<String,FilterIdObject> m_filterList;
  public PrintOptionsDialog m_printOptions;
  /**
   * Field descriptions passed to the table model; init loads choice lists for some of them, and
   * reload rebuilds the headings from them.
   */
  ArrayList<FieldObject> fields;
  /**
   * Flipped by AllowEdit and passed on to the model each time.
   */
  boolean m_editingAllowed = false;
  public static final int ONE_SECOND = 1000;
  /**
   * The latest fetch task; progressTaskFinished reads its results, so a new fill replaces the one
   * whose results are read.
   */
  ProgressTask m_fillTask;
  /**
   * The dialog of the latest fetch; RunDatabaseChange holds back refreshes while it is visible.
   */
  ProgressDialog m_progressDialog;
  DeleteDefect m_deleteAction;

  /**
   * Same as the two-argument constructor with isTest false, so the last used filter is restored
   * and loaded.
   */
  public SummaryView(PhDTFrame main) {
    super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Defect_Summary_View"),
              true, //resizable
              true, //closable
              true, //maximizable
              true); //iconifiable
    m_main = main;
    init(false);
  }

  /**
   * With isTest true the last used filter is not selected or loaded at start, which leaves the
   * table empty until testFilter or a user choice.
   */
  public SummaryView(PhDTFrame main, boolean isTest) {
    super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Defect_Summary_View"),
              true, //resizable
              true, //closable
              true, //maximizable
              true); //iconifiable
    m_main = main;
    init(isTest);
  }

  private void init(boolean isTest) {
    m_phdtUtil = m_main.getUtils();
    setFrameIcon(PhDTUtil.createImageIcon("Resources/images/32x32/Summary.gif",
            ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Summary_view")));
    setLayout(new BorderLayout());
    setName("SUMMARY_VIEW");

    m_filterList = new HashMap<String,FilterIdObject>();
    // FieldSelection fetches its own list with the same call, so the column chooser and the model
    // start from equal lists.
    fields = m_phdtUtil.getFieldObjects(m_main, -1);
    // Load the choices for list and person fields
    for (FieldObject obj : fields) {
      if (obj.getType() == 4) {
        obj.setListStuff(m_main);
      }
      if (obj.getType() == 6) {
        obj.getPersonList(m_main);
      }
    }
    m_tableModel = new SummaryTableModel(this, m_phdtUtil, fields);
    // Allow user access to changing data
    m_tableModel.addTableModelListener(this);
    // The table views the sorter rather than the model, so table row indices are sorted positions;
    // getSummaryTableModel unwraps the sorter to reach the model.
    TableSorter sorter = new TableSorter(m_tableModel);
    m_table = new SummaryTable(this, sorter);
    m_table.addMouseListener(new SummaryMouseAdapter(m_main, m_table, m_tableModel));
    sorter.setTableHeader(m_table.getTableHeader());
    m_main.addHintFor(m_table.getTableHeader(),
      ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Click_column_headers_to_sort_the_table"));
    m_main.enableHints(m_table.getTableHeader());
    
    // Set up for numbers to be allowed
    m_table.setDefaultEditor(NumberField.class, new IntegerEditor(0, 10000));
    m_table.setDefaultEditor(Integer.class, new IntegerEditor(0, 10000));
    // Each listed column class gets its own SVListRenderer instance.
    m_table.setDefaultRenderer(Boolean.class, new SVListRenderer());
    m_table.setDefaultRenderer(String.class, new SVListRenderer());
    m_table.setDefaultRenderer(Integer.class, new SVListRenderer());
    m_table.setDefaultRenderer(JLabel.class, new SVListRenderer());
    m_table.setDefaultRenderer(NumberField.class, new SVListRenderer());
    m_table.setDefaultRenderer(JTextField.class, new SVListRenderer());
    
    // Selection changes reach valueChanged, which enables deletion and refreshes the status text.
    m_table.getSelectionModel().addListSelectionListener(this);
    add(new JScrollPane(m_table), BorderLayout.CENTER);
    
    // Status Bar
    // Extra text to be shown at the bottom of the screen
    // 'n defects' depending on the filter used
    double[] limits = {0,1,2};
    String[] defectPart = {ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("No_defects"),
                           ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("1_defect"),
                           ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("{0,number}_defects")};
    ChoiceFormat defectForm = new ChoiceFormat(limits, defectPart);

    String[] selectPart = {ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("None_selected"),
                           ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("1_selected"),
                           ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("{1,number}_selected")};
    ChoiceFormat selectForm = new ChoiceFormat(limits, selectPart);
    m_leftTextFormat.setFormatByArgumentIndex(0, defectForm);
    m_leftTextFormat.setFormatByArgumentIndex(1, selectForm);
    m_statusBar = new StatusBar();
    // Needs the model, the table and the status bar built above, since it reads both counts and
    // writes to the bar.
    setLeftText();
    add(m_statusBar, BorderLayout.SOUTH);
    
    // Toolbar to show stuff
    m_toolBar = new JToolBar();
    add(m_toolBar, BorderLayout.NORTH);
    // Add some buttons - scale & unscale etc
    m_toolBar.add(new PrintSummaryAction(this));
    m_toolBar.add(new ScaleScheduleAction(this, true));
    m_toolBar.add(new ScaleScheduleAction(this, false));
    m_toolBar.add(new UnscaleScheduleAction(this));
    m_toolBar.add(new ReloadAction(this, m_main));
    m_toolBar.add(new MergeSelected(this, m_main));
    m_toolBar.add(new AllowEdit());
    m_deleteAction = new DeleteDefect(this, m_main);
    // Stays disabled until valueChanged sees at least one selected row.
    m_deleteAction.setEnabled(false);
    m_toolBar.add(m_deleteAction);

    // Order of entries matters: "All" must be item 0 because getFilterSelected falls back to it,
    // then one "Type=" entry per defect type, then "New Search", then saved filters.
    m_filterSelected = new JComboBox();
		m_filterSelected.addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("All"));

    ArrayList<TypeObject> defectTypes = m_main.getUtils().getDefectTypes(m_main);
    Iterator<TypeObject> defectIter = defectTypes.iterator();
    while (defectIter.hasNext()) {
      TypeObject defectType = defectIter.next();
      defectType.getId();
      String type = defectType.getTypeName();
			// reload later takes the text after the first '=' of this entry as the type name to
			// look up.
			m_filterSelected.addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Type=")+type);
    }
		m_filterSelected.addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("New_Search"));
    try {
      // Reply lines before START are skipped; each line until END is a comma list of id, name,
      // description, an ignored number and a public flag.
      long txId = m_main.sendToServer("LIST,FILTERS,"+m_main.getCurrentUser().getId());
      String in = m_main.readFromServer(txId);
      while (!in.startsWith("START")) {
        // Ignore first bit
        in = m_main.readFromServer(txId);
      }
      in = m_main.readFromServer(txId);
      while (!in.startsWith("END")) {
        Scanner inScanner = new Scanner(in).useDelimiter(",");
        int id = inScanner.nextInt();
        String name = PhDTUtil.extractAfterTransmission(inScanner.next());
        String desc = PhDTUtil.extractAfterTransmission(inScanner.next());
        inScanner.nextInt();
        boolean ispublic = inScanner.nextBoolean();
        FilterIdObject obj = new FilterIdObject(id, name, desc, ispublic);
        // Saved filters go into the combo box as FilterIdObjects, so reload and
        // saveLocalProperties tell them from plain text entries by type.
        m_filterList.put(name, obj);
        m_filterSelected.addItem(obj);
        in = m_main.readFromServer(txId);
      }
    } catch (IOException ioe) {
      // Carry on without the saved filters
    }
    m_toolBar.add(m_filterSelected);

    // Both fields are declared further down but must exist before the field chooser, its renderer
    // and its listener are used.
    m_fieldSelection = new FieldSelection();
    m_selectedField = new TreeSet<Integer>();
    // Get the selected fields from the properties file
    String fieldStr = m_main.getProperty(getPhName()+"_FIELDS");
    if (fieldStr != null && fieldStr.length() > 0) {
      Scanner fieldScanner = new Scanner(fieldStr).useDelimiter(",");
      while (fieldScanner.hasNextInt()) {
        Integer i = fieldScanner.nextInt();
        m_selectedField.add(i);
      }
    } else {
      for (int i = 1; i <= 7; i++) {
        m_selectedField.add(i);
      }
    }
    m_fieldSelection.setRenderer(new FieldSelectionRenderer());
    m_toolBar.add(m_fieldSelection);
    // Item 0 is the label text, so only picking a field toggles its id. The box is then reset to
    // the label, and the instanceof check makes any event from that reset a no-op.
    m_fieldSelection.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!(m_fieldSelection.getSelectedItem() instanceof FieldObject)) {
          return;
        }
        FieldObject o = (FieldObject)m_fieldSelection.getSelectedItem();
        if (o != null) {
          if (m_selectedField.contains(o.getId())) {
            m_selectedField.remove(o.getId());
          } else {
            m_selectedField.add(o.getId());
          }
        }
        // Set back to 0
        m_fieldSelection.setSelectedIndex(0);
        // Headings must be updated before the structure change so the rebuilt columns follow the
        // new selection.
        m_tableModel.updateHeadings(fields);
        m_tableModel.fireTableStructureChanged();
      }
    });

    String sortingStatus = m_main.getProperty(getPhName()+"_SORTING");
    if (sortingStatus != null && sortingStatus.length() > 0) {
      m_table.setSortingStatus(sortingStatus);
      sortingStatus = m_table.getSortingStatus();
    }
    
    // Set up help function
    CSH.setHelpIDString(this,
              ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Summary"));
    m_main.addDatabaseChangeListener(this);
    m_main.addHintFor(this,
      ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Summary_table_of_defects_matching_selected_filter"));
    m_main.enableHints(this);
		// The property holds either a plain entry text or the "FilterId:" text followed by a saved
		// filter id, matching what saveLocalProperties writes.
		String lastFilterUsed = m_main.getProperty(getPhName()+"_LAST_USED");
    if (!isTest && lastFilterUsed != null && lastFilterUsed.length() > 0) {
			boolean doReload = false;
			for (int i = 0; i < m_filterSelected.getModel().getSize(); i++) {
				Object o = m_filterSelected.getModel().getElementAt(i);
				if (o instanceof String && lastFilterUsed.equals(o)) {
					m_filterSelected.setSelectedIndex(i);
					doReload = true;
					break;
				}
				if (o instanceof FilterIdObject && lastFilterUsed.equals(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("FilterId:")+((FilterIdObject)o).getId())) {
					m_filterSelected.setSelectedIndex(i);
					doReload = true;
					break;
				}
			}
			// Simulate actionPerformed
			if (doReload) {
				reload();
			}
		}
    // Attached last so the selections made during init do not each trigger a reload.
    m_filterSelected.addActionListener(this);
  }

  /**
   * Selects the entry matching the same text or "FilterId:" form used for the last used filter;
   * the filter listener then reloads through actionPerformed. The row count is read right after,
   * and with no match or an empty argument it is the current count.
   */
  public int testFilter(String testFilter) {
    if (testFilter != null && testFilter.length() > 0) {
      for (int i = 0; i < m_filterSelected.getModel().getSize(); i++) {
        Object o = m_filterSelected.getModel().getElementAt(i);
        if (o instanceof String && testFilter.equals(o)) {
          m_filterSelected.setSelectedIndex(i);
          break;
        }
        if (o instanceof FilterIdObject && testFilter.equals(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("FilterId:")+((FilterIdObject)o).getId())) {
          m_filterSelected.setSelectedIndex(i);
          break;
        }
      }
    }
    return m_tableModel.getRowCount();
  }

  FieldSelection m_fieldSelection;
  TreeSet<Integer> m_selectedField;

  /**
   * Returns the live set, so changes made by a caller change which columns the model shows.
   */
  public TreeSet<Integer> selectedFields() {
    return m_selectedField;
  }

  public PhDTFrame getMain() {
    return m_main;
  }

  /**
   * Gives the status column a combo box editor holding a single entry. reload calls this after
   * each structure change because rebuilding the columns can replace the TableColumn objects and
   * their editors.
   */
  public void setUpStatusColumn(JTable table,
                          TableColumn statusColumn) {
    //Set up the editor for the status cells.
    JComboBox comboBox = new JComboBox();
    comboBox.addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("None_of_the_above"));

    statusColumn.setCellEditor(new DefaultCellEditor(comboBox));
  }

  public void closeDown() {
    m_main.removeDatabaseChangeListener(this);
  }

  /**
   * Writes the three properties init reads back. The TreeSet keeps field ids sorted and unique, so
   * {7, 1, 3} is stored as "1,3,7". Any selection that is neither a text entry nor a saved filter
   * leaves the last used value empty, which init ignores.
   */
  public void saveLocalProperties(
    PhDTFrame frame) {
    super.saveLocalProperties(frame);
    String status = m_table.getSortingStatus();
    frame.setProperty(getPhName()+"_SORTING", status);

    StringBuffer fieldStr = new StringBuffer();
    Iterator<Integer> i = m_selectedField.iterator();
    while (i.hasNext()) {
      fieldStr.append(i.next());
      if (i.hasNext()) {
        fieldStr.append(",");
      }
    }
    frame.setProperty(getPhName()+"_FIELDS", fieldStr.toString());
    String lastUsedFilter = "";
    if (m_filterSelected != null) {
      Object o2 = m_filterSelected.getSelectedItem();
      if (o2 instanceof String) {
        lastUsedFilter = (String)o2;
      }
      if (o2 instanceof FilterIdObject) {
        lastUsedFilter = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("FilterId:")+((FilterIdObject)o2).getId();
      }
    }
    frame.setProperty(getPhName()+"_LAST_USED", lastUsedFilter);
  }

  public boolean allowsPrinting() {
    return true;
  }

  /**
   * Runs every toolbar button whose action is a PrintAction, handing it the same event.
   */
  public void printThis(ActionEvent e) {
    if (m_toolBar != null) {
      for (Component c : m_toolBar.getComponents()) {
        if (c instanceof JButton) {
          JButton b = (JButton)c;
          if (b.getAction() instanceof PrintAction) {
            b.getAction().actionPerformed(e);
          }
        }
      }
    }
  }

  /**
   * A selected index of -1 means nothing is selected, and then item 0, the "All" text, is used.
   */
  public Object getFilterSelected() {
    if (m_filterSelected.getSelectedIndex() >= 0) {
      return m_filterSelected.getSelectedItem();
    }
    return (String)m_filterSelected.getItemAt(0);
  }

  /**
   * Only the filter combo box has this listener, so any combo box event here means a new filter
   * choice.
   */
  public void actionPerformed(ActionEvent e) {
    // Get selection
    if (e.getSource() instanceof JComboBox) {
      reload();
    }
  }

  /**
   * Copy search filter to local filter
   */
  public void searchUpdated(SearchFrame searchFrame) {
    if (m_filter == null) {
      m_filterSelected.addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Search_Results"));
    }
    m_filter = searchFrame.getFilter();
    m_filterSelected.setSelectedItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Search_Results"));
  }


  public SummaryTable getTable() {
    return m_table;
  }
  
  public SummaryTableModel getSummaryTableModel() {
    // Assumes the table's model is still the TableSorter built in init.
    return (SummaryTableModel)((TableSorter)this.getTable().getModel()).getTableModel();
  }
  
  /**
   * Argument 0 is the row count and argument 1 the selected row count. For example 12 rows and 1
   * selected use the third defect text with 12 and the second selection text.
   */
  private void setLeftText() {
    Object[] ints = new Object[2];
    ints[0] = new Integer(m_tableModel.getRowCount());
    ints[1] = new Integer(m_table.getSelectedRowCount());
    m_statusBar.setLeftText(m_leftTextFormat.format(ints));
  }
  
  //TableModel methods
  public void tableChanged(TableModelEvent e) {
    setLeftText();
    if (e.getFirstRow() != e.getLastRow()) {
      // Only single row changes are saved
      return;
    }
    // The model's own events name its rows
    int row = e.getFirstRow();
    if (row < 0) {
      return;
    }
    // A null save string means the row has nothing waiting to be saved.
    String valueString = m_tableModel.getSaveString(row);
    if (valueString == null) {
      return;
    }
    try {
      // Cleared before sending, so a later event for the same row does not send the same change
      // twice, even when the server rejects it.
      m_tableModel.resetSaveString(row);
      // Reply lines until END are either UPDATEDATE with the new date for this row, or ERROR with
      // a kind. Only the first error is shown, after which the rest of the reply is left unread.
      long txId = m_main.sendToServer("UPDATE,DEFECT,"+valueString);
      String in = m_main.readFromServer(txId);
      while (!in.startsWith("END")) {
        if (in.startsWith("UPDATEDATE")) {
          Scanner inScanner = new Scanner(in).useDelimiter(",");
          inScanner.next(); // UPDATEDATE
          String newDate = inScanner.next();
          // Get the row that is being changed!!
          m_tableModel.setUpdateDate(row, newDate);
        } else if (in.startsWith("ERROR")) {
          Scanner inScanner = new Scanner(in).useDelimiter(",");
          inScanner.next(); // ERROR
          String errorType = inScanner.next();
          String errorMessage = "ERROR";
          // A rule failure carries the rule id, and a second request fetches the rule's name and
          // description for the message.
          if (errorType.equals("RULE_TEST")) {
            int ruleId = inScanner.nextInt();
            long ruleTxId = m_main.sendToServer("GET,RULE,"+ruleId);
            String ruleIn = m_main.readFromServer(ruleTxId);
            // The rule itself is on the second line
            ruleIn = m_main.readFromServer(ruleTxId);
            Scanner ruleScanner = new Scanner(ruleIn).useDelimiter(",");
            String ruleName = PhDTUtil.extractAfterTransmission(ruleScanner.next());
            String ruleDescription = PhDTUtil.extractAfterTransmission(ruleScanner.next());
            errorMessage = MessageFormat.format(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Cannot_create_defect:_Rule_{0}_not_upheld"),
              ruleName)+"\n"+ruleDescription;
          } else if (errorType.equals("DEFECT_CHANGED")) {
            errorMessage = MessageFormat.format(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Cannot_create_defect:_Defect_was_changed_at_{0}"),
              inScanner.next());
          }
          JOptionPane.showMessageDialog(m_main, errorMessage, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"),
                  JOptionPane.WARNING_MESSAGE);
          return;
        }
        in = m_main.readFromServer(txId);
      }
    } catch (Exception ioe) {
      PhTrace.trace(ioe);
    }
  }

  public void valueChanged(ListSelectionEvent e) {
    m_deleteAction.setEnabled((m_table.getSelectedRowCount() != 0));
    setLeftText();
  }

  public void reload() {
    reload("");
  }

  /**
   * An empty or null extra condition clears the table and loads the whole filter. A non-empty one,
   * such as ",id1,=42" from RunDatabaseChange, appends matching rows without clearing. When the
   * table is empty the saved sorting property is used instead of the table's current sorting.
   */
  public void reload(String extraConditions) {
    String status = m_table.getSortingStatus();
    if (m_tableModel.getRowCount() == 0) {
      // Restore
      status = m_main.getProperty(getPhName()+"_SORTING");
    }
    m_tableModel.updateHeadings(fields);
    synchronized(m_table) {
      try {
        // Do the necessary
        if (extraConditions == null || extraConditions.length() == 0) {
          m_tableModel.removeAll();
        }
        Object f = getFilterSelected();
        String filterName = "";
        if (f instanceof String) {
          filterName = (String)f;
        }
        // The reply is read until START, and an ERROR line before it returns at once, skipping the
        // structure change and status editor below. The line after START is skipped, and each line
        // until END is one criterion for the filter.
        if (f instanceof FilterIdObject) {
          // Get the filter id fields and do the search
          SearchFilter filter = new SearchFilter();
          FilterIdObject o = (FilterIdObject)f;
          long filterTxId = m_main.sendToServer("GET,FILTER,"+o.getId());
          String in = m_main.readFromServer(filterTxId);
          while (!in.startsWith("START")) {
            if (in.startsWith("ERROR")) {
              return;
            }
            in = m_main.readFromServer(filterTxId);
          }
          // Skip the line after START
          in = m_main.readFromServer(filterTxId);
          in = m_main.readFromServer(filterTxId);
          while (!in.startsWith("END")) {
            filter.addCriteria(in);
            in = m_main.readFromServer(filterTxId);
          }
          fillWithDefectsMatching(filter, extraConditions);
        } else if (filterName.equals(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Search_Results"))) {
          fillWithDefectsMatching(m_filter, extraConditions);
        } else if (filterName.equals(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("New_Search"))) {
          SearchFrame searchFrame = new SearchFrame(this, m_main);
          searchFrame.setVisible(true);
          try {
            m_main.addFrame(searchFrame);
          } catch (java.io.IOException e) {
          }
          try {
            searchFrame.setSelected(true);
          } catch (PropertyVetoException e) {
          }
        } else if (filterName.equals(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("All"))) {
          // -1 stands for every type; the same value is also sent when a named type is not found.
          fillWithDefectsOfType(-1, extraConditions);
        } else if (filterName.startsWith(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Type"))) {
          // Find the id of the named defect type
          int typeId = -1;
          // The limit of 2 keeps any '=' inside a type name, so only the first '=' divides the
          // entry text.
          String[] keyValPairs = filterName.split("=", 2);
          ArrayList<TypeObject> defectTypes = m_main.getUtils().getDefectTypes(m_main);
          Iterator<TypeObject> defectIter = defectTypes.iterator();
          while (defectIter.hasNext()) {
            TypeObject defectType = defectIter.next();
            int id = defectType.getId();
            String type = defectType.getTypeName();
            if (keyValPairs[1].equals(type)) {
              typeId = id;
              break;
            }
          }
          fillWithDefectsOfType(typeId, extraConditions);
        }
        // Any exception inside the block is dropped, so a failed load still goes on to the
        // structure change and the status editor setup below.
        m_table.setSortingStatus(status);
      } catch (Exception ex) {
        // Too bad
      }
    }
    m_tableModel.fireTableStructureChanged();

    if (status != null) {
      // Applied again after the structure change because that change rebuilds the columns the
      // sorting refers to.
      m_table.setSortingStatus(status);
    }

    // Reset the editor of the status column
    for (int col = 0; col < m_table.getColumnModel().getColumnCount(); col++) {
      if (m_table.getModel().getColumnName(col).equals(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Status"))) {
          setUpStatusColumn(m_table, m_table.getColumnModel().getColumn(col));
      }
    }
  }

  /**
   * Builds the request by plain concatenation: type 3 with extra ",id1,=42" gives
   * "LIST,DEFECTS,defecttype,=,3,id1,=42". The task starts before its dialog is shown, and if the
   * dialog does not report a normal exit the task is stopped. Rows are added later, when
   * progressTaskFinished is called.
   */
  private void fillWithDefectsOfType(int typeId, String extraConditions) throws IOException {
    m_fillTask = new ProgressTask(m_main, "LIST,DEFECTS,defecttype,=,"+typeId+extraConditions);
    // Don't report no results if looking for remaining defects
    if (extraConditions == null || extraConditions.length() == 0) {
      m_fillTask.setReportNoResults(true);
    }
    try {
      m_progressDialog = new ProgressDialog(m_main, this,
        ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Get_Defects"),
        ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Getting_defects..."),
        ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("{0}_defects_found"),
        m_fillTask);
      m_fillTask.addProgressListener(m_progressDialog);
      m_fillTask.go();
      m_progressDialog.setVisible(true);
      if (!m_progressDialog.normalExit()) {
        m_fillTask.stop();
      }
    } catch (Exception e) {
      PhTrace.trace(e);
    }
  }

  /**
   * The report flag matters only for an empty or null result, where it comes from the task; full
   * loads set it, refreshes of single defects do not.
   */
  public void progressTaskFinished() {
    try {
      ArrayList<String> res = m_fillTask.getResults();
      boolean report = true;
      if (res == null || res.size() == 0) {
        report = m_fillTask.getReportNoResults();
      }
      displayList(res, report);
    } catch (IOException ioe) {
    }
  }

  /**
   * addRow returns a master defect id or -1. Each distinct master is fetched once per call, taken
   * from the second reply line and added as well; the return of that second addRow is ignored, so
   * a master's own master is not fetched. An empty list changes no rows and fires no structure
   * change.
   */
  public void displayList(ArrayList<String> inStrs, boolean reportNoResults) throws IOException {
    ArrayList<Integer> mastersGot = new ArrayList<Integer>();
    if (inStrs == null || inStrs.size() == 0) {
      if (reportNoResults) {
        JOptionPane.showMessageDialog(this,
            ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Error:_No_matching_defects"),
            ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"),
            JOptionPane.INFORMATION_MESSAGE);
      }
    } else {
      Iterator<String> stringIter = inStrs.iterator();
      while (stringIter.hasNext()) {
        // Add entries to table
        String in = stringIter.next();
        int masterId = m_tableModel.addRow(in, false);
        if (masterId != -1 && !mastersGot.contains(masterId)) {
          mastersGot.add(new Integer(masterId));
          // Send for the master defect to be displayed
          long masterTxId = m_main.sendToServer("LIST,DEFECTS,number,=,"+masterId);
          String master = m_main.readFromServer(masterTxId);
          // The defect itself is on the second line
          master = m_main.readFromServer(masterTxId);
          // Add to the table
          m_tableModel.addRow(master, false);
        }
      }
      m_tableModel.fireTableStructureChanged();
    }
  }

	/**
	 * The filter writes its search condition and its save form into the two buffers. The save form
	 * updates the user's last filter when one exists and creates one otherwise. With condition
	 * "status,=,1" and extra ",id1,=42" the request becomes
	 * "LIST,DEFECTS,(,status,=,1,),AND,id1,=42". It always returns true.
	 */
	private boolean fillWithDefectsMatching(SearchFilter filter, String extraConditions) throws IOException {
    StringBuffer condition = new StringBuffer();
    StringBuffer saveFilter = new StringBuffer();
    if (m_main.getCurrentUser().getLastFilterId() >= 0) {
      saveFilter.append("UPDATE,FILTER,"+m_main.getCurrentUser().getLastFilterId()+",_userfilter,userfilter,-1,false,");
    } else {
      saveFilter.append("CREATE,FILTER,_userfilter,userfilter,-1,false,");
    }
    filter.getConditionAndSave(condition, saveFilter);
    // a changed defect is asked for within the filter's criteria
    if (extraConditions != null && extraConditions.length() > 0 && condition.length() > 0) {
      condition.insert(0, "(,").append(",),AND");
    }
    m_fillTask = new ProgressTask(m_main, "LIST,DEFECTS,"+condition.toString()+extraConditions);
    // Don't report no results if looking for remaining defects
    if (extraConditions == null || extraConditions.length() == 0) {
      m_fillTask.setReportNoResults(true);
    }
    m_progressDialog = new ProgressDialog(m_main, this,
      ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Get_Defects"),
      ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Getting_defects..."),
      ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("{0}_defects_found"),
      m_fillTask);
    m_fillTask.addProgressListener(m_progressDialog);
    long saveTxId = m_main.sendToServer(saveFilter.toString());
    String in = m_main.readFromServer(saveTxId);
    // The first reply line is skipped, as each pass reads before testing. A FILTERID= line, whose
    // prefix is 9 characters long, gives the saved filter id; it is stored on the user and sent
    // back as the user's last filter without reading that reply.
    while (!in.startsWith("END")) {
      in = m_main.readFromServer(saveTxId);
      if (in.startsWith("FILTERID=")) {
        int filterId = Integer.parseInt(in.substring(9));
        m_main.getCurrentUser().setLastFilterId(filterId);
        m_main.sendToServer("UPDATE,USER,"+m_main.getCurrentUser().getId()+",lastfilter="+filterId);
        in = m_main.readFromServer(saveTxId);
      }
    }
    // Unlike fillWithDefectsOfType, the task is not stopped when the dialog closes early.
    m_fillTask.go();
    m_progressDialog.setVisible(true);
    return true;
  }

  /**
   * Paired with stopPrinting, which clears the print flag, rebuilds the columns again and
   * re-enables the table.
   */
  public void startPrinting(boolean printAll) {
    SummaryTableModel dataModel = (SummaryTableModel)((TableSorter)this.getTable().getModel()).getTableModel();
    dataModel.fireTableStructureChanged();
    m_table.m_isPrinting = true;
    m_table.initColumnSizes();
    m_table.setEnabled(false);
  }

  public void stopPrinting() {
    // Update to show the normal data again.
    m_table.m_isPrinting = false;
    SummaryTableModel dataModel = (SummaryTableModel)((TableSorter)this.getTable().getModel()).getTableModel();
    dataModel.fireTableStructureChanged();
    m_table.initColumnSizes();
    m_table.setEnabled(true);
  }

  /**
   * m_printOptions must be set before this is called. Fitting to width wins over fitting to one
   * page when both are selected. Header and footer use the same text, given the page number
   * placeholder, the label and the current time twice.
   */
  public Printable getPrintableTable() {
    PhTable.PrintMode mode = PhTable.PrintMode.NORMAL;
    if (m_printOptions.m_widthPage.isSelected()) {
      mode = PhTable.PrintMode.FIT_WIDTH;
    } else if (m_printOptions.m_onePage.isSelected()) {
      mode = PhTable.PrintMode.FIT_PAGE;
    }
    String headerText = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Defects_{0}_-_{1}_{2}_{3}");
    String footerText = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Defects_{0}_-_{1}_{2}_{3}");
    headerText = MessageFormat.format(headerText, "$PAGE_NUMBER",
                    ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("defects"),
                    new java.util.Date(), // Date
                    new java.util.Date());
    footerText = MessageFormat.format(footerText, "$PAGE_NUMBER",
                    ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("defects"),
                    new java.util.Date(), // Date
                    new java.util.Date());
    return m_table.getPhPrintable(mode, new MessageFormat(headerText), new MessageFormat(footerText));
  }

  public void databaseChanged(DatabaseChangeEvent e) {
    // Need to schedule the request for the AWT thread
    // since the current thread is the thread
    // that received this DatabaseEvent. If appropriate,
    // a request to update various
    // GUI components with the latest data will be made.
    // The SwingUtilities.invokeLater method will cause
    // the given Runnable (in this case a RunDatabaseChange runnable)
    // to be processed on the AWT thread.
    Runnable doUpdate = new RunDatabaseChange(e);
    SwingUtilities.invokeLater(doUpdate);
  }

  /**
   * Carries one database change notice onto the Swing thread.
   */
  class RunDatabaseChange implements Runnable {
    DatabaseChangeEvent m_e;
    public RunDatabaseChange(DatabaseChangeEvent e) {
      m_e = e;
    }
    /**
     * While a load dialog is showing, the notice is retried every 50 milliseconds until the dialog
     * is gone, and only then acted on.
     */
    public void run() {
      if (m_progressDialog != null && m_progressDialog.isVisible()) {
        // a notice that comes while the summary loads is handled once that load has ended
        Timer later = new Timer(50, new ActionListener() {
          public void actionPerformed(ActionEvent ev) {
            run();
          }
        });
        // One-shot, so each check schedules at most one further check.
        later.setRepeats(false);
        later.start();
        return;
      }
      try {
        // The column chooser is refreshed for these kinds even when "New Search" is selected,
        // since that test comes after.
        if (m_e.getChangeType() == DatabaseChangeEvent.DatabaseEventType.DATABASE_CHANGE
         || m_e.getChangeType() == DatabaseChangeEvent.DatabaseEventType.FIELD_CHANGE
        ) {
          m_fieldSelection.reload();
        }
        if (ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("New_Search").equals(getFilterSelected())) {
          // a search not yet made has no rows to refresh, and its window is opened by the user's choice alone
          return;
        }
        // The range is inclusive: lower 10 and upper 12 remove and re-fetch defects 10, 11 and 12
        // one request each, each appended through the extra condition of reload.
        if (m_e.getChangeType() == DatabaseChangeEvent.DatabaseEventType.DEFECT_CHANGE) {
          /* Instead of reloading all, just refresh the defect */
          for (int d = m_e.getLower(); d <= m_e.getUpper(); d++) {
            removeDefect(d);
            reload(",id1,="+d);
          }
        } else if (m_e.getChangeType() == DatabaseChangeEvent.DatabaseEventType.DEFECT_DELETE) {
          for (int d = m_e.getLower(); d <= m_e.getUpper(); d++) {
            removeDefect(d);
          }
        } else if (m_e.getChangeType() != DatabaseChangeEvent.DatabaseEventType.ACTION_CHANGE) {
            // not on actions: reloading a saved filter saves the user's filter, which the server tells as one
            reload();
        }
      } catch (Exception e) {
        PhTrace.trace(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("ERROR_FROM_doUpdate"));
      }
    }
  }

  public void removeDefect(int defectId) {
    m_tableModel.removeDefect(defectId);
  }

  /**
   * Item 0 is always the label text, followed by one entry per field; reload rebuilds the same
   * layout from a fresh field list.
   */
  class FieldSelection extends JComboBox {
      ArrayList<FieldObject> m_fieldList;

      public FieldSelection() {
        super();

        m_fieldList = m_main.getUtils().getFieldObjects(m_main, -1);
        addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Select_fields"));
        for (FieldObject o : m_fieldList) {
          addItem(o);
        }
      }

      public void reload() {
        removeAllItems();
        m_fieldList = m_main.getUtils().getFieldObjects(m_main, -1);
        addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Select_fields"));
        for (FieldObject o : m_fieldList) {
          addItem(o);
        }
      }
  }

  /**
   * Shows a tick for fields whose id is in the selected set, a blank tick for other fields, and no
   * icon for the label entry.
   */
  class FieldSelectionRenderer extends JLabel implements ListCellRenderer {
    ImageIcon tickIcon;
    ImageIcon noTickIcon;
    public FieldSelectionRenderer() {
      setOpaque(true);
      tickIcon = PhDTUtil.createImageIcon("Resources/images/tick.jpg", "Icon");
      noTickIcon = PhDTUtil.createImageIcon("Resources/images/tick-blank.jpg", "Icon");
    }

    public Component getListCellRendererComponent(
      JList list,
      Object value,
      int index,
      boolean isSelected,
      boolean cellHasFocus) {
      String str = "";
      if (value instanceof FieldObject) {
        str = ((FieldObject)value).getFieldName();
      } else if (value != null) {
        str = value.toString();
      }

      if (isSelected) {
        setBackground(list.getSelectionBackground());
        setForeground(list.getSelectionForeground());
      } else {
        setBackground(list.getBackground());
        setForeground(list.getForeground());
      }
      if (value instanceof FieldObject && m_selectedField != null
          && m_selectedField.contains(((FieldObject)value).getId())) {
        setIcon(tickIcon);
      } else if (value instanceof FieldObject) {
        setIcon(noTickIcon);
      } else {
        // Don't show the field icon
        setIcon(null);
      }
      setText(str);
      setFont(list.getFont());
      return this;
    }
  }

  /**
   * Toggles editing for the whole table and swaps its name and tooltip between the allow and
   * disallow texts.
   */
  class AllowEdit extends AbstractAction {
    
    public AllowEdit() {
      super();
      this.putValue(Action.NAME, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Allow_edit"));
      this.putValue(Action.SMALL_ICON, PhDTUtil.createToolBarIcon("Draw.gif"));
      this.putValue(Action.SHORT_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Allow_edit"));
    }

    public void actionPerformed(ActionEvent e) {
      // Change the mode
      m_editingAllowed = !m_editingAllowed;
      m_tableModel.allowEditing(m_editingAllowed);
      String text = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString(m_editingAllowed ? "Disallow_edit" : "Allow_edit");
      this.putValue(Action.NAME, text);
      this.putValue(Action.SHORT_DESCRIPTION, text);
      // Just to get it to display changes
      m_table.repaint();
    }
  }
}
