/*
 * Deletes the defects selected in the summary table after a confirmation dialog, one server
 * request per defect. The selected view rows are mapped to model rows and sorted, and the dialog
 * shows the defect number from column 0, or a list of them when several rows are selected. After
 * Yes, each row's id is sent in a DELETE,DEFECT,ID command, highest row first, and each row is
 * removed from the model once its request succeeds. Listeners are then told about the removed rows
 * in blocks of adjacent rows.
 */
package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Delete a defect.
 *
 */
class DeleteDefect extends AbstractAction {
    SummaryView m_view;
    PhDTFrame m_main;

    /**
     * Create a delete defect action.
     *
     */
    public DeleteDefect(SummaryView view, PhDTFrame main) {
	m_view = view;
	m_main = main;
	putValue(NAME, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Delete_defect"));
	putValue(SMALL_ICON, PhDTUtil.createToolBarIcon("DeleteDefect.gif"));
	putValue(SHORT_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Delete_defect"));
    }

    /**
     * Turns a column-0 cell value into a defect number from an Integer, a numeric String, a
     * NumberField, or the text of a JLabel or JTextField; any other type, or text that does not
     * parse, gives -1.
     */
    private int getDefectNumber (Object o) {
	int defectNumber = -1;
	if (o instanceof Integer) {
	    defectNumber = ((Integer)o).intValue();
	} else if (o instanceof String) {
	    try {
		defectNumber = Integer.parseInt((String)o);
	    } catch (Exception e) {
	    }
	} else if (o instanceof NumberField) {
	    defectNumber = ((NumberField)o).getNumber();
	} else if (o instanceof JLabel) {
	    try {
		defectNumber = Integer.parseInt(((JLabel)o).getText());
	    } catch (Exception e) {
	    }
	} else if (o instanceof JTextField) {
	    try {
		defectNumber = Integer.parseInt(((JTextField)o).getText());
	    } catch (Exception e) {
	    }
	}
	return defectNumber;
    }

    /**
     * Perform the delete defect action.
     *
     */
    public void actionPerformed (ActionEvent e) {
	SummaryTable table = m_view.getTable();
	int[] selectedRows = table.getSelectedRows();
	if ((selectedRows == null) || (selectedRows.length == 0)) {
	    // No rows are selected, get out now
	    return;
	}
	// The selection is of view rows: work on the model's, in its order
	for (int i = 0; i < selectedRows.length; i++) {
	    selectedRows[i] = ((TableSorter)table.getModel()).modelIndex(selectedRows[i]);
	}
	// Ascending order lets the later loops walk from the highest model row down and find runs of
	// adjacent rows.
	java.util.Arrays.sort(selectedRows);
	Object [] message = new Object[2];
	SummaryTableModel model = (SummaryTableModel)((TableSorter)table.getModel()).getTableModel();
	if (selectedRows.length == 1) {
	    Object o = model.getValueAt(selectedRows[0], 0);
	    message[0] =  MessageFormat.format(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
					       .getString("Do_you_want_to_delete_defect_{0}\nThis_is_not_undoable."),
					       new Object[] {
						   getDefectNumber (o)
					       });

	} else {
	    message[0] =  MessageFormat.format(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
					       .getString("Do_you_want_to_delete_all_{0}_of_these_defects?\n" +
							  "This_is_not_undoable."),
					       new Object[] { selectedRows.length });
	    JList list = new JList(new DefaultListModel());
	    for (int row : selectedRows) {
		Object o = model.getValueAt(row,0);
		((DefaultListModel) list.getModel()).addElement(getDefectNumber(o));
	    }
	    message[1] = new JScrollPane(list);
	}
	    
	int result = JOptionPane.showConfirmDialog(m_view, message, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Confirm_deletion"),
						   JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
	// OK_OPTION has the same value as YES_OPTION, so only a Yes answer goes on; No or closing the
	// dialog deletes nothing.
	if (result != JOptionPane.OK_OPTION) {
	    // Not OK, get out now!
	    return;
	}
	
	// Ids are read before any row is removed, while each sorted model index still points at its
	// original row.
	int[] defectIds = new int[selectedRows.length];
	for (int i = 0; i < selectedRows.length; i++) {
	    defectIds[i] = model.getIdForRow(selectedRows[i]);
	}
	// Working from the highest index down keeps the indices still to be deleted valid, because
	// removing a row only shifts rows with higher indices.
	for (int i = selectedRows.length - 1; i >= 0; i--) {
	    // A negative id is skipped: no request is sent and its row stays in the model.
	    if (defectIds[i] >= 0) {
		try {
		    long txId = m_main.sendToServer("DELETE,DEFECT,ID," + defectIds[i]);
		    m_main.gobbleResult(txId);
		    model.removeRow(selectedRows[i], false);
		} catch (IOException ioe) {
		    // the rows deleted so far are gone; the table is shown again from the model
		    m_main.commsFailed(ioe);
		    model.fireTableDataChanged();
		    return;
		}
	    }
	}
	// Reports each run of consecutive rows from the highest run down. For sorted rows 2, 3 and 7,
	// right and left start at 7; row 3 is not 6, so rows 7..7 are reported and both become 3; row
	// 2 is 3-1, so left becomes 2; the final call reports rows 2..3.
	int right = selectedRows[selectedRows.length - 1];
	int left = selectedRows[selectedRows.length - 1];
	for (int i = selectedRows.length - 2; i >= 0; i--) {
	    if (selectedRows[i] != (left - 1)) {
		model.fireTableRowsDeleted(left, right);
		left = selectedRows[i];
		right = selectedRows[i];
	    } else {
		left--;
	    }
	}
	model.fireTableRowsDeleted(left, right);
    }
}
