/*
 * Table model for a summary of defects, one row per defect, built from comma-separated idN=value
 * records by addRow and turned back into save strings by getSaveString. Each row stores every
 * field of m_fields except field id 8, while the visible columns are only the fields the view has
 * selected, so getValueAt, setValueAt, isCellEditable and getCellEditor each map a view column to
 * a stored index by walking m_fields. m_summaryData and m_ids are parallel lists indexed by row,
 * and last-update text is kept per defect id. Before a row's first edit, a snapshot of its save
 * string is memorised so that a later getSaveString reports only real changes. Colours of list
 * fields marked for propagation are recorded while rows load and read back for whole-row styling.
 */
package com.vallator.phdtutil;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;
import java.util.TreeMap;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

/**
 * The <code>SummaryTableModel</code> Class defines the model for the summary table.
 */
public class SummaryTableModel extends AbstractTableModel {

    /**
     * Field definitions in display order; the stored row layout and the view-column mapping are
     * both worked out by walking this list, so rows are read back by index under whichever list is
     * current.
     */
    ArrayList<FieldObject> m_fields;

    /**
     * Defect id of each row, parallel to m_summaryData: index n here is row n there, so every add
     * or remove touches both lists.
     */
    ArrayList<Integer> m_ids = new ArrayList<Integer>();

    /**
     * The summary data arraylist.
     */
    ArrayList<Object []> m_summaryData = new ArrayList<Object []>();

    /**
     * The column names.
     */
    ArrayList<String> m_columnNames =  new ArrayList<String>();

    /**
     * Last-update text keyed by defect id, not by row; addRow and setUpdateDate write it, and it
     * becomes the second slot of each save string.
     */
    TreeMap<Integer, String> m_defectLastUpdate = new TreeMap<Integer, String>();
    /**
     * Save-string snapshot per row index, memorised by setValueAt before a row's first edit;
     * getSaveString compares against it and resetSaveString drops it.
     */
    TreeMap<Integer, String> m_changedRows = new TreeMap<Integer, String>();

    /**
     * Foreground and background colours keyed by list item text; an empty map makes both propagate
     * methods return null at once.
     */
    HashMap<String, Colors> m_propagatedColours = new HashMap<String, Colors>();

    PhDTUtil m_phdtUtil;

    SummaryView m_view;

    ImageIcon tickIcon;
    ImageIcon noTickIcon;
     /**
      * While false, isCellEditable refuses every cell.
      */
     boolean m_editingAllowed = false;

    /**
     * Instantiates a new summary table model.
     *
     * @param view the summary view
     * @param util the utility object
     * @param fields the fields
     */
    public SummaryTableModel(SummaryView view, PhDTUtil util, ArrayList<FieldObject> fields) {
        m_view = view;
        m_phdtUtil = util;
        m_fields = fields;
        tickIcon = PhDTUtil.createImageIcon("Resources/images/tick.jpg","MyIcon");
        noTickIcon = PhDTUtil.createImageIcon("Resources/images/tick-blank.jpg","Icon");

    }

    //Method to remove a defect from the summary.
    public void removeDefect(int defectId) {

        // Linear search over row ids; only the first matching row is removed, and with fireChanged
        // false no listener is notified here.
        for (int rowId = 0 ; rowId < m_ids.size() ; rowId++) {
            if (m_ids.get(rowId) == defectId) {
                removeRow(rowId, false);
                return;
            }
        }

    }

    /**
     * Reads stored index 3 of the row, not a view column, and turns a number, text or a Swing
     * component's text into an int; unreadable text or any other type leaves -1.
     */
    private int getDefectType(int row) {
        Object value = getValueAt(row,3,true);
        int defectType = -1;
        if (value instanceof Integer) {
                    defectType = ((Integer) value).intValue();
                } else if (value instanceof String) {
                    try {
                        defectType = Integer.parseInt((String) value);
                    } catch (Exception ex) {
                    }
                } else if (value instanceof NumberField) {
                    defectType = ((NumberField)value).getNumber();
                } else if (value instanceof JLabel) {
                    try {
                        defectType = Integer.parseInt(((JLabel)value).getText());
                        } catch(Exception ex) {}
                } else if (value instanceof JTextField) {
                    try {
                        defectType = Integer.parseInt(((JTextField)value).getText());
                        } catch(Exception ex) {}
                }
        return defectType;
    }

