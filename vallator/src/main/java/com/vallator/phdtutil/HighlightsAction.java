package com.vallator.phdtutil;

import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * An Action to set highlights on a field's value
 */
class HighlightsAction
extends AbstractAction
{
	/**
	 * The panel that fields are placed within
	 */
	EditFieldPanel m_panel;
	
	/**
	 * Constructor
	 * @param panel The panel that the field values are placed within
	 * @param title The title of this action
	 */
	public HighlightsAction(EditFieldPanel panel, String title)
	{
		super(title);
		
		m_panel = panel;
	}
	
	/**
	 * Apply highlighting
	 * @param e The event that triggered this action
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Does nothing when no value is selected.
		if (m_panel.getList().getSelectedIndex() < 0)
			return;
		
		String val = "";
		val = (String)m_panel.getList().getSelectedValue();
		
		// Holds Font style bits. 0 is plain and clears highlighting, and BOLD with ITALIC gives 3.
		int highlights = 0;
		if (m_panel.isBold())
			highlights |= Font.BOLD;
		
		if (m_panel.isItalics())
			highlights |= Font.ITALIC;
		
		m_panel.getFieldObject().setHighlight(val, highlights);
		m_panel.updateSample();
	}
}
