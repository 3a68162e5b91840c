package com.vallator.phdtutil;

import javax.swing.JComponent;
import javax.swing.JList;

/**
 * Drags the selected fields out of a list into the page tables; the list itself is left as it is.
 */
public class ListTransferHandler extends StringTransferHandler {

    /**
     * Joins the selected values with newlines and writes null as an empty line.
     */
    protected String exportString(JComponent c) {
        StringBuffer buff = new StringBuffer();
        for (Object val : ((JList)c).getSelectedValues()) {
            if (buff.length() > 0)
                buff.append("\n");
            buff.append(val == null ? "" : val.toString());
        }
        return buff.toString();
    }

    protected void importString(JComponent c, String str) {
    }

    protected void cleanup(JComponent c, boolean remove) {
    }

    /**
     * Copy only, and cleanup does nothing, so the source list is never changed.
     */
    public int getSourceActions(JComponent c) {
        return COPY;
    }

    /**
     * This list never accepts drops.
     */
    public boolean canImport(JComponent c, java.awt.datatransfer.DataFlavor[] flavors) {
        return false;
    }
}
