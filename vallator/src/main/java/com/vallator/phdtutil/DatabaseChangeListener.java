/*
 * Implemented by objects that must react when the database changes.
 */
package com.vallator.phdtutil;

import java.util.EventListener;

public interface DatabaseChangeListener extends EventListener
{
    public void databaseChanged(DatabaseChangeEvent e);
}
