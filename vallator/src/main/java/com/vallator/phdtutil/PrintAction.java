package com.vallator.phdtutil;

import javax.swing.AbstractAction;

/**
* Base class for all actions relating to printing.
*/

public abstract class PrintAction extends AbstractAction {

    public PrintAction() { super(); }

    /**
     * The string becomes the action's NAME through AbstractAction.
     */
    public PrintAction(String str) { super(str); }
}
