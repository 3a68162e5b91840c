package com.vallator.phdtutil;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JColorChooser;

/**
 * An action to define color highlights on a field's value
 */
class HighlightsColorAction
extends AbstractAction
{
	/**
	 * The panel this action will inform when color changes
	 */
	EditFieldPanel m_panel;
	
	/**
	 * Is this the foreground
	 */
	boolean m_fore;
	
	/**
	 * Constructor
	 * @param panel The panel these actions will apply to
	 * @param title The title of this action
	 * @param fore Is this applying to the foreground
	 */
	public HighlightsColorAction(EditFieldPanel panel, String title, boolean fore)
	{
		super(title);
		
		m_panel = panel;
		m_fore = fore;
	}
	
	/**
	 * Respond to having this action triggered
	 * @param e The event that triggered this action
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (m_panel.getList().getSelectedIndex() < 0)
			return;
		
		String val = "";
		Color newColor;
		// Used as the initial chooser colour when there is no field object.
		Color currColor = (m_fore ? Color.BLACK : Color.WHITE);
		if (m_panel.getFieldObject() != null &&
			m_panel.getList().getSelectedIndex() >= 0)
		{
			val = (String)m_panel.getList().getSelectedValue();
			if (m_fore)
				currColor = m_panel.getFieldObject().getForeground(val);
			else
				currColor = m_panel.getFieldObject().getBackground(val);
		}
		
		newColor = JColorChooser.showDialog(m_panel, 
			ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Choose_Color"), currColor);
		
		// A null colour means the chooser was cancelled, so nothing is changed. The sample is
		// still refreshed.
		if (newColor != null)
		{
			if (m_fore)
				m_panel.getFieldObject().setForeground(val, newColor);
			else
				m_panel.getFieldObject().setBackground(val, newColor);
		}
		
		m_panel.updateSample();
	}
}
