/*
 * Moves plain text with Swing's TransferHandler. Drags export the subclass's string as a
 * StringSelection. Drops whose flavors include the string flavor go to importString. After a drag
 * ends, cleanup runs and is told whether the action was a move.
 */
package com.vallator.phdtutil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Drag and drop of text: subclasses say what text leaves, what happens when text
 * arrives, and what to tidy after a move.
 */
public abstract class StringTransferHandler extends TransferHandler {

    protected abstract String exportString(JComponent c);
    protected abstract void importString(JComponent c, String str);
    protected abstract void cleanup(JComponent c, boolean remove);

    protected Transferable createTransferable(JComponent c) {
        return new StringSelection(exportString(c));
    }

    public int getSourceActions(JComponent c) {
        return COPY_OR_MOVE;
    }

    public boolean importData(JComponent c, Transferable t) {
        // Text is offered only as the string flavor, so other drops are refused.
        if (canImport(c, t.getTransferDataFlavors())) {
            try {
                importString(c, (String)t.getTransferData(DataFlavor.stringFlavor));
                return true;
            } catch (Exception e) {
                // A failure while reading the data or in importString is traced, and the drop
                // reports false.
                PhTrace.trace(e);
            }
        }
        return false;
    }

    protected void exportDone(JComponent c, Transferable data, int action) {
        // remove is true only for MOVE, so a copy leaves the source as it was.
        cleanup(c, action == MOVE);
    }

    public boolean canImport(JComponent c, DataFlavor[] flavors) {
        for (int i = 0; i < flavors.length; i++) {
            if (DataFlavor.stringFlavor.equals(flavors[i])) {
                return true;
            }
        }
        return false;
    }
}
