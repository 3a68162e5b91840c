/*
 * Provides a Swing panel for creating or editing one field definition, then saves it to a server
 * as comma-separated text commands. The constructor stacks rows into m_layoutPane, a one-column
 * SpringLayout grid, and counts them in m_rowsInLayoutPanel so that every makeCompactGrid call
 * gets the matching row count. Changing the type combo runs actionPerformed, which rebuilds the
 * list-items panel and the default-value panel and adds or removes the optional capability rows
 * through conditionalPanels. The getters read the current widget state, and saveChanges validates
 * it and sends CREATE or UPDATE,FIELD, then UPDATE,ALLFIELDLIST for list fields, then
 * UPDATE,VIEWS. m_obj holds the per-item colours and highlights that both the sample preview and
 * the save read, while m_listModel feeds the default-value combo through the ListDataListener
 * callbacks.
 */
package com.vallator.phdtutil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Scanner;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Listens to its own type combo and default radio buttons as an ActionListener, to the list-items
 * model as a ListDataListener so the default combo follows list edits, and to the list selection
 * so the bold and italic boxes and the sample show the selected item.
 */
public class EditFieldPanel extends EditPanel implements ActionListener, ListDataListener, ListSelectionListener {
  /**
   * Replaced by a fresh FieldObject when the constructor receives null, so later methods can call
   * it without null checks; the constructor tests its obj parameter, not this field, to tell a new
   * field from an existing one.
   */
  FieldObject m_obj;
  PhDTFrame m_main;
  JPanel m_infoPanel;
  EditItems m_internalFrame;
  ArrayList<FieldObject> m_allFields = null;
  ArrayList<FieldObject> m_myFields = null;

  /**
   * -1 for a new field, otherwise the edited field's id; returned by getId and sent in the
   * UPDATE,FIELD command.
   */
  int m_fieldId;
  JTextField m_name;
  JTextField m_description;
  JComboBox m_type;
  JCheckBox m_required;
  JCheckBox m_repeats;
  JCheckBox m_repeatsAsList;
  JComboBox m_groupId;
  JCheckBox m_canEmail;
  JPanel m_canMailPanel;
  JCheckBox m_canBrowse;
  JPanel m_canBrowsePanel;
  JCheckBox m_multiSelect;
  JPanel m_multiSelectPanel;
  JCheckBox m_hideName;
  JPanel m_hideNamePanel;
  JCheckBox m_isFileName;
  JPanel m_isFileNamePanel;
  JCheckBox m_editable;
  JPanel m_editablePanel;
  JCheckBox m_propagates;
  JPanel m_propagatesPanel;

  JPanel m_listPanel;
  JList m_list;
  JPanel m_layoutPane;
  /**
   * Must equal the number of components in m_layoutPane, because makeCompactGrid lays out exactly
   * this many rows in one column; conditionalPanels keeps it in step when rows come and go.
   */
  int m_rowsInLayoutPanel;
  FieldListModel m_listModel;
  JPanel m_defaultPanel;
  /**
   * Rebuilt for each type as a NumberField, JTextField, SortedComboBox, DateComboBox or JCheckBox;
   * getDefaultValue decides how to read it by testing its class.
   */
  JComponent m_defaultValue;
  JRadioButton m_withDefault;
  JRadioButton m_noDefault;
  JRadioButton m_withDefaultForType;
  JCheckBox m_bold;
  JCheckBox m_italics;
  JTextField m_sample;
  JComboBox m_defaultRights;

