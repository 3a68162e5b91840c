package com.vallator.phdtutil;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.ResourceBundle;
import java.util.Scanner;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

class SummaryTable extends PhTable {

    SummaryView m_view;

    /**
     * Instantiates a new summary table.
     *
     * @param view the summary view
     * @param tm the table model
     */
    public SummaryTable(SummaryView view, TableModel tm) {
        super(tm);
        m_view = view;
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        // the editor starts at the shown defect's own value, whatever the sorting
        int modelRow = ((TableSorter)getModel()).modelIndex(row);
        // The model supplies editors for some field types; otherwise the table's default editor is
        // used.
        if (m_view.getSummaryTableModel().getCellEditor(modelRow, column) != null) {
            return m_view.getSummaryTableModel().getCellEditor(modelRow, column);
        }
        return super.getCellEditor(row, column);
    }


    /**
     * The status is written as column=status pairs, e.g. "0=0,1=1", which is the form
     * setSortingStatus reads.
     */
    public String getSortingStatus() {
        StringBuffer status = new StringBuffer();
        if (getModel() instanceof TableSorter) {
            TableSorter sorter = (TableSorter)getModel();
            for (int c = 0; c < sorter.getColumnCount(); c++) {
                if (status.length() > 0) {
                    status.append(",");
                }
                status.append(c);
                status.append("=");
                status.append(sorter.getSortingStatus(c));
            }
        }
        return status.toString();
    }

    /**
     * The pairs are applied in order; a pair that is not two integers makes nextInt throw.
     */
    public void setSortingStatus(String in) {
        if (getModel() instanceof TableSorter) {
            TableSorter sorter = (TableSorter)getModel();
            Scanner inScanner = new Scanner(in).useDelimiter(",");
            while (inScanner.hasNext()) {
                String vals = inScanner.next();
                Scanner valScanner = new Scanner(vals).useDelimiter("=");
                int c = valScanner.nextInt();
                int status = valScanner.nextInt();
                sorter.setSortingStatus(c, status);
            }
        }


    }

    /**
     * Inits the column sizes.
     */
    public void initColumnSizes() {

        int width = m_view.getWidth();
        initColumnSizes(width, false);

    }

    /**
     * Inits the column sizes.
     */
    public void initColumnSizes(int width, boolean fitPage) {

        // Auto-resize is off so the preferred widths set below are kept rather than shared out
        // across the view.
        setAutoResizeMode (AUTO_RESIZE_OFF);

        TableColumn column = null;
        Component comp = null;
        int headerWidth = 0;
        int cellWidth = 0;
        TableCellRenderer headerRenderer = this.getTableHeader().getDefaultRenderer();
        String [] longValuesStrings = new String[this.getModel().getColumnCount()];

        // Find the longest text in each column
        for (int c = 0 ; c < this.getModel().getColumnCount() ; c++) {
            longValuesStrings[c] = "";
            // Every row is scanned, so the cost grows with rows times columns. The longest text is
            // picked by character count, not by pixel width.
            for (int r = 0 ; r < this.getModel().getRowCount() ; r++) {
                String text = "";
                Object obj = this.getModel().getValueAt(r, c);
                if (obj instanceof String) {
                    text = (String)obj;
                }
                else if (obj instanceof JLabel) {
                    text = ((JLabel)obj).getText();
                }
                else {
                    if (obj != null) {
                        text = obj.toString();
                    }
                }
                if (text.length() > longValuesStrings[c].length()) {
                    longValuesStrings[c] = text;
                }
            }
        }
        Graphics g = null;
        // The view's graphics are used when available so the measured width matches the screen;
        // otherwise the table's own font metrics are used.
        if (m_view != null) {
            g = m_view.getGraphics();
        }
        Font f = null;
        FontMetrics fm = null;
        int extraWidth = 0;
        for (int i = 0; i < getModel().getColumnCount(); i++) {
            column = getColumnModel().getColumn(i);

            comp = headerRenderer.getTableCellRendererComponent(
                                 this, column.getHeaderValue(),
                                 false, false, 0, 0);
            headerWidth = comp.getPreferredSize().width;

            comp = this.getDefaultRenderer(getModel().getColumnClass(i)).
                             getTableCellRendererComponent(
                                 this, longValuesStrings[i],
                                 false, false, 0, i);

            // The font and metrics come from the first column's renderer and are reused for every
            // column.
            if (f == null) {
                f = comp.getFont();
                fm = g == null ? getFontMetrics(f) : g.getFontMetrics(f);
                // Add width for "..." prefix
                extraWidth = SwingUtilities.computeStringWidth(fm,ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("...___"));

            }
            cellWidth = SwingUtilities.computeStringWidth(fm, longValuesStrings[i]);

            // When printing, widths are minimums, so columns cannot be squeezed narrower than
            // their content.
            if (m_isPrinting) {
                column.setMinWidth(Math.max(headerWidth, cellWidth) + extraWidth);
            }
            else {
                if (fitPage) {
                    // Fit to page splits the width evenly and ignores content, e.g. 900 pixels
                    // over 6 columns gives 150 each.
                    column.setPreferredWidth(width /  getModel().getColumnCount());
                }
                else {
                    column.setPreferredWidth(Math.max(headerWidth, cellWidth) + extraWidth);
                }
            }
        }
    }
}
