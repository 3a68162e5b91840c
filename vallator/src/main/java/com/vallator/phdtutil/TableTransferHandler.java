package com.vallator.phdtutil;

import java.awt.datatransfer.DataFlavor;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * The <code>TableTransferHandler</code> Class provides Drag and Drop functionality to the
 * tables on each page of the report.
 */
public class TableTransferHandler extends StringTransferHandler {

    /**
     * The export_row.
     */
    private int export_row = -1;

    /**
     * The export_col.
     */
    private int export_col = -1;

    /**
     * The add index.
     */
    private int addIndex = -1;

    /**
     * The add count.
     */
    private int addCount = 0;

    /**
     * The page.
     */
    private int page;
    private int repeatingGroup = 0;

    /**
     * Instantiates a new table transfer handler.
     *
     * @param pageNumber the page number
     * @param group the repeating group
     */
    public TableTransferHandler(final int pageNumber, int group) {
        page = pageNumber;
        repeatingGroup = group;
    }

    /**
     * Bundle up the data for export.
     */
    @Override
    protected String exportString(JComponent c) {

        JTable table = (JTable)c;
        export_row = table.getSelectedRow();
        export_col = table.getSelectedColumn();

        table.getColumnCount();
        JTable source = (JTable)c;
        TableModel model = source.getModel();

        // With no selected cell, an empty string is exported.
        if (export_row == -1 || export_col == -1) {
            return "";
        }
        // The cell value is cast, so exported cells must hold Strings.
        return (String) model.getValueAt(export_row, export_col);
    }

    /**
     * Take the incoming data and do something with it.
     */
    @Override
    protected void importString(JComponent c, String text) {

        JTable target = (JTable)c;
        // The target must use PageTableModel. Its writes carry the page and repeating group given
        // to the constructor.
        PageTableModel model = (PageTableModel)target.getModel();
        int row = target.getSelectedRow();
        int col = target.getSelectedColumn();

        // A drop onto the cell being dragged changes nothing and clears the recorded drag cell.
        if (export_row == row && export_col == col) {
            export_row = -1;
            export_col = -1;
            return;
        }
        int max = model.getRowCount();
        // The row is clamped to 0 through the model's row count.
        if (row < 0) {
            row = 0;
        } else if (row > max) {
        row = max;
        }
        addIndex = row;

        String[] values = text.split("\n");
        addCount = values.length;
        int colCount = target.getColumnCount();

        for (int i = 0; i < values.length && i < colCount; i++) {
            model.setValueAt(page, text, row, col, repeatingGroup);

        }
    }

    /**
     * Clean up after a succesfull export.
     */
    @Override
    protected void cleanup(JComponent c, boolean remove) {

        JTable source = (JTable)c;
        // Clears the drag state so a later import is not compared with a stale source cell.
        export_row = -1;
        export_col = -1;
        addCount = 0;
        addIndex = -1;
    }

    @Override
    public boolean canImport(JComponent c, DataFlavor[] flavors) {
        boolean can = super.canImport(c, flavors);
        return can;
    }
}
