/*
 * Runnable that hands a database name, action id and defect id to TimedActions.queueAction, so the
 * action runs later on that object's own thread; exceptions are traced.
 */
package com.vallator.phdtserver;

import com.vallator.phdtutil.PhTrace;

class RunAction implements Runnable {
	TimedActions m_timedActions;
	String m_name;
	int m_actionId;
	int m_defectId;
	public RunAction(TimedActions timedActions, String dbName, int actionId, int defectId) {
		m_timedActions = timedActions;
		m_name = dbName;
		m_actionId = actionId;
		m_defectId = defectId;
	}
	public void run() {
		try {
			m_timedActions.queueAction(m_name,m_actionId,m_defectId);
		} catch (Exception e1) {  
			PhTrace.trace(e1, "ERROR FROM doUpdate");
		}
	}

}
