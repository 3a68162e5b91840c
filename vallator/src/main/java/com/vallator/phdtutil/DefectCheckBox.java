package com.vallator.phdtutil;

import javax.swing.JCheckBox;

/**
 * A check box for a defect type.
 */
class DefectCheckBox extends JCheckBox
{
    /**
     * Id given by the creator; the box's label is the name.
     */
    int m_defectId;

    public DefectCheckBox(int defectId, String name)
    {
	super(name);
	m_defectId = defectId;
    }
}
