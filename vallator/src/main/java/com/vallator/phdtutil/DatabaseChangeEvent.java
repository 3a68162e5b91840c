package com.vallator.phdtutil;

import java.util.EventObject;

/**
 * A change to the database, optionally for a range of defect numbers.
 * The names of DatabaseEventType are the words of the server's EVENT lines.
 */
public class DatabaseChangeEvent extends EventObject
{
    public enum DatabaseEventType { DATABASE_CHANGE, FIELD_CHANGE, GROUP_CHANGE, USER_CHANGE,
        DEFECT_CHANGE, DEFECT_DELETE, ACTION_CHANGE, REPEATING_GROUP_CHANGE }

    private DatabaseEventType m_changeType;
    /**
     * Both bounds stay -1 when no range was given.
     */
    private int m_lower = -1;
    private int m_upper = -1;

    public DatabaseChangeEvent(Object source, DatabaseEventType changeType)
    {
	super(source);
	m_changeType = changeType;
    }

    /**
     * lower and upper are inclusive; DefectDetail compares its number against both.
     */
    public DatabaseChangeEvent(Object source, DatabaseEventType changeType, int lower, int upper)
    {
	this(source, changeType);
	m_lower = lower;
	m_upper = upper;
    }

    public DatabaseEventType getChangeType()
    {
	return m_changeType;
    }

    public int getLower()
    {
	return m_lower;
    }

    public int getUpper()
    {
	return m_upper;
    }
}
