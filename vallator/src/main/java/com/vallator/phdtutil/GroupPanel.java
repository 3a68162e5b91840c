package com.vallator.phdtutil;

import java.awt.BorderLayout;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

/**
 * A panel for editing user group details
 */
public class GroupPanel extends EditPanel
{
	/**
	 * The object being edited
	 */
	GroupObject m_obj;
	
	/**
	 * The parent frame to which this panel belongs
	 */
	PhDTFrame m_main;
	
	/**
	 * The panel that this panel is placed in
	 */
	JPanel m_infoPanel;
	
	/**
	 * The internal frame which holds this panel
	 */
	EditItems m_internalFrame;
	
	/**
	 * The name of the group
	 */
	JTextField m_name;
	
	/**
	 * The description of the group
	 */
	JTextField m_description;
	
	/**
	 * Whether users can be edited
	 */
	JCheckBox m_editUsers;
	
	/**
	 * Whether groups can be edited
	 */
	JCheckBox m_editGroups;
	
	/**
	 * List of types allowed for this group
	 */
	ArrayList<DefectCheckBox> m_types;
	
	/**
	 * Array of boxes for fields
	 */
	ArrayList<JComboBox> m_boxes;
	
	/**
	 * Array of fields for combo boxes
	 */
	ArrayList<FieldObject> m_fields;
	
	/**
	 * The id of the group to edit
	 */
	int m_groupId;
	
	/**
	 * Constructor
	 * @param internalFrame The internal frame which holds this panel
	 * @param panel The panel within which obj will be displayed
	 * @param obj The group to display
	 * @param main The parent PhDTFrame
	 */
	public GroupPanel(EditItems internalFrame, JPanel panel, GroupObject obj, PhDTFrame main)
	{
		super();
		m_main = main;
		m_infoPanel = panel;
		m_internalFrame = internalFrame;
		
		JTabbedPane tabbedPane = new JTabbedPane();
		
		Action save = new SaveAction(m_infoPanel, main, this, m_internalFrame);
		Action delete = new DeleteAction(m_infoPanel, main, this);
		Action cancel = new CancelAction(m_infoPanel, this, m_internalFrame);
		
		init(save, delete, cancel);
		
		
		
		// -1 marks a group that is not yet on the server. A null obj means a new group.
		m_groupId = -1;
		m_obj = obj;
		if (obj != null)
			m_groupId = obj.getId();
		
		add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Edit_Group")), "North");
		
		JPanel p = new JPanel();
		SpringLayout layout = new SpringLayout();
		p.setLayout(layout);
		
		p.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Name")));
		String name = "";
		if (obj != null)
			name = obj.getGroupName();
		m_name = new JTextField(name);
		m_name.getDocument().addDocumentListener(m_internalFrame);
		p.add(m_name);
		
		p.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Description")));
		String desc = "";
		if (obj != null)
			desc = obj.getGroupName();
		m_description = new JTextField(desc);
		m_description.getDocument().addDocumentListener(m_internalFrame);
		p.add(m_description);
		
		SpringUtilities.makeCompactGrid(p, 2, 2, 6, 6, 6, 6, false);
		tabbedPane.add(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("General"), p);
		
		// Now for the types
		JPanel typesPanel = new JPanel();
		SpringLayout layout2 = new SpringLayout();
		typesPanel.setLayout(layout2);
		
		// Starts at 1 for the label row, then adds one row per defect type.
		int rows = 1;
		typesPanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Select_defect_types_this_group_is_allowed_to_work_with")));
		
		m_types = new ArrayList<DefectCheckBox>();
		
		ArrayList<TypeObject> defectTypes = m_main.getUtils().getDefectTypes(m_main);
		for (TypeObject defectType : defectTypes) {
			int id = defectType.getId();
			String type = defectType.getTypeName();
			rows++;
			
			DefectCheckBox box = new DefectCheckBox(id, type);
			box.addActionListener(m_internalFrame);
			
			if (obj != null)
			{
				// Types with no stored rights are added by getTypeRights with rights 2, so they
				// start selected.
				int rights = obj.getTypeRights(id);
				box.setSelected(rights > 0);
			} else
			{
				box.setSelected(true);
			}
			
			typesPanel.add(box);
			m_types.add(box);
		}
		
		SpringUtilities.makeCompactGrid(typesPanel, rows, 1, 6, 6, 6, 6, false);
		tabbedPane.add(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Defect_Types"), typesPanel);
		
		// Finally, do the fields
		JPanel fieldsPanel = new JPanel();
		SpringLayout layout3 = new SpringLayout();
		fieldsPanel.setLayout(layout3);
		
		JPanel titlePanel = new JPanel();
		titlePanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Select_fields_this_group_is_allowed_to_work_with")));
		
		rows = 0;
		m_fields = m_main.getUtils().getFieldObjects(m_main, -1);
		m_boxes = new ArrayList<JComboBox>();
		for (FieldObject fieldObj : m_fields) {
			JComboBox combo = new JComboBox();
			combo.addActionListener(m_internalFrame);
			
			combo.addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("No_access"));		// No Access
			combo.addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Read_access"));		// Read Access
			
			// Only offer write access where the field allows it
			if (m_main.getUtils().maximumAccessForField(fieldObj.getId()) >= 2)
			{
				combo.addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
					.getString("Read_&_write_access"));
			}
			
			if (obj != null)
				combo.setSelectedIndex(obj.getFieldRights(-1, fieldObj.getId()));
			else
				combo.setSelectedIndex(combo.getItemCount() - 1);
			
			fieldsPanel.add(new JLabel(fieldObj.getFieldName()));
			fieldsPanel.add(combo);
			m_boxes.add(combo);
			
			rows++;
		}
		
