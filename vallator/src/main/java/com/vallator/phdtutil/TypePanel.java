/*
 * Builds a two-tab Swing editor for one defect type: the first tab picks the type's fields with
 * checkboxes, the second places the chosen fields on up to four pages and into repeating groups,
 * for whichever group is selected. The constructor loads groups, fields and page settings through
 * the main frame's utilities. The m_myFields list is shared: the checkbox listener changes it, the
 * drag-source list model reads it, and it is handed to every page and group table model.
 * saveChanges validates the name, creates the type on the server if it is new, then sends field
 * membership, group layout, page settings and a view refresh as successive UPDATE commands,
 * returning false at the first failure.
 */
package com.vallator.phdtutil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Scanner;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/*
 * Panel for editing defect types
 *
 */
public class TypePanel extends EditPanel implements ActionListener,ChangeListener {

    /**
     * Upper bound for the per-page control arrays and the page-count combo; it also sizes
     * m_groupsPanels, so at most four repeating-group tabs can be shown.
     */
    private final static int MAX_PAGES = 4;
    
    /**
     * Null when a new type is being created; that choice decides the type id, the initial field
     * list and the page count.
     */
    TypeObject m_obj;
    PhDTFrame m_main;
    JPanel m_infoPanel;
    EditItems m_internalFrame;

    /**
     * Every known field; each element's display component is set to its checkbox in the
     * constructor, and FieldChangeListener and saveChanges read selection state back from it.
     */
    ArrayList<FieldObject> m_allFields = null;
    /**
     * Fields currently in this type; field 8 is kept out of it on every path that builds or
     * extends it.
     */
    ArrayList<FieldObject> m_myFields = null;
    ArrayList<GroupObject> m_allGroups = null;

    /**
     * -1 for a new type; layout lookups in updateLayout and saveChanges key on this value, so a
     * new type's edits are stored under -1 until it is saved.
     */
    int m_typeId;
    /**
     * Number of pages currently shown (1 to MAX_PAGES); it also sets the grid row count as three
     * rows per page.
     */
    int m_pageCount;
    JComboBox m_pageCountBox;
    /**
     * Number of repeating groups reported by the utilities; it decides how many group tabs appear
     * and how many group entries the field list appends in its top-level view.
     */
    int m_groupCount;
    JTextField m_name;

    private JSplitPane m_splitPane;

    JList m_fieldList;
    FieldListModel m_fieldListModel;

    /**
     * The page control arrays are indexed by page number and filled for all MAX_PAGES pages up
     * front, so updateLayout can add or remove a page's controls without creating them.
     */
    JTable []m_layoutTables;
    JLabel []m_layoutLabels;
    JComboBox []m_layoutCombos;
    JTextField []m_layoutNames;
    /**
     * Two empty labels per page that fill the left column beside the layout combo and the table in
     * the two-column grid.
     */
    JLabel [][]m_padding;

    JPanel m_pagesPanel;
    JPanel []m_groupsPanels;
    /**
     * Reassigned in each pass of the group loop in makeLayout, so it ends up holding the last
     * group's table.
     */
    JTable m_groupTable;
    
    /**
     * The group whose layout is being edited; page counts, splits, names and field positions are
     * all read for this group's id.
     */
    GroupObject m_group;
    /**
     * Indexed by repeating-group number, with -1 meaning unset; only index 1 is written by the
     * code shown, through setGroupInfo.
     */
    int[] m_groupPage;
    int[] m_groupX;
    int[] m_groupY;
     // one for each repeating group
    
