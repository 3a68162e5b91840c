/*
 * Saves the rule shown in a RulesView: after checking that the name is not blank, it formats an
 * UPDATE or CREATE RULE header and appends the If criteria and then the Then criteria through
 * appendFilterStuff. The command is sent to the server and the reply is read until END; a RULEID=
 * line becomes a RuleIdObject passed to RulesView.addRule, which rebuilds the combo. A blank name
 * shows a warning, and an IOException goes to the frame's commsFailed.
 */
package com.vallator.phdtclient;

import com.vallator.phdtutil.CriteriaLayoutPanel;
import com.vallator.phdtutil.PhDTUtil;
import com.vallator.phdtutil.SearchElement;
import com.vallator.phdtutil.SearchFilter;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

class SaveRuleAction extends AbstractAction
{
	RulesView m_ruleView;

	public SaveRuleAction(RulesView view)
	{
		super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Save"));
		m_ruleView = view;
	}

	public void actionPerformed(ActionEvent e)
	{
		RuleIdObject obj = m_ruleView.getSelectedRule();

		if (m_ruleView.getRuleName() != null && m_ruleView.getRuleName().trim().length() != 0)
		{
			// Slots: 0 id, 1 name, 2 description, 3 user id, 4 public, 5 active.
			Object []args = new Object[6];

			// Existing id if from drop down, -1 otherwise (signifies new)
			if (obj != null)
				args[0] = new Integer(obj.getId());
			else
				args[0] = new Integer(-1);

			args[1] = PhDTUtil.prepareForTransmission(m_ruleView.getRuleName());
			args[2] = PhDTUtil.prepareForTransmission(m_ruleView.getDescription());
			args[3] = m_ruleView.getFrame().getCurrentUser().getId();
			args[4] = new Boolean(m_ruleView.isPublic());
			args[5] = new Boolean(m_ruleView.isActive());

			StringBuffer saveRule = new StringBuffer();

			if (obj != null)
				saveRule.append(MessageFormat.format("UPDATE,RULE,{0,number,#},{1},{2},{3,number,#},{4},{5},", args));
			else
				saveRule.append(MessageFormat.format("CREATE,RULE,{1},{2},{3,number,#},{4},{5},", args));

			// If criteria always precede Then criteria, and each one carries its if or then tag.
			appendFilterStuff(saveRule, "if", m_ruleView.getIfCriteria());
			appendFilterStuff(saveRule, "then", m_ruleView.getThenCriteria());

			try
			{
				long saveTxId = m_ruleView.getFrame().sendToServer(saveRule.toString());

				String in = m_ruleView.getFrame().readFromServer(saveTxId);

				while (!in.startsWith("END"))
				{
					in = m_ruleView.getFrame().readFromServer(saveTxId);

					if (in.startsWith("RULEID="))
					{
						// Seven characters skip the RULEID= prefix, so RULEID=15 gives 15.
						int ruleId = Integer.parseInt(in.substring(7));

						RuleIdObject newObj = new RuleIdObject(ruleId, m_ruleView.getRuleName(),
								m_ruleView.getDescription(), (Boolean)args[4], (Boolean)args[5]);
						m_ruleView.addRule(newObj);
					}
				}
			}
			catch (IOException ioe)
			{
				m_ruleView.getFrame().commsFailed(ioe);
			}
		}
		else
		{
			JOptionPane.showMessageDialog(m_ruleView.getFrame(), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Name_cannot_be_blank!"),
				ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"), JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Writes each criterion of the panel's filter as the tag, then joining operator (first
	 * criterion omitted), open brackets, not flag, field id, condition, prepared operand and close
	 * brackets, comma separated; an empty filter appends nothing.
	 */
	void appendFilterStuff(StringBuffer saveFilter, String type, CriteriaLayoutPanel panel)
	{
		SearchFilter filter = panel.getFilter();

		for (int i = 0; i < filter.size(); i++)
		{
			saveFilter.append(type);
			saveFilter.append(",");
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
			saveFilter.append(PhDTUtil.prepareForTransmission(ele.getOperand()));
			saveFilter.append(",");
			if (ele.getCloseBrackets().toString().length() > 0)
				saveFilter.append(ele.getCloseBrackets().toString());
		}
	}
}
