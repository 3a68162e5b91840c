package com.vallator.phdtserver;

import com.vallator.phdtutil.DatabaseChangeEvent;
import com.vallator.phdtutil.FieldObject;
import com.vallator.phdtutil.PhTrace;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

/**
 * Holds its own connection to the database named m_name, with that database's active actions. They
 * are reloaded on any database change.
 */
class DBTimerObject
{
	PhDTMain m_main;
	String m_name;
	Connection m_db;
	Statement m_st;
	ArrayList<DBActionObject> m_list;
	EmailControl m_emailControl;
	
	Pattern m_fieldPatterns[][];

	
	public DBTimerObject(PhDTMain phDTMain, String name,
			             EmailControl emailControl)
	{
		m_main = phDTMain;
		m_name = name;
		m_emailControl = emailControl;
		m_list = new ArrayList<DBActionObject>();
		// If the connection fails, the list stays empty until a database change reloads it.
		if (refreshConnection())
			getActions();
	}
	
	public void databaseChange(DatabaseChangeEvent.DatabaseEventType type)
	{
		/*  Update list of actions if anything changes... */
		
		Runnable doUpdate = new Runnable()
		{
			public void run()
			{
				getActions();
			}
		};
		
		// The reload runs later on the event thread.
		SwingUtilities.invokeLater(doUpdate);
		
		if (type == DatabaseChangeEvent.DatabaseEventType.FIELD_CHANGE)
		{
			//  Reset the field patterns ready for the next time round...
			Runnable resetFieldPatterns = new Runnable()
			{
				public void run()
				{
					// the patterns are made and dropped under this object's lock, not the array's that is replaced
					synchronized (DBTimerObject.this)
					{
						m_fieldPatterns = null;
					}
				}
			};
			
			SwingUtilities.invokeLater(resetFieldPatterns);
		}
	}
	
	private synchronized void setFieldPatterns()
	{
		/* Each entry in the patterns array is a pair of patterns for identifying a field in the text.
		 * pattern[i][0] matches $DEFECT_FIELD_1 or $ and the upper case field name,
		 * pattern[i][1] matches $(DEFECT_FIELD_1) or the upper case field name inside $( and ).
		 * (Note that there is no support yet for hybrids or case insensitive matching)
		 */
		ArrayList<FieldObject> list = null;
		try
		{
			list = m_main.getFieldObjectsForDefectType(-1, m_db);
		}
		catch (Exception e)
		{
			return;
		}
		// Sized once, by the field count at that time. After that it is refilled in place.
		if (m_fieldPatterns == null)
			m_fieldPatterns = new Pattern[list.size()][2];
		
		synchronized (m_fieldPatterns)
		{
			try
			{
				int patternIndex = 0;
				for (FieldObject fobj : list)
				{
					// a reference anywhere in the text, over its lines
					String patternStr = "(?s).*\\$(DEFECT_FIELD_" + fobj.getId() + "(?!\\d)|" + Pattern.quote(fobj.getFieldName().toUpperCase()) + ").*";
					String patternWithBracketsStr = "(?s).*\\$\\((DEFECT_FIELD_" + fobj.getId() + "|" + Pattern.quote(fobj.getFieldName().toUpperCase()) + ")\\).*";
					m_fieldPatterns[patternIndex][0] = Pattern.compile(patternStr);
					m_fieldPatterns[patternIndex][1] = Pattern.compile(patternWithBracketsStr);
					patternIndex++;
				}
			}
			catch (Exception e)
			{
				// Left null, so the next call builds the patterns again.
				m_fieldPatterns = null;
			}
		}
	}
	
	/**
	 * DBActionObject walks this by index alongside getFieldObjectsForDefectType(-1), so both must
	 * list fields in the same order.
	 */
	public synchronized Pattern[][] getFieldPatterns()
	{
		if (m_fieldPatterns == null)
			setFieldPatterns();
		
		return m_fieldPatterns;
	}
	
