/*
 * Keeps one hint per component and shows the hint of the component under the mouse, or of its
 * nearest ancestor that has one, in a status label, then clears it when the mouse leaves.
 * enableHints registers only the components that exist when it is called.
 */
package com.vallator.phdtutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JLabel;
import javax.swing.JMenu;

/**
 * Shows a hint for the component under the mouse in a label, such as a status line.
 */
public class MouseOverHintManager implements MouseListener
{
    /**
     * Weak keys let a component dropped from the UI be collected along with its hint.
     */
    private Map<Component, String> m_hintMap = new WeakHashMap<Component, String>();
    private JLabel m_hintLabel;

    public MouseOverHintManager(JLabel hintLabel)
    {
	m_hintLabel = hintLabel;
	// A single space keeps the label's line height while no hint is shown.
	m_hintLabel.setText(" ");
    }

    public void addHintFor(Component comp, String hintText)
    {
	m_hintMap.put(comp, hintText);
    }

    public void enableHints(Component comp)
    {
	// Removing the listener first means a second call does not register it twice.
	comp.removeMouseListener(this);
	comp.addMouseListener(this);
	if(comp instanceof Container)
	{
	    for(Component child : ((Container)comp).getComponents())
		enableHints(child);
	}
	// A menu's items sit in its popup rather than among its components, so they are walked
	// separately.
	if(comp instanceof JMenu)
	{
	    for(Component child : ((JMenu)comp).getMenuComponents())
		enableHints(child);
	}
    }

    private String getHintFor(Component comp)
    {
	// Walking up the parents lets a hint set on a panel cover all of its children.
	for(Component c = comp; c != null; c = c.getParent())
	{
	    String hint = m_hintMap.get(c);
	    if(hint != null)
		return hint;
	}
	return null;
    }

    public void mouseEntered(MouseEvent e)
    {
	String hint = getHintFor((Component)e.getSource());
	m_hintLabel.setText(hint == null ? " " : hint);
    }

    public void mouseExited(MouseEvent e)
    {
	m_hintLabel.setText(" ");
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    public void mousePressed(MouseEvent e)
    {
    }

    public void mouseReleased(MouseEvent e)
    {
    }
}
