package com.vallator.phdtclient;

import com.vallator.phdtutil.PhTable;
import com.vallator.phdtutil.TableSorter;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.ResourceBundle;
import java.util.Scanner;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * The Class HistoryTable is a table for use in the History view.
 */
@SuppressWarnings("serial")
class HistoryTable extends PhTable {

    /** The History view. */
    HistoryView m_view;

    /**
     * Instantiates a new history table.
     *
     * @param view
     * the History view
     * @param model
     * the table model
     */
    public HistoryTable(HistoryView view, TableModel model) {
        super(model);
        m_view = view;
    }

    /**
     * Gets the sorting status for the table.
     *
     * @return the sorting status
     */
    public String getSortingStatus() {
        // Add each column's status to the return string
        StringBuffer status = new StringBuffer();

        // Check that we are using a TableSorter
        if (getModel() instanceof TableSorter) {
            // Create a reference to the TableSorter
            TableSorter sorter = (TableSorter) (getModel());

            // Get the sort status for each column
            for (int c = 0; c < sorter.getColumnCount(); c++) {
                // We need to use a comma between each status
                if (status.length() > 0) {
                    // The result looks like "0=1,1=0,2=-1", one "<column>=<status>" pair per
                    // sorter column. Without a TableSorter the result is an empty string.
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
     * Sets the sorting status for the table.
     *
     * @param in
     * the state of the columns
     */
    public void setSortingStatus(String in) {
        // Check that we are using a TableSorter
        if (getModel() instanceof TableSorter) {
            // Create a reference to the TableSorter
            TableSorter sorter = (TableSorter) (getModel());

            // Use a delimiter of , for this part of the string, and a delimiter of = for the part for each column heading
            Scanner inScanner = (new Scanner(in)).useDelimiter(",");

            // This reads the form written by getSortingStatus. An empty string changes nothing.
            while (inScanner.hasNext()) {
                String vals = inScanner.next();

                Scanner valScanner = (new Scanner(vals)).useDelimiter("=");

                // Each entry must be exactly "<int>=<int>". A malformed entry throws from nextInt,
                // and any entries before it have already been applied.
                int c = valScanner.nextInt();
                int status = valScanner.nextInt();

                // Set the status for the appropriate column
                sorter.setSortingStatus(c, status);
            }
        }
    }

    /**
     * Inits the column sizes using the width of the view.
     */
    public void initColumnSizes() {
        // Get the width of the window
        int width = m_view.getWidth();

        // Initialise the columns
        initColumnSizes(width, false);
    }

    /**
     * Inits the column sizes. If the fitWindow flag is set, then the columns
     * are sized to share the window's width equally. If the flag is false,
     * each column is given the width of its longest content.
     *
     * @param width
     * the horizontal width of the window
     * @param fitWindow
     * whether to fit the columns to the window's width
     */
    public void initColumnSizes(int width, boolean fitWindow) {
        // Stop the columns from automatically resizing themselves to the available width
        setAutoResizeMode(AUTO_RESIZE_OFF);

        TableColumn column = null;
        Component comp = null;
        int headerWidth = 0;
        int cellWidth = 0;
        // Each column is measured from its header renderer and its longest cell text.
        TableCellRenderer headerRenderer = this.getTableHeader().getDefaultRenderer();

        // Find the longest text in each column
        String[] longValues = new String[this.getModel().getColumnCount()];

        // Loop through each column in the table
        for (int c = 0; c < this.getModel().getColumnCount(); c++) {
            // "Longest" means the most characters, not the greatest pixel width.
            longValues[c] = "";

            // Find the longest String value in this column
            for (int r = 0; r < this.getModel().getRowCount(); r++) {
                String str = "";
                Object obj = this.getModel().getValueAt(r, c);

                // A JLabel cell is measured by its text. A null cell counts as an empty string.
                if (obj instanceof String) {
                    str = (String) obj;
                } else if (obj instanceof JLabel) {
                    str = ((JLabel) obj).getText();
                } else if (obj != null) {
                    // Note that this test will catch numbers and dates
                    str = obj.toString();
                }

                if (str.length() > longValues[c].length()) {
                    longValues[c] = str;
                }
            }
        }

        // Extra space is added to each column
        Graphics g = null;

        if (m_view != null) {
            // If the view has no Graphics yet, the metrics come from the renderer component
            // instead.
            g = m_view.getGraphics();
        }

        Font f = null;
        FontMetrics fm = null;
        int extraWidth = 0;

        // Loop through all the columns and adjust their width to fit
        for (int i = 0; i < this.getModel().getColumnCount(); i++) {

            column = this.getColumnModel().getColumn(i);
            comp = headerRenderer.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, 0, 0);
            headerWidth = comp.getPreferredSize().width;

            // Get the renderer component for the longest value, to find the font in use
            comp = this.getDefaultRenderer(this.getModel().getColumnClass(i)).getTableCellRendererComponent(this, longValues[i], false,
                    false, 0, i);

            // The font, metrics and extra width come from the first column's renderer only. They
            // are then reused for every column.
            if (f == null) {
                f = comp.getFont();
                fm = (g != null) ? g.getFontMetrics(f) : comp.getFontMetrics(f);
                // Every column gets padding equal to the width of the text under the "...___" key.
                extraWidth = SwingUtilities
                        .computeStringWidth(fm, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("...___"));
            }

            cellWidth = SwingUtilities.computeStringWidth(fm, longValues[i]);

            // Integer division is used here: 1000 pixels over 3 columns gives 333 each. With no
            // columns the loop never runs, so there is no division by zero.
            if (fitWindow) {
                // Divide the width of the viewport by the number of columns
                column.setPreferredWidth(width / this.getModel().getColumnCount());
            } else {
                // Set the width of the column to the longest of the column name and cell values
                // and increase the width by the extra width
                column.setPreferredWidth(Math.max(headerWidth, cellWidth) + extraWidth);
            }
        }
    }
}