	private void getActions()
	{
		// The same lock as runActions and runAction, so actions are never rebuilt while running.
		synchronized (m_list)
		{
			m_list.clear();
			ArrayList<Integer> ids = new ArrayList<Integer>();
			try
			{
				if (m_st == null)
					if (!refreshConnection())
						return;
	
				//  First get the ids, then for each id, get the action object...
				String command = "SELECT id from actiontab WHERE active=true;";
				ResultSet rs = m_st.executeQuery(command);
				if (rs != null)
				{
					while (rs.next())
					{
						int actionId = rs.getInt("id");
						ids.add(actionId);
					}
					rs.close();
				}
	
				for (Integer id : ids)
				{
					ResultSet actionRS = m_st.executeQuery(
							 "SELECT name, description, actionfilter, actiontime, actionstarttime" +
							 " FROM actiontab WHERE id = " + id + ";");
					if (actionRS != null)
					{
						while (actionRS.next())
						{
							String actiontime = actionRS.getString("actiontime");
							int offset = actiontime.indexOf('@');
							long everyVal = -1;
							long startTime = -1;
		
							// actiontime is "NUM@UNIT" in seconds. "2@day" gives 172800, "5@min"
							// gives 300, and any other unit leaves NUM as seconds. Without '@' or
							// with a non-positive number the interval stays -1, and the action
							// runs only through runAction.
							if (offset > 0)
							{
								try
								{
									//  String must be in the "NUM@INTERVAL" format...
									everyVal = Integer.parseInt(actiontime.substring(0, offset));
								}
								catch (Exception e)
								{
									everyVal = -1;
								}
		
								if (everyVal > 0)
								{
									String interval = actiontime.substring(offset + 1);
									if (interval.equals("min"))
										everyVal *= 60;
									if (interval.equals("day"))
										everyVal = everyVal * 24 * 60 * 60;
									if (interval.equals("week"))
										everyVal = everyVal * 7 * 24 * 60 * 60;
		
								}
		
								Timestamp timestamp = actionRS.getTimestamp("actionstarttime");
								if (timestamp != null)
									startTime = timestamp.getTime() / 1000;
							}
		
							int actionFilter = actionRS.getInt("actionfilter");
							m_list.add(new DBActionObject( m_main, startTime,
										everyVal, id, actionFilter, m_db, m_emailControl));
						}
						actionRS.close();
					}
				}
				//  End the reading transaction, which would otherwise keep other connections from changing these tables...
				m_db.commit();
			}
			catch (SQLException sqle)
			{
				PhTrace.trace(sqle);
			}
		}
	}
	
	public void runActions(Date now)
	{
		if (m_st == null)
		{
			if (!refreshConnection())
				return;
		}
		synchronized (m_list)
		{
			for (DBActionObject obj : m_list)
			{
				try
				{
					// Every action shares m_st for its filter queries.
					obj.runIfDue(this, now, m_st);
				}
				catch (SQLException sqle)
				{
					PhTrace.trace(sqle);
				}
			}
			try
			{
				m_db.commit();
			}
			catch (SQLException sqle)
			{
				PhTrace.trace(sqle);
			}
		}
	}
	
	/**
	 * Runs each listed action with that id for the defect. An id not in the list does nothing.
	 */
	public void runAction(int actionId, int defectId)
	{
		synchronized (m_list)
		{
			for (DBActionObject obj : m_list)
			{
				if (obj.m_actionId == actionId)
				{
					try
					{
						obj.runAction(this, m_db, defectId);
					}
					catch (SQLException sqle)
					{
						PhTrace.trace(sqle);
					}
				}
			}
		}
	}

	/**
	 * Closes any old connection and opens one with auto-commit off, so every change needs an
	 * explicit commit. On failure m_st is null, and callers try again next time.
	 */
	boolean refreshConnection()
	{
		try
		{
			if (m_st != null)
				m_st.close();
		}
		catch(Exception e)
		{}
		
		try
		{
			if (m_db != null)
				m_db.close();
		}
		catch(Exception e)
		{}
		
		//  Reopen the database connection...
		try
		{
			m_db = DriverManager.getConnection(
				m_main.getPhDTUtil().getDB().getURL() + m_name,
				m_main.getPhDTUtil().getDB().getDefaultUser(), m_main.getPhDTUtil().getDB().getPassword());
			m_db.setAutoCommit(false);
			m_st =m_db.createStatement();

			//  Check the connection works by reading the active action ids...
			String command = "SELECT id from actiontab WHERE active=true;";
			ResultSet rs = m_st.executeQuery(command);
			if (rs != null)
			{
				while (rs.next())
				{
					rs.getInt("id");
				}
			}
		}
		catch (SQLException sqle)
		{
			PhTrace.trace(sqle);
			m_st = null;
			return false;
		}
		
		return true;
	}
}
