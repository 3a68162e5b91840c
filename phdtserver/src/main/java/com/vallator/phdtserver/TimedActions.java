/*
 * Runs on its own thread. Once a minute it gives each registered database's DBTimerObject the
 * current time to run its timed actions. It then drains the queue filled by queueAction and runs
 * each queued action on the database it names. addDB keeps one timer object per name,
 * databaseChange forwards an event type to every one, and allDone ends the loop after the current
 * sleep.
 */
package com.vallator.phdtserver;

import com.vallator.phdtutil.DatabaseChangeEvent;
import com.vallator.phdtutil.PhTrace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class TimedActions implements Runnable {
	HashMap<String,DBTimerObject> m_dbInfo;
	boolean m_allDone;
	EmailControl m_emailControl;
	PhDTMain m_main;
	/**
	 * Pending single actions; every access locks on the list, so queueAction can be called from
	 * other threads.
	 */
	ArrayList<ActionQueueItem> m_queuedItems = new ArrayList<ActionQueueItem>();

	public TimedActions(PhDTMain main, EmailControl emailControl) {
		m_main = main;
		m_allDone = false;
		m_dbInfo = new HashMap<String,DBTimerObject>();
		m_emailControl = emailControl;
	}
	public void allDone() {
		m_allDone = true;
	}
	public void addDB(String dbName) {
		if (m_dbInfo.get(dbName) == null) {
			m_dbInfo.put(dbName, new DBTimerObject(m_main, dbName, m_emailControl));
		}
	}

	public void databaseChange(DatabaseChangeEvent.DatabaseEventType type) {
		Collection<DBTimerObject> c = m_dbInfo.values();
		Iterator<DBTimerObject> i = c.iterator();
		while (i.hasNext()) {
			DBTimerObject obj = i.next();
			obj.databaseChange(type);
		}
	}


	public void run() {
		while (!m_allDone) {
			try {
				Thread.sleep(60 * 1000);
			} catch (Exception e) {
			}
			
			if (m_allDone)  break;
			try {
				Date now = new Date();
				Collection<DBTimerObject> c = m_dbInfo.values();
				Iterator<DBTimerObject> i = c.iterator();
				while (i.hasNext()) {
					DBTimerObject obj = i.next();
					obj.runActions(now);
				}
				synchronized (m_queuedItems) {
					Iterator<ActionQueueItem> i2 = m_queuedItems.iterator();
					while (i2.hasNext()) {
						ActionQueueItem q = i2.next();
						// taken off the queue first: an action that fails is not tried again each minute
						i2.remove();
						// queueAction accepts only registered names and nothing here removes one,
						// so this lookup finds a timer object.
						m_dbInfo.get(q.m_dbName).runAction(q.m_actionId, q.m_defectId);
						Thread.yield();
					}
				}
			} catch (Exception e) {
				PhTrace.trace(e, "timed object err:");
			}
		}
		Thread.yield();
		PhTrace.trace("SHUT DOWN TIMED ACTIONS##");
	}
	/**
	 * Actions for an unregistered database are dropped silently.
	 */
	public void queueAction(String dbName, int actionId, int defectId) {
		if (m_dbInfo.get(dbName) != null) {
			synchronized (m_queuedItems) {
				m_queuedItems.add(new ActionQueueItem(dbName, actionId, defectId));
			}
		}
	}
}
