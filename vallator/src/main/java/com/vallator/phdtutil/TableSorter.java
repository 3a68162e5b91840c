/*
 * Wraps a TableModel and shows its rows in sorted order. Header clicks set a column's status.
 * setSortingStatus moves that column to the front of m_sortOrder, drops the cached row mapping and
 * fires a data change. getViewToModel lazily sorts model row indices by the non-NOT_SORTED columns
 * in that order. The value methods translate view rows through modelIndex, and column indices pass
 * through unchanged.
 */
package com.vallator.phdtutil;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Shows the rows of another table model sorted by the columns whose headers were clicked.
 * A column's status is DESCENDING, NOT_SORTED or ASCENDING; a click moves it on, and the
 * column clicked last sorts first.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener {
    public static final int DESCENDING = -1;
    public static final int NOT_SORTED = 0;
    public static final int ASCENDING = 1;

    private TableModel m_tableModel;
    /**
     * Cached view row to model row mapping; null means it must be rebuilt.
     */
    private Integer[] m_viewToModel;
    /**
     * Indexed by model column. The array starts empty and grows on demand.
     */
    private int[] m_sortingStatus = new int[0];
    /**
     * Model columns, most recently set first.
     */
    private int[] m_sortOrder = new int[0];
    private JTableHeader m_tableHeader;

    public TableSorter(TableModel tableModel) {
        m_tableModel = tableModel;
        m_tableModel.addTableModelListener(this);
    }

    public TableModel getTableModel() {
        return m_tableModel;
    }

    public void setTableHeader(JTableHeader tableHeader) {
        m_tableHeader = tableHeader;
        final TableCellRenderer defaultRenderer = tableHeader.getDefaultRenderer();
        tableHeader.setDefaultRenderer(new TableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                           boolean hasFocus, int row, int column) {
                Component c = defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (c instanceof JLabel) {
                    int status = getSortingStatus(table.convertColumnIndexToModel(column));
                    ((JLabel) c).setText(value + (status == ASCENDING ? " \u25b2" : status == DESCENDING ? " \u25bc" : ""));
                }
                return c;
            }
        });
        tableHeader.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                JTableHeader h = (JTableHeader) e.getSource();
                int viewColumn = h.columnAtPoint(e.getPoint());
                int column = viewColumn < 0 ? -1 : h.getColumnModel().getColumn(viewColumn).getModelIndex();
                if (column >= 0) {
                    int status = getSortingStatus(column) + (e.isShiftDown() ? -1 : 1);
                    // +4 keeps the remainder non-negative. A plain click goes DESCENDING, then
                    // NOT_SORTED, then ASCENDING, then DESCENDING again: -1+1 → 0, 0+1 → 1, 1+1=2
                    // → (6%3)-1 = -1. Shift runs the other way, e.g. -1-1=-2 → (2%3)-1 = 1.
                    setSortingStatus(column, (status + 4) % 3 - 1);
                }
            }
        });
    }

    public int getSortingStatus(int column) {
        // Columns beyond the array, including all columns before the first click, count as
        // NOT_SORTED.
        return column < m_sortingStatus.length ? m_sortingStatus[column] : NOT_SORTED;
    }

    public void setSortingStatus(int column, int status) {
        if (column < 0 || column >= getColumnCount()) {
            return;
        }
        if (m_sortingStatus.length != getColumnCount()) {
            // Resizes to the current column count, growing or shrinking, so a model whose column
            // count changed does not overflow.
            m_sortingStatus = Arrays.copyOf(m_sortingStatus, getColumnCount());
        }
        m_sortingStatus[column] = status;
        // the column set last sorts first
        int[] order = new int[m_sortOrder.length + 1];
        int n = 0;
        order[n++] = column;
        for (int c : m_sortOrder) {
            // Example: order [2, 0], setting column 0 gives [0, 2]. Columns no longer in the model
            // are dropped.
            if (c != column && c < getColumnCount()) {
                order[n++] = c;
            }
        }
        m_sortOrder = Arrays.copyOf(order, n);
        m_viewToModel = null;
        fireTableDataChanged();
        if (m_tableHeader != null) {
            m_tableHeader.repaint();
        }
    }

    static Object sortKey(Object o) {
        if (o instanceof JLabel) {
            return ((JLabel) o).getText();
        }
        if (o instanceof NumberField) {
            // Labels sort by their text and NumberFields by getNumber.
            return ((NumberField) o).getNumber();
        }
        return o;
    }

    @SuppressWarnings("unchecked")
    static int compareValues(Object a, Object b) {
        a = sortKey(a);
        b = sortKey(b);
        if (a == null || b == null) {
            // null sorts before any value, and two nulls are equal.
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        // Values of different classes compare as strings, e.g. Integer 10 against Long 9 compares
        // "10" with "9" and comes first.
        return a.toString().compareTo(b.toString());
    }

    private Integer[] getViewToModel() {
        // Also rebuilds when the row count changed without a change event.
        if (m_viewToModel == null || m_viewToModel.length != m_tableModel.getRowCount()) {
            Integer[] rows = new Integer[m_tableModel.getRowCount()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = i;
            }
            Arrays.sort(rows, new Comparator<Integer>() {
                public int compare(Integer r1, Integer r2) {
                    for (int column : m_sortOrder) {
                        int status = getSortingStatus(column);
                        if (status != NOT_SORTED) {
                            int cmp = compareValues(m_tableModel.getValueAt(r1, column), m_tableModel.getValueAt(r2, column));
                            if (cmp != 0) {
                                // Multiplying by -1 reverses the order for DESCENDING columns.
                                return status * cmp;
                            }
                        }
                    }
                    // Ties keep model order.
                    return r1 - r2;
                }
            });
            m_viewToModel = rows;
        }
        return m_viewToModel;
    }

    /**
     * @return the model row shown at a view row, or -1 for no row (such as the header)
     */
    public int modelIndex(int viewIndex) {
        Integer[] rows = getViewToModel();
        return viewIndex >= 0 && viewIndex < rows.length ? rows[viewIndex] : -1;
    }

    public void tableChanged(TableModelEvent e) {
        // Any model change invalidates the mapping. Row indices in the event are model rows, so
        // data changes are passed on as a full refresh, while structure changes pass through.
        m_viewToModel = null;
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
            fireTableChanged(e);
        } else {
            fireTableDataChanged();
        }
    }

    public int getRowCount() {
        return m_tableModel.getRowCount();
    }

    public int getColumnCount() {
        return m_tableModel.getColumnCount();
    }

    public String getColumnName(int column) {
        return m_tableModel.getColumnName(column);
    }

    public Class<?> getColumnClass(int column) {
        return m_tableModel.getColumnClass(column);
    }

    public boolean isCellEditable(int row, int column) {
        // Rows out of range map to -1 before reaching the wrapped model.
        return m_tableModel.isCellEditable(modelIndex(row), column);
    }

    public Object getValueAt(int row, int column) {
        return m_tableModel.getValueAt(modelIndex(row), column);
    }

    public void setValueAt(Object aValue, int row, int column) {
        m_tableModel.setValueAt(aValue, modelIndex(row), column);
    }
}
