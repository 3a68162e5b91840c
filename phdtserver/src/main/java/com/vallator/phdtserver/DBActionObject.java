/*
 * Runs one configured action from actiontab, either on a timer or for a single defect. The
 * constructor caches user and group email addresses from usertab. runIfDue decides when the
 * interval has passed, optionally selects defects through the action's filter, and calls runAction
 * for each. runAction records the run in actionsrun, sends the action's emails after substituting
 * $DEFECT_ references, applies field changes built by calcVal, runs any backup or tidy-up command,
 * and commits if it wrote rows. The DBTimerObject passed in supplies compiled field patterns that
 * must line up by index with the field list from getFieldObjectsForDefectType.
 */
package com.vallator.phdtserver;

import com.vallator.phdtutil.FieldObject;
import com.vallator.phdtutil.PhDTUtil;
import com.vallator.phdtutil.PhTrace;
import com.vallator.phdtutil.SearchFilter;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DBActionObject
{
	PhDTMain m_main;
	/**
	 * Epoch seconds of the last timed run; it starts at construction time, so the first timed run
	 * waits a full interval.
	 */
	long m_lastRunSeconds;
	/**
	 * Epoch seconds before which runIfDue never runs the action.
	 */
	long m_startTimeSeconds;
	/**
	 * Seconds between timed runs; zero or less means runIfDue never runs this action.
	 */
	long m_intervalSeconds;
	int m_actionId;
	/**
	 * Filter id whose conditions pick the defects for a timed run; a negative value means one run
	 * with defect id -1.
	 */
	int m_actionFilter;
	Connection m_db;
	EmailControl m_emailControl;
	/**
	 * Keyed by user id and by group id; a group's value is its members' addresses joined with
	 * semicolons.
	 */
	HashMap<Integer, String> m_userEmails, m_groupEmails;
	
	public DBActionObject(PhDTMain phDTMain, long startTime,
			   long interval, int actionId,
			   int actionFilter,
			   Connection db, EmailControl emailControl)
	{
		m_main = phDTMain;
		m_db = db;

		Date now = new Date();
		m_lastRunSeconds = now.getTime()/1000;
		m_startTimeSeconds = startTime;
		m_intervalSeconds = interval;
		m_actionId = actionId;
		m_emailControl = emailControl;
		m_actionFilter =  actionFilter;
		m_userEmails = new HashMap<Integer, String>();
		m_groupEmails = new HashMap<Integer, String>();
		ArrayList<Integer> groupIds = new ArrayList<Integer>();
		
		try
		{
			// Group ids are gathered into a list first because each executeQuery on the same
			// Statement closes its previous ResultSet, which the per-group queries below would do.
			Statement st = db.createStatement();
			ResultSet groupRS = st.executeQuery("SELECT id FROM grouptab;");
			if (groupRS != null)
				while (groupRS.next())
				{
					int id = groupRS.getInt("id");
					groupIds.add(id);
				}
			
			for (int id : groupIds)
			{
				StringBuffer groupEmails = new StringBuffer();
				groupRS = st.executeQuery("SELECT emailaddress FROM usertab WHERE groupid=" + id + ";");
				if (groupRS != null)
					while (groupRS.next())
					{
						String addr = groupRS.getString("emailaddress");
						// The separator goes only between addresses, e.g. two members give a;b
						// with no trailing semicolon.
						if (groupEmails.length() > 0)
							groupEmails.append(";");
						groupEmails.append(addr);
					}
				// A group with no members maps to an empty string rather than being absent.
				m_groupEmails.put(id, groupEmails.toString());
			}
			
			ResultSet userRS = st.executeQuery("SELECT id, emailaddress FROM usertab;");
			if (userRS != null)
			{
				while (userRS.next())
				{
					int id = userRS.getInt("id");
					String addr = userRS.getString("emailaddress");
					m_userEmails.put(id, addr);
				}
			}
		}
		catch (SQLException sqle)
		{
			// A SQL failure is traced and leaves the maps with whatever was loaded so far; the
			// object is still constructed.
			PhTrace.trace(sqle);
		}
		
	}
	
	/**
	 * Called by DBTimerObject.runActions with its shared Statement; st serves only the filter
	 * query, while the defect listing and runAction use m_db.
	 */
	public void runIfDue(DBTimerObject timerObj, Date now, Statement st) throws SQLException
	{
		long nowSeconds = now.getTime()/1000;
		// only actions with an interval are timed: the others run from the change queue
		if ((m_intervalSeconds > 0) && (nowSeconds >= m_startTimeSeconds) &&
		    ((m_lastRunSeconds + m_intervalSeconds) < nowSeconds))
		{
			// Example: last run 1000 and interval 60 first runs at 1061, because the test is
			// strictly less than. The time is stored before the work, so an exception below still
			// waits a full interval.
			m_lastRunSeconds = nowSeconds;
			
			//  Test if the filter (if it exists). if it passes, go ahead.
			
			if (m_actionFilter < 0)
				runAction(timerObj, m_db, -1);
			else
			{
				StringBuffer condition = new StringBuffer();
				StringBuffer save = new StringBuffer();
				SearchFilter filter = new SearchFilter();

				ResultSet rs = st.executeQuery(
						"SELECT openbracket, isnot, logicalop, fieldid, condoperator, value, closebracket FROM filtercondition WHERE filterid = " + m_actionFilter + ";");
				if (rs != null)
				{
					StringBuffer in = new StringBuffer();
					// Each filtercondition row is rebuilt as one comma-joined line of its seven
					// columns and handed to SearchFilter.addCriteria.
					int colCount = rs.getMetaData().getColumnCount();
					while (rs.next())
					{
						in.setLength(0);
						for (int col = 1 ; col <= colCount ; col++)
						{
							String resp = "";
							int type = rs.getMetaData().getColumnType(col);
							// Boolean columns become the text true or false; other columns go
							// through prepareForTransmissionSQL, with SQL NULL written as the text
							// null.
							if ((type == Types.BIT) ||
								(type == Types.BOOLEAN))
							{
								Boolean flag = rs.getBoolean(col);
								resp += flag.toString();
							}
							else
							{
								String value = rs.getString(col);
								
								if (value == null)
									value = "null";
								else if (rs.wasNull())
									value = "null";
								resp += PhDTUtil.prepareForTransmissionSQL(value);
							}
							
							if (col > 1)
								in.append(",");
							in.append(resp);
						}
						filter.addCriteria(PhDTUtil.extractAfterTransmission(in.toString()));
					}
					rs.close();
				}
				
				// condition receives the filter's SQL condition, which listDefects reads as
				// comma-separated tokens.
				filter.getConditionAndSave(condition, save);
				
				rs = m_main.listDefects(m_db, new Scanner(condition.toString()).useDelimiter(","),
											-1, -1);
				if (rs != null)
				{
					while (rs.next())
					{
						// Each returned id1 is taken as a defect id; runAction then skips defects
						// this action has already run for.
						int defectId = rs.getInt("id1");

						runAction(timerObj, m_db, defectId);
					}
					rs.close();
				}
			}
		}
	}
	
	/**
	 * A defectId of zero or less skips the actionsrun check and insert, so such runs repeat every
	 * time they are called.
	 */
	public void runAction(DBTimerObject timerObj, Connection db, int defectId) throws SQLException
	{
		//  Do as the action says...
		//  If id>0, check whether the action has already run for it. If not then record it as run.

		boolean changes = false;
		boolean alreadyRun = false;
		Statement st = db.createStatement();
		if (defectId > 0)
		{
			ResultSet actionRS = st.executeQuery(
				"SELECT actionid FROM actionsrun WHERE actionid=" + m_actionId + " AND defectid=" + defectId + " LIMIT 1;");
			if (actionRS != null)
			{
				if (actionRS.next())
					alreadyRun = true;
				actionRS.close();
			}
		
			if (alreadyRun)
			{
				st.close();
				return;
			}
			// The run is recorded before any email is sent, in the same uncommitted transaction as
			// the later field updates.
			st.executeUpdate("INSERT INTO actionsrun (actionid, defectid) VALUES (" + m_actionId + "," + defectId + ");");
			changes = true;
		}
		
		ResultSet actionRS = st.executeQuery(
				"SELECT emailaddress, subjecttxt, bodytxt FROM actionemail WHERE actionid=" + m_actionId + ";");
		if (actionRS != null)
		{
			while (actionRS.next())
			{
				String emailAddress = actionRS.getString("emailaddress");
				String subjectTxt = actionRS.getString("subjecttxt");
				String bodyTxt = actionRS.getString("bodytxt");
				
				//  Substitute any fields in the subject and body and send as one email.
				try
				{
					// Substitution happens only when the text holds $DEFECT_; otherwise subject
					// and body are sent as stored.
					if (subjectTxt.contains("$DEFECT_") || bodyTxt.contains("$DEFECT_"))
					{
						// The field list and the timer's pattern array are walked in step by
						// patternIndex, so both must come from the same field order.
						ArrayList<FieldObject> list = m_main.getFieldObjectsForDefectType(-1, db);
						Statement qst = db.createStatement();

						
						Pattern[][] fieldPatterns = timerObj.getFieldPatterns();
						int patternIndex = 0;
						for (FieldObject fobj : list)
						{
							//  If either of the patterns match then substitute field name or number to its value...
							Pattern pattern = null;
							Pattern patternWithBrackets = null;
							
							try
							{
								// A null pattern array, or one with fewer rows than fields, throws
								// here; that field is then skipped and the loop goes on.
								pattern = fieldPatterns[patternIndex][0];
								patternWithBrackets = fieldPatterns[patternIndex][1];
							}
							catch (Exception e)
							{
								patternIndex++;
								continue;
							}
							patternIndex++;

							// The bracketed form is tried first; if either text has it, only
							// bracketed references are replaced for this field, so a bare $NAME in
							// the same text stays as written.
							if (patternWithBrackets.matcher(subjectTxt).matches() ||
								patternWithBrackets.matcher(bodyTxt).matches())
							{	
								String val = "<null>";
								// Reads this field's column from DefectDetail for the defect; a
								// missing row or SQL NULL leaves the text <null>.
								ResultSet qrs = qst.executeQuery(
										"SELECT id" + fobj.getId() +
										" FROM DefectDetail WHERE id1 = " + defectId + " LIMIT 1;");
								if (qrs != null)
								{
									while (qrs.next())
										val = Objects.toString(qrs.getString("id" + fobj.getId()), val);
								}
								// Example: field 3 named Owner replaces both $(DEFECT_FIELD_3) and
								// $(OWNER); quoteReplacement keeps any $ or backslash in the value
								// literal.
								String replaceStr = "\\$\\((DEFECT_FIELD_" + fobj.getId() + "|" + Pattern.quote(fobj.getFieldName().toUpperCase()) + ")\\)";
								subjectTxt = subjectTxt.replaceAll(replaceStr, Matcher.quoteReplacement(val));
								bodyTxt = bodyTxt.replaceAll(replaceStr, Matcher.quoteReplacement(val));
							}
							else if (pattern.matcher(subjectTxt).matches() ||
									 pattern.matcher(bodyTxt).matches())
							{
								//  Match the form without brackets instead...
								String val = "<null>";
								ResultSet qrs = qst.executeQuery(
										"SELECT id" + fobj.getId() +
										" FROM DefectDetail WHERE id1 = " + defectId + " LIMIT 1;");
								if (qrs != null)
								{
									while (qrs.next())
										val = Objects.toString(qrs.getString("id" + fobj.getId()), val);
								}
								// The (?!\d) lookahead stops field 1 from matching inside
								// $DEFECT_FIELD_12, so in that text only field 12's reference is
								// replaced.
								String replaceStr = "\\$(DEFECT_FIELD_" + fobj.getId() + "(?!\\d)|" + Pattern.quote(fobj.getFieldName().toUpperCase()) + ")";
								subjectTxt = subjectTxt.replaceAll(replaceStr, Matcher.quoteReplacement(val));
								bodyTxt = bodyTxt.replaceAll(replaceStr, Matcher.quoteReplacement(val));
							}
						}
						
						// $DEFECT_ID becomes the numeric defect id, e.g. -1 for an unfiltered
						// timed run.
						subjectTxt = subjectTxt.replaceAll("\\$DEFECT_ID", Integer.toString(defectId));
						bodyTxt = bodyTxt.replaceAll("\\$DEFECT_ID", Integer.toString(defectId));
					}
				}
				catch (Exception e)
				{
					// A failure during substitution is traced, and the email still goes out with
					// whatever text was reached.
					PhTrace.trace(e);
				}
				/*Retrieve the group details, create the email address and send the email here. */
				if (emailAddress.startsWith(PhDTUtil.GROUP_PREFIX))
				{
					// A non-numeric id after the prefix throws NumberFormatException, which is not
					// caught here and leaves runAction.
					int groupId = Integer.parseInt(emailAddress.substring(PhDTUtil.GROUP_PREFIX.length()));
					String addr = m_groupEmails.get(groupId);
					if (addr != null)
						m_emailControl.sendEmail(addr, subjectTxt, bodyTxt);
				}
				else if (emailAddress.startsWith(PhDTUtil.USER_PREFIX))
				{
					int userId = Integer.parseInt(emailAddress.substring(PhDTUtil.USER_PREFIX.length()));
					String addr = m_userEmails.get(userId);
					if (addr != null)
						m_emailControl.sendEmail(addr, subjectTxt, bodyTxt);
				}
				else if (emailAddress.startsWith(PhDTUtil.FIELD_PREFIX))
				{
					// For a field reference, the address is read from that field's column of the
					// defect's DefectDetail row; no row or NULL sends nothing.
					int fieldId = Integer.parseInt(emailAddress.substring(PhDTUtil.FIELD_PREFIX.length()));
					Statement fieldSt = db.createStatement();
					ResultSet fieldRS = fieldSt.executeQuery("SELECT id" + fieldId +
										" FROM DefectDetail WHERE id1=" + defectId + ";");
					String addr = null;
					if (fieldRS != null)
					{
						if (fieldRS.next())
							addr = fieldRS.getString("id" + fieldId);
					}
					fieldSt.close();
					if (addr != null)
						m_emailControl.sendEmail(addr, subjectTxt, bodyTxt);
				}
				else
					m_emailControl.sendEmail(emailAddress, subjectTxt, bodyTxt);
			}
			actionRS.close();
		}
		
		//  Apply field changes.
		actionRS = st.executeQuery(
				"SELECT fieldid, fieldoperator, fieldoperand FROM actionfield WHERE actionid=" + m_actionId + " AND fieldoperator<>'changed';");
		if (actionRS != null)
		{
			while (actionRS.next())
			{
				// The defect number is mapped to the master row id once per field row; every
				// update below is keyed on masterId.
				int masterId = m_main.getDefectIdFromNumber(defectId, m_db);
				int fieldId = actionRS.getInt("fieldid");
				String operator = actionRS.getString("fieldoperator");
				String operand = actionRS.getString("fieldoperand");
				Statement updateFieldSt = m_db.createStatement();
				String command = "";
				// Field ids up to 8 are columns of the master table, named by
				// phfields.masterfieldname; higher ids live in their own fieldN table keyed by
				// masterid.
				if (fieldId <= 8)
				{
					String masterFieldName = null;
					String oldVal = null;
					int fieldType = -1;
					
					ResultSet rs = updateFieldSt.executeQuery(
							"SELECT masterfieldname, fieldtype FROM phfields WHERE id=" + fieldId + ";");
					if (rs != null)
					{
						if (rs.next())
						{
							masterFieldName = rs.getString("masterfieldname");
							fieldType = rs.getInt("fieldtype");
						}
						rs.close();
					}
					
					rs = updateFieldSt.executeQuery(
							"SELECT " + masterFieldName + " FROM master WHERE id=" + masterId + ";");
					if (rs != null)
					{
						if (rs.next())
							oldVal = rs.getString(masterFieldName);
						rs.close();
					}
					
					// newVal is already a SQL literal or expression from calcVal, so it is spliced
					// in unquoted; an unknown field type yields null.
					String newVal = calcVal(fieldType, oldVal, operand, operator);
					command = "UPDATE master SET " + masterFieldName + "=" + newVal +
								" WHERE id=" + masterId + ";";
				}
				else
				{
					String oldVal = null;
					int fieldType = -1;
					
					ResultSet rs = updateFieldSt.executeQuery(
							"SELECT fieldtype FROM phfields WHERE id=" + fieldId + ";");
					if (rs != null)
					{
						if (rs.next())
						{
							fieldType = rs.getInt("fieldtype");
						}
						rs.close();
					}
					
					rs = updateFieldSt.executeQuery("SELECT value FROM field" + fieldId +
													" WHERE masterid=" + masterId + ";");
					if (rs != null)
					{
						if (rs.next())
							oldVal = rs.getString("value");
						rs.close();
					}
					
					String newVal = calcVal(fieldType, oldVal, operand, operator);
					command = "UPDATE field" + fieldId + " SET value=" + newVal + " WHERE masterid=" + masterId + ";";
				}
				updateFieldSt.executeUpdate(command);
				updateFieldSt.close();
				changes = true;
			}
			actionRS.close();
		}
		
		//  Run a backup / tidy if required for this action...
		actionRS = st.executeQuery("SELECT runbackup, runtidyup, backuptarget FROM actiontab WHERE id=" + m_actionId + ";");
		// Each actiontab row can request a backup, a tidy-up, or both; they run after the emails
		// and field changes above.
		if (actionRS != null)
		{
			while (actionRS.next())
			{
				if (actionRS.getBoolean("runbackup"))
				{
					String run = m_main.getPhDTUtil().getDB().getBackupStr();
					String target = actionRS.getString("backuptarget");
					// A command starting sh: is run as a process with $outfile and $dbname
					// substituted; otherwise the text is executed as SQL on this connection.
					if (run.startsWith("sh:"))
					{
						run = run.substring(3);
						run = run.replaceAll("\\$outfile", target);
						run = run.replaceAll("\\$dbname", m_main.getPhDTUtil().getDB().databaseName(db));
						processRunStr(run);
					}
					else
					{
						Statement runSt = db.createStatement();
						runSt.execute(run.replace("$outfile", target));
					}
				}
				
				if (actionRS.getBoolean("runtidyup"))
				{
					String run = m_main.getPhDTUtil().getDB().getTidyupStr();
					if (run.startsWith("sh:"))
					{
						run = run.substring(3);
						run = run.replaceAll("\\$dbname", m_main.getPhDTUtil().getDB().databaseName(db));
						processRunStr(run);
					}
					else
					{
						Statement runSt = db.createStatement();
						PhTrace.trace(run);
						runSt.execute(run);
					}
				}
			}
		}
		
		
		st.close();
		// Commit happens only after an actionsrun insert or a field update; a run that only sends
		// email or runs a command commits nothing here.
		if (changes)
			m_db.commit();
	}

	/**
	 * There is no shell, so the command is split on runs of whitespace, e.g. dump -f out.sql db
	 * gives four words; quotes and pipes are passed as plain text.
	 */
	private void processRunStr(String runStr)
	{
		//  Runs the command and discards its output.
		try
		{
			// the command's words as its arguments; its output goes nowhere, so it never waits on a full pipe
			Process process = new ProcessBuilder(runStr.trim().split("\\s+"))
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();

			InputStream stdout = process.getInputStream();
			process.getOutputStream();
			InputStream stderr = process.getErrorStream();
			//  Loop until the process has finished...
			boolean ended = false;
			int res = 0;
			while (!ended)
			{
					//  Any data available?
					try
					{
						// With both streams discarded, these streams report nothing available, so
						// this loop normally does no work before waitFor.
						while (stdout.available() > 0 ||
							   stderr.available() >0)
						{
							if (stdout.available() > 0)
							{
								//  Do we care about output yet?
								stdout.read();
							}
							if (stderr.available() > 0)
							{
								stderr.read();
							}
						}
					}
					catch (IOException ioe)
					{
						//  Ignore for now.
					}
					
					//  Has the process finished yet?
					try
					{
						// waitFor blocks until exit; an interrupt is swallowed and the loop waits
						// again, so this method does not return early when interrupted.
						res = process.waitFor();
						ended = true;
						if (res != 0)
							PhTrace.trace("Action command " + runStr + " ended with " + res);
					}
					catch (InterruptedException ie)
					{
						
					}
			}
		}
		catch (Exception e)
		{
			// A failure to start, such as an unknown program, is traced and not rethrown, so
			// runAction carries on.
			PhTrace.trace(e, "Action command " + runStr + ": ");
		}
	}
	
	/**
	 * Builds the SQL text placed after = in the UPDATE. Example: type 1 with old value 5, operator
	 * + and operand 3 gives 8; type 2 with old value ab, + and c gives 'abc' with single quotes
	 * doubled. Unknown types, or an operator a type does not handle, leave the text null.
	 */
	private String calcVal(int fieldType, String oldVal, String operand, String operator)
	{
		String newVal = "null";
		switch (fieldType)
		{
			case 1:
			case 9:
				if (operator.equals("="))
					newVal = operand;
				// Integer types parse both values; a NULL old value or non-numeric text throws
				// NumberFormatException out of runAction.
				if (operator.equals("+"))
					newVal = Integer.toString(Integer.parseInt(oldVal) + Integer.parseInt(operand));
				if (operator.equals("-"))
					newVal = Integer.toString(Integer.parseInt(oldVal) - Integer.parseInt(operand));
				break;
			case 2:
			case 3:
				// text goes into the UPDATE quoted, "+" appends to the old text
				if (operator.equals("="))
					newVal = "'" + operand.replace("'", "''") + "'";
				if (operator.equals("+"))
					newVal = "'" + ((oldVal == null ? "" : oldVal) + operand).replace("'", "''") + "'";
				break;
			case 4:
			case 6:
			case 7:
			case 8:
				// These types take the operand as given, unquoted, whatever the operator.
				newVal = operand;
				break;
			case 5:
				// For dates, = stores the normalised date quoted; + and - build a
				// timestamp-plus-interval expression for the database to evaluate, e.g. timestamp
				// 'old' + interval '2 days'.
				if (operator.equals("="))
					newVal = "'" + m_main.normaliseDate(operand) + "'";
				if (operator.equals("+"))
					newVal = "timestamp '" + oldVal + "' + interval '" + operand + "'";
				if (operator.equals("-"))
					newVal = "timestamp '" + oldVal + "' - interval '" + operand + "'";
				break;
			default:
				break;
		}
		
		return newVal;
	}
}
