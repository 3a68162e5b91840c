/*
 * Keeps an ordered list of SearchElement rows and writes them out as two strings: a
 * comma-separated search condition and a save form. Each new row is given the frame registered
 * through addPhChangeListener at the moment it is added, so that call must come first if rows are
 * to report operand edits.
 */
package com.vallator.phdtutil;

import java.util.ArrayList;
import java.util.ResourceBundle;

public class SearchFilter
{
	PhDTInternalFrame 				m_internalFrame;
	ArrayList <SearchElement>		m_criteria = new ArrayList<SearchElement>();
	
	public SearchFilter()
	{
	}
	
	public void addPhChangeListener(PhDTInternalFrame frame)
	{
		m_internalFrame = frame;
	}
	
	public int size()
	{
		return m_criteria.size();
	}
	
	public void addCriteria()
	{
		SearchElement ele = new SearchElement();
		ele.addPhChangeListener(m_internalFrame);
		m_criteria.add(ele);
	}
	
	public void addCriteria(String criteria)
	{
		SearchElement ele = new SearchElement(criteria);
		ele.addPhChangeListener(m_internalFrame);
		m_criteria.add(ele);
	}
	
	/**
	 * Removes the last row; on an empty list ArrayList.remove(-1) throws
	 * IndexOutOfBoundsException.
	 */
	public void removeCriteria()
	{
		m_criteria.remove(m_criteria.size() - 1);
	}
	
	public void removeAllCriteria()
	{
		m_criteria.clear();
	}
	
	public SearchElement getCriteria(int index)
	{
		return m_criteria.get(index);
	}
	
	/**
	 * Appends to both buffers without clearing them. Two rows, field 3 = A and then field 5 < B
	 * joined by OR, give the condition "id3,=,A',<or>,id5,<,B'", where A' and B' are the operands
	 * after prepareForTransmission. Each row adds seven comma-separated save tokens: joining,
	 * open, NOT, field, condition, operand and close.
	 */
	public void getConditionAndSave(StringBuffer condition, StringBuffer saveFilter)
	{
		for (int i = 0; i < size(); i++)
		{
			SearchElement ele = getCriteria(i);
			
			// The first row's joining operator is never written because there is no earlier row to
			// join it to.
			if (i > 0 && ele.getJoiningOperator().toString().length() > 0)
			{
				condition.append(",");
				condition.append(ele.getJoiningOperator().toString());
				saveFilter.append(ele.getJoiningOperator().toString());
			}

			saveFilter.append(",");

			if (ele.getOpenBrackets().toString().length() > 0)
			{
				if (i > 0)
				{
					condition.append(",");
				}
				condition.append(ele.getOpenBrackets().toString());
				saveFilter.append(ele.getOpenBrackets().toString());
			}
			saveFilter.append(",");

			if (ele.getNot())
			{
				// A comma is added only if the buffer already holds text, so a condition that
				// starts with NOT has no leading comma.
				if (condition.length() > 0)
				{
					condition.append(",");
				}
				condition.append(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("NOT"));
				// The save form stores the bundle's true or false text, while the condition gets
				// the NOT text only when the flag is set.
				saveFilter.append(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("true"));
			}
			else
			{
				saveFilter.append(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("false"));
			}
			saveFilter.append(",");
			
			if (condition.length() > 0)
			{
				condition.append(",");
			}
			// In the condition, field ids are written with an "id" prefix; the save form keeps the
			// bare number.
			condition.append("id");
			condition.append(ele.getFieldId());
			condition.append(",");
			saveFilter.append(ele.getFieldId());
			saveFilter.append(",");
			condition.append(ele.getCondition().toString());
			condition.append(",");
			saveFilter.append(ele.getCondition().toString());
			saveFilter.append(",");
			String operand = ele.getOperand();
			condition.append(PhDTUtil.prepareForTransmission(operand));
			saveFilter.append(PhDTUtil.prepareForTransmission(operand));
			saveFilter.append(",");
			if (ele.getCloseBrackets().toString().length() > 0)
			{
				condition.append(",");
				condition.append(ele.getCloseBrackets().toString());
				saveFilter.append(ele.getCloseBrackets().toString());
			}
		}
	}
}
