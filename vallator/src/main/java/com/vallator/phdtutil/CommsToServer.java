package com.vallator.phdtutil;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This thread handles all communication to the server.
 * Each transaction sent is given a unique ID and if one transaction id has 
 * problems caused by communications, only that transaction is affected.
 * 
 * @see PhDTFrame 
 */
public class CommsToServer implements Runnable {
    /**
     * Incremented before each use, so the first id handed out is 2 and ids are always positive.
     */
    Long m_txId = new Long(1);	//Sequential number for sent data
    volatile boolean m_shutdown = false;
    List<String> m_dataToSend;
    /**
     * Maps a transaction id to the whole line that failed to send. It is static so callers without
     * an instance can query it. Each new CommsToServer replaces it, which drops earlier entries.
     */
    static HashMap<Long,String> m_failedCommsList;
    DataOutputStream out;
    PhDTFrame m_frame;

    public CommsToServer(Socket serverSocket, PhDTFrame frame) {
	m_frame = frame;
	m_failedCommsList = new HashMap<Long, String>();
	m_dataToSend = Collections.synchronizedList(new LinkedList<String>());
	try {
	    out = new DataOutputStream(serverSocket.getOutputStream());
	} catch (java.io.IOException ioe) {
	}
    }

    public void run() {
	while (!m_shutdown) {
	    produce();
	    Thread.yield();
	}
	if (out != null) {
	    try {
		out.close() ;
	    }
	    catch(IOException ioe){
	    }
	    out = null;
	}
    }

    /**
     * check if transaction with id txId has failed comms
     *
     * @return	true if the transaction is in the failed comms list
     */
    public static boolean hasCommsFailed(long txId) {
	boolean failed = false;
	// Every access locks the map itself rather than this, so a check does not wait for a send in
	// progress under this lock.
	synchronized (m_failedCommsList) {
	    failed = m_failedCommsList.containsKey(txId);
	}
	return failed;
    }

    /**
     * Retry data sending for transaction with id txId
     *
     */
    synchronized public void retryFailedComms(long txId) {
	String txString = null;
	synchronized (m_failedCommsList) {
	    txString = m_failedCommsList.get(txId);
	    m_failedCommsList.remove(txId);			
	}
	if (txString != null) {
	    m_dataToSend.add(txString);
	    notifyAll();
	}
    }
    
    /**
     * Clear data for transaction with id txId from list of
     * data that hasn't been sent because of comms failures
     *
     */
    public static void clearFailed (long txId) {
	synchronized (m_failedCommsList) {
	    m_failedCommsList.remove(txId);			
	}
    }

