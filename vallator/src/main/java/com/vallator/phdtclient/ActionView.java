/*
 * Builds an internal frame for editing server-side actions, each pairing conditions (a filter, a
 * field-changed trigger, a timed schedule) with effects (an email, a field alteration and, for
 * users in group 1, backup and tidy-up). The constructor first runs initCenter, which loads
 * filters and fields and builds the middle panels. It then runs initBottom, which adds Save and
 * Delete buttons bound to action objects that receive this view, and initTop, which loads the
 * user's actions into a selector. Choosing an entry in that selector calls initCenter again, which
 * replaces the middle widgets stored in the fields, so the getters read whatever set is currently
 * shown. Every server exchange sends one request, then reads reply lines by the returned
 * transaction id, with row data framed by START and END lines.
 */
package com.vallator.phdtclient;

import com.vallator.phdtutil.DateComboBox;
import com.vallator.phdtutil.FieldDisplayObject;
import com.vallator.phdtutil.FieldObject;
import com.vallator.phdtutil.FilterIdObject;
import com.vallator.phdtutil.GroupObject;
import com.vallator.phdtutil.ListDisplayObject;
import com.vallator.phdtutil.NumberField;
import com.vallator.phdtutil.PhDTFrame;
import com.vallator.phdtutil.PhDTInternalFrame;
import com.vallator.phdtutil.PhDTUtil;
import com.vallator.phdtutil.PhTrace;
import com.vallator.phdtutil.SortedComboBox;
import com.vallator.phdtutil.SpringUtilities;
import com.vallator.phdtutil.TimeField;
import com.vallator.phdtutil.UserObject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.TitledBorder;

public class ActionView extends PhDTInternalFrame implements ActionListener {
	/**
	 * Prefixes that mark address entries as group, user or field; getEmailAddress and initCenter
	 * translate between prefix plus name, as shown to the user, and prefix plus id, as sent to the
	 * server.
	 */
	String m_groupPrefixStr = PhDTUtil.GROUP_PREFIX;
	String m_userPrefixStr = PhDTUtil.USER_PREFIX;
	String m_fieldPrefixStr = PhDTUtil.FIELD_PREFIX;
	PhDTFrame m_main;
	ActionListener m_al;
	JComboBox m_actionCombo;
	JButton m_saveButton, m_deleteButton;
	/**
	 * Actions keyed by id, filled by initTop and addAction; initCenter looks up the chosen action
	 * here to preset the conditions.
	 */
	HashMap<Integer, ActionIdObject> m_actionList;
	ArrayList<GroupObject> m_groupList;
	ArrayList<UserObject> m_userList;
	JTextField m_actionName, m_description;
	JCheckBox m_active, m_public, m_timed, m_changed,m_runBackup;
	JTextField m_backupTarget;
	JCheckBox m_runTidyup;
	JComboBox m_changedField;
	NumberField m_everyVal;
	DateComboBox m_startDate;
	TimeField m_startTime;
	JComboBox m_everyInterval, m_filter;
	JCheckBox m_email, m_field;
	JComboBox m_address;
	JTextField m_subject;
	JTextArea m_body;
	JComboBox m_fieldBox, m_op;
	FieldDisplayObject m_val;
	ArrayList<FieldObject> m_fieldList;
	JPanel m_midPanel, m_fieldPanel;
	/**
	 * Components switched off when Active was unticked, kept so that ticking it again re-enables
	 * exactly those; null until Active is first unticked.
	 */
	Set<JComponent> m_disabledSet = null;

	/**
	 * Order matters: initCenter runs first because it creates m_subject, which the hint below
	 * attaches to, and the group and user lists must be loaded before it fills the address combo.
	 */
	public ActionView(PhDTFrame main) {
		super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Action"), true, true, true, true);  /* params are title, resize-able, closable, maximize-able, iconify-able */

		m_main = main;
		setLayout(new BorderLayout());
		setFrameIcon(PhDTUtil.createImageIcon("Resources/images/32x32/Action.gif", "Action view"));
		setName("ACTION_VIEW");

		m_actionList = new HashMap<Integer, ActionIdObject>();
		m_groupList = main.getUtils().getGroupObjects(main);
		m_userList = main.getUtils().getUserObjects(main);

		// With -1 no action is fetched, so the middle panels start as a blank new action.
		initCenter(-1);
		initBottom();
		initTop();

		m_main.addHintFor(m_subject, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Use_$DEFECT_ID_for_defect_id_in_email"));
		m_main.enableHints(this);

		// Clearing the inherited change flag last discards anything recorded while the widgets
		// were being filled, so a freshly opened view starts unchanged.
		m_changes = false;

	}

	/**
	 * Save as the Save button does, as the close prompts ask.
	 */
	public boolean saveChanges() {
		// doClick runs the Save button's action synchronously; the true returned here does not
		// reflect the outcome of that save.
		m_saveButton.doClick();
		return true;
	}

	public PhDTFrame getFrame() {
		return m_main;
	}

	/**
	 * Rebuilds the selector from scratch, with the New_action entry first and then every stored
	 * action; a duplicate id replaces the earlier object. Entries after the first follow HashMap
	 * iteration order, not the order in which actions were added.
	 */
	public void addAction(ActionIdObject newObj) {
		m_actionCombo.removeAllItems();
		// Adding to the emptied model selects this first entry, so the selector falls back to
		// New_action.
		m_actionCombo.addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("New_action"));
		m_actionList.put(newObj.getId(), newObj);
		for (ActionIdObject obj : m_actionList.values()) {
			m_actionCombo.addItem(obj);
		}
	}

