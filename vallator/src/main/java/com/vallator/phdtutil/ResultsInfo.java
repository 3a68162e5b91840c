/*
 * Holds a list of result strings and the time, in milliseconds, when it was created.
 */
package com.vallator.phdtutil;

import java.util.ArrayList;

class ResultsInfo {

    ArrayList<String> m_results;
    long m_age = System.currentTimeMillis();

    public ResultsInfo(ArrayList<String> res) {
	m_results = res;
    }

}