    public TypePanel(EditItems internalFrame, JPanel panel, TypeObject obj, PhDTFrame main){
        m_main = main;
        m_infoPanel = panel;
        m_internalFrame = internalFrame;
        m_obj = obj;

        // Set up page and group information
	m_groupPage = new int []{-1,-1,-1,-1};
	// Each slot starts at -1, which is the value sent in the PAGECOUNT update if nothing else is
	// stored.
	m_groupX = new int []{-1,-1,-1,-1};
	m_groupY = new int []{-1,-1,-1,-1};
        if (obj == null)
            m_typeId = -1;
        else
            m_typeId = obj.getId();

        // Get information about group
        m_allGroups = m_main.getUtils().getGroupObjects(m_main);
        // The first group is selected by default; m_group.getId() is used below, so at least one
        // group is expected when loading an existing type or building the layout.
        if (m_allGroups != null && m_allGroups.size() > 0)
            m_group = m_allGroups.get(0);
        m_groupCount = m_main.getUtils().getGroupCount(m_main);
        
        // A new type starts with one page, which selects "1 Page" in the page-count combo built
        // later.
        if (obj != null)
            m_pageCount = m_main.getUtils().getPageCount(m_main, m_typeId, m_group.getId());
        else
            m_pageCount = 1;
        // Layout controls
        m_layoutTables = new JTable[MAX_PAGES];
        m_layoutLabels = new JLabel[MAX_PAGES];
        m_layoutCombos = new JComboBox[MAX_PAGES];
        m_layoutNames = new JTextField[MAX_PAGES];
        m_padding = new JLabel[MAX_PAGES][2];

        JTabbedPane tabbedPane = new JTabbedPane();

        // The actions receive this panel so they can call back into it, for example to
        // saveChanges.
        Action save = new SaveTypeAction(m_infoPanel, main, this, m_internalFrame);
        Action delete = new DeleteTypeAction(m_infoPanel, main, this, m_internalFrame);
        Action cancel = new CancelTypeAction(m_infoPanel, this, m_internalFrame);
        init(save, cancel, delete);
        
        add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Edit_Type")), BorderLayout.NORTH);

	JPanel selectionPanel = new JPanel();
        SpringLayout layout = new SpringLayout();
        selectionPanel.setLayout(layout);
        
        // Starts at 1 and gains 1 for the name row, giving 2 rows that cover the name row and the
        // header row; each field adds one more, so 5 fields make a 7-row grid.
        int rows = 1;

        // Type Name
        selectionPanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Name")));
        String name = "";
        if (obj != null)
            name = obj.getTypeName();
        m_name = new JTextField(name);
        m_name.getDocument().addDocumentListener(m_internalFrame);
        selectionPanel.add(m_name);
        rows ++;
        
        // Fields
        selectionPanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Select_fields_for_this_type")));
        selectionPanel.add(new JLabel());

        // Get store of ALL fields
        m_allFields = m_main.getUtils().getFieldObjects(m_main, -1);
        // Get store of MY fields
        m_myFields = null;
        // An existing type loads its own fields; a new type starts from every master field.
        if (m_typeId >= 0){
            m_myFields =m_main.getUtils().getFieldObjects(m_main, m_typeId);
            // Always remove field 8 from the fields if it is there
            ListIterator<FieldObject> i = m_myFields.listIterator();
            while (i.hasNext()){
                FieldObject o = i.next();
                if (o.getId() == 8){
                    i.remove();
                }
            }
        }else{
            // For a new type, master fields are preselected, and field 8 is skipped here just as
            // it is removed above.
            m_myFields = new ArrayList<FieldObject>();
            for (FieldObject o: m_allFields){
                if (o.inMaster()){
                    if (o.getId() != 8) // ignore field 8 in master
                        m_myFields.add(o);
                }
            }
        }
        
        FieldChangeListener fieldChangeListener = new FieldChangeListener();

        // Each field gets a checkbox that is ticked if its id is already in m_myFields; the
        // internal frame listener marks the editor changed and FieldChangeListener keeps
        // m_myFields in step.
        for (FieldObject fObj : m_allFields){
            selectionPanel.add(new JLabel(fObj.getFieldName()));
            JCheckBox box = new JCheckBox();
            box.addActionListener(m_internalFrame);
            fObj.setDisplayComponent(box);

            for (FieldObject myObj : m_myFields){
                if (myObj.getId() == fObj.getId()){
                    box.setSelected(true);
                    break;
                }
            }
            // Master fields are always part of a type, so their boxes are forced on and locked.
            if (fObj.inMaster()){
                box.setSelected(true);
                box.setEnabled(false);
            }
            box.addActionListener(fieldChangeListener);
            selectionPanel.add(box);
            rows ++;
        }
        // The grid row count must equal the labels and boxes added, two components per row, or
        // SpringUtilities cannot lay out the panel.
        SpringUtilities.makeCompactGrid(selectionPanel,
                              rows, 2,        //rows, cols
                              6, 6,        //initX, initY
                              6, 6, false);       //xPad, yPad
        
        tabbedPane.add(selectionPanel, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Field_Selection"));
        
        // makeLayout builds the tables on top of m_myFields as it stands, so it must run after the
        // field list above has been built.
        JPanel layoutPane = makeLayout();
        tabbedPane.add(layoutPane, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Field_Layout"));
                
        add(tabbedPane, java.awt.BorderLayout.CENTER);      

    }

    /**
     * Stored placement of a repeating group; it returns -1 until setGroupInfo has filled that
     * slot.
     */
    public int groupPage(int group){
	return m_groupPage[group];
    }

    public int groupX(int group){
	return m_groupX[group];
    }

    public int groupY(int group){
	return m_groupY[group];
    }

    /**
     * Parameters arrive as y, x, then page, which differs from the page, x, y order used when
     * sending them to the server.
     */
    public void setGroupInfo(int group, int y, int x, int page){
	m_groupPage[group] = page;
	m_groupX[group] = x;
	m_groupY[group] = y;
    }

    public TypeObject getTypeObject(){
        return m_obj;
    }

    /**
     * Called after the field set changes; firing a structure change lets the shown page tables
     * pick up a different row or column count, and revalidate re-sizes them in the SpringLayout.
     */
    public void updateTables(){
        for (int page = 0; page < m_pageCount; page ++){
            ((AbstractTableModel)m_layoutTables[page].getModel()).fireTableStructureChanged();
            ((AbstractTableModel)m_layoutTables[page].getModel()).fireTableDataChanged();
            m_layoutTables[page].revalidate();
        }
        m_pagesPanel.revalidate();
        if (m_groupTable != null)
            ((AbstractTableModel)m_groupTable.getModel()).fireTableStructureChanged();
        for (int i=0; i< m_groupsPanels.length; i++)
            m_groupsPanels[i].revalidate();
    }

    /**
     * Receives tab changes from the layout's inner tab pane, where tab 0 is the Pages tab and tab
     * n is repeating group n, so the index passes directly to showGroups as the group filter.
     */
    public void stateChanged(ChangeEvent e){
        if (e.getSource() instanceof JTabbedPane) {
            JTabbedPane tabbedPane = (JTabbedPane)e.getSource();
            int tab = tabbedPane.getSelectedIndex();
	    if (m_fieldListModel != null)
		m_fieldListModel.showGroups(tab);
        }
    }
    
    /**
     * Builds the Field Layout tab: a draggable field list on the left, and tabs on the right for
     * pages and repeating groups, plus a group chooser above both.
     */
    private JPanel makeLayout(){

        // Make the tabbed pane
        JTabbedPane pageTabs = new JTabbedPane();
        
        JPanel pagePanel = new JPanel(new BorderLayout());
        pageTabs.add(pagePanel, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Pages"));
        
        // group tabs
        m_groupsPanels = new JPanel[MAX_PAGES];
        // All four group panels are created so they exist for revalidation, but only the first
        // m_groupCount are added as tabs.
        for (int i=0; i<m_groupsPanels.length; i++){
            m_groupsPanels[i] = new JPanel();
            int group = i+1;
            String groupName = m_main.getUtils().getRepeatingGroupName(m_main, group);
            String title = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Repeating_Group")+" "+group+" ("+groupName+")";
            m_groupsPanels[i].setBorder(new TitledBorder(title));
            if (m_groupCount > i)
                pageTabs.add(m_groupsPanels[i], title);
            
            SpringLayout groupLayout = new SpringLayout();
            m_groupsPanels[i].setLayout(groupLayout);
        }

        JPanel tablesPanel = new JPanel();
        tablesPanel.setLayout(new BoxLayout(tablesPanel, BoxLayout.Y_AXIS));

        // Add in combo box for page count
        JPanel numberOfPagesPanel = new JPanel();
        numberOfPagesPanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Number_of_pages")));
        m_pageCountBox = new JComboBox(new String[]{ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("1_Page"),
                                                    ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("2_Pages"),
                                                    ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("3_Pages"),
                                                    ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("4_Pages")});
        // The combo index is the page count minus one, for example 2 pages selects index 1.
        m_pageCountBox.setSelectedIndex(m_pageCount - 1);
        m_pageCountBox.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                updateLayout();
            }
        });
        numberOfPagesPanel.add(m_pageCountBox);
        pagePanel.add(numberOfPagesPanel, BorderLayout.NORTH);
        
        m_pagesPanel = new JPanel();
        SpringLayout layout = new SpringLayout();
        m_pagesPanel.setLayout(layout);
        m_pagesPanel.setBorder(new TitledBorder(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Pages")));
        m_pagesPanel.setLayout(layout);

        
	// Field Selection
        JPanel fieldListPanel = new JPanel(new BorderLayout());
        m_fieldListModel = new FieldListModel();
        m_fieldList = new JList(m_fieldListModel);
        m_fieldList.setDragEnabled(true);
        m_fieldList.setTransferHandler(new ListTransferHandler());
        String []groupNames = null;
        if (m_main.getUtils().getGroupCount(m_main) > 0){
            groupNames = new String[m_main.getUtils().getGroupCount(m_main)];
            for (int i=0; i<groupNames.length; i++){
                groupNames[i] = m_main.getUtils().getRepeatingGroupName(m_main, i+1);
            }
        }
        // Controls for every page up to MAX_PAGES are built here, whatever the current page count,
        // with each combo and name loaded from the stored layout of the current group.
        for (int page=0; page<MAX_PAGES; page++){

            int pageLabelCount = page+1;
            
            PageTableModel tableModel = new PageTableModel(this, page, -1, m_myFields, groupNames);
            
            // Layout combo (tabbed, split vertically, split horizontally)
            m_layoutCombos[page] = new JComboBox(new String[]{ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Tabbed_with_all_below"),
                                                              ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Split_Vertically_from_one_below"),
                                                              ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Split_Horizontally_with_one_below")});
             m_layoutCombos[page].setMaximumSize(m_layoutCombos[page].getMinimumSize());
             m_layoutCombos[page].setSelectedIndex(m_main.getUtils().getPageSplit(m_main, m_typeId, m_group.getId(), page));
             m_layoutCombos[page].addActionListener(new UpdateAfterChangeLayoutType());
                
            // Name text
             m_layoutNames[page] = new JTextField(m_main.getUtils().getPageName(m_main, m_typeId, m_group.getId(), page));
            
            // Page label
            m_layoutLabels[page] = new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Page_")+pageLabelCount);
            
            m_layoutTables[page] = new JTable(tableModel);
            m_layoutTables[page].setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            
            // For drag and drop
            m_layoutTables[page].setDragEnabled(true);
            m_layoutTables[page].setTransferHandler(new TableTransferHandler(page,-1));

            // The cell renderer is registered for the class of column 0, so it covers all columns
            // that share that class.
            m_layoutTables[page].setDefaultRenderer(m_layoutTables[page].getColumnClass(0), new LayoutCellRenderer());
            
            m_padding[page][0] = new JLabel();
            m_padding[page][1] = new JLabel();
            
            // Only add the components if page is used, but we keep the variables
            // always so they have something to reference
            if (page < m_pageCount){
                m_pagesPanel.add(m_layoutLabels[page]);
                m_pagesPanel.add(m_layoutNames[page]);
                m_pagesPanel.add(m_padding[page][0]);
                m_pagesPanel.add(m_layoutCombos[page]);
                m_pagesPanel.add(m_padding[page][1]);
                m_pagesPanel.add(m_layoutTables[page]);
            }
            
        }

        updateAfterChangelayoutType();
        // Each shown page adds six components, which fill three rows of two: label and name,
        // padding and combo, padding and table; two pages give six rows.
        SpringUtilities.makeCompactGrid(m_pagesPanel,
                                        m_pageCount*3, 2,        //rows, cols
                                        6, 6,        //initX, initY
                                        6, 6, false, false);       //xPad, yPad

        // Each repeating group gets a label and a table in a one-row, two-column grid; its
        // TableTransferHandler takes the zero-based group index, while the table model takes the
        // one-based group number.
        for (int i=0; i<m_groupCount; i++){
            int groupLabelCount = i+1;
	    String groupName = m_main.getUtils().getRepeatingGroupName(m_main, groupLabelCount);

	    m_groupsPanels[i].add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Group_")+
                    groupLabelCount+" ("+groupName+")"));

            PageTableModel tableModel = new PageTableModel(this, -1, groupLabelCount, m_myFields, null);
            
            m_groupTable = new JTable(tableModel);
            m_groupTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            // For drag and drop
            m_groupTable.setDragEnabled(true);
            TableTransferHandler transferHandler = new TableTransferHandler(-1,i);
            m_groupTable.setTransferHandler(transferHandler);

            m_groupTable.setDefaultRenderer(m_groupTable.getColumnClass(0), new LayoutCellRenderer());

            m_groupsPanels[i].add(m_groupTable);

	    // Loads the stored page, x and y of repeating group 1 under the current group and keeps
	    // them in slot 1, which is what saveChanges sends.
	    this.setGroupInfo(1, m_main.getUtils().getGroupY(m_main, m_typeId, m_group.getId(), 1),
                    m_main.getUtils().getGroupX(m_main, m_typeId, m_group.getId(), 1),
                    m_main.getUtils().getGroupPage(m_main, m_typeId, m_group.getId(), 1));

	    SpringUtilities.makeCompactGrid(m_groupsPanels[i],
					    1, 2,        //rows, cols
					    6, 6,        //initX, initY
					    6, 6, false, false);
        }

        tablesPanel.add(m_pagesPanel);

        pagePanel.add(tablesPanel, BorderLayout.CENTER);

        // Scrolls the field list and the page tabs separately; the divider starts 160 pixels from
        // the left.
        m_splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(m_fieldList), new JScrollPane(pageTabs));
        m_splitPane.setDividerLocation(160);

        fieldListPanel.add(m_splitPane, BorderLayout.CENTER);

	JPanel topPanel = new JPanel();
	
        topPanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Group")));
	// Lists group names in m_allGroups order; actionPerformed later finds the chosen group by
	// matching this name.
	JComboBox box = new JComboBox();
        if (m_allGroups != null){
            for (GroupObject groupObj : m_allGroups){
                box.addItem(groupObj.getGroupName());
            }
	    box.addActionListener(this);
        }

	topPanel.add(box);

	fieldListPanel.add(topPanel, BorderLayout.NORTH);

        tablesPanel.invalidate();
        
        // The listener is added after all tabs exist, so the field list filter first changes when
        // the user switches tabs.
        pageTabs.addChangeListener(this);
        
        return fieldListPanel;
    }

    /**
     * Runs when the page-count combo changes and moves from the old m_pageCount to the new count.
     */
    public void updateLayout(){
        int newCount = m_pageCountBox.getSelectedIndex()+1;
        for (int page = 0; page < MAX_PAGES; page ++){
            // Removing a component that is not in the panel does nothing, so pages that were
            // already hidden pass through safely.
            if (page >= newCount){
                // Need to remove this one
                m_pagesPanel.remove(m_layoutLabels[page]);
                m_pagesPanel.remove(m_layoutCombos[page]);
                m_pagesPanel.remove(m_layoutNames[page]);
                m_pagesPanel.remove(m_layoutTables[page]);
                m_pagesPanel.remove(m_padding[page][0]);
                m_pagesPanel.remove(m_padding[page][1]);

                // Move items from removed pages to the last page
                GroupObject group = this.getGroup();
                // nextY becomes one past the highest row used on the new last page; if that page
                // holds fields at rows 0 to 2, nextY is 3.
                int nextY = 0;
                for (FieldObject o : this.getMyFields()){
                    if (group.getPageId(m_typeId, o.getId()) == newCount-1 &&
                        group.getFieldY(m_typeId, o.getId()) >= nextY){
                        nextY = group.getFieldY(m_typeId, o.getId()) + 1;
                    }
                }
                // Fields on dropped pages are stacked in column 0 below those rows, one row each;
                // after the first pass no field stays beyond the last page, so later passes find
                // nothing to move.
                for (FieldObject o : this.getMyFields()){
                    if (group.getPageId(m_typeId, o.getId()) >= newCount){
                        group.getFieldY(m_typeId, o.getId());
                        group.setFieldX(m_typeId, o.getId(), 0, newCount-1);
                        group.setFieldY(m_typeId, o.getId(), nextY, newCount-1);
                        nextY ++;
                    }
                }

            }else if (page >= m_pageCount){
                // Add in the new page
                m_pagesPanel.add(m_layoutLabels[page]);
                m_pagesPanel.add(m_layoutNames[page]);
                m_pagesPanel.add(m_padding[page][0]);
                m_pagesPanel.add(m_layoutCombos[page]);
                m_pagesPanel.add(m_padding[page][1]);
                m_pagesPanel.add(m_layoutTables[page]);
            }
        }
        
        // m_pageCount changes only after the loop, because the add branch compares against the old
        // count.
        m_pageCount = newCount;
        // redo the layout
        SpringUtilities.makeCompactGrid(m_pagesPanel,
                                        m_pageCount*3, 2,        //rows, cols
                                        6, 6,        //initX, initY
                                        6, 6, false, false);       //xPad, yPad

        // The combo and name enable states depend on the new page count, so they are recomputed
        // after it is stored.
        updateAfterChangelayoutType();
        
        m_pagesPanel.revalidate();
        for (int i=0; i<m_groupsPanels.length; i++)
            m_groupsPanels[i].revalidate();

        m_splitPane.revalidate();
    }
    
    public int getId(){
        return m_typeId;
    }
    
    public String getTypeName(){
        return m_name.getText();
    }
    
    public ArrayList<FieldObject> getAllFields(){
        return m_allFields;
    }
    
    public ArrayList<FieldObject> getMyFields(){
        return m_myFields;
    }

    public GroupObject getGroup(){
        return m_group;
    }

    public EditItems getInternalFrame(){
        return m_internalFrame;
    }

    public int getPageCount(){
        return m_pageCount;
    }

    /**
     * A combo with no selection counts as split type 0, tabbed with all below.
     */
    public int getPageSplit(int pageNumber){
        if (m_layoutCombos[pageNumber].getSelectedIndex() < 0)
            return 0;
        return m_layoutCombos[pageNumber].getSelectedIndex();
    }

    public String getPageName(int pageNumber){
        return m_layoutNames[pageNumber].getText();
    }

    // for group combo box
    public void actionPerformed(ActionEvent e) {
	// Any group combo event marks the editor changed; the chosen name is matched against the
	// loaded groups, and the first matching group becomes current before the shown page tables are
	// refreshed to read that group's layout.
	m_internalFrame.setChanged(true);
        if (e.getSource() instanceof JComboBox) {
            JComboBox box = (JComboBox) e.getSource();
            if (box.getSelectedIndex() >= 0){
                String name = (String) box.getSelectedItem();
                // Find group in list of groups
                for (GroupObject groupObj : m_allGroups){
                    if (groupObj.getGroupName().equals(name)){
                        m_group = groupObj;
                        // Refresh page tables with new group
                        for (int page = 0; page < m_pageCount; page ++){
                            ((AbstractTableModel)m_layoutTables[page].getModel()).fireTableStructureChanged();
                            ((AbstractTableModel)m_layoutTables[page].getModel()).fireTableDataChanged();
                            m_layoutTables[page].revalidate();
                        }
                        break;
                    }
                }
            }
        }
	
    }
    
    
    /**
     * Feeds the draggable field list; the set of rows depends on which layout tab is showing.
     */
    class FieldListModel extends AbstractListModel{
        
	/**
	 * Counts the distinct repeating groups among m_myFields; getSize and getElementAt use the
	 * panel's m_groupCount instead.
	 */
	int groupCount;
	/**
	 * -1 or 0 means the Pages tab: plain fields followed by one entry per repeating group. A
	 * positive value shows only the fields of that group.
	 */
	int m_showRepeatingGroupFields;
	/**
	 * Indexed directly by group id, with slot 0 unused, so it holds group ids 1 to 4.
	 */
	Boolean []alreadyDone;

        public FieldListModel(){
	    this.alreadyDone = new Boolean[5];
	    this.groupCount = 0;
	    this.m_showRepeatingGroupFields = -1;
	    for (int i=0; i < this.alreadyDone.length; i++){
		this.alreadyDone[i] = false;
	    }
            for (FieldObject o : TypePanel.this.m_myFields){
		if (o.groupId() > 0){
		    if (! this.alreadyDone[o.groupId()]){
			this.groupCount ++;
		    }
		    this.alreadyDone[o.groupId()] = true;
		}
	    }
        }

	/**
	 * The rows are first reported as removed at the old size, then the filter changes and rows are
	 * added at the new size; JList caches the size, so both events are needed to avoid stale rows.
	 */
	public void showGroups(int group){
	    if (this.getSize() > 0)
		fireIntervalRemoved(this, 0, this.getSize()-1);
	    this.m_showRepeatingGroupFields = group;
	    if (this.getSize() > 0)
		fireIntervalAdded(this, 0, this.getSize()-1);
	}
                
        /**
         * In the top-level view the count is the plain fields plus m_groupCount; with 3 plain
         * fields and 2 groups it is 5.
         */
        public int getSize() {
	    int size = 0;

            for (FieldObject o : TypePanel.this.m_myFields){
		if (this.m_showRepeatingGroupFields > 0){
		    if (o.groupId() == this.m_showRepeatingGroupFields){
			size ++;
		    }
		}else{
		    if (o.groupId() <= 0){
			size ++;
		    }
		}
	    }
	    if (this.m_showRepeatingGroupFields <= 0){
		size += TypePanel.this.m_groupCount;
	    }

            return size;
        }
	
        /**
         * Trailing indices in the top-level view name groups: with 3 plain fields and 2 groups,
         * index 3 becomes Group 1 and index 4 becomes Group 2.
         */
        public Object getElementAt(int index){
	    if (this.m_showRepeatingGroupFields <= 0 &&
		this.getSize()-TypePanel.this.m_groupCount <= index){
		index -= (this.getSize()-TypePanel.this.m_groupCount);
		index ++;
		return ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Group")+" "+
                        index+" ("+TypePanel.this.m_main.getUtils().getRepeatingGroupName(TypePanel.this.m_main, index)+")";
	    }
            // Counts down through the fields that pass the current filter and returns the one
            // reached when the index hits zero; fields outside the filter do not use up an index.
            for (FieldObject o : TypePanel.this.m_myFields){
		if (index <= 0){
		    if (o.groupId() > 0 &&
			this.m_showRepeatingGroupFields == o.groupId()){
                            int g = o.groupId();
			return ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Group_")+g+": "+o.getFieldName();
		    }else if (o.groupId() <= 0 &&
			      this.m_showRepeatingGroupFields <= 0){
			return o.getFieldName();
		    }
		}
		if (this.m_showRepeatingGroupFields == o.groupId() && o.groupId() > 0){
		    index --;
		}else if (this.m_showRepeatingGroupFields <= 0 && o.groupId() <= 0 ){
		    index --;
		}
            }
            // Reached only when the index is beyond the filtered fields.
            return "";            
        }
        
        /**
         * Adds to the panel's shared m_myFields, so the page and group tables see the change as
         * well.
         */
        public void addElement(FieldObject o){
            // only add it in if its not already there
            if (! TypePanel.this.m_myFields.contains(o)){
                TypePanel.this.m_myFields.add(o);
		if (o.groupId() > 0){
		    if (! this.alreadyDone[o.groupId()]){
			this.groupCount ++;
		    }
		    this.alreadyDone[o.groupId()] = true;
		}
                this.fireContentsChanged(this,0,this.getSize());
            }
        }
        
        /**
         * Removes using the object that FieldChangeListener passes, which is the one already held
         * in m_myFields when one with that id exists.
         */
        public void removeElement(FieldObject o){
            TypePanel.this.m_myFields.remove(o);
            this.fireContentsChanged(this,0,this.getSize());
        }
    }

    /**
     * Rather than handling only the clicked box, every checkbox is read again and m_myFields is
     * brought in line with all of them.
     */
    class FieldChangeListener implements ActionListener{

        public void actionPerformed(ActionEvent e) {
            if (e.getSource() instanceof JCheckBox){
                for (FieldObject obj : TypePanel.this.getAllFields()){
                    JCheckBox box = (JCheckBox)obj.getDisplayComponent();
                    boolean wanted = box.isSelected();
                    FieldObject myFieldObj = null;
                    // Prefers the instance already in m_myFields so a remove finds the very object
                    // stored in the list.
                    for (FieldObject myObj : TypePanel.this.getMyFields()){
                        if (myObj.getId() == obj.getId()){
                            myFieldObj = myObj;
                            break;
                        }
                    }
                    if (myFieldObj == null)
                        myFieldObj = obj;

                    // Field 8 is removed whatever its box shows, in line with its removal in the
                    // constructor.
                    if (myFieldObj != null && myFieldObj.getId() == 8)
                        wanted = false;
                    
                    // addElement ignores a field already in the list, so boxes that stay ticked
                    // cause no duplicates.
                    if (wanted)
                        TypePanel.this.m_fieldListModel.addElement(myFieldObj);
                    else
                        TypePanel.this.m_fieldListModel.removeElement(myFieldObj);
                }
            }
            // No matter what button, we need to update the tables
            TypePanel.this.updateTables();
        }
    }
    
    
    /**
     * A single renderer instance is returned for every cell, so background and text are set on
     * each call to overwrite the previous cell's state.
     */
    class LayoutCellRenderer extends DefaultTableCellRenderer{
        
        public LayoutCellRenderer(){
            super();
        }

        /**
         * A null value leaves the previous cell's text in place, because only non-null values set
         * the text.
         */
        public Component getTableCellRendererComponent(JTable table, Object txt, boolean isSelected, boolean hasFocus, int row, int column) {
            if (txt instanceof String)
                this.setText((String)txt);
            else if (txt != null)
                this.setText(txt.toString());
            // Change the selected row background colour but leave the foreground alone.
            if (table.isRowSelected(row) && table.isColumnSelected(column))
                this.setBackground(table.getSelectionBackground());
            else
                this.setBackground(table.getBackground());
            return this;
        }
    }

    /**
     * Pages are walked from the first; the first page whose combo is tabbed (index 0) ends the
     * walk, and every later page's combo is locked with its name editable.
     */
    public void updateAfterChangelayoutType(){
        // Make sure that only valid layout combos and page names are active
        for (int page = 0; page < MAX_PAGES; page ++){
            // For a shown split page, the combo stays editable only if another page follows, and
            // its name ends up enabled; split pages beyond the page count are fully disabled.
            if (m_layoutCombos[page].getSelectedIndex() != 0){
                // If combo not first, must change name to inactive
                m_layoutNames[page].setEnabled(false);
                if (page < m_pageCount){
                    if (page+1 < m_pageCount)
                        m_layoutCombos[page].setEnabled(true);
                    else
                        m_layoutCombos[page].setEnabled(false);
                    m_layoutNames[page].setEnabled(true);
                }else{
                    m_layoutCombos[page].setEnabled(false);
                    m_layoutNames[page].setEnabled(false);
                }
            }else{
                // page is tabbed with all below
                m_layoutCombos[page].setEnabled(true);
                // For example, with 3 pages and combos split, tabbed: page 0 keeps both controls,
                // page 1 stops the walk, and pages 2 and 3 get locked combos with editable names.
                m_layoutNames[page].setEnabled(true);
                // Disable all combos and enable names for last set
                for (int nextPage = page+1; nextPage < MAX_PAGES; nextPage ++){
                    m_layoutCombos[nextPage].setEnabled(false);
                    m_layoutNames[nextPage].setEnabled(true);
                }
                break;
            }
        }
    }
    /**
     * Attached to each page's layout combo so that a new split choice re-runs the enable rules.
     */
    class UpdateAfterChangeLayoutType extends AbstractAction {

        public void actionPerformed(ActionEvent e){
            updateAfterChangelayoutType();
        }
    }

    /**
     * Returns true only when every server update succeeds; a false result after the type exists
     * still leaves the updates already sent in place.
     */
    public boolean saveChanges(){
        
        int typeId = -1;
        int actualTypeId = -1;
        long txId;
        
        // Check name is not blank and is unique
        if (getTypeName() == null || getTypeName().trim().length() == 0){
            // A name that is empty after trimming is refused before anything is sent to the
            // server.
            JOptionPane.showMessageDialog(m_main,
                                          ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Name_cannot_be_blank!"),
                                          ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"),
                                          JOptionPane.WARNING_MESSAGE);
            return false;
        }
        ArrayList<TypeObject> defectTypes = m_main.getUtils().getDefectTypes(m_main);
       for (TypeObject defectType: defectTypes){
            int id = defectType.getId();
            String name = defectType.getTypeName();
            // The name comparison is exact and case-sensitive; a match with this type's own id is
            // allowed so an existing type can keep its name.
            if (name.equals(getTypeName())){
                // Same type if id is same
                if (this.getId() != id){
                    JOptionPane.showMessageDialog(m_main,
                                                  MessageFormat.format(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Type_names_must_be_unique.Type_{0}_alreafdy_exists"),getTypeName()),
                                                  ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"),
                                                  JOptionPane.WARNING_MESSAGE);
                    return false;
                }                                                  
            }
        }

        // See if we are an existing type or not
        if (this.getTypeObject() != null)
            typeId = this.getTypeObject().getId();

        // Try to save type into database
	if (typeId != -1){
            // An existing type keeps its id; only a new type is created through the FIELDLIST
            // update.
            actualTypeId = typeId;
	}else{
            try{
                txId = m_main.sendToServer("UPDATE,FIELDLIST,3,"+this.getTypeName()+",1,0,null,null");
		String in = m_main.readFromServer(txId);
		// Replies are read until one starts with ID or END; an END reply without an ID leaves
		// actualTypeId at -1, and the save then stops.
		while (! in.startsWith("ID") && ! in.startsWith("END"))
                    in = m_main.readFromServer(txId);
		if (in.startsWith("ID")){
		    // The reply is split on '=', so an ID=42 reply yields 42.
		    Scanner inScanner = new Scanner(in).useDelimiter("=");
		    inScanner.next(); // skip "ID"
		    actualTypeId = inScanner.nextInt();
		}
            }catch(IOException e){
                m_main.commsFailed(e);
            }
            // without the new type's id nothing is saved
            if (actualTypeId == -1)
                return false;
        }
        
        // Place fields inside type
        for (FieldObject obj : this.getAllFields()){
            // Sends every known field with its checkbox state, so unticked fields are sent as
            // false.
            JCheckBox box = (JCheckBox)obj.getDisplayComponent();
            boolean wanted = box.isSelected();
            // Update if we have the field or not
            try{
                // Add to fieldtype
                txId = m_main.sendToServer("UPDATE,FIELDTYPE,"+actualTypeId+","+obj.getId()+","+wanted);
                m_main.gobbleResult(txId);
            }catch(IOException e){
                m_main.commsFailed(e);
                return false;
            }                    
        }

        // Save group layout into database
        GroupObject group = this.getGroup();
        // Only the current group's layout is saved; positions are read with typeId, the key they
        // were edited under, and stored under actualTypeId.
        for (FieldObject o : this.getMyFields()){
            try{
                // Send the field's layout in this group
                txId = m_main.sendToServer("UPDATE,GROUPFIELD,"+group.getId()+","+actualTypeId+","+o.getId()+","+
                                           group.getFieldRights(typeId, o.getId())+","+group.getFieldX(typeId, o.getId())+","+
                                           group.getFieldY(typeId, o.getId())+","+
                                           group.getPageId(typeId, o.getId()));
                m_main.gobbleResult(txId);
            }catch(IOException e){
                m_main.commsFailed(e);
                return false;
            }
        }

        // Add current page info to the database
        try{
            // Add to pagecount for group
            int page1 = this.getPageSplit(0);
            // All four page splits and names are sent, including those of pages beyond the page
            // count.
            int page2 = this.getPageSplit(1);
            int page3 = this.getPageSplit(2);
            int page4 = this.getPageSplit(3);
            String page1name = this.getPageName(0);
            String page2name = this.getPageName(1);
            String page3name = this.getPageName(2);
            String page4name = this.getPageName(3);
            // The command sends the type and group that select the record, then the page count,
            // four split types, four page names and group 1's page, x and y.
            txId = m_main.sendToServer("UPDATE,PAGECOUNT,"+actualTypeId+","+group.getId()+","+//Select
                                       this.getPageCount()+","+// Update
                                       page1+","+page2+","+page3+","+page4+","+// Type
                                       page1name+","+page2name+","+page3name+","+page4name+","+// Name
                                       this.groupPage(1)+","+this.groupX(1)+","+this.groupY(1));  //Place
            m_main.gobbleResult(txId);
        }catch(IOException e){
            m_main.commsFailed(e);
            return false;
        }
        
        // Ask the server to update the views
        try{
            // The server is asked to rebuild its views only after type, field, layout and page
            // data have all been sent.
            txId = m_main.sendToServer("UPDATE,VIEWS");
            m_main.gobbleResult(txId);
        }catch(IOException e){
            m_main.commsFailed(e);
            return false;
        }

        return true;
    }
}
