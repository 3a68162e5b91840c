/*
 * Holds one queued run: the database name, action id and defect id to run it for.
 */
package com.vallator.phdtserver;

class ActionQueueItem
{
	String m_dbName;
	int m_actionId;
	int m_defectId;
	
	public ActionQueueItem(String dbname, int actionId, int defectId)
	{
		m_dbName = dbname;
		m_actionId = actionId;
		m_defectId = defectId;
	}
}
