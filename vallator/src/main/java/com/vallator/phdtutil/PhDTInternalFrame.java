package com.vallator.phdtutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Provide a common implementation of a JInternalFrame.
 * Standard listeners etc.
 */


public class PhDTInternalFrame extends JInternalFrame
    implements DocumentListener, ChangeListener, ActionListener, ListDataListener {

    /**
     * Set true by every listener callback below and cleared only through setChanged, so any edit
     * leaves it true until the owner resets it.
     */
    private String m_name;
    protected boolean m_changes = false;

    public PhDTInternalFrame(String title, boolean resizable, boolean closable,
                             boolean maximizable, boolean iconifiable) {
        super(title, resizable, closable, maximizable, iconifiable);
    }

    public void setChanged(boolean tf) {
        m_changes = tf;
    }

    public boolean unsavedChanges() { return m_changes; }

    public boolean saveChanges() { return true; }

    /** Virtual method, for any class specific properties that need to be specifically
     *  saved.
     */
    public void saveLocalProperties(PhDTFrame frame) {
    }

    /**
     * The default size for this frame
     */
     public int getDefaultWidth() {
         // Default size is 500 by 300 pixels; subclasses override both methods together.
         return 500;
     }

    public int getDefaultHeight() {
         return 300;
     }

    public void closeDown() {
    }

    /**
     * Overrides Component.setName without calling super, so the value is read back only through
     * getPhName.
     */
    public void setName(String name) {
        m_name = name;
    }

    public String getPhName() { return m_name; }

    public void enableAction(Class cls, boolean tf) {
    }

    /**
     * Virtual method - used to say whether this internal frame can be printed or not
     */
    public boolean allowsPrinting() {
        return false;
    }

    /**
     * Virtual method - take responsibility for printing all or part of contents
     * If needed.
     */
    public void printThis(ActionEvent e) {

    }

    // Only of use for those that use progress bar
    public void progressTaskFinished() {

    }

    /** Recursively disable all components in a frame, returning a set of all the
     * components that were previously enabled.
     *
     * The returned set can be passed to setEnabledForChildrenTrue to
     * re-enable those components.
     *
     * @param comp
     * @return - a set of all the components that were enabled before the call.
     */
    public java.util.Set<JComponent> setEnabledForChildrenFalse(JComponent comp) {

        // Each call builds its own set and merges in the sets from its children. Only components
        // that were enabled are recorded, so re-enabling later leaves already disabled ones off. A
        // child that is not a JComponent is neither disabled nor recorded.
        java.util.Set<JComponent> set = new java.util.HashSet<JComponent>();

        if (comp instanceof Container) {
            if (comp.isEnabled()) {
                set.add(comp);
            }
            comp.setEnabled(false);
            for (final Component c : comp.getComponents()) {
                if (c instanceof JComponent) {
                    set.addAll(setEnabledForChildrenFalse((JComponent) c));
                }
            }

        } else {
            if (comp.isEnabled()) {
                set.add(comp);
            }
            comp.setEnabled(false);
        }

        return set;
    }

    public void setEnabledForChildrenTrue(java.util.Set<JComponent> set) {

        // A null set is ignored, so a set that was never captured can be passed safely.
        if (set == null) return;

        java.util.Iterator<JComponent> i = set.iterator();
        while(i.hasNext()) {
            final JComponent c = i.next();
            c.setEnabled(true);
        }

        // Clearing empties the caller's set, so a second call with the same set enables nothing.
        set.clear();
    }

    // Listeners
    public void insertUpdate(DocumentEvent e) {
        // Every document edit counts as a change, including attribute-only changedUpdate events.
        m_changes = true;
    }
    public void removeUpdate(DocumentEvent e) {
        m_changes = true;
    }
    public void changedUpdate(DocumentEvent e) {
        m_changes = true;
    }
    public void stateChanged(ChangeEvent e) {
        m_changes = true;
    }
    /**
     * Any action event from a component this frame listens to marks the frame changed.
     */
    public void actionPerformed(ActionEvent e) {
        m_changes = true;
    }

    /**
     * Only contentsChanged marks a change; added or removed intervals leave the flag alone.
     */
    public void contentsChanged(ListDataEvent e) {
        m_changes = true;
    }

    // Unused ListDataListener methods
    public void intervalRemoved(ListDataEvent e) {}
    public void intervalAdded(ListDataEvent e) {}

}
