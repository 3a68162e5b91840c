/*
 * Shows one defect in a Swing internal frame, either to create it, edit it or only view it, and
 * lays its fields out from per-type and per-user-group settings fetched through m_main and its
 * server requests. Construction asks the server for the defect's type. updateFieldsForType then
 * builds the pages (nested split panes or tabs), the SpringLayout grids and the repeating-group
 * panels, and setValues fills them from the server's defect row through updateValues and
 * updateAValue. updateFieldsForType must run before setValues, addRepeatingFields and fixUpSize,
 * because those read the page, group and layout arrays it allocates. Typing a defect number,
 * choosing a merged-defect entry, changing the type combo or receiving a database change event
 * reloads the window.
 */
package com.vallator.phdtutil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Scanner;

import javax.help.CSH;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

/**
 * One defect window whose mode is fixed by the constructor arguments. A negative defectId without
 * viewOnly makes a new-defect window. Otherwise the window shows an existing defect, editable
 * unless viewOnly is set. It listens to its own number box and merged-defect box through
 * actionPerformed, and in edit and view modes to database changes through databaseChanged.
 */
public class DefectDetail extends PhDTInternalFrame implements ActionListener, DatabaseChangeListener {

  PhDTFrame m_main;
  static final int xOffset = 30, yOffset = 30;

  /**
   * Value of the lastupdate key from the most recent row applied by updateValues, or empty when
   * that row has none.
   */
  String m_lastUpdateDate = "";

  /**
   * Defect number box in the toolbar. It is created only for edit and view windows, so it stays
   * null in a new-defect window. Firing its action loads the entered defect into this window.
   */
  NumberField m_number;

  JPanel m_defectPanel;

  /**
   * One SpringLayout panel per page, reallocated by every updateFieldsForType call together with
   * m_layoutRows and m_layoutCols.
   */
  JPanel[] m_defectPages;

  /**
   * Display objects for every field the user's group may see (rights above 0). The list is cleared
   * and refilled in place rather than replaced, so the reference passed to the save, print and
   * cancel actions stays the list in use.
   */
  ArrayList<FieldDisplayObject> m_fields;

  /**
   * Defect number shown, negative for a defect not yet created. actionPerformed replaces it when
   * another number is entered or a merged entry is chosen.
   */
  int m_defectId;
  boolean m_editing;

  boolean m_viewOnly;

  /**
   * Number of pages for the current type and user group. It sizes m_defectPages and the row and
   * column arrays.
   */
  int m_pageCount = 0;

  int m_repeatingGroupCount;
  /**
   * Indexed by group number minus one for groups 1 to m_repeatingGroupCount. An entry is true when
   * the group has non-negative X and Y for the current type, and the layout loops skip groups that
   * are false.
   */
  boolean[] m_repeatingGroupOnForThisDefectType;

  /**
   * Highest field row and column index found on each page and in each group. updateFieldsForType
   * doubles the column values because every field needs a label cell and a component cell. The
   * grids are then laid out with rows + 1 rows and cols + 2 columns.
   */
  int[] m_layoutRows;
  int[] m_layoutCols;
  int[] m_layoutGroupRows;
  int[] m_layoutGroupCols;

  JPanel[] m_groupPanels;

  /**
   * Current defect type, counted from 1. The combo box of field 3 shows it at index m_defectType -
   * 1.
   */
  int m_defectType;
  /**
   * Attached to the field 3 combo box so that choosing another entry rebuilds the window for that
   * type. Code that selects an entry itself removes the listener first, so its own selection does
   * not trigger a rebuild.
   */
  ActionListener m_alteredTypeActionListener;

  ArrayList<FieldObject> m_list;

  StatusBar m_statusBar;

  /**
   * Set when a database change arrives for an edit window and cleared whenever values are reloaded
   * or cleared. It decides the status bar text.
   */
  boolean m_hasBeenModified;

  EditPanel m_editPanel;
  /**
   * Background saved by startPrinting and put back by stopPrinting; null while not printing.
   */
  Color m_oldBackground;

  /**
   * In a view window m_saveAction prints instead of saving, and m_saveAndCloseAction stays null.
   * m_refreshAction is only handed to the edit panel after a database change.
   */
  Action m_saveAction, m_saveAndCloseAction, m_refreshAction;
  Action m_cancelAction;

  /**
   * Merged-defect navigation entries; created only for edit and view windows.
   */
  JComboBox m_mergedCombo;

  /**
   * Builds the window in a fixed order: toolbar, type lookup, field layout, buttons, status bar,
   * title and values, then listener and hint registration. The changed flag is cleared last, after
   * every field has been filled.
   */
  public DefectDetail(PhDTFrame main, int defectId, boolean viewOnly) {
    super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Add_New_Defect"), true,
            true,
            true,
            true);
    setName("NEW_DEFECT");
    m_defectId = defectId;
    m_editing = (m_defectId >= 0);
    m_main = main;
    m_viewOnly = viewOnly;

    if (m_viewOnly) {
      setFrameIcon(PhDTUtil.createImageIcon("Resources/images/32x32/Defect.gif",
              "Defect view"));
    }
    else {
      if (m_editing) {
        setFrameIcon(PhDTUtil.createImageIcon("Resources/images/32x32/EditDefect.gif",
                "Edit Defect view"));
      }
      else {
        setFrameIcon(PhDTUtil.createImageIcon("Resources/images/32x32/NewDefect.gif",
                "New Defect view"));
      }
    }

    if (m_editing || m_viewOnly) {
      JToolBar toolbar = new JToolBar();
      toolbar.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Defect_number:")));
      m_number = new NumberField(-1, Integer.MAX_VALUE, null);
      Dimension d = m_number.getPreferredSize();
      // Keeps the preferred height but caps the width at 40 pixels; the merged box below is capped
      // at 200.
      d.setSize(40, d.height);
      m_number.setMaximumSize(d);
      toolbar.add(m_number);
      toolbar.addSeparator();
      m_mergedCombo = new JComboBox();
      d = m_mergedCombo.getPreferredSize();
      d.setSize(200, d.height);
      m_mergedCombo.setMaximumSize(d);
      toolbar.add(m_mergedCombo);
      if (m_viewOnly) {
        toolbar.add(new SwitchToEdit(this));
      }
      getContentPane().add(toolbar, BorderLayout.NORTH);
      // Only a positive number is put into the box; an edit window opened with 0 leaves it
      // untouched.
      if (m_defectId > 0) {
        m_number.setNumber(m_defectId);
      }

      m_number.addActionListener(this);
    }

