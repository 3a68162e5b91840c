package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Scanner;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 *	SaveDefectAction.java
 *
 *	Action to save a new or modified defect.
 */

public	class	SaveDefectAction extends AbstractAction {
	ArrayList<FieldDisplayObject> m_fields;
	PhDTFrame	m_main;
	boolean	m_andClose;
	DefectDetail	m_newDefectFrame;
	
	public	SaveDefectAction(DefectDetail		newDefectFrame,
							 PhDTFrame		main,
							 ArrayList<FieldDisplayObject> fields,
							 boolean			andClose)
	{
		if (andClose) {
			putValue(Action.NAME, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Save_and_close"));
			putValue(Action.SHORT_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Save_and_close"));
		} else {
			putValue(Action.NAME, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Save"));
			putValue(Action.SHORT_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Save"));
		}
		m_main = main;
		m_fields = fields;
		m_andClose = andClose;
		m_newDefectFrame = newDefectFrame;
	}
	
	public void actionPerformed(ActionEvent e) {
		//Check values are OK.
		StringBuffer	fieldStr = new StringBuffer();
		int	defectType = m_newDefectFrame.defectType();
		// the group's rights as they are now: a field may have been added since the logon
		m_main.getCurrentUser().m_group = m_main.getUtils().getGroupObject(m_main, m_main.getCurrentUser().getGroupId());
		for (FieldDisplayObject obj: m_fields) {
			JComponent comp = obj.getDisplayObject();
			
			// A field with no component and no repeats is not on the form, so it is left out of
			// the save.
			if (comp != null || obj.countRepeatingComponents() > 0) {
				//Field id 1 is the defect id itself, which is never sent as a field value
				if (obj.getField().getId() != 1 &&
					m_main.getCurrentUser().canWriteFieldId(defectType, obj.getField().getId()))
				{
					// The value string has the form id<field>=<value>, comma separated, e.g.
					// "id4=7,id12=a;b".
					if (fieldStr.length() != 0) fieldStr.append(",");
					fieldStr.append("id");
					fieldStr.append(obj.getField().getId());
					fieldStr.append("=");
					String	valueGiven = null;
					if (obj.getField().doesRepeatAsList()) {
						valueGiven = obj.getRepeatingListValue();
					} else if (obj.getField().doesRepeat()) {
						valueGiven = "";
						Iterator<JComponent> iterate = obj.getRepeatingComponents();
						
						while (iterate.hasNext()) {
							JComponent c = iterate.next();
							valueGiven += m_main.getUtils().getValueFromComponent(c);
						
							// Repeated values are joined with ';', so three entries give "a;b;c".
							if (iterate.hasNext()) valueGiven += ";";
						}
					} else {
						valueGiven = m_main.getUtils().getValueFromComponent(comp);
					}
					// A required field with no value stops the whole save before anything is sent.
					if ((valueGiven == null || valueGiven.length() == 0) && obj.getField().isRequired()) {
						JOptionPane.showMessageDialog(m_main, MessageFormat.format(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Field_is_a_required_field_please_enter_a_value"), 
							obj.getField().getFieldName()), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning")
												  , JOptionPane.WARNING_MESSAGE);
						return;
					}
					if (valueGiven != null && obj.getField().canMail() && obj.getField().getType() != 6) {
						// a person's id stands for that user's address; each value is checked on its own
						for (String value : valueGiven.split(";")) {
							// Each ';' separated value is checked on its own.
							String addr = PhDTUtil.extractAfterTransmission(value);
							if (addr.length() > 0 && !PhDTUtil.validEmailAddress(addr)) {
								int opt = JOptionPane.showConfirmDialog(m_main, MessageFormat.format("Field {0} contains a value which is not a valid email address\n{1}\nDo you want to save it anyway?",
									obj.getField().getFieldName(), addr), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"),
									JOptionPane.YES_NO_OPTION);
								// Only an explicit No cancels; Yes or closing the dialog moves on
								// to the next value.
								if (opt == JOptionPane.NO_OPTION) return; //Don't save it.
							}
						}
					}
					if (valueGiven == null) valueGiven = "";
					fieldStr.append(valueGiven);
				}
			}
		}
		//Save defect.
		int defectId = m_newDefectFrame.defectId();
		// defectId stays the form's id unless the server sends a DEFECTID line; the file uploads
		// below use it.
		try {
			long txId;
			if (m_newDefectFrame.isEditing()) {
				// An update carries the defect id as field 1 and the last update date the form was
				// loaded with.
				fieldStr.insert(0, "id1=" + m_newDefectFrame.defectId() + ",");
				txId = m_main.sendToServer("UPDATE,DEFECT," + defectType + "," + m_newDefectFrame.getLastUpdateDate() + "," + fieldStr.toString());
			} else
				txId = m_main.sendToServer("CREATE,DEFECT," + defectType + "," + fieldStr.toString());
			String	in = m_main.readFromServer(txId);
			// Reply lines are read on the same transaction until END. An ERROR line returns before
			// files are sent or the form is reset.
			while (!in.startsWith("END")) {
				if (in.startsWith("UPDATEDATE")) {
					// the next save is made from this one
					m_newDefectFrame.m_lastUpdateDate = in.substring("UPDATEDATE,".length());
				}
				if (in.startsWith("DEFECTID")) {
					Scanner	inScanner = new Scanner(in).useDelimiter(",");
					inScanner.next();
					defectId = inScanner.nextInt();
				}
				if (in.startsWith("ERROR")) {
					Scanner	inScanner = new Scanner(in).useDelimiter(",");
					inScanner.next();
					//Now reason.
					String errorType = inScanner.next();
					String errorMessage = "ERROR";
					if (errorType.equals("RULE_TEST")) {
						// A RULE_TEST error carries the rule id, which is used to fetch the rule's
						// name and description for the message.
						int ruleId = inScanner.nextInt();
						//Interrogate the server about the rule to display defects upheld.
						long ruleTxId = m_main.sendToServer("GET,RULE," + ruleId);
						String	ruleIn = m_main.readFromServer(ruleTxId);
						//Ignore the size
						ruleIn = m_main.readFromServer(ruleTxId);
						Scanner ruleScanner = new Scanner(ruleIn).useDelimiter(",");
						String ruleName = PhDTUtil.extractAfterTransmission(ruleScanner.next());
						String ruleDescription = PhDTUtil.extractAfterTransmission(ruleScanner.next());
						
						errorMessage = MessageFormat.format(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Cannot_create_defect:_Rule_{0}_not_upheld"),
							ruleName) + "\n" + ruleDescription;
					} else if (errorType.equals("DEFECT_CHANGED")) {
						errorMessage = MessageFormat.format("Cannot create defect: Defect was changed at {0}", inScanner.next());
					} else if (errorType != null && errorType.length() > 0) {
						// Any other error text is shown as it came from the server.
						errorMessage = errorType;
					}
					JOptionPane.showMessageDialog(m_main, errorMessage, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"),
						JOptionPane.ERROR_MESSAGE);
					return;
				}	
				in = m_main.readFromServer(txId);
			}
		} catch (IOException ex) {
			m_main.commsFailed(ex);
			return;
		}
		// Files are sent only after the server accepted the defect, under the id it returned for a
		// new one.
		for (FieldDisplayObject obj: m_fields) {
			if (obj.getField().isFileName()) {
				obj.sendFile(defectId);
			}
		}
		m_newDefectFrame.setChanged(false);
		if (m_andClose) {
			try {
				// Failures while handing the field objects back do not stop the frame from
				// closing.
				for (FieldDisplayObject o: m_fields) FieldDisplayObject.returnFieldDisplayObject(o);
				m_fields.clear();
			} catch (Exception ex) {
			}
			try {
				// A veto leaves the frame open; the defect is already saved.
				m_newDefectFrame.setClosed(true);
			} catch (PropertyVetoException pve) {
			}
		} else {
			//Reset fields so user can create another defect
			if (!m_newDefectFrame.isEditing()) {
				// Only a new defect's form is cleared; an edited defect keeps showing what was
				// saved.
				for (FieldDisplayObject obj: m_fields) {
					obj.resetField();
				}
				m_newDefectFrame.updateFieldsForType(false);
				m_newDefectFrame.setChanged(false);
			}
		}
	}
}
