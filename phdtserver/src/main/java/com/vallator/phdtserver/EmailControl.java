/*
 * Polls a POP3 inbox once a minute on its own thread, turns each mail into a defect-creation
 * command against a database, and flags for deletion each mail that produced a defect. The same
 * loop sends at most ten queued outgoing messages per cycle. sendEmail fills that queue, and other
 * threads may snapshot, remove from or clear it, with each change locked on the list. Sessions are
 * built from the main object's INI_EMAIL properties and are retried each cycle while null.
 */
package com.vallator.phdtserver;

import com.vallator.phdtutil.PhDTUtil;
import com.vallator.phdtutil.PhTrace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Scanner;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class EmailControl implements Runnable {
	/**
	 * Tells PhDTAuthenticator which user and password properties to answer with.
	 */
	protected enum EmailDirection {EmailIn, EmailOut};
	
	PhDTMain m_main;
	/**
	 * Outgoing queue, sent oldest first; it is also the lock for every change made to it.
	 */
	ArrayList<Message> m_messages;
	Session m_inSession;
	Authenticator m_inAuthenticator;
	/**
	 * Inbox from the previous cycle; closing it with expunge is when the deletion flags set in
	 * getMessages take effect.
	 */
	Folder  m_inFolder;
	Session m_outSession;
	Authenticator m_outAuthenticator;
	boolean m_allDone;
	
	/**
	 * While true, run skips whole cycles and stops a sending batch between messages.
	 */
	boolean m_suspend = false;
	
	public EmailControl(PhDTMain main) {
		m_main = main;
		m_allDone = false;
		m_messages = new ArrayList<Message>();
	}
	
	/**
	 * Returns null, not an empty list, when nothing is queued; otherwise it returns a shallow copy
	 * taken under the lock.
	 */
	public ArrayList<Message> getMessageList() {
		if (m_messages == null || m_messages.size() == 0) return null;
		synchronized (m_messages) {
			return (ArrayList<Message>) m_messages.clone();
		}
	}
	
	public void setSuspend(boolean tf) {
		m_suspend = tf;
	}
	
	public void clearMailQueue() {
		synchronized (m_messages) {
			m_messages.clear();
		}
	}
	
	/**
	 * The id is a queued Message's hashCode; only the first match is removed, and an unknown id
	 * does nothing.
	 */
	public void removeMessage(int id) {
		synchronized (m_messages) {
			Iterator<Message> i = m_messages.iterator();
			while (i.hasNext()) {
				Message m = i.next();
				if (m.hashCode() == id) {
					i.remove();
					break;
				}
			}
		}
	}

	/**
	 * run sees the flag only after its one-minute sleep.
	 */
	public void allDone() {
		m_allDone = true;
	}
	
	/**
	 * A failure building the session leaves m_inSession null, so run retries next cycle; a failure
	 * opening the inbox is only traced.
	 */
	private void initIn() {
		try {
			Properties inProps = new Properties();
			inProps.put("mail.smtp.host", m_main.getProperty("INI_EMAIL_IN_SMTP"));
			inProps.put("mail.pop3.host", m_main.getProperty("INI_EMAIL_IN_POP3"));
			inProps.put("mail.user",      m_main.getProperty("INI_EMAIL_IN_USER"));
			m_inSession  = Session.getInstance(inProps,  new PhDTAuthenticator(m_main, EmailDirection.EmailIn));	
		} catch (Exception e) {
			m_inSession = null;
		}

		if (m_inSession != null) {
			try {
				m_inFolder = initReadEmail(m_inSession);
			} catch (NoSuchProviderException nspe) {
				PhTrace.trace(nspe);
			} catch (MessagingException me) {
				PhTrace.trace(me);
			}
		}
	}
	
	/**
	 * Only builds the session; Transport.send uses the session each queued message was created
	 * with.
	 */
	private void initOut() {
		try {
			Properties outProps = new Properties();
			outProps.put("mail.smtp.host", m_main.getProperty("INI_EMAIL_OUT_SMTP"));
			outProps.put("mail.pop3.host", m_main.getProperty("INI_EMAIL_OUT_POP3"));
			outProps.put("mail.user",      m_main.getProperty("INI_EMAIL_OUT_USER"));
			m_outSession = Session.getInstance(outProps, new PhDTAuthenticator(m_main, EmailDirection.EmailOut));
	
		} catch (Exception e) {
			m_outSession = null;
		}
	}
	
	public void run() {
		try {
			initIn();
			initOut();
			
			while (!m_allDone) {
				try {
					// Sleeping first puts the first poll and the first send a minute after start.
					Thread.sleep(1000*60);
				} catch (Exception e) {
					
				}
				if (m_suspend) {
					continue;
				}
				if (m_allDone) break;
				if (m_inSession == null) {
					initIn();
				}
				if (m_outSession == null) {
					initOut();
				}

				if (m_inSession != null) {
					try {
						try {
							// Closing with expunge commits the deletions flagged last cycle;
							// reopening then fetches whatever is still on the server.
							if (m_inFolder != null) 
								m_inFolder.close(true);
							m_inFolder = initReadEmail(m_inSession);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (m_inFolder != null) {
							getMessages(m_inFolder.getMessages());
						}
					} catch (MessagingException me) {
						PhTrace.trace(me);
					}
				}	
				// With 25 queued, 10 go out in each of two cycles and the last 5 go out in the
				// third.
				int maxToSend = 10;
				while (maxToSend > 0 && m_messages.size() > 0 && !m_suspend) {
					--maxToSend;
					Message msg = null;
					synchronized (m_messages) {
						// The size check above ran without the lock, so another thread may have
						// emptied the list since.
						if (m_messages.isEmpty()) break;
						msg = m_messages.remove(0);
					}
					try {
						Address[] recipients;
						recipients = msg.getAllRecipients();
						String to = InternetAddress.toString(recipients);
						PhTrace.trace("## SEND email message ## " + to);
						// A failed send is traced and the message is dropped, not requeued.
						Transport.send(msg);
					} catch (Exception e) {
						PhTrace.trace(e);
					}
				}
				

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the inbox was never opened, these steps throw and the exceptions are only printed.
		try {
			m_inFolder.close(true);
			Thread.yield();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			Store store = m_inFolder.getStore();
			store.close();
			m_inSession = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		PhTrace.trace("EMAIL SHUT DOWN ##");
	}
	
	/**
	 * Each message becomes a field map, then a comma-separated command that doCreateDefect runs in
	 * one transaction on its own connection. A read failure is printed, and the fields gathered so
	 * far are still used.
	 */
	void getMessages(Message[] msgs)
	{
		for (int i = 0; i < msgs.length; i++) {
			HashMap<String, String> fieldInfo = new HashMap<String, String>();
			try {
				Address[] from = msgs[i].getFrom();
				fieldInfo.put("summary", msgs[i].getSubject());
				
				BufferedReader br;
								
				DataHandler dh = msgs[i].getDataHandler();
				br = new BufferedReader(
						new InputStreamReader(dh.getInputStream()));
				// Example: body lines "priority=high", "", "Disk full", "see log" give the field
				// priority=high and the description "Disk full\nsee log". Blank lines don't end
				// the field block, and "a=b=c" gives field a the value "b=c".
				String line = br.readLine();
				boolean doingFields = true;
				StringBuffer description = new StringBuffer();
				// Leading "name=value" lines are fields; everything from the first other line on is the description.
				while (line != null) {
					line = line.trim();
					if (line.length() > 0) {
						if (doingFields) {
							String[] fields = line.split("=", 2);
							if (fields != null) {
								if (fields.length == 2)
									fieldInfo.put(fields[0], fields[1]);
								else
									doingFields = false;
							} else {
								doingFields = false;
							}
						} 
					}
					if (!doingFields) {
						if (description.length() > 0) description.append("\n");
						description.append(line);
					}
					line = br.readLine();
				}
				// A missing default field gets "sender:description", using the first sender or
				// "unknown".
				if (fieldInfo.get(m_main.getProperty("INI_EMAIL_IN_DEFAULT_DB_FIELD")) == null) {
					String fromStr = "unknown";
					if (from.length > 0 ) 
						fromStr = from[0].toString();
					fieldInfo.put(m_main.getProperty("INI_EMAIL_IN_DEFAULT_DB_FIELD"),
							fromStr + ":"+description.toString());
				}
				// the subject is the summary; a mail without one is named by its sender
				if (fieldInfo.get("summary") == null && fieldInfo.get("id2") == null) {
					String fromStr = "unknown";
					if (from.length > 0 ) 
						fromStr = from[0].toString();
					fieldInfo.put("summary", "Email by " + fromStr);
				}
				// a database named in the mail is taken only as a plain name
				if (fieldInfo.get("dbname") == null || !fieldInfo.get("dbname").matches("\\w+")) {
					// The name is appended straight onto the connection URL below.
					fieldInfo.put("dbname", m_main.getProperty("INI_EMAIL_IN_DEFAULT_DB"));
				}
				br.close();
			} catch (IOException ioex) {
				ioex.printStackTrace();
			} catch (MessagingException mex) {
				mex.printStackTrace();
			}
			// The leading "1" puts a comma before every field, as in "1,summary=...,dbname=...".
			// Field order follows the HashMap and is unspecified.
			StringBuffer command = new StringBuffer();
			command.append("1");
			for (String s : fieldInfo.keySet()) {
				if (command.length() > 0) command.append(",");
				command.append(s);
				command.append("=");
				command.append(PhDTUtil.prepareForTransmission(fieldInfo.get(s)));
			}
			Scanner inScanner = new Scanner(command.toString().trim()).useDelimiter(",");
			Connection db = null;
			try {
				db = DriverManager.getConnection(
						m_main.getPhDTUtil().getDB().getURL() + fieldInfo.get("dbname"),
						m_main.getPhDTUtil().getDB().getDefaultUser(), m_main.getPhDTUtil().getDB().getPassword());
				// doCreateDefect's writes are committed once, or rolled back on an SQLException.
				db.setAutoCommit(false);
				m_main.initForDB(db);
				boolean created = false;
				try {
					// a defect refused by a rule is no defect
					created = m_main.doCreateDefect(inScanner, db, -1,null) >= 0;
					db.commit();
				} catch (SQLException sqle) {
					PhTrace.trace(sqle);
					db.rollback();
				}				
				try {
					// a mail that gave no defect stays on the server
					if (created) msgs[i].setFlag(Flags.Flag.DELETED, true);
				} catch (MessagingException me) {
					me.printStackTrace();
				}
			} catch (SQLException sqle) {
			} finally {
				try {
					if (db != null) db.close();
				} catch (SQLException sqle) {
				}
			}

			
		}
	}
	
	/**
	 * Connects with the incoming host, user and password, and opens INBOX read-write so mails can
	 * be flagged deleted. A failed connect returns null, which run treats as nothing to read.
	 */
	Folder initReadEmail(Session session) throws NoSuchProviderException, MessagingException {
		Store store = session.getStore("pop3");
		try {
		store.connect(m_main.getProperty("INI_EMAIL_IN_POP3"), 
				m_main.getProperty("INI_EMAIL_IN_USER"),
				m_main.getProperty("INI_EMAIL_IN_PASS")); 
		} catch (Exception e) {
			return null;
		}
		Folder folder = store.getFolder("INBOX");
		// Only traced; open is still called below.
		if (folder == null || !folder.exists()) {
			PhTrace.trace("Invalid folder");
		}
		
		folder.open(Folder.READ_WRITE);
		return folder;
	}
	
	/**
	 * Splits on ";" and queues one message per address, each with the same subject and body from
	 * the outgoing user, so "a;b" queues two. A malformed address is traced and skipped. run sends
	 * the messages later.
	 */
	public void sendEmail(String to, String subject, String body) {
		String[] addresses;
		if (to.indexOf(";") >= 0)
			addresses = to.split(";");
		else 
			addresses = new String[] {to};
		if (m_outSession == null) {
			initOut();
		}
		try {
			for (String addr : addresses) {
				try {
					Message msg = new MimeMessage(m_outSession);
					msg.setFrom(new InternetAddress(m_main.getProperty("INI_EMAIL_OUT_USER")));
					InternetAddress [] address = {new InternetAddress (addr)};
					msg.setRecipients(Message.RecipientType.TO, address);
					msg.setSubject(subject);
					msg.setSentDate(new Date());
					msg.setText(body);
		

					synchronized (m_messages) {
						m_messages.add(msg);
					}
				} catch (AddressException ea) {
					PhTrace.trace(ea);
				}
			}
		} catch (Exception e) {
			PhTrace.trace(e);
		}
	}
	
}
