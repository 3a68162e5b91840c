package com.vallator.phdtutil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box for choosing a date, written "MMM d, yyyy". Its list holds the days from a month
 * before to two months after the date last selected, or today.
 */
public class DateComboBox extends JComboBox
{
    /**
     * Items are strings in this format, so lookups compare formatted text.
     */
    private SimpleDateFormat m_dateFormat = new SimpleDateFormat("MMM d, yyyy");

    public DateComboBox()
    {
	fillAround(new Date());
	// The box starts with nothing selected, even though today is in the list.
	setSelectedIndex(-1);
    }

    private void fillAround(Date date)
    {
	DefaultComboBoxModel model = new DefaultComboBoxModel();
	Calendar cal = Calendar.getInstance();
	cal.setTime(date);
	// Going back 31 days puts the loop's first add at 30 days before. The 92 steps end 61 days
	// after the date.
	cal.add(Calendar.DAY_OF_MONTH, -31);
	for(int i = 0; i < 92; i++)
	{
	    cal.add(Calendar.DAY_OF_MONTH, 1);
	    model.addElement(m_dateFormat.format(cal.getTime()));
	}
	setModel(model);
    }

    /**
     * Select today.
     */
    public void setDefaultDate()
    {
	setSelectedItem(m_dateFormat.format(new Date()));
    }

    /**
     * Select a date even when it is not in the list yet.
     */
    public void setSelectedItem(Object item)
    {
	// A date string outside the list refills the list around that date. Text that does not parse
	// is appended as it is.
	if(item instanceof String && ((DefaultComboBoxModel)getModel()).getIndexOf(item) < 0)
	{
	    try
	    {
		fillAround(m_dateFormat.parse((String)item));
	    }
	    catch(ParseException e)
	    {
		((DefaultComboBoxModel)getModel()).addElement(item);
	    }
	}
	super.setSelectedItem(item);
    }
}
