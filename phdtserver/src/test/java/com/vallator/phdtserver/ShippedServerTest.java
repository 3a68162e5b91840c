/*
 * Runs the server in separate JVM processes: first through PhDTMain's own main, then through
 * ServerTestHelper.main on a second port. start launches each run and waits until its port takes
 * connections. Each run is killed in finally whatever the assertions do.
 */
package com.vallator.phdtserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.vallator.phdtserver.ServerTestHelper.Client;

/**
 * The server as shipped, started by its own main in a process of its own: the licence stand-in refuses
 * every logon, and so SHUTDOWN, which is for an administrator logged on. On the tests' starter behind the
 * licence check, SHUTDOWN ends the server after its answer.
 */
public class ShippedServerTest
{
    @Test
    public void unlicensedServerRefusesLogonAndShutdownWhileALicensedOneShutsDownForItsAdministrator() throws Exception
    {
	// The settings file carries this port, and the second run uses it only as its working folder.
	int port = ServerTestHelper.freePort();
	File dir = ServerTestHelper.serverDir(port);
	Process server = start(dir, port, "com.vallator.phdtserver.PhDTMain", "-inidir", dir.getPath());
	try (Client c = new Client(port))
	{
	    assertEquals(Arrays.asList("ERROR,INVALID_LICENSE"), c.ask("CREATE,DATABASE,shipped"));
	    assertEquals(Arrays.asList("LOGON,FAILED,INVALID_LICENSE"), c.logon("shipped", "Admin", "password"));
	    // The licence reply's first field is false on the unlicensed server.
	    assertTrue(c.ask("GET,LICENSE").get(1).startsWith("false,"));
	    assertEquals(Arrays.asList("ERROR,NOT_LOGGED_ON"), c.ask("SHUTDOWN"));
	}
	finally
	{
	    // The process is killed even when an assertion failed.
	    server.destroyForcibly();
	}
	port = ServerTestHelper.freePort();
	// ServerTestHelper.main makes its own folder and settings, so dir only holds the output file.
	server = start(dir, port, "com.vallator.phdtserver.ServerTestHelper", String.valueOf(port));
	try
	{
	    try (Client c = new Client(port))
	    {
		c.ask("CREATE,DATABASE,shipped");
		c.logon("shipped", "Admin", "password");
		assertEquals(Arrays.asList("SHUTDOWN,OK"), c.ask("SHUTDOWN"));
	    }
	    // SHUTDOWN has to end the process within 120 seconds, with exit code 0.
	    assertTrue(server.waitFor(120, TimeUnit.SECONDS));
	    assertEquals(0, server.exitValue());
	}
	finally
	{
	    server.destroyForcibly();
	}
    }

    static Process start(File dir, int port, String... main) throws Exception
    {
	// The child process runs the tests' own java with the tests' class path, and --add-exports
	// opens the package of the Base64 class that ServerTestHelper imports.
	ArrayList<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "--add-exports",
	    "java.xml/com.sun.org.apache.xerces.internal.impl.dv.util=ALL-UNNAMED", "-cp", System.getProperty("java.class.path")));
	command.addAll(Arrays.asList(main));
	Process server = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
	    .redirectOutput(new File(dir, "out" + port + ".txt")).start();
	// It polls up to 100 times at 200 ms, about 20 seconds. If the port never answers, the process
	// is returned anyway and the first Client fails.
	for (int i = 0; i < 100 && !reachable(port); i++)
	    Thread.sleep(200);
	return server;
    }

    static boolean reachable(int port)
    {
	// Opening a connection is enough to count as reachable, and the socket closes at once.
	try (Socket s = new Socket("127.0.0.1", port))
	{
	    return true;
	}
	catch (Exception e)
	{
	    return false;
	}
    }
}
