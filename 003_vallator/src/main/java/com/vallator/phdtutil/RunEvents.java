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
        if (type.equals(DatabaseEventType.GROUP_CHANGE.toString())) {
            m_frame.fireDatabaseChangeEvent(DatabaseEventType.GROUP_CHANGE);
        }
        if (type.equals(DatabaseEventType.USER_CHANGE.toString())) {
            m_frame.fireDatabaseChangeEvent(DatabaseEventType.USER_CHANGE);
        }
        if (type.equals(DatabaseEventType.FIELD_CHANGE.toString())) {
            m_frame.fireDatabaseChangeEvent(DatabaseEventType.FIELD_CHANGE);
        }
        if (type.equals(DatabaseEventType.DEFECT_CHANGE.toString())) {
            int from = -1;
            int to = -1;
            if (inScanner.hasNextInt()) from = inScanner.nextInt();
            if (inScanner.hasNextInt()) to = inScanner.nextInt();
            m_frame.fireDatabaseChangeEvent(DatabaseEventType.DEFECT_CHANGE, from, to);
        }
    }
}
