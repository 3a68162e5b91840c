package com.vallator.phdtserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.vallator.phdtserver.ServerTestHelper.Client;

/**
 * The server as shipped, started by its own main in a process of its own: the licence stand-in refuses
 * every logon, and SHUTDOWN ends the server after its answer.
 */
public class ShippedServerTest
{
    @Test
    public void unlicensedServerRefusesLogonAndShutsDownWhenAsked() throws Exception
    {
	int port = ServerTestHelper.freePort();
	File dir = ServerTestHelper.serverDir(port);
	Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-exports",
	    "java.xml/com.sun.org.apache.xerces.internal.impl.dv.util=ALL-UNNAMED",
	    "-cp", System.getProperty("java.class.path"), "com.vallator.phdtserver.PhDTMain", "-inidir", dir.getPath())
	    .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
	try
	{
	    for (int i = 0; i < 100 && !reachable(port); i++)
		Thread.sleep(200);
	    try (Client c = new Client(port))
	    {
		assertEquals(Arrays.asList("ERROR,INVALID_LICENSE"), c.ask("CREATE,DATABASE,shipped"));
		assertEquals(Arrays.asList("LOGON,FAILED,INVALID_LICENSE"), c.logon("shipped", "Admin", "password"));
		assertTrue(c.ask("GET,LICENSE").get(1).startsWith("false,"));
		assertEquals(Arrays.asList("SHUTDOWN,OK"), c.ask("SHUTDOWN"));
	    }
	    assertTrue(server.waitFor(120, TimeUnit.SECONDS));
	    assertEquals(0, server.exitValue());
	}
	finally
	{
	    server.destroyForcibly();
	}
    }

    static boolean reachable(int port)
    {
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