    m_editPanel = new EditPanel();
    m_defectPanel = new JPanel(new BorderLayout());

    m_fields = new ArrayList<FieldDisplayObject>();
    String in = null;


    // Type 1 is the fallback for new defects and for any failure to read the type.
    m_defectType = 1;
    try {
      if (m_editing || m_viewOnly) {
        long getType = m_main.sendToServer("GET,DEFECTTYPE," + m_defectId);
        // skip lines until the START marker; the defect type follows it
        in = m_main.readFromServer(getType);
        while (!in.startsWith("START")) {
          in = m_main.readFromServer(getType);
        }
        in = m_main.readFromServer(getType);

        // The type is the first comma-separated value, so a line starting 2, gives type 2. Without
        // an integer there, for example an END line when the defect is missing, the type stays 1.
        Scanner inScanner = new Scanner(in).useDelimiter(",");

        if (inScanner.hasNextInt()) {
          m_defectType = inScanner.nextInt();
        }
      }
    } catch (IOException e) {
      m_defectType = 1;
    } catch (NumberFormatException nfe) {
      m_defectType = 1;
    }
    m_alteredTypeActionListener = new AlteredTypeActionListener(this);
    // Fields are built for a new defect or for a positive number. An edit window opened with 0, or
    // a view window with a non-positive number, gets no layout until a number is entered.
    if (!m_viewOnly && !m_editing) {
      updateFieldsForType(false);
    }
    else if (defectId > 0) {
      updateFieldsForType(false);
    }
    m_editPanel.add(m_defectPanel, BorderLayout.CENTER);

    m_saveAction = null;
    if (m_viewOnly) {
      // View windows put the print action in the save slot and get no save-and-close action.
      m_saveAction = new PrintDefectAction(this, m_main, m_fields);
    }
    else {
      m_saveAction = new SaveDefectAction(this, m_main, m_fields, false);
    }
    m_saveAndCloseAction = null;
    if (!m_viewOnly) {
      m_saveAndCloseAction = new SaveDefectAction(this, m_main, m_fields, true);
    }
    m_cancelAction = new CancelDefectAction(this, m_main, m_fields);

    m_editPanel.init(m_saveAction, m_saveAndCloseAction, m_cancelAction);

    m_refreshAction = new RefreshAction(this);

    getContentPane().add(new JScrollPane(m_editPanel), BorderLayout.CENTER);

    m_statusBar = new StatusBar();
    setLeftText();

    getContentPane().add(m_statusBar, BorderLayout.SOUTH);

    setTitle();
    if ((m_editing || m_viewOnly) && m_defectId > 0) {
      // Passing true makes setValues read the type from the server again before loading the row.
      setValues(m_defectId, true);
    }