    /**
     * Keyed by the row's defect id, so a row index out of range stores under -1.
     */
    public void setUpdateDate(int row, String date) {
        if (m_defectLastUpdate != null) {
            m_defectLastUpdate.put(getIdForRow(row), date);
        }
    }

    /**
     * After this, the next unforced getSaveString for the row returns null until setValueAt takes
     * a new snapshot.
     */
    public void resetSaveString(int row) {
        m_changedRows.remove(row);
    }

    public String getSaveString(int row) {
        return getSaveString(row, false);
    }

    /**
     * Builds type,lastUpdate,idN=value,... in m_fields order. Unforced, it returns null when the
     * row has no snapshot; in either mode it returns null when the rebuilt string equals the
     * snapshot. setValueAt calls it forced to take the snapshot.
     */
    public String getSaveString(int row, boolean forced) {
        
        String oldSavedString = m_changedRows.get(row);
        if ((oldSavedString == null) && (forced == false)) {
            return null;
        }
        StringBuffer buff = new StringBuffer();

        //First of all, we need to add the defecttype
        buff.append(getDefectType(row));

        //Start  lastupdate
        buff.append(",");

        // A defect with no recorded update appends the text null here.
        buff.append(m_defectLastUpdate.get(getIdForRow(row)));

        // col is a stored index, not a view column: it advances only for written fields, matching
        // addRow, which stores every field except id 8.
        int col = 0;
        for (FieldObject obj : m_fields) {
            //Every field except the merged-to field is saved
            if (((obj.getId()) != 8
                    && m_view.selectedFields().contains(obj.getId()))
                    || ((obj.getId()) != 8)) {
                // Reached for every field but id 8, since the test above reduces to id != 8
                // whether or not the field is selected; fields 1, 3, 8 and 9 give id1=, id3= and
                // id9= pairs.
                buff.append(",id");
                buff.append(obj.getId());
                buff.append("=");

                // Empty cells become empty values, a combo box gives its selection (or its first
                // item when none) in look-up form, and labels and text fields give their text.
                Object val = getValueAt(row, col, true);
                if (val == null) {
                    val = "";
                } else if (val instanceof JComboBox) {
                    if (((JComboBox)val).getSelectedItem() != null) {
                        val = ((JComboBox)val).getSelectedItem();
                    } else {
                        val = ((JComboBox)val).getItemAt(0);
                    }
                    val = obj.convertStringToLookUp((String)val);
                } else if (val instanceof JLabel) {
                    val = ((JLabel)val).getText();
                } else if (val instanceof JTextField) {
                    val = ((JTextField)val).getText();
                }
                // Lists and people are sent as the id of the text shown, other text as it is sent
                if (val instanceof String) {
                    // Type 4 and 6 text goes out in look-up form, other text through
                    // prepareForTransmission, and non-text values such as Integer or Boolean as
                    // their toString.
                    if ((obj.getType() == 4) || (obj.getType() == 6)) {
                        val = obj.convertStringToLookUp((String)val);
                    } else {
                        val = PhDTUtil.prepareForTransmission((String)val);
                    }
                }
                buff.append(val);
                col++;
            }
        }
        // An unchanged row yields null, so only rows that differ from their snapshot produce a
        // string.
        if (oldSavedString != null) {
            if (oldSavedString.equals(buff.toString())) {
                return null;
            }
        }
        return buff.toString();
    }

    public void allowEditing(boolean tf) {
        m_editingAllowed = tf;
    }

