/*
 * A text prompt built on CustomDialog. Its validateText accepts a string only if it is non-empty
 * and not already among the given current values, with an option to tolerate one existing match.
 */
package com.vallator.phdtutil;

public class GetUniqueStringDialog extends CustomDialog
{
    /**
     * When true, exactly one equal entry in m_currValues is tolerated, and only two or more are
     * rejected.
     */
    boolean  m_allowOneMatch;
    Object[] m_currValues;

    public GetUniqueStringDialog (final java.awt.Frame aFrame, 
                         String title, 
                         String prompt,
                         Object[] currValues, 
                         String button1, 
                         String button2) 
    {
        super(aFrame, title, prompt, "",  button1, button2);
        m_currValues = currValues;
        m_allowOneMatch = false;
    }

    public GetUniqueStringDialog (final java.awt.Frame aFrame, 
                         String title, 
                         String prompt,
                         Object[] currValues)
    {
        super(aFrame, title, prompt,"");
        m_currValues = currValues;
        m_allowOneMatch = false;
    }

    public GetUniqueStringDialog (final java.awt.Frame aFrame, 
                         String title, 
                         String prompt,
                         String initStr, 
                         Object[] currValues)
    {
        super(aFrame, title, prompt,initStr);
        m_currValues = currValues;
        m_allowOneMatch = false;
    }

    public GetUniqueStringDialog (final java.awt.Frame aFrame, 
                         String title, 
                         String prompt,
                         String initStr, 
                         Object[] currValues,
                         boolean allowOneMatch)
    {
        super(aFrame, title, prompt,initStr);
        m_currValues = currValues;
        m_allowOneMatch = allowOneMatch;
    }


    /**
     * Returns null when the text is acceptable, otherwise a localized message. Each element is
     * compared with equals, so m_currValues must not be null. With values {"a","b","a"}: "c"
     * counts 0 and passes; "b" counts 1 and fails unless one match is allowed; "a" counts 2 and
     * fails either way.
     */
    public String validateText (String text)
    {
        String retVal = null;
        
        if ((text != null) && (text.length() != 0))
        {
            int matchCount = 0;
            for (int i = 0; i < m_currValues.length; i++){
                if (text.equals(m_currValues[i])){
                    matchCount++;
                }
            }
            if ((m_allowOneMatch)&&(matchCount > 1)){
                retVal = java.util.ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Need_to_give_a_unique_string");
            }
            else if ((!m_allowOneMatch)&&(matchCount > 0)) {
                retVal = java.util.ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Need_to_give_a_unique_string");
            }
        }
        else {
            // Null and empty text get a different message from duplicates.
            retVal = java.util.ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Need_to_give_at_least_one_character_in_name");
        }
        
        return(retVal);
    }
}
