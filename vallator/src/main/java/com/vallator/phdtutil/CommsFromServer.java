/*
 * Reader side of the server connection. run loops on its own thread, taking lines from the socket:
 * EVENT lines go to the Swing thread as RunEvents, alive? lines are dropped, and every other line,
 * of the form index,payload, is filed under its transaction index. Callers block in readFromServer
 * until a reply for their index arrives. produce and both readFromServer methods synchronize on
 * this object and use wait and notifyAll on it, so the producer has to release the lock while
 * idle. shutdown sets a flag that the loop checks between reads; once the loop ends, the reader is
 * closed.
 */
package com.vallator.phdtutil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

public class CommsFromServer implements Runnable {

    /**
     * Replies waiting to be collected, keyed by transaction index, with each list kept in arrival
     * order. An index is removed as soon as its list is drained.
     */
    Map<Long, ArrayList<String>> m_dataReceived;
    BufferedReader br;
    boolean m_shutdown;
    boolean m_timedOut = false;
    PhDTFrame m_frame;

    public CommsFromServer(Socket serverSocket, PhDTFrame frame) {
        m_shutdown = false;
        m_frame = frame;
        m_dataReceived = Collections.synchronizedMap(new HashMap<Long, ArrayList<String>>());

        try {
            br = new BufferedReader(new InputStreamReader(serverSocket.getInputStream()));
        } catch (IOException e) {
        }
    }

    public void run() {

        while (!m_shutdown) {
            produce();
            Thread.yield();
        }
        if (br != null) {
            try {
                br.close();
            } catch (IOException e) {
            }
            br = null;
        }
    }

    synchronized void produce() {
        try {
            // A line is read only when the stream reports data ready; otherwise the method waits
            // briefly below and returns to run.
            if (br.ready()) {
                String in = br.readLine();

                //filter out messages from server that we don't wish to deal with
                //here.

                while (in != null &&
                        (in.startsWith("alive?") || in.startsWith("EVENT"))) {
                    if (in.startsWith("EVENT")) {
                        Runnable doUpdate = new RunEvents(m_frame, in);
                        SwingUtilities.invokeLater(doUpdate);
                    }

                    // Wait for no more lines here: this thread holds the lock readers need.
                    in = br.ready() ? br.readLine() : null;
                }

                if (in != null) {
                    // The line is split at the first comma only, so the payload may itself contain
                    // commas. For example, 42,ok,done files ok,done under index 42.
                    String vals[] = in.split(",", 2);
                    if (vals.length != 2) {
                        // A line without any comma is traced and dropped.
                        PhTrace.trace("invalid result:" + in);
                    } else {
                        Long index = Long.parseLong(vals[0]);
                        ArrayList<String> strs = m_dataReceived.get(index);
                        if (strs == null) {
                            strs = new ArrayList<String>();
                            m_dataReceived.put(index, strs);
                        }
                        strs.add(vals[1]);
                        // Wakes any reader waiting in readFromServer so it can check whether its
                        // own index has arrived.
                        notifyAll();
                    }
                }
            } else {
                try {
                    // wait, not sleep: the readers need this lock meanwhile
                    wait(5);
                } catch (InterruptedException ei) {
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Blocking read that retries in 100 ms slices until a reply for txIndex arrives. It throws
     * IOException as soon as CommsToServer reports that the transaction has failed, which is
     * checked before each slice.
     */
    public synchronized String readFromServer(long txIndex) throws IOException {
        String s = null;
        while (s == null) {
            if (CommsToServer.hasCommsFailed(txIndex)) {
                throw new IOException();
            }
            s = readFromServer(txIndex, 100);
        }
        return s;
    }

    /**
     * Timed read that returns the oldest reply for txIndex, or null if none arrives before
     * msecTimeout has elapsed. Each wait releases the lock so that produce can add data meanwhile;
     * a single wait may run past the deadline, and the loops then stop.
     */
    public synchronized String readFromServer(long txIndex, int msecTimeout) {

        long waitTill = System.currentTimeMillis() + msecTimeout;
        Long index = new Long(txIndex);
        String s = null;

        while (System.currentTimeMillis() < waitTill && s == null) {

            // Sleep if nothing is present.

            while (System.currentTimeMillis() < waitTill && m_dataReceived.isEmpty()) {
                try {
                    this.wait(msecTimeout);
                } catch (InterruptedException e) {
                }
            }

            ArrayList<String> strs = m_dataReceived.get(index);
            if (strs != null) {
                // Replies are taken in arrival order, and the map entry is removed once empty so
                // that the isEmpty check above sees only undelivered data.
                s = strs.get(0);
                strs.remove(0);
                if (strs.size() == 0) {
                    m_dataReceived.remove(index);
                }
            } else {
                // Data is there but not for this transaction; wait for more
                if (System.currentTimeMillis() < waitTill) {
                    try {
                        this.wait(msecTimeout);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        return s;
    }

    /**
     * Only sets the flag; run leaves its loop after the current produce call returns, then closes
     * the reader.
     */
    public void shutdown() {
        m_shutdown = true;
    }
}