    /**
     * Write queued data to the server
     *
     */
    synchronized void produce() {
	while(m_dataToSend.isEmpty() && !m_shutdown) {
	    try {
		// Woken by notifyAll from sendToServer, sendFileToServer, retryFailedComms or shutdown.
		this.wait();
	    } catch (Exception e) {
	    }
	}
	// Drains the whole queue while holding this lock, so sendToServer callers block until the
	// batch is written, file transfers included.
	while (!m_dataToSend.isEmpty()) {	
	    String data = m_dataToSend.get(0);
	    m_dataToSend.remove(0);
	    try {
		out.writeBytes(data);						
		if (data.contains("RECEIVEFILE")) {
		    //This is a file transfer
		    Scanner inScanner = new Scanner(data).useDelimiter(",");
		    // The line has the form "txId,RECEIVEFILE,defectId,fieldId,fileName\n", and trim
		    // strips the newline from the name.
		    inScanner.next(); //Skip transaction Id
		    inScanner.next(); //Skip
		    inScanner.next(); //Skip defect Id
		    inScanner.next(); //Skip field Id
		    //Rest of data is filename
		    String name = PhDTUtil.extractAfterTransmission(inScanner.next()).trim(); 
		    //Check if file extension is for file that is already zipped
		    String zippedName = name;
		    boolean tempFile = false;
		    // Names ending in .zip, .gz or .bz2 are sent as they are. Anything else is first
		    // zipped into a temporary file in the working directory.
		    if (!name.matches(".*((\\.zip)|(\\.gz)|(\\.bz2))$")) {
			tempFile = true;
			// The same name always gives the same temporary name, for example "tempzip-1234.zip"
			// when the hash is negative.
			zippedName = "tempzip" + name.hashCode() + ".zip";
			//Compress the file into a temporary zip
			BufferedInputStream myBIS = null;
			ZipOutputStream myZOS = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zippedName)));
			ZipEntry myZE;
			int c;
			//Just in case there is a path in the filename, only put out
			//the last token (first one going backwards)
			String lastBitOfFileName = name;
			if (lastBitOfFileName.lastIndexOf(System.getProperty("file.separator")) >= 0){
			    // The substring starts at the separator itself, so "dir/a.txt" gives the entry
			    // name "/a.txt".
			    lastBitOfFileName = name.substring(name.lastIndexOf(System.getProperty("file.separator")));
			}
			myZE = new ZipEntry(lastBitOfFileName);
			myZOS.putNextEntry(myZE);
			File f = new File(name);
			if (f.exists() && f.canRead()) {
			    myBIS = new BufferedInputStream(new FileInputStream(name));
			    // Copy the file into the zip entry
			    while ((c = myBIS.read()) != -1) {
				myZOS.write(c);
			    }
			    myBIS.close();
			} else {
			    // A missing or unreadable file still yields a zip with one empty entry, and that
			    // zip is then sent.
			    PhTrace.trace  (ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("File_not_found:_") + name);
			}
			myZOS.close();
		    }
		    //Send zipped file
		    File f = new File(zippedName);
		    PhTrace.trace("name=" + name + ",exists=" + f.exists() + ",canread=" + f.canRead());
		    if (f.exists() && f.canRead()) {
			BufferedInputStream fis = new BufferedInputStream(new FileInputStream(f));
			// Each chunk goes out as "0,<Base64 length>,<Base64 text>-1,\n", and the file ends
			// with "-2,\n". A 5000-byte file is read as 2048, 2048 and 904 bytes.
			byte[] buff = new byte[2048];
			int bytesRead=0;
			while ((bytesRead = fis.read(buff)) > 0) {
			    if (bytesRead<buff.length) {
				// A short read is copied to an exact-size array so that no bytes left over from
				// the previous chunk are encoded. buff keeps that smaller size for the reads that
				// follow.
				byte[] newbuff = new byte[bytesRead];
				for (int i=0; i<bytesRead; i++) {
				    newbuff[i] = buff[i];
				}
				buff = newbuff;
			    }
			    String encoded = Base64.encode(buff);
			    out.writeBytes("0," + encoded.length() + ",");
			    out.writeBytes(encoded);
			    out.writeBytes("-1,\n");
			}
			out.writeBytes("-2,\n");	//File delimiter (end of file)
			fis.close();
			buff = null;
			if (tempFile) {
			    // Only the temporary zip is deleted, and the caller's own compressed file is kept.
			    f.delete();  // remove temporary file used
			}
		    }
		}
	    } catch (SocketException se) {
		PhTrace.trace(se);
		try {
		    // The id is the text before the first comma, which sendToServer always adds. Storing
		    // the line lets retryFailedComms resend it and makes hasCommsFailed report true.
		    long txId = Long.parseLong(data.substring(0,data.indexOf(",")));
		    synchronized (m_failedCommsList) {
			PhTrace.trace(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("comms_failed:_") + txId);
			m_failedCommsList.put(txId, data);
		    }
		} catch (Exception ex) {
		}
	    } catch (java.io.IOException ioe) {
		PhTrace.trace(ioe);
		try {
		    long txId = Long.parseLong(data.substring(0,data.indexOf(",")));
		    synchronized (m_failedCommsList) {
			PhTrace.trace(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("comms_failed:_") + txId);
			m_failedCommsList.put(txId, data);
		    }
		} catch (Exception ex) {
		}
	    }
	}
    }

    /**
     * Add data to send to list
     *
     * @param   message		data to send
     * @return	id of the transaction where the data was sent
     */
    synchronized public long sendToServer(String message) {
	m_txId = m_txId + 1L;
	// Each queue entry is one id-prefixed line, so "LIST,DATABASES" with id 7 becomes
	// "7,LIST,DATABASES\n".
	if (!message.endsWith("\n")) {
	    message = message + "\n";
	}
	m_dataToSend.add(m_txId + "," + message);
	notifyAll();
	return m_txId;
    }
    
    /**
     * Add a request to receive a file from the server to the list to send to server
     *
     * @param   defectId	Defect id for file
     * @param   fieldId		field id for file
     * @param   fileName	file to send (zipped first unless already compressed)
     * @return	id of the transaction where the data was sent
     */
    synchronized public long sendFileToServer(int defectId, int fieldId, String fileName) {
	m_txId = m_txId + 1L;
	PhTrace.trace("SEND FILE : " + defectId + "," + fieldId + "," + fileName);
	// produce reads the file name back as the fifth comma field, so the name must not contain a
	// comma.
	m_dataToSend.add(m_txId + "," + "RECEIVEFILE," + defectId + "," + fieldId + "," + fileName + "\n");
	notifyAll();
	return m_txId;
    }

    synchronized public void shutdown() {
	m_shutdown = true;
	notifyAll();
    }
}
