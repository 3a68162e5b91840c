/*
 * Row of dialog buttons built from the given actions in a fixed order: save, delete, cancel,
 * refresh. Each optional action that is null is left out, while cancel is added in every form
 * without a null check.
 */
package com.vallator.phdtutil;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

class BottomPanel extends JPanel {

    /**
     * Four-button form. For example, passing save and refresh as null gives a panel holding delete
     * and then cancel.
     */
    public BottomPanel(Action save, Action delete, Action cancel, Action refresh) {
        JButton saveButton = null;
        if (save != null) {
            saveButton = new JButton(save);
        }
        JButton deleteButton = null;
        if (delete != null) {
            deleteButton = new JButton(delete);
        }
        JButton cancelButton = new JButton(cancel);
        JButton refreshButton = null;
        if (refresh != null) {
            refreshButton = new JButton(refresh);
        }
        if (saveButton != null) {
            add(saveButton);
        }
        if (deleteButton != null) {
            add(deleteButton);
        }
        add(cancelButton);
        if (refreshButton != null) {
            add(refreshButton);
        }
    }

    /**
     * Same as the four-argument form but with no refresh button.
     */
    public BottomPanel(Action save, Action delete, Action cancel) {

        JButton saveButton = null;
        if (save != null) {
            saveButton = new JButton(save);
        }
        JButton deleteButton = null;
        if (delete != null) {
            deleteButton = new JButton(delete);
        }
        JButton cancelButton = new JButton(cancel);
        if (saveButton != null) {
            add(saveButton);
        }
        if (deleteButton != null) {
            add(deleteButton);
        }
        add(cancelButton);
    }

    /**
     * Save and cancel only; a null save yields a panel holding just the cancel button.
     */
    public BottomPanel(Action save, Action cancel) {

        JButton saveButton = null;
        if (save != null) {
            saveButton = new JButton(save);
        }
        JButton cancelButton = new JButton(cancel);
        if (saveButton != null) {
            add(saveButton);
        }
        add(cancelButton);
    }
    PhDTFrame m_main;
}