	/**
	 * Builds the north panel: the action selector, name, description, Active and Public, as five
	 * label and component rows.
	 */
	protected void initTop() {

		m_actionCombo = new JComboBox();
		m_actionCombo.addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("New_action"));

		JPanel topPanel = new JPanel();
		SpringLayout layout = new SpringLayout();
		topPanel.setLayout(layout);

		topPanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Select")));
		topPanel.add(m_actionCombo);

		// Lines before START are skipped. Each row until END is a comma-separated action: id,
		// name, description, an ignored integer, public, filter id, time interval, start time,
		// field-changed, run-backup, backup target, run-tidy-up and active. Text columns go
		// through extractAfterTransmission except the backup target, which is taken raw.
		try {
			long txId = m_main.sendToServer("LIST,ACTIONS," + m_main.getCurrentUser().getId());
			String in;
			do {
				in = m_main.readFromServer(txId);
			} while (!in.startsWith("START"));

			in = m_main.readFromServer(txId);
			while (!in.startsWith("END")) {
				Scanner inScanner = new Scanner(in).useDelimiter(",");
				int id = inScanner.nextInt();
				String name = PhDTUtil.extractAfterTransmission(inScanner.next());
				String desc = PhDTUtil.extractAfterTransmission(inScanner.next());
				inScanner.nextInt();
				boolean ispublic = inScanner.nextBoolean();
				int filter = inScanner.nextInt();
				String time = PhDTUtil.extractAfterTransmission(inScanner.next());
				String startTime = PhDTUtil.extractAfterTransmission(inScanner.next());
				boolean fieldChanged = inScanner.nextBoolean();
				boolean runbackup=inScanner.nextBoolean();
				String backupTarget=inScanner.next();
				boolean runtidyup=inScanner.nextBoolean();
				boolean active = inScanner.nextBoolean();
				ActionIdObject obj = new ActionIdObject(id, name, desc, ispublic, filter, time, startTime, fieldChanged,runbackup,backupTarget,runtidyup, active);
				m_actionList.put(id, obj);
				m_actionCombo.addItem(obj);
				in = m_main.readFromServer(txId);
			}
		} catch (IOException ioe) {
			m_main.commsFailed(ioe);
		}

		m_actionName = new JTextField();
		m_actionName.getDocument().addDocumentListener(this);
		topPanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Name")));
		topPanel.add(m_actionName);

		m_description = new JTextField();
		m_description.getDocument().addDocumentListener(this);
		topPanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Description")));
		topPanel.add(m_description);

		m_active = new JCheckBox();
		m_active.addActionListener(this);
		topPanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Active")));
		topPanel.add(m_active);
		// New actions default to active; the selector handler later sets this from the chosen
		// action.
		m_active.setSelected(true);

		m_public = new JCheckBox();
		m_public.addActionListener(this);
		topPanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Public")));
		topPanel.add(m_public);

		SpringUtilities.makeCompactGrid(topPanel, 5, 2, 6, 6, 6, 6, false);
		add(topPanel, BorderLayout.NORTH);