  public EditFieldPanel(EditItems internalFrame, JPanel panel, FieldObject obj, PhDTFrame main) {
	m_main = main;
	m_infoPanel = panel;
	m_internalFrame = internalFrame;
	m_obj = obj;

	// The save, delete and cancel actions all get this panel and the owning frame, and init from
	// the superclass receives them.
	Action save = new SaveFieldAction(m_infoPanel, main, this, m_internalFrame);

	Action delete = new DeleteFieldAction(m_infoPanel, main, this, m_internalFrame);
	Action cancel = new CancelFieldAction(m_infoPanel, this, m_internalFrame);
	init(save, cancel, delete);

	m_fieldId = -1;
	// For an existing field whose stored type is 4 (the fourth entry, list), setListStuff is
	// called on m_obj with the main frame before any widget reads from it.
	if (m_obj != null) {
	  m_fieldId = obj.getId();
	  if (m_obj.getType() == 4) {
		m_obj.setListStuff(m_main);
	  }
	} else {
	  // A new field gets a blank FieldObject so m_obj is never null from here on.
	  m_obj = new FieldObject();
	}

	add(
		new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Edit_Field")),
		BorderLayout.NORTH);

	m_layoutPane = new JPanel();
	SpringLayout layoutPaneLayout = new SpringLayout();
	m_layoutPane.setLayout(layoutPaneLayout);

	JPanel namePanel = new JPanel();
	SpringLayout namePanelLayout = new SpringLayout();
	namePanel.setLayout(namePanelLayout);

	namePanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Name")));
	String name = "";
	// Reads obj rather than m_obj, so a new field starts with empty name and description.
	if (obj != null) {
	  name = obj.getFieldName();
	}
	m_name = new JTextField(name);
	// Typing in either text field notifies the internal frame through its document listener.
	m_name.getDocument().addDocumentListener(m_internalFrame);
	namePanel.add(m_name);

	namePanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Description")));
	String desc = "";
	if (obj != null) {
	  desc = obj.getDescription();
	}
	m_description = new JTextField(desc);
	m_description.getDocument().addDocumentListener(m_internalFrame);
	namePanel.add(m_description);

	namePanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Type")));

	// A new field starts at type 1, which selects index 0, the first entry.
	int type = 1;
	if (obj != null) {
	  type = obj.getType();
	}
	// The order of these labels defines the type codes as index + 1: integer 1, short text 2, long
	// text 3, list 4, date 5, person 6, boolean 7, defect 8. getType, setDefaultPanelContents and
	// updateListPanel all depend on this order.
	m_type =
		new JComboBox(new String[]{
			ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString(
				"integer"),
			ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString(
				"short_text"),
			ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString(
				"long_text"),
			ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString(
				"list"),
			ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString(
				"date"),
			ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString(
				"person"),
			ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString(
				"boolean"),
			ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString(
				"defect")
		});

	m_type.addActionListener(m_internalFrame);
	// Only the internal frame listens at this point; this panel registers itself at the end of the
	// constructor, so setting the initial type does not trigger the rebuild in actionPerformed
	// before the rows exist.
	m_type.setSelectedIndex(type - 1);
	m_type.setEditable(false);
	// Fields that are in the master cannot change type or the required flag.
	if (obj != null && obj.inMaster()) {
	  m_type.setEnabled(false);
	}
	namePanel.add(m_type);

	// Three label and widget pairs: name, description and type.
	SpringUtilities.makeCompactGrid(namePanel, 3, 2, 6, 6, 6, 6, false);
	m_layoutPane.add(namePanel);

	m_listPanel = new JPanel(new BorderLayout());
	m_listPanel.setBorder(new TitledBorder(
		ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("List_items")));
	// The name grid, the list panel, the default panel and the required row are always present,
	// which is why the row count starts at 4 below.
	m_layoutPane.add(m_listPanel);

	m_defaultPanel = new JPanel();
	SpringLayout defaultLayout = new SpringLayout();
	m_defaultPanel.setLayout(defaultLayout);
	m_defaultPanel.setBorder(new TitledBorder(
		ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Default")));
	// Must come after m_type is created because it reads the selected type; at this point
	// m_listModel is still null, so a list-type default combo starts empty.
	setDefaultPanelContents();
	m_layoutPane.add(m_defaultPanel);

	JPanel requiredPanel = new JPanel(new BorderLayout());
	m_required = new JCheckBox(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString(
		"Required_field_(i.e._must_have_a_value_when_adding_a_new_defect)"));
	m_required.addActionListener(m_internalFrame);
	if (obj != null) {
	  m_required.setSelected(obj.isRequired());
	}
	if (obj != null && obj.inMaster()) {
	  m_required.setEnabled(false);
	}
	requiredPanel.add(m_required, BorderLayout.WEST);
	m_layoutPane.add(requiredPanel);

	m_rowsInLayoutPanel = 4;

	m_propagatesPanel = new JPanel(new BorderLayout());
	m_propagates = new JCheckBox(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString(
		"Propagates_colours_along_line_in_summary_view"));
	m_propagates.addActionListener(m_internalFrame);
	if (obj != null) {
	  m_propagates.setSelected(obj.propagateProperties());
	}
	m_propagatesPanel.add(m_propagates, BorderLayout.WEST);
	// The propagate row is added only for an existing list field; for other cases it stays hidden
	// and outside the layout until conditionalPanels adds it after the type changes to 4.
	if (obj != null && obj.getType() == 4) {
	  m_layoutPane.add(m_propagatesPanel);
	  m_propagatesPanel.setVisible(true);
	  m_rowsInLayoutPanel++;
	} else {
	  m_propagatesPanel.setVisible(false);
	}

	// Repeat, hide-name and capability widgets are built only for new fields and fields not in the
	// master; otherwise they stay null, and their getters return fixed values instead.
	if (obj == null || !obj.inMaster()) {
	  m_rowsInLayoutPanel++;
	  JPanel repeatsPanel = new JPanel(new BorderLayout());
	  m_repeats = new JCheckBox(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Repeats"));
	  m_repeats.addActionListener(m_internalFrame);
	  if (obj != null) {
		m_repeats.setSelected(obj.doesRepeat());
	  }
	  repeatsPanel.add(m_repeats, BorderLayout.WEST);
	  m_repeatsAsList = new JCheckBox(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString(
		  "Repeats_As_A_List"));
	  m_repeatsAsList.addActionListener(m_internalFrame);
	  if (obj != null) {
		m_repeatsAsList.setSelected(obj.doesRepeatAsList());
	  }
	  repeatsPanel.add(m_repeatsAsList, BorderLayout.CENTER);
	  m_repeatsAsList.setEnabled(m_repeats.isSelected());
	  int repeatingGroupCount = m_main.getUtils().getGroupCount(m_main);
	  // Slot 0 is "None" and slots 1..count hold the group names, so the combo index equals the
	  // group id; with 2 groups the options are None, group 1, group 2, and a stored groupId of 2
	  // selects index 2.
	  String[] opts = new String[repeatingGroupCount + 1];
	  opts[0] = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("None");
	  for (int i = 1; i <= repeatingGroupCount; ++i) {
		opts[i] = m_main.getUtils().getRepeatingGroupName(m_main, i);
	  }
	  m_groupId = new JComboBox(opts);
	  m_groupId.addActionListener(m_internalFrame);
	  // A stored group id of 0 or below maps to "None".
	  if (obj == null || obj.groupId() <= 0) {
		m_groupId.setSelectedIndex(0);
	  } else {
		m_groupId.setSelectedIndex(obj.groupId());
	  }
	  m_groupId.setEnabled(m_repeats.isSelected());
	  // The combo is created even when there are no groups so that groupId() can still read index
	  // 0; it is only shown when at least one group exists.
	  if (repeatingGroupCount > 0) {
		repeatsPanel.add(m_groupId, BorderLayout.EAST);
	  }
	  m_layoutPane.add(repeatsPanel);

	  // A second listener on the repeats box enables the group combo and the as-list box only
	  // while repeating is ticked, matching their initial enabled state set above.
	  m_repeats.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		  m_groupId.setEnabled(m_repeats.isSelected());
		  m_repeatsAsList.setEnabled(m_repeats.isSelected());
		}
	  });

	  m_rowsInLayoutPanel++;
	  m_hideNamePanel = new JPanel(new BorderLayout());
	  m_hideName = new JCheckBox(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString(
		  "Display_only_(with_no_name)"));
	  m_hideName.addActionListener(m_internalFrame);
	  if (obj != null) {
		m_hideName.setSelected(obj.hideName());
	  }
	  m_hideNamePanel.add(m_hideName, BorderLayout.WEST);
	  m_layoutPane.add(m_hideNamePanel);

	  m_isFileNamePanel = new JPanel(new BorderLayout());
	  // The capability panels start hidden and outside the layout; each is added below only when
	  // the stored type supports it, and conditionalPanels treats visibility as the sign that a
	  // panel is in the layout.
	  m_isFileNamePanel.setVisible(false);
	  m_isFileName = new JCheckBox(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString(
		  "Represents_file_name_(which_will_be_copied_to_PhDT_server)"));
	  m_isFileName.addActionListener(m_internalFrame);
	  if (obj != null) {
		m_isFileName.setSelected(obj.isFileName());
	  }
	  m_isFileNamePanel.add(m_isFileName, BorderLayout.WEST);

	  m_canMailPanel = new JPanel(new BorderLayout());
	  m_canMailPanel.setVisible(false);
	  m_canEmail = new JCheckBox(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Can_Email"));
	  m_canEmail.addActionListener(m_internalFrame);
	  if (obj != null) {
		m_canEmail.setSelected(obj.canMail());
	  }
	  m_canMailPanel.add(m_canEmail, BorderLayout.WEST);

	  m_canBrowsePanel = new JPanel(new BorderLayout());
	  m_canBrowsePanel.setVisible(false);
	  m_canBrowse = new JCheckBox(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString(
		  "Can_Browse"));
	  m_canBrowse.addActionListener(m_internalFrame);
	  if (obj != null) {
		m_canBrowse.setSelected(obj.canBrowse());
	  }
	  m_canBrowsePanel.add(m_canBrowse, BorderLayout.WEST);

	  m_multiSelectPanel = new JPanel(new BorderLayout());
	  m_multiSelectPanel.setVisible(false);
	  m_multiSelect = new JCheckBox(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("MultiSelect"));
	  m_multiSelect.addActionListener(m_internalFrame);
	  if (obj != null) {
		m_multiSelect.setSelected(obj.multiSelect());
	  }
	  m_multiSelectPanel.add(m_multiSelect, BorderLayout.WEST);

	  m_editablePanel = new JPanel(new BorderLayout());
	  m_editablePanel.setVisible(false);
	  m_editable = new JCheckBox(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Editable"));
	  m_editable.addActionListener(m_internalFrame);
	  if (obj != null) {
		m_editable.setSelected(obj.editable());
	  }
	  m_editablePanel.add(m_editable, BorderLayout.WEST);

	  if (obj == null) {
		// only set default rights for new field objects
		m_rowsInLayoutPanel++;
		// The index is the access level sent at creation: 0 no access, 1 read, 2 read/write.
		m_defaultRights = new JComboBox(new String[]{
			ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("No_Access"),
			ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Read_Access"),
			ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Read/Write_Access")
		});
		m_defaultRights.addActionListener(m_internalFrame);
		m_defaultRights.setSelectedIndex(2); // dflt to read/write
		JPanel defaultRightsPanel = new JPanel(new BorderLayout());
		defaultRightsPanel.add(new JLabel(
			ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString(
				"Default_access_rights")), BorderLayout.WEST);
		defaultRightsPanel.add(m_defaultRights, BorderLayout.CENTER);
		m_layoutPane.add(defaultRightsPanel);
	  }
	  // Each capability row that applies to the stored type is shown and counted as one more grid
	  // row.
	  if (obj != null && PhDTUtil.typeCanBrowse(obj.getType())) {
		m_layoutPane.add(m_canBrowsePanel);
		m_canBrowsePanel.setVisible(true);
		m_rowsInLayoutPanel++;
	  }
	  if (obj != null && PhDTUtil.typeCanMail(obj.getType())) {
		m_layoutPane.add(m_canMailPanel);
		m_canMailPanel.setVisible(true);
		m_rowsInLayoutPanel++;
	  }
	  if (obj != null && PhDTUtil.typeCanMultiSelect(obj.getType())) {
		m_layoutPane.add(m_multiSelectPanel);
		m_multiSelectPanel.setVisible(true);
		m_rowsInLayoutPanel++;
	  }
	  if (obj != null && PhDTUtil.typeCanSetEditable(obj.getType())) {
		m_layoutPane.add(m_editablePanel);
		m_editablePanel.setVisible(true);
		m_rowsInLayoutPanel++;
	  }
	  if (obj != null && PhDTUtil.typeCanBeFileName(obj.getType())) {
		m_layoutPane.add(m_isFileNamePanel);
		m_isFileNamePanel.setVisible(true);
		m_rowsInLayoutPanel++;
	  }
	}

	// The layout pane scrolls when the rows exceed the panel height.
	add(new JScrollPane(m_layoutPane), BorderLayout.CENTER);

	// Fills the list panel, and for non-list types puts a placeholder there; it also regrids, and
	// the call after it lays out the grid with the final row count.
	updateListPanel();

	SpringUtilities.makeCompactGrid(m_layoutPane, m_rowsInLayoutPanel, 1, 6, 6, 6, 6, false, false);
	// Registered last so that the type listener rebuilds panels only for changes made by the user.
	m_type.addActionListener(this);

	// Called last so that events the frame received while the widgets were filled do not leave the
	// panel marked as changed.
	m_internalFrame.setChanged(false);
  }

  /**
   * Rebuilds the default panel as a two-column grid: "no default" with a blank filler, then for
   * date and person a "current date" or "current user" row, then "with default" beside the value
   * widget. rows starts at 2 and gains one for those two types. The radio buttons are reused
   * across calls but join a new ButtonGroup each time, since removeAll has dropped the old
   * contents. Returns at once if the panel does not exist yet.
   */
  public void setDefaultPanelContents() {
	int rows = 2;
	ButtonGroup group = null;
	if (m_defaultPanel == null) {
	  return;
	}

	group = new ButtonGroup();
	m_defaultPanel.removeAll();
	if (m_noDefault == null) {
	  m_noDefault = new JRadioButton(
		  ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("No_default"));
	  m_noDefault.addActionListener(this);
	}
	group.add(m_noDefault);
	// No default is selected first; selecting another button of the group later in this method
	// clears it.
	m_noDefault.setSelected(true);
	m_defaultPanel.add(m_noDefault);
	m_defaultPanel.add(new JLabel());

	if (m_withDefault == null) {
	  m_withDefault = new JRadioButton(
		  ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString(
			  "With_default"));
	  m_withDefault.addActionListener(this);
	}
	group.add(m_withDefault);

	// A non-empty stored default means "with default" starts selected.
	if (m_obj != null && m_obj.getDefaultValue() != null && m_obj.getDefaultValue().length() > 0) {
	  m_withDefault.setSelected(true);
	}

	int fieldType = m_type.getSelectedIndex() + 1;
	switch (fieldType) {
	  case 0:
	  case 1:
	  case 8: {
		// Integer and defect types take a whole number, and a stored default is parsed with
		// Integer.parseInt.
		m_defaultValue = new NumberField(null);
		((NumberField) m_defaultValue).setAsInt();
		if (m_obj != null && m_obj.getDefaultValue() != null && m_obj.getDefaultValue().length() > 0) {
		  ((NumberField) m_defaultValue).setNumber(Integer.parseInt(m_obj.getDefaultValue()));
		}
	  }
	  break;
	  case 2:
	  case 3: {
		m_defaultValue = new JTextField();
		if (m_obj != null && m_obj.getDefaultValue() != null && m_obj.getDefaultValue().length() > 0) {
		  ((JTextField) m_defaultValue).setText(m_obj.getDefaultValue());
		}
	  }
	  break;
	  case 4: {
		// populateDefaultCombo fills this combo from m_listModel and selects the stored default by
		// text or item id.
		m_defaultValue = new SortedComboBox();
		populateDefaultCombo();
		if (m_obj != null && m_obj.getDefaultValue() != null && m_obj.getDefaultValue().length() > 0) {
		  m_withDefault.setSelected(true);
		  ((JComboBox) m_defaultValue).setSelectedItem(m_obj.getDefaultValue());
		}
	  }
	  break;
	  // Date fields get a "current date" choice, stored as the resource string "now". Any other
	  // stored default is parsed and reformatted with the pattern MMM d, yyyy, and a parse failure
	  // is only traced, leaving the combo at its own initial item.
	  case 5: {
		rows++;
		m_withDefaultForType = new JRadioButton(ResourceBundle.getBundle(
			"com/vallator/phdtutil/TextResources").getString("Current_date"));
		m_withDefaultForType.addActionListener(this);
		group.add(m_withDefaultForType);
		m_defaultPanel.add(m_withDefaultForType);
		m_defaultPanel.add(new JLabel());
		m_defaultValue = new DateComboBox();
		if (m_obj != null && m_obj.getDefaultValue() != null && m_obj.getDefaultValue().length() > 0) {
		  if (m_obj.getDefaultValue().equals(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("now"))) {
			m_withDefaultForType.setSelected(true);
		  } else {
			m_withDefault.setSelected(true);
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");
			try {
			  ((DateComboBox) m_defaultValue).setSelectedItem(dateFormat.format(dateFormat.parse(m_obj.getDefaultValue())));
			} catch (ParseException pe) {
			  PhTrace.trace(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString(
				  "Parse_exception_from_DateFormat_on_") + m_obj.getDefaultValue());
			}
		  }
		}
	  }
	  break;
	  // Person fields get a "current user" choice, stored as the resource string "currentuser";
	  // any other stored value selects "with default", and populateDefaultCombo picks the user
	  // whose id equals that value.
	  case 6: {
		rows++;
		m_withDefaultForType = new JRadioButton(ResourceBundle.getBundle(
			"com/vallator/phdtutil/TextResources").getString("Current_user"));
		m_withDefaultForType.addActionListener(this);
		group.add(m_withDefaultForType);
		m_defaultPanel.add(m_withDefaultForType);
		m_defaultPanel.add(new JLabel());

		m_defaultValue = new SortedComboBox();
		populateDefaultCombo();
		if (m_obj != null && m_obj.getDefaultValue() != null && m_obj.getDefaultValue().length() > 0) {
		  if (m_obj.getDefaultValue().equals(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
			  .getString("currentuser")) && m_withDefaultForType != null) {
			m_withDefaultForType.setSelected(true);
		  } else {
			m_withDefault.setSelected(true);
		  }
		}
	  }
	  break;
	  // Boolean fields tick the box only when the stored default is exactly "true", which is what
	  // getDefaultValue writes back through Boolean.toString.
	  case 7: {
		m_defaultValue = new JCheckBox(
			ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("True_by_default?"));
		((JCheckBox) m_defaultValue).setHorizontalAlignment(JCheckBox.LEFT);
		if (m_obj != null && m_obj.getDefaultValue() != null && m_obj.getDefaultValue().length() > 0) {
		  if (m_obj.getDefaultValue().equals("true")) {
			((JCheckBox) m_defaultValue).setSelected(true);
		  }
		}
	  }
	  break;
	  default: {
		m_defaultValue = new JTextField();
		if (m_obj != null && m_obj.getDefaultValue() != null && m_obj.getDefaultValue().length() > 0) {
		  ((JTextField) m_defaultValue).setText(m_obj.getDefaultValue());
		}
	  }
	  break;
	}
	m_defaultPanel.add(m_withDefault);
	// The value widget is usable only while "with default" is selected; actionPerformed toggles it
	// when the radio buttons change.
	if (!m_withDefault.isSelected()) {
	  m_defaultValue.setEnabled(false);
	}
	m_defaultPanel.add(m_defaultValue);

	if (m_obj != null && m_obj.inMaster() && m_obj.getId() != 2 && m_obj.getId() != 3 && m_obj.getId() != 5) {
	  // defaults of master fields are locked, apart from fields 2, 3 and 5
	  for (Component c : m_defaultPanel.getComponents()) {
		c.setEnabled(false);
	  }
	}

	// Lays out the panel as rows × 2 cells, matching the pairs added above.
	SpringUtilities.makeCompactGrid(m_defaultPanel, rows, 2, 6, 6, 6, 6, false);
  }

  /**
   * Refills the default combo without losing its choice. Date combos and non-combo widgets are
   * left alone. The choice to keep is the current item if one past the first is selected,
   * otherwise the stored default of an existing field. Person fields list the users from the
   * server, and other types list m_listModel's items. An item is reselected as it is added when it
   * matches the kept choice.
   */
  public void populateDefaultCombo() {
	if (m_type != null && m_type.getSelectedIndex() + 1 == 5) {
	  return;
	}
	if (!(m_defaultValue instanceof JComboBox)) {
	  return;
	}
	JComboBox box = (JComboBox) m_defaultValue;
	String selected = null;
	// Index 0 or no selection counts as no choice, so the stored default is used instead.
	if (box.getSelectedIndex() > 0) {
	  if (box.getSelectedItem() instanceof String) {
		selected = (String) box.getSelectedItem();
	  } else {
		selected = box.getSelectedItem().toString();
	  }
	} else {
	  // Only an existing field (id above 0) has a stored default to restore.
	  if (m_obj.getId() > 0) {
		if (m_obj.getDefaultValue() != null && m_obj.getDefaultValue().length() != 0) {
		  selected = m_obj.getDefaultValue();
		}
	  }
	}
	// Removing all items clears the selection; it is set again on the matching item during the
	// refill.
	box.removeAllItems();
	if (m_type != null && m_type.getSelectedIndex() + 1 == 6) {
	  ArrayList<UserObject> users = m_main.getUtils().getUserObjects(m_main);
	  Iterator<UserObject> it = users.iterator();
	  while (it.hasNext()) {
		UserObject u = it.next();
		box.addItem(u);
		if (selected != null && selected.equals(Integer.toString(u.getId()))) {
		  box.setSelectedIndex(box.getItemCount() - 1);
		}
	  }
	} else {
	  if (m_listModel != null) {
		for (Object o : m_listModel.asArray()) {
		  box.addItem(o);
		  // a stored default is its item's id
		  if (selected != null && (selected.equals(o.toString()) || selected.equals(Integer.toString(((IdStringObject) o).m_id)))) {
			box.setSelectedIndex(box.getItemCount() - 1);
		  }
		}
	  }
	}
  }

  public int getId() {
	return m_fieldId;
  }

  /**
   * Builds the default string sent to the server. With "with default" selected it is the text,
   * "true"/"false", or the selected combo item's string; with the type-specific button it is the
   * "now" or "currentuser" resource token; otherwise it is the empty string.
   */
  public String getDefaultValue() {
	String defValue = "";
	int fieldType = m_type.getSelectedIndex() + 1;
	if (m_withDefault.isSelected()) {
	  if (m_defaultValue instanceof JTextField) {
		defValue = ((JTextField) m_defaultValue).getText();
	  } else {
		if (m_defaultValue instanceof JCheckBox) {
		  defValue = Boolean.toString(((JCheckBox) m_defaultValue).isSelected());
		} else if (m_defaultValue instanceof JComboBox) {
		  JComboBox box = (JComboBox) m_defaultValue;
		  Object o = box.getSelectedItem();
		  if (o instanceof String) {
			defValue = (String) o;
		  } else if (o == null) {
			defValue = "";
		  } else {
			defValue = o.toString();
		  }
		  // For person fields the item string is compared with each user's name and replaced by
		  // that user's id on a match; with no match the string itself is returned.
		  if (fieldType == 6) {
			ArrayList<UserObject> users = m_main.getUtils().getUserObjects(m_main);
			Iterator<UserObject> it = users.iterator();
			while (it.hasNext()) {
			  UserObject u = it.next();
			  if (u.getUserName().equals(defValue)) {
				defValue = Integer.toString(u.getId());
			  }
			}
		  }
		}
	  }
	} else if (m_withDefaultForType != null && m_withDefaultForType.isSelected()) {
	  switch (fieldType) {
		case 5:
		  defValue = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("now");
		  break;
		case 6:
		  defValue = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("currentuser");
		  break;
	  }
	}

	return defValue;
  }

  public String getFieldName() {
	return m_name.getText();
  }

  public String getDescription() {
	return m_description.getText();
  }

  /**
   * Returns the type code 1–8, which is the combo index + 1.
   */
  public int getType() {
	return m_type.getSelectedIndex() + 1;
  }

  public boolean getRequired() {
	return m_required.isSelected();
  }

  /**
   * False for master fields, where the repeat widgets are never built.
   */
  public boolean getRepeats() {
	if (m_repeats != null) {
	  return m_repeats.isSelected();
	} else {
	  return false;
	}
  }

  public boolean getRepeatsAsList() {
	if (m_repeatsAsList != null) {
	  return m_repeatsAsList.isSelected();
	} else {
	  return false;
	}
  }

  /**
   * Also requires the current type to allow mailing, so a tick left over from an earlier type is
   * not sent.
   */
  public boolean canMail() {
	if (m_canEmail != null && PhDTUtil.typeCanMail(getType())) {
	  return m_canEmail.isSelected();
	} else {
	  return false;
	}
  }

  public boolean canBrowse() {
	if (m_canBrowse != null && PhDTUtil.typeCanBrowse(getType())) {
	  return m_canBrowse.isSelected();
	} else {
	  return false;
	}
  }

  public boolean propagatesColor() {
	if (m_propagates != null && getType() == 4) {
	  return m_propagates.isSelected();
	} else {
	  return false;
	}
  }

  public boolean multiSelect() {
	if (m_multiSelect != null && PhDTUtil.typeCanMultiSelect(getType())) {
	  return m_multiSelect.isSelected();
	} else {
	  return false;
	}
  }

  public boolean hideName() {
	if (m_hideName == null) {
	  return false;
	} else {
	  return m_hideName.isSelected();
	}
  }

  /**
   * Defaults to true when the box was never built, unlike the other flags, which default to false.
   */
  public boolean editable() {
	if (m_editable == null) {
	  return true;
	} else {
	  return m_editable.isSelected();
	}
  }

  public boolean isFileName() {
	if (m_isFileName == null) {
	  return false;
	} else {
	  return m_isFileName.isSelected();
	}
  }

  /**
   * m_defaultRights exists only for new fields; saveChanges reads it only when creating a field.
   */
  public int defaultAccess() {
	return m_defaultRights.getSelectedIndex();
  }

  /**
   * -1 when not repeating, otherwise the combo index, where 0 means "None"; m_groupId is always
   * built together with m_repeats, so it exists whenever getRepeats is true.
   */
  public int groupId() {
	if (getRepeats()) {
	  return m_groupId.getSelectedIndex();
	} else {
	  return -1;
	}
  }

  /**
   * False until the list panel has created the bold box for a list type.
   */
  public boolean isBold() {
	if (m_bold != null && m_bold.isSelected()) {
	  return true;
	} else {
	  return false;
	}
  }

  public boolean isItalics() {
	if (m_italics != null && m_italics.isSelected()) {
	  return true;
	} else {
	  return false;
	}
  }

  public FieldObject getFieldObject() {
	return m_obj;
  }

  public JList getList() {
	return m_list;
  }

  public ArrayList<FieldObject> getAllFields() {
	return m_allFields;
  }

  public EditItems getInternalFrame() {
	return m_internalFrame;
  }

  /**
   * Rebuilds the list-items panel for the current type; index 3 is type 4, list. Each call creates
   * a new model, filled from the server only when the field already exists and its stored type is
   * list, so switching another type to list starts with an empty list. The JList itself is reused
   * with the new model, while the buttons, highlight controls and bold and italic boxes are
   * created again.
   */
  private void updateListPanel() {
	if (m_listPanel == null) {
	  return;
	}
	m_listPanel.removeAll();
	if (m_type.getSelectedIndex() != 3) {
	  m_listPanel.add(
		  new JLabel(
			  ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString(
				  "List_items_not_applicable_to_this_type")),
		  BorderLayout.NORTH);

	  // For non-list types the panel holds only a placeholder, and the outer grid is relaid with
	  // the current row count.
	  m_listPanel.revalidate();

	  if (m_layoutPane != null) {
		m_layoutPane.revalidate();
		SpringUtilities.makeCompactGrid(m_layoutPane, m_rowsInLayoutPanel, 1, 6, 6, 6, 6, false, false);
	  }
	  return;
	}

	m_listModel = new FieldListModel();
	// Lets populateDefaultCombo refill the default combo whenever list items are added, removed or
	// changed.
	m_listModel.addListDataListener(this);
	if (getId() >= 0 && m_obj != null && m_obj.getType() == 4) {
	  Iterator<FieldListObject> it = m_main.getUtils().getFieldListObjects(m_main, getId()).iterator();
	  while (it.hasNext()) {
		FieldListObject o = it.next();
		m_listModel.addItem(o.getId(), o.getDescription());
	  }
	}

	if (m_list == null) {
	  m_list = new JList(m_listModel);
	  m_list.setCellRenderer(new ListRenderer(m_obj));
	} else {
	  m_list.setModel(m_listModel);
	}

	m_listPanel.add(new JScrollPane(m_list), BorderLayout.CENTER);

	// The add, delete, edit and up/down actions all work on the JList and its current model.
	Action addToList = new AddToListItemsAction(m_list, m_main);

	Action delFromList = new DelFromListItemsAction(m_list);

	Action editList = new EditListItemsAction(m_list, m_main);

	JPanel bottomPanel = new JPanel();
	JButton addButton = new JButton(addToList);
	bottomPanel.add(addButton);
	JButton delButton = new JButton(delFromList);
	bottomPanel.add(delButton);
	bottomPanel.add(new JButton(editList));
	// The existing comment names the exception; only the edit button stays active for these master
	// fields.
	if (m_obj != null && m_obj.inMaster() && m_obj.getId() != 3 && m_obj.getId() != 5) {
	  // list entries of master fields can't be added or removed, apart from fields 3 and 5
	  addButton.setEnabled(false);
	  delButton.setEnabled(false);
	}
	m_listPanel.add(bottomPanel, BorderLayout.SOUTH);

	JPanel upDownPanel = new JPanel();
	upDownPanel.setLayout(new BoxLayout(upDownPanel, BoxLayout.PAGE_AXIS));
	Action upAction = new UpAction(m_list);
	Action downAction = new DownAction(m_list);
	upDownPanel.add(new JButton(upAction));
	upDownPanel.add(new JButton(downAction));

	JPanel highlightsPanel = new JPanel();
	highlightsPanel.setLayout(new BoxLayout(highlightsPanel, BoxLayout.Y_AXIS));
	highlightsPanel.setBorder(new TitledBorder(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString(
		"Highlights")));
	// The true and false arguments choose between foreground and background colour for the
	// selected item.
	JButton foreground =
		new JButton(new HighlightsColorAction(this,
											  ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString(
												  "Foreground"),
											  true));
	foreground.setAlignmentX(Component.LEFT_ALIGNMENT);
	highlightsPanel.add(foreground);
	JButton background =
		new JButton(new HighlightsColorAction(this,
											  ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString(
												  "Background"),
											  false));
	background.setAlignmentX(Component.LEFT_ALIGNMENT);
	highlightsPanel.add(background);
	JPanel attributesPanel = new JPanel();
	m_bold = new JCheckBox(new HighlightsAction(this,
												ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Bold")));
	attributesPanel.add(m_bold);
	m_italics = new JCheckBox(new HighlightsAction(this,
												   ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString(
													   "Italics")));
	attributesPanel.add(m_italics);
	attributesPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
	highlightsPanel.add(attributesPanel);
	m_sample = new JTextField();
	highlightsPanel.add(m_sample);
	upDownPanel.add(highlightsPanel);

	m_listPanel.add(upDownPanel, BorderLayout.EAST);
	if (m_layoutPane != null) {
	  m_layoutPane.revalidate();
	  SpringUtilities.makeCompactGrid(m_layoutPane, m_rowsInLayoutPanel, 1, 6, 6, 6, 6, false, false);
	}
	// Selecting the first item gives the sample and the bold and italic boxes something to show.
	if (m_listModel.getSize() > 0) {
	  m_list.setSelectedIndex(0);
	}
	m_list.addListSelectionListener(this);
	updateSample();
	revalidate();
  }

  /**
   * Mirrors the selected list item in the sample field using m_obj's colours for that item. A
   * stored highlight is a Font style bit mask passed to deriveFont(int), so 1 gives bold; with
   * none the list's own font is used.
   */
  public void updateSample() {
	if (m_list != null && m_list.getSelectedIndex() >= 0) {
	  String val = (String) m_list.getSelectedValue();
	  m_sample.setText(val);
	  if (m_obj != null) {
		m_sample.setBackground(m_obj.getBackground(val));
		m_sample.setForeground(m_obj.getForeground(val));
		Integer highlights = m_obj.getHighlight(val);
		if (highlights != null) {
		  Font f = m_list.getFont().deriveFont(highlights.intValue());
		  m_sample.setFont(f);
		} else {
		  m_sample.setFont(m_list.getFont());
		}
	  }
	}
  }

  /**
   * Sets the bold and italic boxes from the selected item's style bits, e.g. a highlight of 3
   * (BOLD 1 | ITALIC 2) ticks both; an item without a highlight clears both.
   */
  public void valueChanged(ListSelectionEvent e) {
	if (m_obj != null) {
	  if (m_list.getSelectedIndex() >= 0) {
		String val = (String) m_list.getSelectedValue();
		if (m_obj.getHighlight(val) != null) {
		  m_bold.setSelected((m_obj.getHighlight(val) & Font.BOLD) != 0);
		  m_italics.setSelected((m_obj.getHighlight(val) & Font.ITALIC) != 0);
		} else {
		  m_bold.setSelected(false);
		  m_italics.setSelected(false);
		}
		updateSample();
	  }
	}
  }

  /**
   * Adds or removes one optional row, using the panel's visibility as the record of whether it is
   * in the layout, so calling twice with the same value changes nothing. Added panels go to the
   * end of the grid, and the row count moves by one each way.
   */
  private void conditionalPanels(JPanel panel, boolean tf) {
	if (tf) {
	  if (!panel.isVisible()) {
		panel.setVisible(true);
		m_layoutPane.add(panel);
		++m_rowsInLayoutPanel;
	  }
	} else {
	  if (panel.isVisible()) {
		panel.setVisible(false);
		m_layoutPane.remove(panel);
		--m_rowsInLayoutPanel;
	  }
	}
  }

  public void actionPerformed(ActionEvent e) {
	Object o = e.getSource();
	if (o == m_type) {
	  // The list panel is rebuilt first so that m_listModel exists when setDefaultPanelContents
	  // asks populateDefaultCombo to fill a list-type combo.
	  updateListPanel();
	  setDefaultPanelContents();
	  int type = m_type.getSelectedIndex() + 1;
	  conditionalPanels(m_propagatesPanel, type == 4);
	  conditionalPanels(m_canMailPanel, PhDTUtil.typeCanMail(type));
	  conditionalPanels(m_canBrowsePanel, PhDTUtil.typeCanBrowse(type));
	  conditionalPanels(m_multiSelectPanel, PhDTUtil.typeCanMultiSelect(type));
	  conditionalPanels(m_isFileNamePanel, PhDTUtil.typeCanBeFileName(type));
	  conditionalPanels(m_editablePanel, PhDTUtil.typeCanSetEditable(type));
	  // Relays the grid after all toggles so the row count matches the components.
	  SpringUtilities.makeCompactGrid(m_layoutPane, m_rowsInLayoutPanel, 1, 6, 6, 6, 6, false, false);
	  m_layoutPane.revalidate();
	  m_layoutPane.repaint();
	} else if ((e.getSource() == m_noDefault || e.getSource() == m_withDefault || e.getSource() ==
		m_withDefaultForType) && m_withDefault != null) {
	  boolean withDefault = m_withDefault.isSelected();
	  m_defaultValue.setEnabled(withDefault);
	  m_defaultValue.revalidate();
	}
	// Runs for every action, including those of the highlight controls, so the sample always shows
	// the current styling.
	updateSample();
  }

  /**
   * The three list-data callbacks refill the default combo so it matches the edited list.
   */
  public void intervalAdded(ListDataEvent e) {
	populateDefaultCombo();
  }

  public void intervalRemoved(ListDataEvent e) {
	populateDefaultCombo();
  }

  public void contentsChanged(ListDataEvent e) {
	populateDefaultCombo();
  }

  @Override
  public boolean saveChanges() {
	// Rejects a blank or whitespace-only name, and a list type with no items, showing a warning
	// dialog and returning false before anything is sent.
	if (getFieldName() == null || getFieldName().trim().length() == 0) {
	  JOptionPane.showMessageDialog(m_main,
		  ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Name_cannot_be_blank!"),
		  ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"),
		  JOptionPane.WARNING_MESSAGE);
	  return false;
	}
	if (getType() == 4) {
	  // you gotta have a list to have a list type!
	  FieldListModel listModel = (FieldListModel) getList().getModel();
	  if (listModel.getSize() == 0) {
		JOptionPane.showMessageDialog(m_main,
			ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString(
				"Must_have_at_least_one_list_entry_in_a_list_type_field"),
			ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString(
				"Warning"),
			JOptionPane.WARNING_MESSAGE);
		return false;
	  }
	}
	FieldObject obj = getFieldObject();
	String defVal = getDefaultValue();
	// Escapes the default with prepareForTransmission, as is done for name and description, before
	// it goes into the comma-separated command.
	if (defVal != null) {
	  defVal = PhDTUtil.prepareForTransmission(defVal);
	}

	try {
	  long txId;
	  int fieldId = obj.getId();
	  // A negative id means the field does not exist on the server yet.
	  if (fieldId < 0) {
		// new field: create it and read back its id
		txId = m_main.sendToServer("CREATE,FIELD," + PhDTUtil.prepareForTransmission(getFieldName()) + "," +
			PhDTUtil.prepareForTransmission(getDescription()) + "," + getType() + "," + getRequired() + "," + getRepeats()
			+ "," + getRepeatsAsList() + "," + canMail() + "," + canBrowse() + "," + multiSelect() + "," + hideName() +
			"," + editable() + "," + isFileName() + "," + groupId() + "," + defVal + "," + defaultAccess() + "," +
			propagatesColor());
		String in = m_main.readFromServer(txId);
		// Reply lines before START are skipped; lines up to END are scanned for "FIELDID,<id>",
		// whose number becomes the id used for the list update below.
		while (!in.startsWith("START")) {
		  in = m_main.readFromServer(txId);
		}
		while (!in.startsWith("END")) {
		  if (in.startsWith("FIELDID")) {
			Scanner fieldScanner = new Scanner(in).useDelimiter(",");
			fieldScanner.next(); // FIELDID
			try {
			  fieldId = Integer.parseInt(fieldScanner.next());
			} catch (Exception ex) {
			  // keep the previous id
			}
		  }
		  in = m_main.readFromServer(txId);
		}
	  } else {
		// An existing field is updated in place; unlike creation, this command carries no
		// default-access value, and the reply is discarded by gobbleResult.
		txId = m_main.sendToServer("UPDATE,FIELD," + getId() + "," + PhDTUtil.prepareForTransmission(getFieldName()) + ","
			+ PhDTUtil.prepareForTransmission(getDescription()) + "," + getType() + "," + getRequired() + "," + getRepeats()
			+ "," + getRepeatsAsList() + "," + canMail() + "," + canBrowse() + "," + multiSelect() + "," + hideName() +
			"," + editable() + "," + isFileName() + "," + groupId() + "," + defVal + "," + propagatesColor());
		m_main.gobbleResult(txId);
	  }
	  // List fields then send all items at once as fieldId followed by
	  // id,text,sortOrder,foreground,background,highlight per item, e.g. field 12 with item 4
	  // "High", red text, no background, bold gives 12,4,High,0,ff0000,null,1. sortOrder counts
	  // from 0 in list order.
	  if (getType() == 4) {
		FieldListModel listModel = (FieldListModel) getList().getModel();
		StringBuffer fieldListStr = new StringBuffer();
		fieldListStr.append(fieldId);
		int sortOrder = 0;
		for (Object o : listModel.asArray()) {
		  IdStringObject idStrObj = (IdStringObject) o;
		  String s = idStrObj.m_str;
		  int id = idStrObj.m_id;
		  fieldListStr.append(",").append(id).append(",").append(PhDTUtil.prepareForTransmission(s)).append(",").append(
			  sortOrder++).append(
			  ",");
		  if (obj.getForeground(s) != null) {
			// toHexString drops leading zeros, so blue 0x0000FF is sent as ff.
			int rgb = obj.getForeground(s).getRGB() & 0xFFFFFF; // mask alpha bits
			fieldListStr.append(Integer.toHexString(rgb));
		  } else {
			fieldListStr.append("null");
		  }
		  fieldListStr.append(",");
		  if (obj.getBackground(s) != null) {
			int rgb = obj.getBackground(s).getRGB() & 0xFFFFFF; // mask alpha bits
			fieldListStr.append(Integer.toHexString(rgb));
		  } else {
			fieldListStr.append("null");
		  }
		  fieldListStr.append(",");
		  int highlight = 0;
		  if (obj.getHighlight(s) != null) {
			highlight = obj.getHighlight(s).intValue();
		  }
		  fieldListStr.append(highlight);
		}
		txId = m_main.sendToServer("UPDATE,ALLFIELDLIST," + fieldListStr.toString());
		m_main.gobbleResult(txId);
	  }
	} catch (IOException ioe) {
	  // A communication failure is reported to the main frame and the save returns false, so the
	  // later commands are not sent.
	  m_main.commsFailed(ioe);
	  return false;
	}
	try {
	  long txId;
	  // Sent after every successful field save.
	  txId = m_main.sendToServer("UPDATE,VIEWS");
	  m_main.gobbleResult(txId);
	} catch (IOException ioe) {
	  m_main.commsFailed(ioe);
	  return false;
	}
	return true;
  }
}
