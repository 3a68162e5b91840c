/*
 * Shows a status bar with a single label on its west edge, whose text setLeftText replaces.
 */
package com.vallator.phdtutil;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class StatusBar extends JPanel
{
	JLabel m_leftText;

	public StatusBar()
	{
		super(new BorderLayout());
		
		m_leftText = new JLabel();
		add(m_leftText, BorderLayout.WEST);
	}
	
	public void setLeftText(String s)
	{
		m_leftText.setText(s);
	}
}
