/*
 * Runs the server inside the test JVM on a free port and in a temporary folder, and gives tests a
 * socket client that speaks its line protocol. startServer writes a settings file, builds PhDTMain
 * on it, sets its licence flags, starts timed actions, and runs handleConnection on a daemon
 * thread, reaching both methods by reflection. The static fields hold the single running server
 * that all test classes share. Client sends "id,command" lines and sorts incoming lines into
 * answer and event queues. ask then collects the answers carrying its own id up to END.
 */
package com.vallator.phdtserver;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;
import com.vallator.phdtutil.PhDTUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts a server in this JVM on its own port and folder, behind the licence check as a
 * licensed server, and talks to it as a client does.
 */
public class ServerTestHelper
{
    /**
     * These three are set by startServer. Once s_main is non-null, later calls reuse the running
     * server.
     */
    public static File s_dir;
    public static int s_port;
    public static PhDTMain s_main;

    /**
     * Binding port 0 lets the operating system choose a free port, which is released when the
     * socket closes.
     */
    public static int freePort() throws IOException
    {
	try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /**
     * Write a settings file that keeps the server's port, databases and mail on this machine.
     */
    public static File serverDir(int port, String... settings) throws IOException
    {
	// Each call makes a new folder, which is also INI_DB_BASE, so the database files land in it.
	File dir = Files.createTempDirectory("phdtserver").toFile();
	try (FileWriter w = new FileWriter(new File(dir, "PhDTMain.ini")))
	{
	    w.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
		    + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n"
		    + "<entry key=\"INI_PHDT_PORT\">" + port + "</entry>\n"
		    + "<entry key=\"INI_DB_BASE\">" + dir.getPath() + "/</entry>\n");
	    // All four mail server keys point at 127.0.0.1.
	    for (String key : new String[] {"INI_EMAIL_IN_SMTP", "INI_EMAIL_IN_POP3", "INI_EMAIL_OUT_SMTP", "INI_EMAIL_OUT_POP3"})
		w.write("<entry key=\"" + key + "\">127.0.0.1</entry>\n");
	    // Each setting is split at its first '=', so a value may itself hold '=', as a JDBC URL
	    // can.
	    for (String setting : settings)
		w.write("<entry key=\"" + setting.substring(0, setting.indexOf('=')) + "\">" + setting.substring(setting.indexOf('=') + 1) + "</entry>\n");
	    w.write("</properties>\n");
	}
	return dir;
    }

    /**
     * Synchronized so that classes starting at the same time get one server: the first call starts
     * it and later calls return it.
     */
    public static synchronized PhDTMain startServer() throws Exception
    {
	return s_main != null ? s_main : startServer(freePort());
    }

    /**
     * For tries by hand: a licensed server on the port given, in a new folder.
     */
    public static void main(String[] args) throws Exception
    {
	// The first argument is the port, and the rest are KEY=VALUE settings.
	startServer(Integer.parseInt(args[0]), java.util.Arrays.copyOfRange(args, 1, args.length));
	System.out.println("Server on port " + s_port + " in " + s_dir);
	// The connection thread is a daemon, so the main thread has to stay alive for the server to
	// keep running.
	Thread.sleep(Long.MAX_VALUE);
    }

    /**
     * @param settings more "KEY=VALUE" settings, such as the database's
     */
    static PhDTMain startServer(int port, String... settings) throws Exception
    {
	// The settings file has to exist before the server is built, since its folder is passed as
	// -inidir.
	s_port = port;
	s_dir = serverDir(s_port, settings);
	s_main = new PhDTMain(new String[] {"-inidir", s_dir.getPath()});
	// The flags are set before any connection is handled, and tests that set m_validLicense to
	// false then see refusals.
	s_main.m_validLicense = true;
	s_main.m_isExpired = false;
	Method start = PhDTMain.class.getDeclaredMethod("startTimedActions");
	start.setAccessible(true);
	start.invoke(s_main);
	Method handle = PhDTMain.class.getDeclaredMethod("handleConnection");
	handle.setAccessible(true);
	// Serving on a daemon thread lets startServer return and the JVM exit, and any exception
	// thrown there is dropped.
	Thread t = new Thread(() -> { try { handle.invoke(s_main); } catch (Exception e) { } });
	t.setDaemon(true);
	t.start();
	return s_main;
    }

    /**
     * A connection that sends commands as the client does and reads the answer lines.
     */
    public static class Client implements AutoCloseable
    {
	Socket m_sock;
	OutputStream m_out;
	/**
	 * It is incremented before each send, so the first command carries id 2, and ask matches
	 * answers against the current value.
	 */
	long m_txId = 1;
	public LinkedBlockingQueue<String> m_lines = new LinkedBlockingQueue<String>();
	/**
	 * Lines starting with EVENT arrive unasked, and tests poll them with a timeout.
	 */
	public LinkedBlockingQueue<String> m_events = new LinkedBlockingQueue<String>();

	public Client(int port) throws IOException
	{
	    m_sock = new Socket("127.0.0.1", port);
	    m_out = m_sock.getOutputStream();
	    // ISO-8859-1 maps each byte to one char and back, the same charset that send uses.
	    BufferedReader in = new BufferedReader(new InputStreamReader(m_sock.getInputStream(), "ISO-8859-1"));
	    Thread reader = new Thread(() -> {
		try
		{
		    for (String line = in.readLine(); line != null; line = in.readLine())
			(line.startsWith("EVENT") ? m_events : m_lines).add(line);
		}
		catch (IOException e)
		{
		}
	    });
	    reader.setDaemon(true);
	    reader.start();
	}

	public void send(String command) throws IOException
	{
	    m_out.write((++m_txId + "," + command + "\n").getBytes("ISO-8859-1"));
	    m_out.flush();
	}

	/**
	 * Send a command and return the payloads of its answer up to END.
	 */
	public ArrayList<String> ask(String command) throws Exception
	{
	    send(command);
	    ArrayList<String> reply = new ArrayList<String>();
	    while (true)
	    {
		// A server that stays silent for 20 seconds makes the call fail with IOException.
		String line = m_lines.poll(20, TimeUnit.SECONDS);
		if (line == null)
		    throw new IOException("no answer to " + command);
		String payload = line.substring(line.indexOf(',') + 1);
		// Lines for earlier ids, such as answers to a plain send, are skipped here.
		if (!line.startsWith(m_txId + ","))
		    continue;
		if (payload.equals("END"))
		    return reply;
		reply.add(payload);
	    }
	}

	public ArrayList<String> logon(String db, String user, String password) throws Exception
	{
	    ask("USE," + db);
	    // The password is encrypted by PhDTUtil and then Base64 encoded.
	    String pw = new String(Base64.encode(new PhDTUtil(null).encrypt(password)));
	    return ask("LOGON," + user + ",0,9," + PhDTUtil.prepareForTransmission("/") + "," + pw);
	}

	public void close() throws IOException
	{
	    try
	    {
		// LOGOFF is sent only on an open socket, and any failure is ignored so the socket still
		// gets closed.
		if (!m_sock.isClosed())
		    ask("LOGOFF");
	    }
	    catch (Exception e)
	    {
	    }
	    m_sock.close();
	}
    }
}
