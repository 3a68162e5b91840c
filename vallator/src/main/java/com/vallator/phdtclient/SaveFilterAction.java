/*
 * Saves the filter shown in a FilterView: after checking that the name is not blank, it formats an
 * UPDATE or CREATE FILTER header and appends each criterion of the view's SearchFilter as
 * comma-separated slots. An existing filter is added back to the view straight away; a FILTERID=
 * line in the server reply adds the filter with its new id. A blank name shows a warning, and an
 * IOException goes to the frame's commsFailed.
 */
package com.vallator.phdtclient;

import com.vallator.phdtutil.FilterIdObject;
import com.vallator.phdtutil.PhDTUtil;
import com.vallator.phdtutil.SearchElement;
import com.vallator.phdtutil.SearchFilter;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

class SaveFilterAction extends AbstractAction
{
	FilterView m_filterView;

	public SaveFilterAction(FilterView view)
	{
		super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Save"));
		m_filterView = view;
	}

	public void actionPerformed(ActionEvent e)
	{
		SearchFilter filter = m_filterView.getFilter();

		if (m_filterView.getFilterName() != null && m_filterView.getFilterName().trim().length() != 0)
		{
			FilterIdObject obj = m_filterView.getSelectedFilter();

			Object []args = new Object[5];

			// Existing id if from drop down, -1 otherwise (signifies new)
			if (obj != null)
				args[0] = new Integer(obj.getId());
			else
				args[0] = new Integer(-1);

			args[1] = PhDTUtil.prepareForTransmission(m_filterView.getFilterName());
			args[2] = PhDTUtil.prepareForTransmission(m_filterView.getDescription());
			args[3] = new Boolean(m_filterView.isPublic());
			args[4] = m_filterView.getFrame().getCurrentUser().getId();

			StringBuffer saveFilter = new StringBuffer();

			if (obj != null)
				saveFilter.append(MessageFormat.format("UPDATE,FILTER,{0,number,#},{1},{2},{4,number,#},{3},", args));
			else
				saveFilter.append(MessageFormat.format("CREATE,FILTER,{1},{2},{4,number,#},{3},", args));

			// Per criterion: joining operator (omitted for the first), open brackets, not flag,
			// field id, condition, operand, close brackets; empty bracket strings leave an empty
			// slot. A first criterion with no brackets, not unset and field 5 gives ,,false,5,
			// then condition, operand and a final comma.
			for (int i = 0; i < filter.size(); i++)
			{
				SearchElement ele = filter.getCriteria(i);
				if (i > 0 && ele.getJoiningOperator().toString().length() > 0)
					saveFilter.append(ele.getJoiningOperator().toString());

				saveFilter.append(",");

				if (ele.getOpenBrackets().toString().length() > 0)
					saveFilter.append(ele.getOpenBrackets().toString());
				saveFilter.append(",");
				if (ele.getNot())
					saveFilter.append("true");
				else
					saveFilter.append("false");
				saveFilter.append(",");
				saveFilter.append(ele.getFieldId());
				saveFilter.append(",");
				saveFilter.append(ele.getCondition().toString());
				saveFilter.append(",");
				m_filterView.getFrame().getUtils();
				saveFilter.append(PhDTUtil.prepareForTransmission(ele.getOperand()));
				saveFilter.append(",");
				if (ele.getCloseBrackets().toString().length() > 0)
					saveFilter.append(ele.getCloseBrackets().toString());
			}

			// If existing record, assume here save completed, otherwise wait for reply from server
			if (obj != null)
			{
				// Uses the prepared name and description from args, whereas the reply path below
				// uses the view's text directly.
				FilterIdObject newObj = new FilterIdObject(obj.getId(), (String)args[1], (String)args[2],
					(Boolean)args[3]);
				m_filterView.addFilter(newObj);
			}

			try
			{
				long saveTxId = m_filterView.getFrame().sendToServer(saveFilter.toString());

				String in = m_filterView.getFrame().readFromServer(saveTxId);

				while (!in.startsWith("END"))
				{
					in = m_filterView.getFrame().readFromServer(saveTxId);

					if (in.startsWith("FILTERID="))
					{
						// Nine characters skip the FILTERID= prefix, so FILTERID=8 gives 8.
						int filterId = Integer.parseInt(in.substring(9));

						FilterIdObject newObj = new FilterIdObject(filterId, m_filterView.getFilterName(), m_filterView.getDescription(),
							(Boolean)args[3]);
						m_filterView.addFilter(newObj);
					}
				}
			}
			catch (IOException ioe)
			{
				m_filterView.getFrame().commsFailed(ioe);
			}
		}
		else
		{
			JOptionPane.showMessageDialog(m_filterView.getFrame(), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Name_cannot_be_blank!"),
				ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"), JOptionPane.WARNING_MESSAGE);
		}
	}
}