    CSH.setHelpIDString(this, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Detail"));
    // Only windows that show an existing defect listen for database changes.
    if (m_editing || m_viewOnly) {
      m_main.addDatabaseChangeListener(this);
    }

    if (m_editing) {
      m_main.addHintFor(this, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Allows_editing_of_exsiting_defects"));
    }
    else if (m_viewOnly) {
      m_main.addHintFor(this, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Allows_viewing_(but_not_editing)_of_existing_defects"));
    }
    else {
      m_main.addHintFor(this, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Allows_creation_of_a_new_defect"));
    }
    m_main.enableHints(this);
    setChanged(false);
  }

  public String getLastUpdateDate() {
    return m_lastUpdateDate;
  }

  /**
   * Turns a view window into an edit window in place. When the number is non-negative, the fields
   * are rebuilt, which now enables those with rights of 2 or more, and the values are reloaded
   * with the type already known. The print action gives way to the two save actions, and the
   * cancel action is kept.
   */
  public void switchToEdit() {
    m_editing = true;
    m_viewOnly = false;
    if (m_defectId >= 0) {
      updateFieldsForType(false);
      setValues(m_defectId, false);
    }
    // The edit window's buttons and title
    m_saveAction = new SaveDefectAction(this, m_main, m_fields, false);
    m_saveAndCloseAction = new SaveDefectAction(this, m_main, m_fields, true);
    m_editPanel.init(m_saveAction, m_saveAndCloseAction, m_cancelAction);
    setTitle();
    repaint();
    revalidate();
  }

  /**
   * Save as the Save button does, as the close prompts ask; a view window has nothing to save.
   */
  public boolean saveChanges() {
    if (m_saveAction instanceof SaveDefectAction) {
      m_saveAction.actionPerformed(null);
    }
    return true;
  }

  public void startPrinting() {
    // The guard keeps the first saved colour when startPrinting runs twice, so stopPrinting does
    // not restore white.
    if (m_oldBackground == null) {
      m_oldBackground = m_defectPanel.getBackground();
    }
    m_defectPanel.setBackground(Color.WHITE);
    repaint();
  }

  public void stopPrinting() {
    if (m_oldBackground != null) {
      m_defectPanel.setBackground(m_oldBackground);
    }
    m_oldBackground = null;
    repaint();
  }

  /**
   * Returns the panel that startPrinting turns white, which holds the field pages but not the
   * toolbar or status bar.
   */
  public Component getPrintable() {
    return m_defectPanel;
  }

  public int getDefectId() {
    return m_defectId;
  }

  private void setLeftText() {
    String leftText = "";
    if (m_hasBeenModified) {
      leftText = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Has_been_modified:_click_refresh_to_update");
    }
    m_statusBar.setLeftText(leftText);
  }

  /**
   * Edit windows with a positive number and all view windows get a numbered title. A view window
   * without a positive number formats the pattern with an empty string. A new-defect window keeps
   * the title given to the constructor.
   */
  private void setTitle() {
    if (m_defectId > 0 && !m_viewOnly) {
      super.setTitle(MessageFormat.format(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Edit_defect_{0}"), new Integer(m_defectId)));
    }
    else if (m_viewOnly) {
      Object titleObj = "";
      if (m_defectId > 0) {
        titleObj = new Integer(m_defectId);
      }
      super.setTitle(MessageFormat.format(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("View_defect_{0}"), titleObj));
    }
  }

  public void addRepeatingFields(int g) {
    addRepeatingFields(g, false);
  }

  /**
   * Rebuilds the panel of repeating group g (counted from 1) from scratch. With add true, each
   * repeating field of the group first gains one more instance, and the instance count is then
   * read from the group's repeating fields. The panel holds the add button, a blank label and, for
   * each instance, a label and a component for each repeating field the rights allow. For example,
   * two visible fields and three instances give m_layoutGroupRows of 6 and 14 components. It needs
   * m_groupPanels[g - 1] from updateFieldsForType, and updateValues re-grids the panel afterwards.
   */
  public void addRepeatingFields(int g, boolean add) {

    int count = 0;

    GroupObject group = m_main.getUtils().getGroupObject(m_main, m_main.getCurrentUser().getGroupId());

    for (FieldDisplayObject displayObj : m_fields) {
      if (displayObj.getField().doesRepeat() && displayObj.getField().groupId() == g) {
        if (add) {
          displayObj.addRepeatingField();
        }
        count = displayObj.countRepeatingComponents();
      }
    }
    m_groupPanels[g - 1].removeAll();

    JButton addOne = new JButton(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("+"));
    addOne.setToolTipText("Add a repeating group");
    addOne.addActionListener(new AddRepeatingAction(this, g));
    m_groupPanels[g - 1].add(addOne);
    m_groupPanels[g - 1].add(new JLabel());

    m_layoutGroupRows[g - 1] = 0;
    for (int i = 0; i < count; i++) {
      JPanel addtoPanel = m_groupPanels[g - 1];
      for (FieldDisplayObject displayObj : m_fields) {
        FieldObject obj = displayObj.getField();
        if (obj.doesRepeat() && obj.groupId() == g && group.getFieldRights(m_defectType, displayObj.getField().getId()) > 0) {

          m_layoutGroupRows[g - 1]++;

          // Rights below 2, or a view window, disable the whole field, not just this instance.
          if (group.getFieldRights(m_defectType, displayObj.getField().getId()) < 2 || m_viewOnly) {
            displayObj.setEnabled(false);
          }

          if (obj.hideName()) {
            addtoPanel.add(new JLabel());
          }
          else {
            String extra = "";
            if (obj.isRequired()) {
              extra = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("RequiredTag");
            }
            addtoPanel.add(new JLabel(obj.getFieldName() + extra));
          }

          // Panels and text areas get a scroll pane, as in the page grid.
          if (displayObj.getRepeatingComponent(i) instanceof JPanel || displayObj.getRepeatingComponent(i) instanceof JTextArea) {
            addtoPanel.add(new JScrollPane(displayObj.getRepeatingComponent(i)));
          }
          else {
            addtoPanel.add(displayObj.getRepeatingComponent(i));
          }
          // Field 3's combo box carries the type: entry index + 1 is the type, so type 2 selects
          // index 1. The listener is taken off while the entry is set, so the selection does not
          // rebuild the window. A type beyond the list leaves the selection alone.
          if (obj.getId() == 3 && displayObj.getRepeatingComponent(i) instanceof JComboBox) {
            JComboBox box = (JComboBox) displayObj.getRepeatingComponent(i);
            box.addActionListener(m_alteredTypeActionListener);
            for (int index = 0; index < box.getItemCount(); index++) {
              if (m_defectType == index + 1) {
                box.removeActionListener(m_alteredTypeActionListener);
                box.setSelectedIndex(index);
                box.addActionListener(m_alteredTypeActionListener);
                break;
              }
            }
          }
        }
      }
    }
  }

  /**
   * Throws away the current layout and rebuilds it for m_defectType and the user's group: page
   * containers, grid sizes, repeating-group panels and a fresh display object per visible field.
   * With getDefectTypeForDefect true in an edit or view window, the type is read from the server
   * first; if the server answers END, the panel is left empty. Values are not filled here;
   * setValues or updateValues does that.
   */
  public void updateFieldsForType(boolean getDefectTypeForDefect) {
    // Fixed at four entries, one per repeating group at index g - 1. They record the page and grid
    // cell each group occupies.
    int[] groupPage = {-1, -1, -1, -1};
    int[] groupX = {-1, -1, -1, -1};
    int[] groupY = {-1, -1, -1, -1};

    m_defectPanel.invalidate();
    m_defectPanel.removeAll();
    if ((m_editing || m_viewOnly) && getDefectTypeForDefect) {

      try {
        long getType = m_main.sendToServer("GET,DEFECTTYPE," + m_defectId);
        String in = m_main.readFromServer(getType);
        while (!in.startsWith("START")) {
          in = m_main.readFromServer(getType);
        }
        in = m_main.readFromServer(getType);
        if (in.startsWith("END")) {
          return;
        }
        Scanner inScanner = new Scanner(in).useDelimiter(",");
        m_defectType = inScanner.nextInt();
      } catch (IOException ioe) {
        PhTrace.trace(ioe);
        m_defectType = 1;
      }
    }
    else {
      // A type of -1 is treated as type 1.
      if (m_defectType == -1) {
        m_defectType = 1;
      }
    }

    GroupObject userGroup = m_main.getUtils().getGroupObject(m_main, m_main.getCurrentUser().getGroupId());

    m_pageCount = m_main.getUtils().getPageCount(m_main, m_defectType, userGroup.getId());

    m_repeatingGroupCount = m_main.getUtils().getGroupCount(m_main);
    // Group arrays have one slot more than the group count, and groups are stored at index g - 1.
    m_repeatingGroupOnForThisDefectType = new boolean[m_repeatingGroupCount + 1];



    m_layoutGroupCols = new int[m_repeatingGroupCount + 1];
    m_layoutGroupRows = new int[m_repeatingGroupCount + 1];
    m_groupPanels = new JPanel[m_repeatingGroupCount + 1];

    for (int g = 1; g <= m_repeatingGroupCount; g++) {
      m_repeatingGroupOnForThisDefectType[g - 1] = false;
      groupPage[g - 1] = m_main.getUtils().getGroupPage(m_main, m_defectType, userGroup.getId(), g);
      groupX[g - 1] = m_main.getUtils().getGroupX(m_main, m_defectType, userGroup.getId(), g);
      groupY[g - 1] = m_main.getUtils().getGroupY(m_main, m_defectType, userGroup.getId(), g);
      // A group appears on this type's pages only when both its X and Y are non-negative.
      if (groupY[g - 1] >= 0 && groupX[g - 1] >= 0) {
        m_repeatingGroupOnForThisDefectType[g - 1] = true;
      }
    }

    m_defectPages = new JPanel[m_pageCount];
    m_layoutCols = new int[m_pageCount];
    m_layoutRows = new int[m_pageCount];

    for (int p = 0; p < m_pageCount; p++) {
      m_defectPages[p] = new JPanel();
      SpringLayout layout = new SpringLayout();
      m_defectPages[p].setLayout(layout);
    }
    boolean done = false;
    int p = 0;
    JPanel currentTopPanel = m_defectPanel;
    // pages are nested in split panes until a page asks for tabs, which then hold all remaining pages
    while ((p + 1) < m_pageCount && !done) {
      // Split value 1 puts page p at the top of a vertical split and 2 at the left of a horizontal
      // one, with the remaining pages nested in the other side. Any other value shows page p and
      // all later pages as tabs. With three pages and splits 1 then 2, page 0 sits on top, page 1
      // on the left and page 2, placed below the loop, on the right. The last page's own split
      // value is never read.
      switch (m_main.getUtils().getPageSplit(m_main, m_defectType, userGroup.getId(), p)) {
        default:
          JTabbedPane tabs = new JTabbedPane();
          for (int p2 = p; p2 < m_pageCount; p2++) {
            String name = m_main.getUtils().getPageName(m_main, m_defectType, userGroup.getId(), p2);
            tabs.add(name, m_defectPages[p2]);
          }
          currentTopPanel.add(tabs, BorderLayout.CENTER);
          done = true;
          break;
        case 1:
          JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
          split.add(new JScrollPane(m_defectPages[p]));
          currentTopPanel.add(split, BorderLayout.CENTER);
          currentTopPanel = new JPanel(new BorderLayout());
          split.add(new JScrollPane(currentTopPanel));
          p++;
          break;
        case 2:
          JSplitPane split2 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
          split2.add(new JScrollPane(m_defectPages[p]));
          currentTopPanel.add(split2, BorderLayout.CENTER);
          currentTopPanel = new JPanel(new BorderLayout());
          split2.add(new JScrollPane(currentTopPanel));
          p++;
          break;
      }
    }
    // Without tabs, the last page fills the innermost container. With a single page the loop does
    // not run, and that page fills m_defectPanel directly.
    if (!done) {
      currentTopPanel.add(m_defectPages[m_pageCount - 1], BorderLayout.CENTER);
    }

    m_list = m_main.getUtils().getFieldObjects(m_main, m_defectType);
    for (FieldObject obj : m_list) {

      // Fields of type 4 and 6 are prepared with m_main before display objects are built;
      // updateAValue later looks up their values by number.
      if (obj.getType() == 4) {
        obj.setListStuff(m_main);
      }
      else if (obj.getType() == 6) {
        obj.getPersonList(m_main);
      }

    }

    // Old display objects are handed back through returnFieldDisplayObject before the list is
    // cleared.
    for (FieldDisplayObject o : m_fields) {
      FieldDisplayObject.returnFieldDisplayObject(o);
    }

    m_fields.clear();

    // First pass: find the largest X and Y per page and per group. It counts every field of the
    // type whatever its rights, so hidden fields still reserve grid space.
    for (FieldObject obj : m_list) {
      int x = userGroup.getFieldX(m_defectType, obj.getId());
      int y = userGroup.getFieldY(m_defectType, obj.getId());
      p = userGroup.getPageId(m_defectType, obj.getId());
      if (obj.groupId() > 0) {

        int group = obj.groupId();
        if (x > m_layoutGroupCols[group - 1]) {
          m_layoutGroupCols[group - 1] = x;
        }
        if (y > m_layoutGroupRows[group - 1]) {
          m_layoutGroupRows[group - 1] = y;
        }
      }
      else {
        if (userGroup.getPageId(m_defectType, obj.getId()) == p) {
          if (x > m_layoutCols[p]) {
            m_layoutCols[p] = x;
          }
          if (y > m_layoutRows[p]) {
            m_layoutRows[p] = y;
          }
        }
      }
    }

    // The cell where a group is placed can widen its page's grid, and each group grid gets one
    // extra row, whose first cell is the add button.
    for (int g = 1; g <= m_repeatingGroupCount; g++) {
      if (m_repeatingGroupOnForThisDefectType[g - 1]) {
        if (groupY[g - 1] > m_layoutRows[groupPage[g - 1]]) {
          m_layoutRows[groupPage[g - 1]] = groupY[g - 1];
        }
        if (groupX[g - 1] > m_layoutCols[groupPage[g - 1]]) {
          m_layoutCols[groupPage[g - 1]] = groupX[g - 1];
        }

        m_layoutGroupRows[g - 1]++;

        m_groupPanels[g - 1] = new JPanel();
        SpringLayout layout = new SpringLayout();
        m_groupPanels[g - 1].setLayout(layout);
        String groupName = m_main.getUtils().getRepeatingGroupName(m_main, g);
        m_groupPanels[g - 1].setBorder(new TitledBorder(new LineBorder(Color.BLUE), groupName));
        JButton addOne = new JButton(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("+"));
        addOne.setToolTipText("Add a repeating group");
        addOne.addActionListener(new AddRepeatingAction(this, g));
        m_groupPanels[g - 1].add(addOne);
        for (int extra = 1; extra < m_layoutGroupCols[g - 1]; extra++) {
          m_groupPanels[g - 1].add(new JLabel());
        }

      }
    }

    // each field takes two columns: its label and its component
    Object[][][] pageArray = new Object[m_pageCount][][];
    for (p = 0; p < m_pageCount; p++) {
      // Example: a largest X of 2 becomes 4, and the array gets 6 columns, enough for label cells
      // 0, 2, 4 and component cells 1, 3, 5; a largest Y of 3 gives 4 rows.
      m_layoutCols[p] = m_layoutCols[p] * 2;
      pageArray[p] = new Object[m_layoutRows[p] + 1][m_layoutCols[p] + 2];
    }
    Object[][][] repeatingGroupArray = new Object[m_repeatingGroupCount + 1][][];
    for (int g = 1; g <= m_repeatingGroupCount; g++) {
      m_layoutGroupCols[g - 1] = m_layoutGroupCols[g - 1] * 2;
      repeatingGroupArray[g - 1] = new Object[m_layoutGroupRows[g - 1] + 1][m_layoutGroupCols[g - 1] + 2];
    }
    for (int g = 1; g <= m_repeatingGroupCount; g++) {
      if (m_repeatingGroupOnForThisDefectType[g - 1]) {
        // The group panel sits in the label cell of its place. The component cell next to it stays
        // empty and becomes a blank label.
        pageArray[groupPage[g - 1]][groupY[g - 1]][groupX[g - 1] * 2] = m_groupPanels[g - 1];
      }
    }

    for (FieldObject obj : m_list) {
      // Rights above 0 show a field; only rights of 2 or more in a non-view window let it be
      // edited.
      if (userGroup.getFieldRights(m_defectType, obj.getId()) > 0) {
        Object[][] layoutArray = null;
        FieldDisplayObject displayObj = FieldDisplayObject.getFieldDisplayObject();
        displayObj.init(obj, m_main, !m_viewOnly, false, this, m_editing);
        if (userGroup.getFieldRights(m_defectType, obj.getId()) >= 2 && !m_viewOnly) {
          displayObj.setEnabled(true);
        }
        else {
          displayObj.setEnabled(false);
        }
        displayObj.addPhChangeListener(this);
        m_fields.add(displayObj);
        // Repeating fields of a group are kept in m_fields but laid out by addRepeatingFields, not
        // here.
        if (obj.doesRepeat() && obj.groupId() > 0) {
          continue;
        }
        else {
          if (obj.groupId() > 0) {
            layoutArray = repeatingGroupArray[obj.groupId() - 1];
          }
          else {
            layoutArray = pageArray[userGroup.getPageId(m_defectType, obj.getId())];
          }
          // Example: X 1 and Y 2 put the label at [2][2] and the component at [2][3].
          int x = userGroup.getFieldX(m_defectType, obj.getId()) * 2;
          int y = userGroup.getFieldY(m_defectType, obj.getId());
          if (obj.hideName()) {
            layoutArray[y][x] = new JLabel();
          }
          else {
            String extra = "";
            if (obj.isRequired()) {
              extra = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("RequiredTag");
            }
            layoutArray[y][x] = new JLabel(obj.getFieldName() + extra);
          }
          if (displayObj.getDisplayObject() instanceof JPanel || displayObj.getDisplayObject() instanceof JTextArea) {
            layoutArray[y][x + 1] = new JScrollPane(displayObj.getDisplayObject());
          }
          else {
            layoutArray[y][x + 1] = displayObj.getDisplayObject();
          }
          // Same type selection as in addRepeatingFields.
          if (obj.getId() == 3) {
            if (displayObj.getDisplayObject() instanceof JComboBox) {
              JComboBox box = (JComboBox) displayObj.getDisplayObject();
              box.addActionListener(m_alteredTypeActionListener);
              for (int index = 0; index < box.getItemCount(); index++) {
                if (m_defectType == index + 1) {
                  box.removeActionListener(m_alteredTypeActionListener);
                  box.setSelectedIndex(index);
                  box.addActionListener(m_alteredTypeActionListener);
                  break;
                }
              }
            }
          }
        }
      }
    }


    // Components are added row by row, with empty cells filled by blank labels, so the add order
    // matches the rows + 1 by cols + 2 grid that makeCompactGrid lays out below. Despite its name,
    // x indexes rows here.
    for (p = 0; p < m_pageCount; p++) {
      for (int x = 0; x < pageArray[p].length; x++) {
        for (int y = 0; y < pageArray[p][x].length; y++) {
          if (pageArray[p][x][y] == null) {
            m_defectPages[p].add(new JLabel());
          }
          else {
            m_defectPages[p].add((JComponent) pageArray[p][x][y]);
          }
        }
      }
    }

    // Here g counts from 0, unlike the other group loops.
    for (int g = 0; g < m_repeatingGroupCount; g++) {
      if (!m_repeatingGroupOnForThisDefectType[g]) {
        continue;
      }
      for (int x = 0; x < repeatingGroupArray[g].length; x++) {
        for (int y = 0; y < repeatingGroupArray[g][x].length; y++) {
          if (repeatingGroupArray[g][x][y] == null) {
            m_groupPanels[g].add(new JLabel());
          }
          else {
            m_groupPanels[g].add((JComponent) repeatingGroupArray[g][x][y]);
          }
        }
      }
    }

    for (int g = 1; g <= m_repeatingGroupCount; g++) {
      if (!m_repeatingGroupOnForThisDefectType[g - 1]) {
        continue;
      }
      // Grid sizes repeat the array sizes built above. The same re-gridding also runs in
      // setValues, fixUpSize, updateValues and actionPerformed.
      SpringUtilities.makeCompactGrid(m_groupPanels[g - 1],
              m_layoutGroupRows[g - 1] + 1, m_layoutGroupCols[g - 1] + 2,
              6, 6, 6, 6, false, true);
    }
    for (p = 0; p < m_pageCount; p++) {
      SpringUtilities.makeCompactGrid(m_defectPages[p],
              m_layoutRows[p] + 1, m_layoutCols[p] + 2,
              6, 6, 6, 6, false, true);
    }

    m_defectPanel.revalidate();
    m_defectPanel.repaint();

  }

  public boolean isEditing() {
    return m_editing;
  }

  public int defectId() {
    return m_defectId;
  }

  public int defectType() {
    return m_defectType;
  }

  /**
   * Loads defect values into the existing layout. With getType true the type is read again first;
   * otherwise a non-positive type becomes 1. The server queries use m_defectId, while the defectId
   * argument only appears in the warning and the merged-defect lookup. Each row of the listing
   * goes through updateValues until END. An ERROR row shows a warning, clears the text fields and
   * stops. An IOException skips the remaining steps, but the changed flag is still cleared.
   */
  public void setValues(int defectId, boolean getType) {

    try {
      if (getType) {
        long getTypeId = m_main.sendToServer("GET,DEFECTTYPE," + m_defectId);
        String in = m_main.readFromServer(getTypeId);
        while (!in.startsWith("START")) {
          in = m_main.readFromServer(getTypeId);
        }
        in = m_main.readFromServer(getTypeId);
        Scanner inScanner = new Scanner(in).useDelimiter(",");
        m_defectType = inScanner.nextInt();

      }
      else {
        if (m_defectType <= 0) {
          m_defectType = 1;
        }
      }

      ArrayList<String> strs =
              m_main.getUtils().getDefects(m_main, "LIST,DEFECTS,number,=," + m_defectId);


      for (String inStr : strs) {
        if (inStr.startsWith("ERROR")) {
          JOptionPane.showMessageDialog(this, MessageFormat.format(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Error:_no_defect_with_number_{0}"), new Integer(defectId)), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"), JOptionPane.WARNING_MESSAGE);
          clearValues();
          return;
        }
        else if (inStr.equals("END")) {
          break;
        }
        updateValues(inStr);
        setVisible(true);
      }


      // Needs m_mergedCombo, which exists only in edit and view windows.
      populateMergedInfo(defectId);

      for (int g = 1; g <= m_repeatingGroupCount; g++) {
        if (!m_repeatingGroupOnForThisDefectType[g - 1]) {
          continue;
        }
        SpringUtilities.makeCompactGrid(m_groupPanels[g - 1],
                m_layoutGroupRows[g - 1] + 1, m_layoutGroupCols[g - 1] + 2,
                6, 6, 6, 6, false, true);
      }
      for (int p = 0; p < m_pageCount; p++) {
        SpringUtilities.makeCompactGrid(m_defectPages[p],
                m_layoutRows[p] + 1, m_layoutCols[p] + 2,
                6, 6, 6, 6, false, true);
      }
    } catch (IOException ioe) {
    }
    setChanged(false);
  }

  /**
   * Lays out every visible group grid and every page grid again with the current sizes, then
   * revalidates the panel.
   */
  public void fixUpSize() {
    for (int g = 1; g <= m_repeatingGroupCount; g++) {
      if (!m_repeatingGroupOnForThisDefectType[g - 1]) {
        continue;
      }
      SpringUtilities.makeCompactGrid(m_groupPanels[g - 1],
              m_layoutGroupRows[g - 1] + 1, m_layoutGroupCols[g - 1] + 2,
              6, 6, 6, 6, false, true);
    }
    for (int p = 0; p < m_pageCount; p++) {
      SpringUtilities.makeCompactGrid(m_defectPages[p],
              m_layoutRows[p] + 1, m_layoutCols[p] + 2,
              6, 6, 6, 6, false, true);
    }
    m_defectPanel.revalidate();
  }

  /**
   * Rebuilds the merged-defect entries. It first asks which master this defect was merged into; a
   * positive master gives two entries, one to open it in a new window and one to show it here.
   * Only if that gives nothing does it ask which defects were merged into this one, adding the
   * same pair for each answer line. The action listener is off during the rebuild, because adding
   * the first item to an empty JComboBox selects it and would fire actionPerformed.
   */
  void populateMergedInfo(int defectId) {
    m_mergedCombo.removeActionListener(this);
    m_mergedCombo.removeAllItems();

    // A negative number, that is a new defect, gets one disabled Not_merged entry.
    if (defectId < 0) {
      m_mergedCombo.addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Not_merged"));
      m_mergedCombo.setEnabled(false);
      return;
    }
    try {
      long mergeId = m_main.sendToServer("GET,MERGECHECK,FROM," + defectId);
      // The first answer line is discarded; the second holds data or END.
      String in = m_main.readFromServer(mergeId);
      in = m_main.readFromServer(mergeId);
      if (!in.startsWith("END")) {
        Scanner inScanner = new Scanner(in).useDelimiter(",");

        // Data line: merged number first, then master number.
        int merged = inScanner.nextInt();
        int master = inScanner.nextInt();
        if (master > 0) {
          m_mergedCombo.addItem(new DisplayMaster(master, true));
          m_mergedCombo.addItem(new DisplayMaster(master, false));
        }
      }

      if (m_mergedCombo.getItemCount() == 0) {
        mergeId = m_main.sendToServer("GET,MERGECHECK,INTO," + defectId);
        in = m_main.readFromServer(mergeId);
        in = m_main.readFromServer(mergeId);
        if (in.startsWith("END")) {
          m_mergedCombo.addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Not_merged"));
          m_mergedCombo.setEnabled(false);
          return;
        }

        // Each line up to END starts with the number of a defect merged into this one.
        while (!in.startsWith("END")) {
          Scanner inScanner = new Scanner(in).useDelimiter(",");
          int master = inScanner.nextInt();
          m_mergedCombo.addItem(new DisplayMerged(master, true));
          m_mergedCombo.addItem(new DisplayMerged(master, false));

          in = m_main.readFromServer(mergeId);
        }
      }
    } catch (IOException ioe) {
    }
    // Also reached after an IOException, leaving the box enabled with whatever entries were added.
    m_mergedCombo.setEnabled(true);
    m_mergedCombo.addActionListener(this);
  }

  /**
   * Combo entry pointing to the master defect. Its text comes from toString, and m_newWindow
   * decides whether choosing it opens a new window or loads the master here.
   */
  class DisplayMaster {

    int m_master;
    boolean m_newWindow;

    public DisplayMaster(int m, boolean newWindow) {
      m_master = m;
      m_newWindow = newWindow;
    }

    @Override
    public String toString() {
      if (m_newWindow) {
        return ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("open_master_defect_") + m_master;
      }
      else {
        return ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("show_master_defect_") + m_master;
      }
    }
  }

  /**
   * Same as DisplayMaster, for a defect merged into this one.
   */
  class DisplayMerged {

    int m_merged;
    boolean m_newWindow;

    public DisplayMerged(int m, boolean newWindow) {
      m_merged = m;
      m_newWindow = newWindow;
    }

    @Override
    public String toString() {
      if (m_newWindow) {
        return ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("open_merged_defect_") + m_merged;
      }
      else {
        return ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("show_merged_defect_") + m_merged;
      }
    }
  }

  /**
   * Returns -1 when the selection is the Not_merged text or nothing is selected.
   */
  int getMergedId() {
    int id = -1;
    if (m_mergedCombo.getSelectedItem() instanceof DisplayMerged) {
      DisplayMerged dm = (DisplayMerged) m_mergedCombo.getSelectedItem();
      id = dm.m_merged;
    }
    else if (m_mergedCombo.getSelectedItem() instanceof DisplayMaster) {
      DisplayMaster dm = (DisplayMaster) m_mergedCombo.getSelectedItem();
      id = dm.m_master;
    }
    return id;
  }

  /**
   * Returns false when the selection is neither kind of entry.
   */
  boolean openMergedIdInNewWindow() {
    boolean newWindow = false;
    if (m_mergedCombo.getSelectedItem() instanceof DisplayMerged) {
      DisplayMerged dm = (DisplayMerged) m_mergedCombo.getSelectedItem();
      newWindow = dm.m_newWindow;
    }
    else if (m_mergedCombo.getSelectedItem() instanceof DisplayMaster) {
      DisplayMaster dm = (DisplayMaster) m_mergedCombo.getSelectedItem();
      newWindow = dm.m_newWindow;
    }
    return newWindow;
  }

  /**
   * Applies one defect row of comma-separated key=value pairs. Splitting with limit 2 keeps any
   * further = inside the value, so id5=a=b maps key id5 to a=b. Each field reads the key id
   * followed by its field number.
   */
  void updateValues(String values) {
    Scanner inScanner = new Scanner(values).useDelimiter(",");
    HashMap<String, String> vals = new HashMap<String, String>();
    while (inScanner.hasNext()) {
      String pair = inScanner.next();
      String[] keyValPairs = pair.split("=", 2);
      vals.put(keyValPairs[0], keyValPairs[1]);
    }
    m_lastUpdateDate = vals.get("lastupdate") == null ? "" : vals.get("lastupdate");
    Integer id = null;
    for (FieldDisplayObject obj : m_fields) {
      String data = vals.get("id" + obj.getField().getId());
      if (data != null) {
        if (obj.getField().isFileName()) {
          data = PhDTUtil.fixupFileNameForClient(data, System.getProperty("file.separator"));
        }
        obj.addPhChangeListener(this);
        if (obj.getField().getId() == 1) {
          id = new Integer(data);
        }
        JComponent disp = obj.getDisplayObject();
        // Repeating fields do not use the row value. They are reset and refilled from a separate
        // REPEATFIELD request, with one decoded value per line between START and an exact END.
        if (obj.getField().doesRepeat()) {
          obj.resetField();
          try {
            long getRepeat = m_main.sendToServer("GET,REPEATFIELD," + m_defectId + "," + obj.getField().getId());
            String in = m_main.readFromServer(getRepeat);
            while (!in.startsWith("START")) {
              in = m_main.readFromServer(getRepeat);
            }
            in = m_main.readFromServer(getRepeat);
            while (!in.equals("END")) {
              in = PhDTUtil.extractAfterTransmission(in);
              obj.addRepeatValue(in);
              in = m_main.readFromServer(getRepeat);
            }
          } catch (IOException ioe) {
          }
        }
        else {
          // A panel gets the same value applied to each of its child components.
          if (disp instanceof JPanel) {
            for (Component c : ((JPanel) disp).getComponents()) {
              if (c instanceof JComponent) {
                updateAValue(obj, (JComponent) c, data);
              }
            }
          }
          else {
            updateAValue(obj, disp, data);
          }
        }
      }
    }

    // Fresh values clear the modified mark and its status text.
    m_hasBeenModified = false;
    setLeftText();

    // Repeating panels are rebuilt now that their values, and so their instance counts, are
    // loaded.
    for (int g = 1; g <= m_repeatingGroupCount; g++) {
      if (!m_repeatingGroupOnForThisDefectType[g - 1]) {
        continue;
      }
      addRepeatingFields(g, false);
      SpringUtilities.makeCompactGrid(m_groupPanels[g - 1],
              m_layoutGroupRows[g - 1] + 1, m_layoutGroupCols[g - 1] + 2,
              6, 6, 6, 6, false, true);
    }
    for (int p = 0; p < m_pageCount; p++) {
      SpringUtilities.makeCompactGrid(m_defectPages[p],
              m_layoutRows[p] + 1, m_layoutCols[p] + 2,
              6, 6, 6, 6, false, true);
    }
    m_changes = false;
  }

  /**
   * Sets one component from a transmitted value, choosing by component kind and field type. Text
   * gets the decoded value, a check box is ticked only for the exact text true, and type 5
   * replaces the combo's items with the single decoded value. Other combos compare entries: type 6
   * by user name against the looked-up person, type 4 by text against the looked-up list entry,
   * and all others by exact text, where the first match wins. For types 6 and 4 the loop does not
   * stop, so the last matching entry is selected.
   */
  void updateAValue(final FieldDisplayObject obj, final JComponent disp, final String data) {
    if (disp instanceof JTextComponent) {
      ((JTextComponent) disp).setText(PhDTUtil.extractAfterTransmission(data));
      if (obj.getField().getType() == 4) {
        obj.getField().setFontForListItem(PhDTUtil.extractAfterTransmission(data));
      }
    }
    else if (disp instanceof JCheckBox) {
      ((JCheckBox) disp).setSelected(data.equals("true"));
    }
    else if (obj.getField().getType() == 5) {
      ((JComboBox) disp).removeAllItems();
      ((JComboBox) disp).addItem(PhDTUtil.extractAfterTransmission(data));
    }
    else if (disp instanceof JComboBox) {
      String val = PhDTUtil.extractAfterTransmission(data);
      JComboBox box = ((JComboBox) disp);
      for (int index = 0; index < box.getItemCount(); index++) {
        if (obj.getField().getType() == 6) {
          int personId = -1;
          try {
            // An unparsable number leaves -1 for the lookup.
            personId = Integer.parseInt(val);
          } catch (Exception e) {
          }
          String currName = "";
          if (box.getItemAt(index) instanceof UserObject) {
            currName = ((UserObject) box.getItemAt(index)).getUserName();

          }
          if (currName.equals(obj.getField().getLookUpValue(personId))) {
            box.setSelectedIndex(index);
          }
        }
        else if (obj.getField().getType() == 4) {
          int listId = -1;
          try {
            listId = Integer.parseInt(val);
          } catch (Exception e) {
          }
          // Field 3 is the type box, so its listener is off while the entry is selected here.
          if (obj.getField().getId() == 3) {
            box.removeActionListener(m_alteredTypeActionListener);
          }
          if (box.getItemAt(index).toString().equals(obj.getField().getLookUpValue(listId))) {
            box.setSelectedIndex(index);
          }
          if (obj.getField().getId() == 3) {
            box.addActionListener(m_alteredTypeActionListener);
          }
        }
        else if (val.equals(box.getItemAt(index).toString())) {
          box.setSelectedIndex(index);
          return;
        }
      }
    }
  }

  /**
   * Empties only text fields; other components keep their current values. The modified mark and
   * changed flag are reset as well.
   */
  void clearValues() {
    for (FieldDisplayObject obj : m_fields) {
      JComponent comp = obj.getDisplayObject();
      if (comp != null && comp instanceof JTextField) {
        ((JTextField) comp).setText("");
      }
    }
    m_hasBeenModified = false;
    setLeftText();
    setChanged(false);
  }

  /**
   * Handles the merged-defect box and the number box, and passes every other source to the
   * superclass. A merged entry marked for a new window opens that defect in its own window and
   * stops. Otherwise the entry, like a newly entered number, replaces m_defectId, and this window
   * reloads: type lookup, rebuilt fields, the defect rows and merged info.
   */
  public void actionPerformed(ActionEvent e) {
    // Remembered before reloading. If a database change had added the refresh button and the
    // reload clears the mark, the edit panel is initialised again without it.
    boolean needToClearRefresh = m_hasBeenModified;
    String in = null;

    if (e.getSource() instanceof JComboBox && e.getSource() == m_mergedCombo) {
      int defectId = getMergedId();
      if (openMergedIdInNewWindow()) {
        try {
          // The new window uses this window's view mode.
          DefectDetail frame = new DefectDetail(m_main, defectId, m_viewOnly);
          frame.setVisible(true);
          m_main.addFrame(frame);
          try {
            frame.setSelected(true);
          } catch (PropertyVetoException ex) {
          }
        } catch (IOException ex) {
          PhTrace.trace(ex);
        }
        return;
      }
      else {
        m_defectId = defectId;
      }
      m_number.removeActionListener(this);
      m_number.setNumber(m_defectId);
      m_number.addActionListener(this);
    }
    else if (e.getSource() instanceof NumberField && e.getSource() == m_number) {
      NumberField number = (NumberField) e.getSource();
      // Zero or negative numbers are ignored, and the window stays as it is.
      if (number.getNumber() <= 0) {
        return;
      }
      m_defectId = number.getNumber();
    }
    else {
      super.actionPerformed(e);
      return;
    }

    try {

      try {
        long getType = m_main.sendToServer("GET,DEFECTTYPE," + m_defectId);
        in = m_main.readFromServer(getType);
        while (!in.startsWith("START")) {
          in = m_main.readFromServer(getType);
        }
        in = m_main.readFromServer(getType);
        // END right after START means there is no such defect: a warning is shown and the text
        // fields are cleared.
        if (in.startsWith("END")) {
          JOptionPane.showMessageDialog(this, MessageFormat.format(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Error:_no_defect_with_number_{0}"), new Integer(m_defectId)), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"), JOptionPane.INFORMATION_MESSAGE);
          clearValues();
          return;
        }
        Scanner inScanner = new Scanner(in).useDelimiter(",");
        m_defectType = inScanner.nextInt();
      } catch (IOException ioe) {
        m_defectType = 1;
        return;
      } catch (NumberFormatException nfe) {
        nfe.printStackTrace();
        m_defectType = 1;
      }

      updateFieldsForType(false);

      ArrayList<String> strs =
              m_main.getUtils().getDefects(m_main, "LIST,DEFECTS,number,=," + m_defectId);



      for (String inStr : strs) {
        if (inStr.startsWith("ERROR")) {
          JOptionPane.showMessageDialog(this, MessageFormat.format(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Error:_no_defect_with_number_{0}"), new Integer(m_defectId)), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"), JOptionPane.WARNING_MESSAGE);
          clearValues();
          return;
        }
        else if (inStr.equals("END")) {
          break;
        }
        updateValues(inStr);
        setVisible(true);
      }
      populateMergedInfo(m_defectId);

    } catch (IOException ioe) {
      PhTrace.trace(ioe);
    }


    if (needToClearRefresh && !m_hasBeenModified) {
      m_editPanel.init(m_saveAction, m_saveAndCloseAction, m_cancelAction);
    }
    setTitle();
    for (int g = 1; g <= m_repeatingGroupCount; g++) {
      if (!m_repeatingGroupOnForThisDefectType[g - 1]) {
        continue;
      }
      SpringUtilities.makeCompactGrid(m_groupPanels[g - 1],
              m_layoutGroupRows[g - 1] + 1, m_layoutGroupCols[g - 1] + 2,
              6, 6, 6, 6, false, true);
    }
    for (int p = 0; p < m_pageCount; p++) {
      SpringUtilities.makeCompactGrid(m_defectPages[p],
              m_layoutRows[p] + 1, m_layoutCols[p] + 2,
              6, 6, 6, 6, false, true);
    }
    setChanged(false);
  }

  /**
   * Reacts to a new entry in the field 3 type box. The entry index + 1 becomes the type, so the
   * third entry gives type 3. The window is then rebuilt and refilled without asking the server
   * for the type, so the chosen type stays in force. The listener is taken off the old box first,
   * and updateFieldsForType attaches it to the rebuilt box.
   */
  class AlteredTypeActionListener implements ActionListener {

    DefectDetail m_detail;

    public AlteredTypeActionListener(DefectDetail detail) {
      m_detail = detail;
    }

    public void actionPerformed(ActionEvent e) {

      JComboBox box = (JComboBox) e.getSource();
      m_defectType = box.getSelectedIndex() + 1;
      box.removeActionListener(m_alteredTypeActionListener);
      updateFieldsForType(false);
      // A new defect (negative number) has no stored values to reload.
      if (m_defectId >= 0) {
        setValues(m_defectId, false);
      }
      m_detail.repaint();
      m_detail.revalidate();
    }
  }

  /**
   * Reacts only when the ALLOW_REFRESH property is true and this window's number lies between the
   * event's lower and upper bounds, inclusive. The update runs later on the Swing event thread
   * because it changes components. A view window rebuilds and reloads with the type read again. An
   * edit window keeps what is on screen; instead it marks itself modified, shows the status text
   * and adds the refresh button.
   */
  public void databaseChanged(DatabaseChangeEvent e) {

    Runnable doUpdate = new Runnable() {

      public void run() {
        try {
          if (DefectDetail.this.m_viewOnly) {
            updateFieldsForType(true);
            setValues(m_defectId, true);
          }
          else if (DefectDetail.this.m_editing) {
            DefectDetail.this.m_hasBeenModified = true;
            setLeftText();
            DefectDetail.this.m_editPanel.init(DefectDetail.this.m_saveAction, DefectDetail.this.m_saveAndCloseAction, DefectDetail.this.m_cancelAction, DefectDetail.this.m_refreshAction);
          }
        } catch (Exception e) {
          // Any exception is only traced, with a fixed message.
          PhTrace.trace("ERROR FROM doUpdate");
        }
      }
    };

    if ("true".equals(m_main.getProperty("ALLOW_REFRESH"))) {
      if ((m_editing || m_viewOnly) && (m_defectId >= e.getLower() && m_defectId <= e.getUpper())) {
        SwingUtilities.invokeLater(doUpdate);
      }
    }
  }
  }
