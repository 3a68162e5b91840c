package com.vallator.phdtutil;

import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

public class SortedComboBox extends JComboBox implements Poolable, ItemListener
{
	Font m_originalFont; 
	Font m_italicFont;
	
	public SortedComboBox()
	{
		ListObjectRenderer renderer = new ListObjectRenderer(this);
		setRenderer(renderer);
		addItemListener(this);
		m_originalFont = this.getFont();
		m_italicFont = this.getFont().deriveFont(Font.ITALIC);
		renderer.setFonts(m_originalFont, m_italicFont);
	}

	/**
	 * A String selection is shown in italics, and any other item in the normal font.
	 */
	public void itemStateChanged(ItemEvent e) 
	{
		if (getSelectedItem() instanceof String)
		{
			setFont(m_italicFont);
		}
		else
		{
			setFont(m_originalFont);
		}
	}
	
	/**
	 * Clears listeners and items so a reused box keeps nothing from its last use.
	 */
	public void poolInit()
	{
		//		Remove all action listeners for safety
		for (ActionListener l : getActionListeners())
		{
			removeActionListener(l);
		}
		//	Remove all the items, ready for the next usage
		this.removeAllItems();
	}
		
	@Override
	public void addItem(Object anObject)
	{
		String str = null;
		if (anObject == null)
		{
			// Null is sorted as the text "null".
			str = "null";
		}
		else if (anObject instanceof String)
		{
			//	Strings go to the top of the combo box
			str = (String)anObject;
		}
		else if (anObject instanceof FieldObject)
		{
			str = ((FieldObject) anObject).getFieldName();
		}
		else if (anObject instanceof GroupObject)
		{
			str = ((GroupObject) anObject).getGroupName();
		}
		else if (anObject instanceof UserObject)
		{
			str = ((UserObject) anObject).getUserName();
		}
		else if (anObject instanceof ListDisplayObject)
		{
			ListDisplayObject o = (ListDisplayObject)anObject;
			if (o.getSortOrder() >= 0)
			{
				//	Find where to insert it
				for (int i = 0; i < getItemCount(); i++)
				{
					if (getItemAt(i) instanceof ListDisplayObject
							&& o.getSortOrder() < ((ListDisplayObject)getItemAt(i)).getSortOrder())
					{
						insertItemAt(anObject, i);
						return;
					}
				}
				//	Add it at the end
				super.addItem(anObject);
				return;
			}
			//	Sort using the list item name
			str = o.getListItemName();
		}
		else
		{
			str = anObject.toString();
		}
		//	Make sure it does not go in through to strings
		int start = 0;
		if (!(anObject instanceof String))
		{
			while (start < getItemCount() && getItemAt(start) instanceof String)
			{
				start++;
			}
		}
		for (int i = start; i < getItemCount(); i++)
		{
			if (str.compareTo(getItemAt(i).toString()) < 0)
			{
				insertItemAt(anObject, i);
				return;
			}
			// A String stops before the first non-String item, which keeps Strings grouped at the
			// top.
			if ((anObject instanceof String) && !(getItemAt(i) instanceof String))
			{
				insertItemAt(anObject, i);
				return;
			}
		}
		super.addItem(anObject);
	}
}