		SpringUtilities.makeCompactGrid(fieldsPanel, rows, 2, 6, 6, 6, 6, false, false);
		JPanel fieldsTotalPanel = new JPanel(new BorderLayout());
		fieldsTotalPanel.add(titlePanel, "North");
		fieldsTotalPanel.add(fieldsPanel, "Center");
		tabbedPane.add(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Fields"), fieldsTotalPanel);
		
		add(tabbedPane, "Center");
		
		// setSelectedIndex on the combos fires the frame's action listener, so the changed flag is
		// cleared only after all controls are built.
		m_internalFrame.setChanged(false);
	}
	
	/**
	 * Get the id of this group
	 * @return The id, or -1 for a group that has not yet been saved on server
	 */
	public int getId()
	{
		return m_groupId;
	}
	
	/**
	 * Get the group name
	 * @return The name
	 */
	public String getGroupName()
	{
		return m_name.getText();
	}
	
	/**
	 * Get the group description
	 * @return The description
	 */
	public String getDescription()
	{
		return m_description.getText();
	}
	
	/**
	 * Does this group of users grant edit access to users
	 * @return True if this user can edit user information
	 */
	public boolean editUsers()
	{
		// With no check box, falls back to the stored group's flag, or false for a new group.
		if (m_editUsers != null)
			return m_editUsers.isSelected();
		else
			return m_obj != null && m_obj.editUsers();
	}
	
	/**
	 * Does this group of users grant edit access to groups
	 * @return True if this user can edit group information
	 */
	public boolean editGroups()
	{
		if (m_editGroups != null)
			return m_editGroups.isSelected();
		else
			return m_obj != null && m_obj.editGroups();
	}
	
	/**
	 * Get the types that this group is allowed to access
	 * @return A list of {@link com.vallator.phdtutil.DefectCheckBox}
	 */
	public ArrayList<DefectCheckBox> getFieldInfo()
	{
		return m_types;
	}
	
	/**
	 * Get the fields associated with this group
	 * @return A ArrayList of {@link com.vallator.phdtutil.FieldObject}
	 */
	public ArrayList<FieldObject> getFieldObjs()
	{
		return m_fields;
	}
	
	/**
	 * Get the access levels for the fields
	 * @return A ArrayList of {@link javax.swing.JComboBox}
	 */
	public ArrayList<JComboBox> getCombos()
	{
		return m_boxes;
	}
	
	/**
	 * Get the parent internalframe of this object
	 * @return EditItems object
	 */
	public EditItems getInternalFrame()
	{
		return m_internalFrame;
	}
	