		// Registered only after every entry has been added, so filling the combo cannot trigger a
		// rebuild of the middle panels.
		m_actionCombo.addActionListener(this);
	}

	/**
	 * Null while the New_action text entry is selected, which marks the form as a new action.
	 */
	public ActionIdObject getSelectedAction() {
		if (m_actionCombo.getSelectedItem() instanceof ActionIdObject) {
			return (ActionIdObject) m_actionCombo.getSelectedItem();
		} else {
			return null;
		}
	}

	/**
	 * Null when the No_filter text entry is selected.
	 */
	public FilterIdObject getSelectedFilter() {
		if (m_filter.getSelectedItem() instanceof FilterIdObject) {
			return (FilterIdObject) m_filter.getSelectedItem();
		} else {
			return null;
		}
	}

	public boolean isTimed() {
		return m_timed.isSelected();
	}

	public boolean fieldChanged() {
		return m_changed.isSelected();
	}
	
	public boolean runBackup(){
		return m_runBackup.isSelected();
	}
	
	public String backupTarget(){
		return m_backupTarget.getText();
	}
	
	public boolean runTidyup(){
		return m_runTidyup.isSelected();
	}

	/**
	 * Builds the field-changed condition as field,<id>,changed,null, or field,-1,changed,null for
	 * the any-field entry, and returns an empty string when Field_Changed is unticked.
	 * JComboBox.getSelectedObjects holds at most the one selected item, so a field with id 12
	 * gives field,12,changed,null.
	 */
	public String fieldChangedList() {
		StringBuffer list = new StringBuffer();
		if ((m_changed.isSelected()) && (m_changedField != null)) {
			for (Object o : m_changedField.getSelectedObjects()) {
				if (o instanceof FieldObject) {
					if (list.length() > 0) {
						list.append(",");
					}
					list.append("field,");
					list.append(((FieldObject) o).getId());
					list.append(",changed,null");
				} else if ((o instanceof String) && (((String) o).equals(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("_Any_field_")))) {
					list.append("field,-1,changed,null");
				}
			}
		}
		return list.toString();
	}

	/**
	 * Encodes the schedule as number@interval using the localised interval text, so 15 with min
	 * selected gives 15@min; returns the text null when no interval is selected.
	 */
	public String getTimeInterval() {
		if (!(m_everyInterval.getSelectedItem() instanceof String)) {
			return "null";
		}
		String val = m_everyVal.getNumber() + "@" + (String) m_everyInterval.getSelectedItem();
		return val;
	}

	/**
	 * Gives the date and time joined by one space, or now when the date combo's selection is not a
	 * String.
	 */
	public String getStartTime() {
		if (!(m_startDate.getSelectedItem() instanceof String)) {
			return "now";
		}
		String val = (String) m_startDate.getSelectedItem();
		val += " ";
		val += m_startTime.getTime();
		return val;
	}

	public boolean doesEmail() {
		return m_email.isSelected();
	}

	/**
	 * Turns the displayed address back into the server form. A prefixed group, user or field name
	 * becomes the prefix plus that object's id, found by exact name match in the loaded lists, or
	 * -1 when no name matches; any other text, such as a typed address, passes through unchanged.
	 * For example, a group entry whose group has id 4 yields GROUP_PREFIX followed by 4.
	 */
	public String getEmailAddress() {
		if (m_address.getSelectedItem() instanceof String) {
			String val = (String) m_address.getSelectedItem();
			if (val.startsWith(m_groupPrefixStr)) {
				String groupName = val.substring(m_groupPrefixStr.length());
				int id = -1;
				for (GroupObject obj : m_groupList) {
					if (obj.getGroupName().equals(groupName)) {
						id = obj.getId();
						break;
					}
				}
				return PhDTUtil.GROUP_PREFIX + id;
			} else if (val.startsWith(m_userPrefixStr)) {
				String userName = val.substring(m_userPrefixStr.length());
				int id = -1;
				for (UserObject obj : m_userList) {
					if (obj.getUserName().equals(userName)) {
						id = obj.getId();
						break;
					}
				}
				return PhDTUtil.USER_PREFIX + id;
			} else if (val.startsWith(m_fieldPrefixStr)) {
				String fieldName = val.substring(m_fieldPrefixStr.length());
				int id = -1;
				for (FieldObject obj : m_fieldList) {
					if (obj.getFieldName().equals(fieldName)) {
						id = obj.getId();
						break;
					}
				}
				return PhDTUtil.FIELD_PREFIX + id;
			} else {
				return val;
			}
		} else {
			// No selection, or a non-String one, is sent as the text null.
			return "null";
		}
	}

	public String getSubject() {
		return m_subject.getText();
	}

	public String getBody() {
		return m_body.getText();
	}

	public boolean doesUpdateField() {
		return m_field.isSelected();
	}

	public String getActionName() {
		return m_actionName.getText();
	}

	public String getDescription() {
		return m_description.getText();
	}

	public boolean isPublic() {
		return m_public.isSelected();
	}

	public boolean isActive() {
		return m_active.isSelected();
	}

	/**
	 * -1 means no field is chosen.
	 */
	public int getFieldId() {
		if (m_fieldBox.getSelectedItem() instanceof FieldObject) {
			return ((FieldObject) m_fieldBox.getSelectedItem()).getId();
		} else {
			return -1;
		}
	}

	public String getOp() {
		if (m_op.getSelectedItem() instanceof String) {
			return (String) m_op.getSelectedItem();
		} else {
			return "null";
		}
	}

	/**
	 * Reads the operand from whichever component the field display object built: a text field's
	 * text, a list entry's numeric id, a plain combo string, or true or false for a check box; any
	 * other component gives unknown.
	 */
	public String getVal() {
		JComponent val = m_val.getDisplayObject();
		if (val instanceof JTextField) {
			return ((JTextField) val).getText();
		} else if (val instanceof JComboBox) {
			JComboBox box = (JComboBox) val;
			String result;
			if (box.getSelectedIndex() >= 0) {
				if (box.getSelectedItem() instanceof ListDisplayObject) {
					result = Integer.toString(((ListDisplayObject) box.getSelectedItem()).getId());
				} else {
					result = (String) box.getSelectedItem();
				}
			} else {
				result = (String) box.getItemAt(0);
			}
			return result;
		} else if (val instanceof JCheckBox) {
			return ((JCheckBox) val).isSelected() ? "true" : "false";
		} else {
			return "unknown";
		}
	}

	/**
	 * Delete starts disabled and is enabled only once an existing action is selected.
	 */
	protected void initBottom() {
		JPanel bottomPanel = new JPanel();

		m_saveButton = new JButton(new SaveActionAction(this));
		m_deleteButton = new JButton(new DeleteActionAction(this));
		m_deleteButton.setEnabled(false);
		bottomPanel.add(m_saveButton);
		bottomPanel.add(m_deleteButton);

		add(bottomPanel, BorderLayout.SOUTH);
	}

	/**
	 * Runs when another field is picked to alter; it swaps the operand widget for one suited to
	 * that field and reloads the operators allowed for the field's type code.
	 */
	protected void updateCenter() {
		// The old widget is removed first so that, once the new one is added, the field panel
		// again has exactly four cells (check box, field, operator, value) for its 1 by 4 grid.
		m_fieldPanel.remove(m_val.getDisplayObject());

		FieldObject fieldObj = (FieldObject) m_fieldBox.getSelectedItem();
		if (fieldObj == null) {
			return;
		}

		m_val = FieldDisplayObject.getFieldDisplayObject();
		m_val.init(fieldObj, m_main, true, true);
		m_op.removeAllItems();
		// Type codes 1, 5 and 9 allow +, - and =; 2 and 3 allow + and =; 4, 6, 7 and 8 allow only
		// =.
		switch (fieldObj.getType()) {
			case 1:
			case 9:
				m_op.addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("+"));
				m_op.addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("-"));
				m_op.addItem("=");
				break;
			case 2:
			case 3:
				m_op.addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("+"));
				m_op.addItem("=");
				break;
			case 4:
			case 6:
			case 7:
			case 8:
				m_op.addItem("=");
				break;
			case 5:
				m_op.addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("+"));
				m_op.addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("-"));
				m_op.addItem("=");
				break;
		}
		// The first operator is preselected, so changing the field resets the operator choice.
		m_op.setSelectedIndex(0);
		m_fieldPanel.add(m_val.getDisplayObject());
		SpringUtilities.makeCompactGrid(m_fieldPanel, 1, 4, 6, 6, 6, 6, false, false);
		m_fieldPanel.revalidate();
	}

	/**
	 * Builds the Conditions and Actions panels, preset from the action with the given id, or blank
	 * when the id is negative. Each call creates new widgets and stores them in the fields, so
	 * references taken before a call point at components that are no longer shown.
	 */
	protected void initCenter(int actionid) {

		// Kept in a field and attached to m_fieldBox only after the box is filled, so loading
		// entries does not call updateCenter before m_val is in the panel.
		m_al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
					updateCenter();
			}
		};

		ActionIdObject initObj = null;
		String emailAddress = "";
		String subjectTxt = "";
		String bodyTxt = "";
		int fieldId = -1;
		int changedField = -1;
		String fieldOperator = "";
		String fieldOperand = "";
		// In the reply, EMAIL and FIELD headers each start a block of data rows that runs until
		// the next header or END. Each row overwrites the previous values, so only the last row of
		// each kind is kept. Any failure is traced, and the form is built from whatever was read
		// before it.
		if (actionid >= 0) {
			initObj = m_actionList.get(actionid);

			try {
				String in;
				long txId = m_main.sendToServer("GET,ACTION," + actionid);
				in = m_main.readFromServer(txId);

				while (!in.startsWith("END")) {
					if (in.startsWith("EMAIL")) {
						in = m_main.readFromServer(txId);
						while (!in.startsWith("END") && !in.startsWith("FIELD")) {
							Scanner inScanner = new Scanner(in).useDelimiter(",");
							// Email rows are address, subject and body; an address stored as
							// prefix plus id is turned back into prefix plus name for display.
							emailAddress = inScanner.next();
							if(emailAddress.startsWith(PhDTUtil.GROUP_PREFIX)){
								try{
									int groupId=Integer.parseInt(emailAddress.substring(PhDTUtil.GROUP_PREFIX.length()));
									// The lookup reply is read as a START line, then one row whose
									// second column is the name.
									long groupTxId=m_main.sendToServer("GET,GROUPBYID,"+groupId);
									m_main.readFromServer(groupTxId); // START
									String groupIn=m_main.readFromServer(groupTxId);
									Scanner groupScanner=new Scanner(groupIn).useDelimiter(",");
									groupScanner.next(); // ID
									emailAddress=m_groupPrefixStr+PhDTUtil.extractAfterTransmission(groupScanner.next());									
								}catch(Exception e){
									PhTrace.trace(e);
								}
							}
							if(emailAddress.startsWith(PhDTUtil.USER_PREFIX)){
								try{
									int userId=Integer.parseInt(emailAddress.substring(PhDTUtil.USER_PREFIX.length()));
									long userTxId=m_main.sendToServer("GET,USERBYID,"+userId);
									m_main.readFromServer(userTxId); // START
									String userIn=m_main.readFromServer(userTxId);
									Scanner userScanner=new Scanner(userIn).useDelimiter(",");
									userScanner.next(); // ID
									emailAddress=m_userPrefixStr+PhDTUtil.extractAfterTransmission(userScanner.next());									
								}catch(Exception e){
									PhTrace.trace(e);
								}
							}
							if(emailAddress.startsWith(PhDTUtil.FIELD_PREFIX)){
								try{
									int f =Integer.parseInt(emailAddress.substring(PhDTUtil.FIELD_PREFIX.length()));
									// m_fieldList here is the list from the previous initCenter
									// call, since it is reloaded only further down; a first call
									// with a negative id never reaches this block.
									for(FieldObject o:m_fieldList){
										if(o.getId()==f){
											emailAddress=m_fieldPrefixStr+o.getFieldName();
										}
									}
								}catch(Exception e){
									PhTrace.trace(e);
								}
							}
							subjectTxt = PhDTUtil.extractAfterTransmission(inScanner.next());
							bodyTxt = PhDTUtil.extractAfterTransmission(inScanner.next());
							in = m_main.readFromServer(txId);
						}
					}
					if (in.startsWith("FIELD")) {
						in = m_main.readFromServer(txId);
						while (!in.startsWith("END") && !in.startsWith("EMAIL")) {
							Scanner inScanner = new Scanner(in).useDelimiter(",");
							// Field rows are field id, operator and operand; the operator changed
							// marks the field-changed trigger, and any other operator marks the
							// field to alter.
							int id = inScanner.nextInt();
							String operator = inScanner.next();
							String operand = inScanner.next();
							if (operator.equals("changed")) {
								changedField = id;
							} else {
								fieldId = id;
								fieldOperator = operator;
								fieldOperand = operand;
							}
							in = m_main.readFromServer(txId);
						}
					}
					// Lines that are neither a header nor END, such as a leading START, are
					// skipped here.
					if (!in.startsWith("END")) {
						in = m_main.readFromServer(txId);
					}
				}
			} catch (Exception e) {
				PhTrace.trace(e);
			}
		}

		JPanel midTopPanel = new JPanel();
		midTopPanel.setBorder(new TitledBorder(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Conditions")));
		SpringLayout midTopLayout = new SpringLayout();
		midTopPanel.setLayout(midTopLayout);

		JPanel filterPanel = new JPanel();
		SpringLayout filterLayout = new SpringLayout();
		filterPanel.setLayout(filterLayout);

		filterPanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Filter")));
		m_filter = new JComboBox();
		m_filter.addActionListener(this);
		// The No_filter text stays first and selected unless a loaded filter matches the action's
		// filter id.
		m_filter.addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("No_filter"));
		m_filter.setSelectedIndex(0);
		try {
			long txId = m_main.sendToServer("LIST,FILTERS," + m_main.getCurrentUser().getId());
			String in;
			do {
				in = m_main.readFromServer(txId);
			} while (!in.startsWith("START"));

			in = m_main.readFromServer(txId);
			// Filter rows are id, name, description, an ignored integer and public.
			while (!in.startsWith("END")) {
				Scanner inScanner = new Scanner(in).useDelimiter(",");
				int id = inScanner.nextInt();
				String name = PhDTUtil.extractAfterTransmission(inScanner.next());
				String desc = PhDTUtil.extractAfterTransmission(inScanner.next());
				inScanner.nextInt();
				boolean ispublic = inScanner.nextBoolean();
				FilterIdObject obj = new FilterIdObject(id, name, desc, ispublic);
				m_filter.addItem(obj);
				if ((initObj != null) && (obj.getId() == initObj.getFilter())) {
					m_filter.setSelectedItem(obj);
				}
				in = m_main.readFromServer(txId);
			}
		} catch (IOException ioe) {
			m_main.commsFailed(ioe);
		}
		filterPanel.add(m_filter);
		SpringUtilities.makeCompactGrid(filterPanel, 1, 2, 6, 6, 6, 6, false, false);
		midTopPanel.add(filterPanel);

		// Reloaded on each call and used by the changed-field, address and alter-field widgets
		// below.
		m_fieldList = m_main.getUtils().getFieldObjects(m_main, -1);

		JPanel changedPanel = new JPanel();
		SpringLayout changedLayout = new SpringLayout();
		changedPanel.setLayout(changedLayout);

		m_changed = new JCheckBox(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Field_Changed"));
		m_changed.addActionListener(this);
		changedPanel.add(m_changed);
		// Setting the check box in code does not fire ActionListeners, so the enabled state is
		// also applied once at the end of this method.
		m_changed.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
					m_changedField.setEnabled(m_changed.isSelected());
			}
		});
		m_changedField = new SortedComboBox();
		m_changedField.addActionListener(this);
		m_changedField.addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("_Any_field_"));
		// The any-field entry is chosen unless the action names a specific changed field.
		if (changedField == -1) {
			m_changedField.setSelectedIndex(0);
		}
		for (FieldObject o : m_fieldList) {
			m_changedField.addItem(o);
			if (changedField == o.getId()) {
				m_changedField.setSelectedItem(o);
			}
		}
		changedPanel.add(m_changedField);
		SpringUtilities.makeCompactGrid(changedPanel, 1, 2, 6, 6, 6, 6, false, false);
		midTopPanel.add(changedPanel);

		if ((initObj != null) && (initObj.getIsFieldChanged())) {
			m_changed.setSelected(true);
		}

		JPanel timePanel = new JPanel();
		SpringLayout timeLayout = new SpringLayout();
		timePanel.setLayout(timeLayout);

		m_timed = new JCheckBox(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Timed"));
		m_timed.addActionListener(this);
		m_timed.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
					m_everyVal.setEnabled(m_timed.isSelected());
					m_everyInterval.setEnabled(m_timed.isSelected());
					m_startDate.setEnabled(m_timed.isSelected());
					m_startTime.setEnabled(m_timed.isSelected());
			}
		});
		timePanel.add(m_timed);
		timePanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("every")));
		m_everyVal = new NumberField(null);
		m_everyVal.getDocument().addDocumentListener(this);
		timePanel.add(m_everyVal);
		m_everyInterval = new JComboBox(new String[]{ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("min"), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("day"), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("week")});
		m_everyInterval.addActionListener(this);
		timePanel.add(m_everyInterval);

		// An interval value of -1 means the action is not timed.
		if ((initObj != null) && (initObj.getTimeEveryVal() != -1)) {
			m_timed.setSelected(true);
			m_everyVal.setNumber(initObj.getTimeEveryVal());
			m_everyInterval.setSelectedItem(initObj.getTimeEveryInterval());
		}

		timePanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("starting")));
		m_startDate = new DateComboBox();
		m_startDate.addActionListener(this);
		if (initObj != null) {
			m_startDate.setSelectedItem(PhDTUtil.datePart(initObj.getStartTime()));
		}
		// The date combo is widened to at least 100 pixels and keeps its preferred height.
		int w = m_startDate.getPreferredSize().width;
		if(w<100){
			w=100;
		}
		int h = m_startDate.getPreferredSize().height;
		m_startDate.setPreferredSize(new Dimension(w,h));
		timePanel.add(m_startDate);
		m_startTime = new TimeField(this);
		if (initObj != null) {
			m_startTime.setText(PhDTUtil.timePart(initObj.getStartTime()));
		}
		timePanel.add(m_startTime);
		SpringUtilities.makeCompactGrid(timePanel, 1, 7, 6, 6, 6, 6, false, false);
		midTopPanel.add(timePanel);
		// Three rows: filter, changed-field and timed.
		SpringUtilities.makeCompactGrid(midTopPanel, 3, 1, 6, 6, 6, 6, true, true);

		JPanel midBottomPanel = new JPanel();
		midBottomPanel.setBorder(new TitledBorder(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Actions")));
		SpringLayout layout = new SpringLayout();
		midBottomPanel.setLayout(layout);

		JPanel emailPanel = new JPanel();
		SpringLayout emailLayout = new SpringLayout();
		emailPanel.setLayout(emailLayout);

		m_email = new JCheckBox(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Send_email"));
		m_email.addActionListener(this);
		// Email is ticked whenever the action has a stored address.
		if ((emailAddress != null) && (emailAddress.length() > 0)) {
			m_email.setSelected(true);
		}
		m_address = new JComboBox();
		m_address.addActionListener(this);
		m_subject = new JTextField(10);
		m_subject.getDocument().addDocumentListener(this);
		m_body = new JTextArea(3, 20);
		m_body.getDocument().addDocumentListener(this);
		m_email.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
					m_address.setEnabled(m_email.isSelected());
					m_subject.setEnabled(m_email.isSelected());
					m_body.setEnabled(m_email.isSelected());
			}
		});

		emailPanel.add(m_email);

		emailPanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Address")));
		// The stored address comes first, then group and user entries with their prefixes, the
		// Address: text and each field that can take mail; the combo is editable so that a plain
		// address can be typed.
		m_address.addItem(emailAddress);
		m_address.setEditable(true);
		for (GroupObject obj : m_groupList) {
			m_address.addItem(m_groupPrefixStr + obj.getGroupName());
		}
		for (UserObject obj : m_userList) {
			m_address.addItem(m_userPrefixStr + obj.getUserName());
		}
		m_address.addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Address:"));
		m_address.setSelectedItem(emailAddress);
		for (FieldObject obj : m_fieldList) {
			if (obj.canMail()) {
				m_address.addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Field:") + obj.getFieldName());
			}
		}
		emailPanel.add(m_address);
		emailPanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Subject")));
		m_subject.setText(subjectTxt);
		emailPanel.add(m_subject);
		emailPanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Body")));
		SpringUtilities.makeCompactGrid(emailPanel, 1, 6, 6, 6, 6, 6, false, false);
		midBottomPanel.add(emailPanel);
		JPanel emailPanel2 = new JPanel();
		m_body.setText(bodyTxt);
		emailPanel2.add(new JScrollPane(m_body));
		JPanel totalEmailPanel = new JPanel();
		SpringLayout totalLayout = new SpringLayout();
		totalEmailPanel.setLayout(totalLayout);
		totalEmailPanel.add(emailPanel);
		totalEmailPanel.add(emailPanel2);
		SpringUtilities.makeCompactGrid(totalEmailPanel, 1, 2, 6, 6, 6, 6, false, false);
		midBottomPanel.add(totalEmailPanel);

		m_fieldPanel = new JPanel();
		SpringLayout fieldLayout = new SpringLayout();
		m_fieldPanel.setLayout(fieldLayout);

		m_field = new JCheckBox(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Alter_field"));
		m_field.addActionListener(this);
		if (fieldId >= 0) {
			m_field.setSelected(true);
		}
		m_fieldBox = new JComboBox();
		m_fieldBox.addActionListener(this);
		m_op = new JComboBox(new String[]{ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("+"), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("-"), "="});
		m_op.addActionListener(this);

		m_val = FieldDisplayObject.getFieldDisplayObject();
		m_val.addPhChangeListener(this);
		m_field.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
					m_fieldBox.setEnabled(m_field.isSelected());
					m_op.setEnabled(m_field.isSelected());
					m_val.getDisplayObject().setEnabled(m_field.isSelected());
			}
		});
		m_fieldPanel.add(m_field);

		FieldObject fieldObj = null;
		for (FieldObject obj : m_fieldList) {
			m_fieldBox.addItem(obj);
			// With no stored field the first field becomes the default; otherwise the field with
			// the stored id is selected.
			if ((fieldId == -1) && (fieldObj == null)) {
				fieldObj = obj;
				m_fieldBox.setSelectedItem(obj);
			} else if (obj.getId() == fieldId) {
				fieldObj = obj;
				m_fieldBox.setSelectedItem(obj);
			}
		}
		m_fieldPanel.add(m_fieldBox);
		m_fieldBox.addActionListener(m_al);

		// The combo is not editable, so an operator not in the list, such as the empty text of a
		// new action, leaves the first operator selected.
		m_op.setSelectedItem(fieldOperator);
		m_fieldPanel.add(m_op);
		m_val.init(fieldObj, m_main, true, true);
		m_val.setValue(fieldOperand);
		m_fieldPanel.add(m_val.getDisplayObject());
		SpringUtilities.makeCompactGrid(m_fieldPanel, 1, 4, 6, 6, 6, 6, false, false);
		JPanel totalFieldPanel=new JPanel();
		SpringLayout totalLayout2=new SpringLayout();
		totalFieldPanel.setLayout(totalLayout2);
		totalFieldPanel.add(m_fieldPanel);
		SpringUtilities.makeCompactGrid(totalFieldPanel, 1, 1, 6, 6, 6, 6, false);
		midBottomPanel.add(totalFieldPanel);
		// Backup and tidy-up widgets are created for every user so their getters work, but they
		// are shown and preset only when the current user's group id is 1.
		m_runBackup=new JCheckBox(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Run_backup"));
		m_runBackup.addActionListener(this);
		m_backupTarget=new JTextField();
		m_backupTarget.getDocument().addDocumentListener(this);
		m_runTidyup=new JCheckBox(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Run_tidyup"));
		m_runTidyup.addActionListener(this);
		// Rows for midBottomPanel: the email and field panels, plus backup and tidy-up when they
		// are shown.
		int rows=2;
		if(m_main.getCurrentUser().getGroupId()==1){
			rows+=2;
			JPanel backupPanel=new JPanel();
			SpringLayout l=new SpringLayout();
			backupPanel.setLayout(l);
			backupPanel.add(m_runBackup);
			backupPanel.add(m_backupTarget);
			m_runBackup.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
						m_backupTarget.setEnabled(m_runBackup.isSelected());
				}
			});
			if(initObj!=null){
				m_runBackup.setSelected(initObj.getRunBackup());
				if(initObj.getBackupTarget()!=null){
					m_backupTarget.setText(initObj.getBackupTarget());	
				}
				m_runTidyup.setSelected(initObj.getRunTidyUp());
			}
			m_backupTarget.setEnabled(m_runBackup.isSelected());
			SpringUtilities.makeCompactGrid(backupPanel, 1, 2, 6, 6, 6, 6, false);
			midBottomPanel.add(backupPanel);
			midBottomPanel.add(m_runTidyup);
		}
		SpringUtilities.makeCompactGrid(midBottomPanel, rows, 1, 6, 6, 6, 6, false);

		// The scroll pane and m_midPanel are created once; later calls empty and refill the same
		// panel.
		if (m_midPanel == null) {
			m_midPanel = new JPanel();
			SpringLayout midLayout = new SpringLayout();
			m_midPanel.setLayout(midLayout);
			add(new JScrollPane(m_midPanel), BorderLayout.CENTER);
		} else {
			m_midPanel.removeAll();
		}
		m_midPanel.add(midTopPanel);
		m_midPanel.add(midBottomPanel);
		SpringUtilities.makeCompactGrid(m_midPanel, 2, 1, 6, 6, 6, 6, true, true);

		// Enabled states are synced here because the setSelected calls above do not fire the check
		// boxes' listeners.
		m_changedField.setEnabled(m_changed.isSelected());
		m_everyVal.setEnabled(m_timed.isSelected());
		m_everyInterval.setEnabled(m_timed.isSelected());
		m_startDate.setEnabled(m_timed.isSelected());
		m_startTime.setEnabled(m_timed.isSelected());

		m_address.setEnabled(m_email.isSelected());
		m_subject.setEnabled(m_email.isSelected());
		m_body.setEnabled(m_email.isSelected());
		m_fieldBox.setEnabled(m_field.isSelected());
		m_op.setEnabled(m_field.isSelected());
		m_val.getDisplayObject().setEnabled(m_field.isSelected());

		revalidate();

	}

	/**
	 * The superclass handles each event first; this method then reacts only to Active and to the
	 * action selector.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

		super.actionPerformed(e);

		// Unticking Active disables the children of the middle and field panels and remembers
		// which ones were switched off; ticking it again re-enables that remembered set.
		if ((e.getSource() instanceof JCheckBox) && (e.getSource() == m_active)) {
			JCheckBox box = (JCheckBox) e.getSource();
			if (box.isSelected()) {
				setEnabledForChildrenTrue(m_disabledSet);
			} else {
				m_disabledSet = setEnabledForChildrenFalse(m_midPanel);
				m_disabledSet.addAll(setEnabledForChildrenFalse(m_fieldPanel));
			}

		} else if ((e.getSource() instanceof JComboBox) && (e.getSource() == m_actionCombo)) {
			JComboBox box = (JComboBox) e.getSource();
			// An existing action rebuilds the middle panels from the server and fills the top
			// fields from the stored object; the New_action text resets the form to new-action
			// defaults.
			if (box.getSelectedItem() instanceof ActionIdObject) {
				ActionIdObject obj = (ActionIdObject) box.getSelectedItem();
				initCenter(obj.getId());
				m_actionName.setText(obj.getActionName());
				m_description.setText(obj.getDescription());
				m_public.setSelected(obj.getPublic());
				// setSelected does not fire ActionListeners, so the Active disable logic above
				// does not run here.
				m_active.setSelected(obj.isActive());
				m_deleteButton.setEnabled(true);
			}

			if (box.getSelectedItem() instanceof String) {
				initCenter(-1);
				m_actionName.setText("");
				m_description.setText("");
				m_public.setSelected(false);
				m_active.setSelected(true);
				m_deleteButton.setEnabled(false);
			}

			// Loading a selection is not an edit, so the change flag is cleared afterwards.
			m_changes = false;
		}
	}
}
