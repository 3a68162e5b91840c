/*
 * Extends JTable with a printing entry point: getPhPrintable wraps the table, the chosen PrintMode
 * and the header and footer formats in a PhTablePrintable.
 */
package com.vallator.phdtutil;

import java.awt.print.Printable;
import java.text.MessageFormat;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Extend JTable to provide the basic printing functionality that
 * the DefectSet table needs
 */
public class PhTable extends JTable {

  public enum PrintMode { NORMAL, FIT_WIDTH, FIT_PAGE };
  public boolean m_isPrinting = false;

  public PhTable(TableModel model) {
      super(model);
  }

  /**
   * Delegates unchanged, so subclasses or later changes have one place to swap renderers per cell.
   */
  public TableCellRenderer getCellRenderer(int row, int column) {
      return super.getCellRenderer(row, column);
  }

  public Printable getPhPrintable(PrintMode mode, MessageFormat headerFormat, MessageFormat footerFormat) {
      return new PhTablePrintable(this, mode, headerFormat, footerFormat);
  }
}
