package com.vallator.phdtclient;

import com.vallator.phdtutil.PhDTFrame;
import com.vallator.phdtutil.PhDTUtil;

import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;

/**
 * The actions to be taken when we want a view of/edit rules
 */
class RulesAction extends AbstractAction
{
	PhDTFrame m_main;

	/**
	 * Constructor
	 * @param main
	 * The required main client 
	 */
	public RulesAction(PhDTFrame main)
	{
		// The same resource text serves as both the action name and its tooltip.
		super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Rule"));
		putValue(AbstractAction.SHORT_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Rule"));
		putValue(AbstractAction.SMALL_ICON, PhDTUtil.createToolBarIcon("Rule.gif"));
		m_main = main;
	}

	/**
	 * Called when the action is performed
	 * @param e
	 * The action event
	 */
	public void actionPerformed(ActionEvent e)
	{
		RulesView frame = new RulesView(m_main);
		frame.setVisible(true);
		try
		{
			// If adding fails, the frame stays visible but is not registered with the main frame.
			m_main.addFrame(frame);
		}
		catch (IOException ex)
		{
			// Nothing we can do here
		}
		try
		{
			// Selection is tried even when adding failed. A veto just leaves the frame unselected.
			frame.setSelected(true);
		}
		catch (PropertyVetoException ex)
		{
			// Nothing we can do here
		}
	}
}
