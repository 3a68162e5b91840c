/*
 * Turns one comma-separated server message into a database change event on the main frame. The
 * first field is skipped, the second names a DatabaseEventType, and up to two integers after it
 * become the range.
 */
package com.vallator.phdtutil;

import java.util.Scanner;

import com.vallator.phdtutil.DatabaseChangeEvent.DatabaseEventType;

class RunEvents implements Runnable {

    PhDTFrame m_frame;
    String m_inStr;

    public RunEvents(PhDTFrame main, String in) {
	m_frame = main;
	m_inStr = in;
    }

    @Override
    public void run() {

        Scanner inScanner = new Scanner(m_inStr).useDelimiter(",");
        inScanner.next();  // skip the leading field
        String type = inScanner.next();
        // Every type of event reaches the listeners, with the defects it names
        DatabaseEventType eventType = DatabaseEventType.valueOf(type);
        // With T standing for a type name: "x,T,4,9" fires (T,4,9), "x,T,4" fires (T,4,-1) and
        // "x,T" fires the type alone. An unknown name makes valueOf throw.
        if (inScanner.hasNextInt()) {
            int from = inScanner.nextInt();
            int to = inScanner.hasNextInt() ? inScanner.nextInt() : -1;
            m_frame.fireDatabaseChangeEvent(eventType, from, to);
        } else {
            m_frame.fireDatabaseChangeEvent(eventType);
        }
    }
}