	/**
	 * Save Changes to the group after save is pressed
	 * @return True if the save was successful
	 */
	@Override
	public boolean saveChanges()
	{
		GroupObject groupObj = null;
		
		// First test to ensure that the group has a name, and
		// that it hasn't been blanked out
		if (getGroupName() == null || getGroupName().trim().length() == 0) {
			JOptionPane.showMessageDialog(m_main,
										  ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Name_cannot_be_blank!"),
										  ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"),
										  JOptionPane.WARNING_MESSAGE);
    		return false;
		}
		
		// Only saved groups (id above 0) have a stored object to compare against and to take
		// layout from.
		if (getId() > 0)
			groupObj = m_main.getUtils().getGroupObject(m_main, getId());
		
		// Then test to ensure that the name is unique
		ArrayList<GroupObject> groups = m_main.getUtils().getGroupObjects(m_main);
		
		// Names are compared with exact, case-sensitive equals and are not trimmed. The group
		// being edited is skipped by id.
		for (GroupObject obj : groups) {
			if ((groupObj == null || groupObj.getId() != obj.getId()) &&
				 obj.getGroupName().equals(getGroupName())) {
				JOptionPane.showMessageDialog(m_main,
										  MessageFormat.format(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
										  	.getString("Group_names_must_be_unique_Group_called_{0}_already_exists"),
										  getGroupName()),
										  ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"),
										  JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}
		
		// Ok!  Almost ready to go!  Now we get to save these changes
		StringBuffer s = new StringBuffer("CREATE,GROUP,");
		s.append(getId());
		s.append(",");
		s.append(PhDTUtil.prepareForTransmission(getGroupName()));
		s.append(",");
		s.append(PhDTUtil.prepareForTransmission(getDescription()));
		s.append(",");
		// Booleans are appended as "true" or "false".
		s.append(editUsers());
		s.append(",");
		s.append(editGroups());
		try
		{
			m_main.sendToServer(s.toString());
		} catch (IOException ex)
		{
			m_main.commsFailed(ex);
			return false;
		}
		
		int x = 0;
		int y = 0;
		
		ArrayList<FieldObject> fields = getFieldObjs();
		ArrayList<JComboBox> combos = getCombos();
		
		for (DefectCheckBox box : getFieldInfo()) {
			for (int field = 0; field < fields.size(); field++) {
				FieldObject obj = fields.get(field);
				JComboBox combo = combos.get(field);
				
				s = new StringBuffer("FIELD,");
				s.append(box.m_defectId);
				s.append(',');
				s.append(obj.getId());
				s.append(",");
				
				// An unticked type sends rights 0 for every field, whatever its combo shows.
				if (box.isSelected())
					s.append(combo.getSelectedIndex());
				else
					s.append("0");
				
				s.append(",");
				
				// A new group gets x 0 and page 0, with y counting up across every FIELD line. For
				// example, 2 types with 3 fields each give y 0 to 5. A saved group reuses its
				// stored layout, and the getters create entries that are missing.
				if (groupObj == null) {
					s.append(x);
					s.append(",");
					s.append(y);
					s.append(",0");
				} else {
					s.append(groupObj.getFieldX(box.m_defectId, obj.getId()));
					s.append(",");
					s.append(groupObj.getFieldY(box.m_defectId, obj.getId()));
					s.append(",");
					s.append(groupObj.getPageId(box.m_defectId, obj.getId()));
				}
				
				try {
					m_main.sendToServer(s.toString());
				} catch (IOException ex) {
					m_main.commsFailed(ex);
					return false;
				}
				
				y++;
			}
		}
		
		for (DefectCheckBox box : getFieldInfo()) {
			s = new StringBuffer("TYPE,");
			s.append(box.m_defectId);
			s.append(",");
			s.append(box.isSelected() ? "1" : "0");
			try {
				m_main.sendToServer(s.toString());
			} catch (IOException ex) {
				m_main.commsFailed(ex);
				return false;
			}
		}
		
		try {
			long txId = m_main.sendToServer("END");
			m_main.gobbleResult(txId);
		} catch (IOException ex) {
			m_main.commsFailed(ex);
			return false;
		}
		
		return true;
	}
}
