/*
 * Saves the action shown in an ActionView: after checking that the name is not blank, it packs the
 * form values into an argument array, formats an UPDATE or CREATE ACTION command and appends
 * optional email, field-update and changed-field sections. The command is sent to the server and
 * the reply is read until END; an ACTIONID= line becomes an ActionIdObject handed back to the view
 * through addAction. A blank name shows a warning instead, and an IOException goes to the frame's
 * commsFailed.
 */
package com.vallator.phdtclient;

import com.vallator.phdtutil.PhDTUtil;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

class SaveActionAction extends AbstractAction
{
	ActionView m_actionView;

	public SaveActionAction(ActionView view)
	{
		super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Save"));
		m_actionView = view;
	}

	public void actionPerformed(ActionEvent e)
	{
		ActionIdObject obj = m_actionView.getSelectedAction();

		if (m_actionView.getActionName() != null && m_actionView.getActionName().trim().length() != 0)
		{
			// Slots: 0 id, 1 name, 2 description, 3 public, 4 user id, 5 filter id, 6 interval, 7
			// start time, 8 field changed, 9 backup, 10 backup target, 11 tidy up, 12 active; the
			// format strings emit them in a different order.
			Object []args = new Object[13];


			// -1 marks an action not yet on the server; it appears only in the UPDATE format.
			if (obj != null)
				args[0] = new Integer(obj.getId());
			else
				args[0] = new Integer(-1);

			args[1] = PhDTUtil.prepareForTransmission(m_actionView.getActionName());
			args[2] = PhDTUtil.prepareForTransmission(m_actionView.getDescription());
			args[3] = new Boolean(m_actionView.isPublic());
			args[4] = m_actionView.getFrame().getCurrentUser().getId();
			// If filter is null, use id -1
			args[5] = new Integer(-1);
			if (m_actionView.getSelectedFilter() != null)
				args[5] = m_actionView.getSelectedFilter().getId();
			if (m_actionView.isTimed())
			{
				args[6] = PhDTUtil.prepareForTransmission(m_actionView.getTimeInterval());
				args[7] = PhDTUtil.prepareForTransmission(m_actionView.getStartTime());
			}
			else
			{
				args[6] = "null";	// Needs to be a string, not a Sql null
				args[7] = "null";
			}
			args[8] = new Boolean(m_actionView.fieldChanged());
			args[9] = new Boolean(m_actionView.runBackup());
			args[10] = m_actionView.backupTarget();
			args[11] = new Boolean(m_actionView.runTidyup());
			args[12] = new Boolean(m_actionView.isActive());

			StringBuffer saveAction = new StringBuffer();

			if (obj != null)
				saveAction.append(MessageFormat.format("UPDATE,ACTION,{0,number,#},{1},{2},{4,number,#},{5,number,#},{6},{7},{3},{8},{9},{10},{11},{12}", args));
			else
				saveAction.append(MessageFormat.format("CREATE,ACTION,{1},{2},{4,number,#},{5,number,#},{6},{7},{3},{8},{9},{10},{11},{12}", args));

			// Optional sections follow the fixed fields in the order email, field update,
			// changed-field list, each opening with its own comma.
			if (m_actionView.doesEmail())
			{
				saveAction.append(",email,");
				saveAction.append(PhDTUtil.prepareForTransmission(m_actionView.getEmailAddress()));
				saveAction.append(",");
				saveAction.append(PhDTUtil.prepareForTransmission(m_actionView.getSubject()));
				saveAction.append(",");
				saveAction.append(PhDTUtil.prepareForTransmission(m_actionView.getBody()));
			}
			
			if (m_actionView.doesUpdateField())
			{
				saveAction.append(",field,");
				saveAction.append(m_actionView.getFieldId());
				saveAction.append(",");
				saveAction.append(m_actionView.getOp());
				saveAction.append(",");
				saveAction.append(PhDTUtil.prepareForTransmission(m_actionView.getVal()));
			}
			
			if (m_actionView.fieldChanged())
			{
				saveAction.append(",");
				saveAction.append(m_actionView.fieldChangedList());
			}

			try
			{			
				long saveTxId = m_actionView.getFrame().sendToServer(saveAction.toString());

				String in = m_actionView.getFrame().readFromServer(saveTxId);

				// The first reply line is only tested for END; each later line is tested for
				// ACTIONID= after it is read.
				while (!in.startsWith("END"))
				{
					in = m_actionView.getFrame().readFromServer(saveTxId);

					if (in.startsWith("ACTIONID="))
					{
						// Nine characters skip the ACTIONID= prefix, so ACTIONID=42 gives 42.
						int actionId = Integer.parseInt(in.substring(9));

						String interval = "";
						String startTime = "";
						
						// Untimed actions are stored locally with empty strings, although the
						// literal null was sent to the server.
						if (m_actionView.isTimed())
						{
							interval = m_actionView.getTimeInterval();
							startTime = m_actionView.getStartTime();
						}
					
						
						// Public and filter id are reused from args, while the other values are
						// read again from the view.
						ActionIdObject newObj = new ActionIdObject(actionId, m_actionView.getActionName(),
							m_actionView.getDescription(), (Boolean)args[3], (Integer)args[5],
							interval, startTime, m_actionView.fieldChanged(),
							m_actionView.runBackup(), m_actionView.backupTarget(),
							m_actionView.runTidyup(), m_actionView.isActive());
						m_actionView.addAction(newObj);
					}
				}
			}
			catch (IOException ioe)
			{
				m_actionView.getFrame().commsFailed(ioe);
			}
		}
		else
		{
			JOptionPane.showMessageDialog(m_actionView.getFrame(), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Name_cannot_be_blank!"),
				ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"), JOptionPane.WARNING_MESSAGE);
		}
	}
}