    /**
     * Counts view columns the way updateHeadings builds the headings, so column names the same
     * field as its heading. Type 4 gets a combo box that the field fills around the cell's current
     * text, type 5 gets a DateComboBox, and any other type or an out-of-range column gets null.
     */
    public TableCellEditor getCellEditor(int row, int column) {
        int c = 0;

        Object val = null;
        JComboBox comboBox = null;
        String currValue = "";

        for (FieldObject obj : m_fields) {
            if (((obj.getId()) != 8
                    && m_view.selectedFields().contains(obj.getId()))) {
                if (c == column) {
                    if (obj.getType() == 4) {
                        comboBox = new JComboBox();
                        
                        // Reads by view column, so getValueAt maps it to the stored index.
                        val = getValueAt(row, column, false);
                        if (val instanceof String) {
                            currValue = (String)val;
                        } else if (val instanceof JLabel) {
                            currValue = ((JLabel)val).getText();
                        } else {
                            currValue = val.toString();
                        }
                        obj.populateComboForList(comboBox, currValue);
                        return new DefaultCellEditor(comboBox);
                    } else if (obj.getType() == 5) {
                        DateComboBox comboBox1 = new DateComboBox();
                        return new DefaultCellEditor(comboBox1);
                    }
                    return null;
                }
                c++;
            }
        }
        return null;

    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount() {
            int size = 0;
            size = m_columnNames.size();
            return size;
    }



    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount() {
            int size = 0;
            size = m_summaryData.size();
        
            return size;

    }

    public void removeRow(int rowNumber, boolean fireChanged) {
        m_summaryData.remove(rowNumber);
        // Done through getIdForRow before m_ids.remove, because after that removal the same index
        // would give the next row's id.
        m_defectLastUpdate.remove(getIdForRow(rowNumber));
        m_ids.remove(rowNumber);
        // edits waiting to be saved are kept by row: those below move up with their rows
        TreeMap<Integer, String> changedRows = new TreeMap<Integer, String>();
        // Pending snapshots at rows 2 and 5, with row 3 removed, end up at rows 2 and 4; the
        // removed row's own snapshot is dropped.
        for (Integer changed : m_changedRows.keySet()) {
            if (changed != rowNumber) {
                changedRows.put(changed > rowNumber ? changed - 1 : changed, m_changedRows.get(changed));
            }
        }
        m_changedRows = changedRows;

        if (fireChanged) {
            this.fireTableRowsDeleted(rowNumber,rowNumber);
        }
    }

    /**
     * View-column access: allFields false makes col skip the unselected fields.
     */
    public Object getValueAt(int row, int col) {
        return getValueAt(row, col, false);
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int row, int col, boolean allFields) {
        int actualCol = col;
        if (m_summaryData == null) {return "";}
        // Maps a view column to a stored index, moving one place further for each unselected field
        // other than id 8. With fields 1, 2 and 3 and field 2 unselected, view column 1 passes
        // field 1, adds one for field 2 and stops at field 3, so it reads stored index 2.
        if (allFields == false) {
            int fieldCount = 0;
            for (FieldObject obj : m_fields) {
                if (m_view.selectedFields().contains(obj.getId()) == false) {
                    //Skip unselected fields; the merged-to field is not stored
                    //in the row data, so it is not counted.
                    if (obj.getId() != 8) {
                        actualCol++;
                    }
                }
                else {
                    fieldCount++;
                }
                if ((fieldCount > col) && m_view.selectedFields().contains(obj.getId())) {
                    break;
                }
            }
        }

        // A row or index beyond the end reads as an empty string instead of throwing.
        if (row < m_summaryData.size()) {
            Object[] rowData = m_summaryData.get(row);
            if (actualCol < rowData.length) {
                return rowData[actualCol];
            }
        }
        return "";
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    @Override
    public String getColumnName(int col) {
        // An out-of-range column gets an empty heading.
        if (col >= m_columnNames.size()) {
            return "";
        }
        return m_columnNames.get(col);

    }

    /* (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
     */
    @Override
    public Class getColumnClass(int c) {
        // The class comes from row 0; with no rows getValueAt returns an empty string, so every
        // column then reports String.
        if (getValueAt(0, c) == null) {return Object.class;}
        return getValueAt(0, c).getClass();
    }

    /**
     * Replaces the field list and rebuilds one heading per selected field other than id 8, so the
     * column count follows the view's current selection. The structure event makes listeners
     * rebuild their columns.
     */
    public void updateHeadings(ArrayList<FieldObject> fields) {
        m_fields = fields;

        m_columnNames.clear();

        for (FieldObject obj : fields) {
            if ((obj.getId()) != 8 && m_view.selectedFields().contains(obj.getId())) {
                m_columnNames.add(obj.getFieldName());
            }
        }
        fireTableStructureChanged();
    }

    @Override
    public boolean isCellEditable(int row, int col) {

        if (m_editingAllowed == false) {
            return false;
        }

        // Only fields with id 2, 5 or above 8 are editable, found by counting view columns as
        // updateHeadings does; any other id, or a col past the last column, gives false.
        int c=0;
        for (FieldObject obj : m_fields) {
            if ((obj.getId()) != 8
                    && m_view.selectedFields().contains(obj.getId())) {
                if (c == col) {
                    if (obj.getId() == 2
                            || obj.getId() == 5
                            || obj.getId() > 8) {
                        return true;
                    }
                    else {
                        return false;
                    }
                }
                else {
                    c++;
                }
                if (c > col) {
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Walks the fields with a stored-index counter that skips id 8. The first field marked for
     * propagation whose cell is text, or a label's text, decides the result: its recorded
     * foreground, or null if that text has no entry. Marked fields whose cell is not text are
     * passed over.
     */
    public Color propagateForeground(int row) {
        if (m_propagatedColours.size() == 0) {
            return null;
        }
        int col = 0;
        Object value = null;
        for (FieldObject obj : m_fields) {
            if (obj.propagateProperties()) {
                value = getValueAt(row, col, true);
                if (value instanceof JLabel) {
                    value = ((JLabel)value).getText();
                }
                if (value instanceof String) {
                    if (m_propagatedColours.get(value) == null) {
                        return null;
                    }
                    return m_propagatedColours.get(value).m_fore;
                }
            }
            // the merged-to field has no column in the row's data
            if (obj.getId() != 8) {
                col++;
            }
        }
        return null;
    }

    /**
     * Same walk as propagateForeground, returning the background colour.
     */
    public Color propagateBackground(int row) {
        if (m_propagatedColours.size() == 0) {
            return null;
        }
        int col = 0;
        Object value = null;
        for (FieldObject obj : m_fields) {
            if (obj.propagateProperties()) {
                value = getValueAt(row, col, true);
                if (value instanceof JLabel) {
                    value = ((JLabel)value).getText();
                }
                if (value instanceof String) {
                    if (m_propagatedColours.get(value) == null) {
                        return null;
                    }
                    return m_propagatedColours.get(value).m_back;
                }
            }
            if (obj.getId() != 8) {
                col++;
            }
        }
        return null;
    }

    /**
     * Adds a row.
     *
     * @param s the row data as comma separated key=value pairs
     * @param fireChanged whether to notify listeners
     *
     * @return the id the defect was merged into, or -1
     */
    public int addRow(String s, boolean fireChanged) {
        // Pairs are separated by commas and split at the first '=' only, so a value may contain
        // '=' but not a raw comma.
        Scanner inScanner = new Scanner(s).useDelimiter(",");
        String lastUpdate = "";
        //Placeholder to hold loaded values - makes it easier to get values in field order rather than file order
        HashMap<Integer, String> vals = new HashMap<Integer, String>();
        while (inScanner.hasNext()) {
            String pair = inScanner.next();
            String [] keyValPairs = pair.split("=", 2);

            //Exceptional cases - these are not true fields, but control
            //information.
            if (keyValPairs[0].equals("lastupdate")) {
                lastUpdate = keyValPairs[1];
                continue;
            }

            // Keys drop their first two characters, as id12 becomes 12; a key that is not a number
            // after that goes under 0, and a repeated key keeps its last value.
            int keyInt = 0;
            try {
                keyInt = Integer.parseInt(keyValPairs[0].substring(2));
            }
            catch (NumberFormatException nfe) {}

            vals.put(keyInt, keyValPairs[1]);
        }

        // Stored index i advances for every field except id 8, giving the layout that
        // getSaveString and the propagate methods count with.
        Object[] row = new Object[m_fields.size()];

        int i = 0;
        int isMergedInto = -1;
        int id = -1;
        String data = "";
        int type = -1;
        for (FieldObject obj : m_fields) {
            // A field missing from the record gives null data and so an empty cell.
            data = vals.get(obj.getId());

            if (obj.isFileName()) {
                data = PhDTUtil.fixupFileNameForClient(data, System.getProperty("file.separator"));
            }
            //If its the type id, we need to use this to see which fields
            //to consult
            if (obj.getId() == 3) {
                try {
                    type = Integer.parseInt(data);
                }
                catch (Exception e) { type = -1; }
            }

            // Field 8 is not shown: it tells whether the defect was merged into another
            if (obj.getId() == 8) {
                // A non-negative merged-to id keeps the row out of the table and is returned;
                // missing or non-numeric data counts as not merged.
                int mergedInto = -1;
                try {
                    mergedInto = Integer.parseInt(data);
                }
                catch (Exception e) {
                    mergedInto = -1;
                }
                if (mergedInto >= 0) {
                    isMergedInto = mergedInto;
                }
                continue;
            }
            // After the continue above, this test reduces to id != 8 and always holds, so every
            // remaining field takes a slot.
            if (((obj.getId()) != 8
                    && m_view.selectedFields().contains(obj.getId()))
                    || ((obj.getId()) != 8)) {
                // Field 1 carries the defect id. An id already in the table drops the whole record
                // with -1, so a second record whose id is missing or unreadable, which parses to
                // -1, is dropped as well.
                if (obj.getId() == 1) {
                    try {
                        id = Integer.parseInt(data);
                    } catch(Exception e) {id = -1;}
                    if (m_ids.contains(id)) {
                        return -1;
                    }
                }

                if (data == null) {
                    row[i] = "";
                }
                else {
                    // List fields become a JLabel showing the item text for the transmitted id, on
                    // white with black text unless the field defines colours for that text.
                    if (obj.getType() == 4) {
                        //Read data after transmission.
                        String valStr = PhDTUtil.extractAfterTransmission(data);
                        int listId = -1;
                        try {
                            listId = Integer.parseInt(valStr);
                        }
                        catch (Exception e) { listId = -1; }
                        //The list's colours and highlights are kept under the item's text.
                        valStr = obj.getLookUpValue(listId);
                        JLabel lab = new JLabel(obj.getLookUpValue(listId));

                        //Get the list colours for this row
                        if (obj.getBackground(valStr) != null) {
                            lab.setBackground(obj.getBackground(valStr));
                        }
                        else {
                            lab.setBackground(Color.WHITE);
                        }
                        if (obj.getForeground(valStr) != null) {
                            lab.setForeground(obj.getForeground(valStr));
                        }
                        else {
                            lab.setForeground(Color.BLACK);
                        }

                        //Font highlighting.
                        Integer highlights = obj.getHighlight(valStr);

                        if (highlights != null) {
                            Font f = lab.getFont();
                            // deriveFont(int) sets the font style, so the highlight value acts as
                            // a Font style such as BOLD or ITALIC.
                            f = f.deriveFont(highlights.intValue());
                            lab.setFont(f);
                        }

                        //If this field is designated as a propagated list, store
                        //propagation details for later in the process.
                        if (obj.propagateProperties()) {
                            // Every propagating list field writes to this one map, and a later row
                            // with the same item text overwrites the entry.
                            String lookUpText = obj.getLookUpValue(listId);
                            m_propagatedColours.put(lookUpText, new Colors(obj.getForeground(lookUpText),obj.getBackground(lookUpText)));
                        }
                        row[i] = lab;
                    }   else if (obj.getType() == 6) {
                            //This field contains the id which needs converting
                            //to its look-up value
                            String personIdStr = PhDTUtil.extractAfterTransmission(data);
                            int personId = -1;
                            try {
                                personId = Integer.parseInt(personIdStr);
                            } catch (Exception e) {personId = -1;}
                            row[i] = obj.getLookUpValue(personId);
                    } else {
                        // Types 1 and 9 become Integer, 0 when unreadable; type 7 becomes Boolean,
                        // true only for the exact text true; every other type keeps the unescaped
                        // text.
                        if ((obj.getType() == 1) || (obj.getType() == 9)) {
                            int val = 0;
                            try {
                                val = Integer.parseInt(PhDTUtil.extractAfterTransmission(data));
                            } catch( Exception e) {
                                val = 0;
                            }
                            row[i] = new Integer(val);
                        } else if (obj.getType() == 7) {
                            if (PhDTUtil.extractAfterTransmission(data).equals("true")) {
                                row[i] = new Boolean(true);
                            } else {
                                row[i] = new Boolean(false);
                            }
                        }
                        else {
                            //This is the default
                            row[i] = PhDTUtil.extractAfterTransmission(data);
                        }
                    }
                }
                i++;
            }
        }
        // Only unmerged rows are added, to all three per-row stores at once; with fireChanged the
        // whole table structure is announced again.
        if (isMergedInto == -1) {
            m_summaryData.add(row);
            m_defectLastUpdate.put(id, lastUpdate);
            m_ids.add(id);
            if (fireChanged) {
                this.fireTableStructureChanged();
            }
        }

        return isMergedInto;
    }

    /**
     * Out-of-range rows, including -1, give -1.
     */
    public int getIdForRow(int row) {
        if ((row >= 0) && (row < m_ids.size())) {
            return m_ids.get(row);
        }
        return -1;
    }

    /**
     * Clear table.
     */
    public void removeAll() {

        // Rows, ids and propagated colours are cleared together; the last-update and snapshot maps
        // are left as they are.
        m_summaryData.clear();
        m_propagatedColours.clear();
        m_ids.clear();
        fireTableStructureChanged();
    }


    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (m_summaryData == null) {return;}
        //If we haven't memorised the save string for this row yet, memorise it.
        if (m_changedRows.get(rowIndex) == null) {
            m_changedRows.put(rowIndex, getSaveString(rowIndex, true));
        }
        if (rowIndex < m_summaryData.size()) {
            Object[] rowData = m_summaryData.get(rowIndex);
            // Columns map to the row's data as in getValueAt
            int fieldCount = 0;
            // columnIndex becomes a stored index much as in getValueAt, while viewColumn keeps the
            // original for the update event.
            int viewColumn = columnIndex;
            for (FieldObject obj : m_fields) {
                if (m_view.selectedFields().contains(obj.getId()) == false) {
                    if (obj.getId() != 8) {
                        columnIndex++;
                    }
                } else {
                    fieldCount++;
                }
                if (fieldCount > viewColumn) {
                    break;
                }
            }
            if (columnIndex < rowData.length) {
                // The new value takes the type already in the cell: Boolean from its text, Integer
                // by cast, a label keeps its object and only changes text, and anything else
                // becomes text.
                if (rowData[columnIndex] instanceof Boolean) {
                    rowData[columnIndex] = Boolean.valueOf(aValue.toString());
                }
                else if (rowData[columnIndex] instanceof Integer) {
                    rowData[columnIndex] = (Integer)aValue;
                } else if (rowData[columnIndex] instanceof JLabel) {
                    ((JLabel)rowData[columnIndex]).setText(aValue.toString());
                }
                else {
                    rowData[columnIndex] = aValue.toString();
                }
                fireTableCellUpdated(rowIndex, viewColumn);
            }
        }
    }
}
