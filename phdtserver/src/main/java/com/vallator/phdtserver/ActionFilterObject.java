/*
 * Holds one action's trigger settings: the action id, the filter id gating it, and whether it
 * tests a changed field, plus which field.
 */
package com.vallator.phdtserver;

class ActionFilterObject
{
    public int m_actionId;
    public int m_filterId;	//  The condition for running the action.
    boolean m_testsChangedField;
    public int m_changedField;
   
    public ActionFilterObject(int actionId, int filterId,
                      boolean testsChangedField, int changedField)
    {
        m_actionId = actionId;
        m_filterId = filterId;
        m_testsChangedField = testsChangedField;
        m_changedField = changedField;
    }
}
