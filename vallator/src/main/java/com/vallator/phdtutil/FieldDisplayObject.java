/*
 * Builds and manages the Swing editor for one field, picking a check box, number, text, date, list
 * or user control from the field's type and wrapping it with mail, browse and file buttons when
 * the field allows them. Instances are pooled: callers check one out and run an init overload,
 * which fills m_displayObject through localInit and createComponent. They then read or fill the
 * editor and check it back in, and poolInit resets it for reuse. Repeating fields keep their
 * entries either as strings in a list model or as a stack of editors in m_panel, sized by
 * resizePanel. File fields upload through sendFile and download through ExtractAction.
 */
package com.vallator.phdtutil;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.InputMismatchException;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

/**
 * A class to manage the display object. This class is a pooled class so creation
 * must be made through getFieldDisplayObject() and the use ended with returnFieldDisplayObject(obj)
 *
 */
public class FieldDisplayObject implements Poolable, ListSelectionListener {
	/**
	 * Set only by the DefectDetail init overload. When present it also becomes m_internalFrame and
	 * supplies the defect id that enables and drives file extraction.
	 */
	DefectDetail m_defectDetailPanel;
	
    // might be a panel with sub components, or might be a component
    // if panel, use m_panel
    JComponent m_displayObject;
    FieldObject m_field;
    PhDTFrame m_main;
    PhDTInternalFrame m_internalFrame;
    JPanel m_panel;
    /**
     * Holds each editor created for a repeating field that is not list-style, in the order added.
     * It is null when the field does not repeat, and resizePanel sizes m_panel from its count.
     */
    ArrayList<JComponent> m_repeating = null;
    /**
     * Size of one basic editor, captured on the first resizePanel call; -1 means not yet measured.
     */
    int m_basicHeight = -1;
    int m_basicWidth = -1;
    boolean m_canEdit;
    JButton m_addOne;
    JButton m_removeOne;
    JButton m_extractFile;
    /**
     * When true, a repeating field shows a single editor with no add button and no border.
     */
    boolean m_justOne;
    /**
     * Start directory for the extract chooser, shared by all instances and reloaded each time an
     * ExtractAction is built.
     */
    static String s_lastDir = null;
    
    JList m_repeatingList;
    RepeatingFieldModel m_repeatingListModel;
    JTextField m_repeatingListInput;
    /**
     * When true, list and user combos get a leading empty entry, and mail and file buttons are
     * left off the wrapper panel.
     */
    boolean m_allowNullInList;
    
    /**
     * Shared by every instance. Sorted combos are taken from s_sortedComboPool in createComponent
     * and handed back by poolInit.
     */
    static FieldDisplayObjectPool s_pool = new FieldDisplayObjectPool();
    static SortedComboPool s_sortedComboPool = new SortedComboPool();

    /**
     * Get a FieldDisplayObject from the pool, or make it if required
     * 
     * @return a pooled FieldDisplayObject
     */
    public static FieldDisplayObject getFieldDisplayObject() {
    	// Must be paired with returnFieldDisplayObject, and an init overload must run before the
    	// display object is used.
    	return (FieldDisplayObject)s_pool.checkOut();
    }
    
    /**
     * Return the object to the pool
     * @param fdo
     */
    public static void returnFieldDisplayObject(FieldDisplayObject fdo) {
    	s_pool.checkIn(fdo);
    }
    
    /**
     * Reset this for pooling.
     */
	public void poolInit() {
		// Runs while m_field is still set, because setToolTipText reads the field description.
		// Passing null makes every component in the tree take that description.
		if (m_displayObject != null) {
			setToolTipText(null, m_displayObject);
		}
		if (m_repeating != null) {
			m_repeating.clear();
		}
		if (m_repeatingListInput != null) {
			m_repeatingListInput.setText("");
		}
		if (m_repeatingListModel != null) {
			m_repeatingListModel.removeAllNoRefresh();
		}
		// Dropping the list widgets means the next list-style init builds fresh ones. m_main,
		// m_internalFrame and m_panel are not cleared here.
		m_repeating = null;
		m_repeatingListInput = null;
		m_repeatingListModel = null;
		m_repeatingList = null;
		m_canEdit = true;
		m_justOne = false;
		m_defectDetailPanel = null;
		m_allowNullInList = false;
		// Only a combo that is itself the display object goes back to the combo pool. Combos
		// inside a wrapper panel or held in m_repeating are not returned here.
		if (m_displayObject instanceof SortedComboBox) {
			s_sortedComboPool.checkIn((SortedComboBox)m_displayObject);
		}
		m_displayObject = null;
		m_field = null;
		m_basicList = false;
		m_basicWidth = -1;
		m_basicHeight = -1;
	}

    /**
     * Protected so instances come from the pool; a new object starts in the same state as a
     * recycled one.
     */
    protected FieldDisplayObject() {
    	poolInit();
    }

	/**
	 * createComponent attaches m_internalFrame as it stands when init runs, so addPhChangeListener
	 * must be called first if the initial editors are to report changes.
	 */
	public void init(FieldObject field, PhDTFrame main, boolean canEdit, boolean justOne) {
		m_field = field;
		m_main = main;
		m_canEdit = canEdit;
		m_justOne = justOne;
		m_defectDetailPanel = null;
		m_allowNullInList = false;
		localInit();
	}

	public void init(FieldObject field, PhDTFrame main, boolean canEdit, boolean justOne, boolean allowNullInList) {
		m_field = field;
		m_main = main;
		m_canEdit = canEdit;
		m_justOne = justOne;
		m_defectDetailPanel = null;
		// The empty entry is offered only when the field has no default value. With a default, the
		// flag keeps its current value, which is false after poolInit.
		if (m_field.getDefaultValue() == null || m_field.getDefaultValue().length() == 0) {
			m_allowNullInList = allowNullInList;
		}
		localInit();
	}

	public void init(FieldObject field, PhDTFrame main, boolean canEdit, boolean justOne, DefectDetail defectDetailPanel, boolean existingDefect) {
		m_field = field;
		m_main = main;
		m_canEdit = canEdit;
		m_justOne = justOne;
		m_defectDetailPanel = defectDetailPanel;
		// Setting the detail panel as internal frame before localInit lets every created editor
		// report changes to it.
		if (m_defectDetailPanel != null) {
			m_internalFrame = m_defectDetailPanel;
		}
		
		if (m_field.getDefaultValue() == null || m_field.getDefaultValue().length() == 0) {
			m_allowNullInList = true;
		}
		localInit();
	}

	/**
	 * Unlike the other overloads, this one leaves m_defectDetailPanel and m_allowNullInList as
	 * they are, which after poolInit means null and false.
	 */
	public void init(FieldObject field, PhDTFrame main) {
		m_field = field;
		m_main = main;
		m_canEdit = true;
		m_justOne = false;
		localInit();
	}
    
	public void addPhChangeListener(PhDTInternalFrame frame) {
		m_internalFrame = frame;
	}
	
	/**
	 * Must be set before init. Once set, list and user fields render as a label showing the
	 * default entry instead of a combo.
	 */
	boolean m_basicList = false;
	
	public void setBasicList(boolean tf) {
		m_basicList = tf;
	}
	
	/**
	 * Uploads every file named in this field for record id, and returns at once unless the field
	 * holds file names.
	 */
	public void sendFile(int id) {
		if (!getField().isFileName()) {
			return;
		}
		
		// get all filenames, they might be strung together
		String allNames = "";
		// Names are gathered as one semicolon-joined string from whichever store the field uses:
		// the list model, each repeating editor, or the single editor.
		if (getField().doesRepeatAsList()) {
			allNames = getRepeatingListValue();
		} else if (getField().doesRepeat()) {
			Iterator<JComponent> iterate = getRepeatingComponents();
			while (iterate.hasNext()) {
				JComponent c = iterate.next();
				allNames += m_main.getUtils().getValueFromComponent(c);
				if (iterate.hasNext()) {
					allNames += ";";
				}
			}
		} else {
			allNames = m_main.getUtils().getValueFromComponent(m_displayObject);
		}
		// Example: "a.txt;b.txt" gives two uploads, each tagged with id and this field's id.
		Scanner fileNames = new Scanner(allNames).useDelimiter(";");
		while (fileNames.hasNext()) {
			String name = fileNames.next();
			try {
				File theFile = new File(name);
				if (theFile.exists() && theFile.canRead()) {
					m_main.sendFileToServer(id, getField().getId(), name);
				} else {
					// The first missing or unreadable file shows a warning and ends the method.
					// Earlier names have already been sent, and later ones are skipped.
					JOptionPane.showMessageDialog(m_main,
							MessageFormat.format(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Error:_cannot_read_file\n_{0}"), name),
							ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"), JOptionPane.OK_OPTION);
					return;
				}
			} catch (IOException ioe) {
				// An upload failure is only printed, and the loop goes on with the next name.
				ioe.printStackTrace();
			}
		}

	}
	
	/**
	 * For a panel, only its direct children change, so an editor nested deeper is not reached.
	 */
	public void setEnabled(boolean enabled) {
		if (m_displayObject != null) {
			if (m_displayObject instanceof JPanel) {
				JPanel panel = (JPanel)m_displayObject;
				for (Component c : panel.getComponents()) {
					if (c instanceof JComponent) {
						// Mail, browse and file-name buttons among the direct children stay usable
						// even when the field is disabled.
						if (c instanceof BrowseButton || c instanceof MailButton || c instanceof FileNameButton) {
							((JComponent)c).setEnabled(true);
						} else {
							((JComponent)c).setEnabled(enabled);
						}
					}
				}
			} else {
				m_displayObject.setEnabled(enabled);
			}
		}
	}
		
    // remove a repeating field
    public void removeRepeatingField() {
    	// Only list-style repeating fields have a list; for stacked editors this does nothing.
    	if (m_repeatingList == null) {
    		return;
    	}
    	int[] sel = m_repeatingList.getSelectedIndices();
    	if (sel == null || sel.length == 0) {
    		return;
    	}
    	// Entries are removed from the highest selected index down so the remaining indices stay
    	// valid. With selection {1, 3}, index 3 goes first and index 1 still names the same entry.
    	for (int i = sel.length - 1; i >= 0; i--) {
    		m_repeatingListModel.removeIndex(sel[i]);
    	}
    }

    // add a repeating field    
    public void addRepeatingField() {
    	// Invalidating before children change makes the following revalidate lay the panel out
    	// again.
    	if (m_panel != null) {
    		m_panel.invalidate();
    	}
    	
    	if (m_field.doesRepeatAsList()) {
    		// Whatever the input holds, even an empty string, becomes a new entry, and the input
    		// is cleared. Reached from the + button or from Enter in the input.
    		m_repeatingListModel.addItem(m_repeatingListInput.getText());
    		m_repeatingListInput.setText("");
    		// added to GUI
    		m_panel.revalidate();
    		resizePanel();
    	} else {

    		// Each new editor gets the same type, default and listeners as the first. It is
    		// counted in m_repeating so resizePanel grows the panel.
    		JComponent newOne = createComponent();
    		if (m_repeating != null) {
    			m_repeating.add(newOne);
    		}
    		if (m_panel != null) {
    			m_panel.add(newOne);
    			m_panel.revalidate();
    			resizePanel();
    		}
    	}
    }

    //----------- private -----------

    private void localInit() {

		// Set up ahead for a repeat list
        if (m_field.doesRepeat()) {
			//  repeating doesn't mean a list any more
			m_repeating = new ArrayList<JComponent>();
        }

        // Three layouts are possible: a list with an input for list-style repeats, a bordered
        // stack of editors for other repeats without a positive group id, and a single editor
        // otherwise. A repeating field with a positive group id and m_justOne false matches none
        // of these, so m_displayObject stays as poolInit left it.
        if (m_field.doesRepeat() && m_field.doesRepeatAsList() && !m_justOne) {
        	// The model is reused only when init runs twice without poolInit. In that case its
        	// entries are cleared and the data listener is not added again.
        	if (m_repeatingListModel == null) {
        		m_repeatingListModel = new RepeatingFieldModel();
        		m_repeatingListModel.addListDataListener(m_internalFrame);
        	} else {
        		m_repeatingListModel.removeAll();
        	}
        	if (m_repeatingList == null) {
        		m_repeatingList = new JList<>(m_repeatingListModel);
        		// This object listens for selection so valueChanged can enable the remove and
        		// extract buttons.
        		m_repeatingList.addListSelectionListener(this);
        	}
        	if (m_repeatingListInput == null) {
        		m_repeatingListInput = new JTextField(40);
        	}
        	// Fixing the input at 100 by 25 keeps the BoxLayout from stretching it.
        	Dimension newDim = new Dimension(100, 25);
        	m_repeatingListInput.setMaximumSize(newDim);
        	m_repeatingListInput.setPreferredSize(newDim);
        
        	m_panel = new JPanel();
        	m_panel.setBorder(new LineBorder(Color.BLACK));

        	m_panel.setLayout(new BoxLayout(m_panel, BoxLayout.Y_AXIS));
        	m_displayObject = m_panel;
        	
        	JPanel buttonPanel = new JPanel();
        	m_addOne = new JButton(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("+"));
        	m_addOne.setToolTipText("Add a repeating field");
        	ActionListener l = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					addRepeatingField();
				}
        	};
        	buttonPanel.add(m_addOne);
        	// Enter in the input and the + button both run addRepeatingField.
        	m_repeatingListInput.addActionListener(l);
        	m_addOne.addActionListener(l);
        	
        	
        	m_removeOne = new JButton("-");
        	m_removeOne.setToolTipText("Remove a repeating field");
        	ActionListener rem = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					removeRepeatingField();
				}
        	};
        	buttonPanel.add(m_removeOne);
        	m_removeOne.addActionListener(rem);
        	// Starts disabled; valueChanged enables it once an entry is selected.
        	m_removeOne.setEnabled(false);
        	
        	m_panel.add(m_repeatingListInput);
			// Read-only forms still get the extract button, but only editable ones can pick new
			// files to add.
			if (m_field.isFileName()) {
				if (m_canEdit) {
					JButton b = new FileNameButton(m_main, m_repeatingList);
					m_main.addHintFor(b, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Select_file_to_add_(will_be_sent_to_server_if_defect_is_saved)"));
					buttonPanel.add(b);
				}
				m_extractFile = new ExtractFileButton(m_main, m_repeatingList);
				m_main.addHintFor(m_extractFile, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Extract_file_from_server"));
				buttonPanel.add(m_extractFile);
				// Extraction needs a defect with a positive id, so without one, or without a
				// detail panel, the button starts disabled.
				if (m_defectDetailPanel != null) {
					// want to enable this as soon as we have a defect number
					if (m_defectDetailPanel.defectId() <= 0) {
						m_extractFile.setEnabled(false);
					}
				} else {
					m_extractFile.setEnabled(false);
				}
			}

        	m_panel.add(buttonPanel);
        	
        	JScrollPane jsp = new JScrollPane(m_repeatingList);
        	m_panel.add(jsp);
        	
        	resizePanel();

        } else if (m_field.doesRepeat() && m_field.groupId() <= 0) {

			//clear the repeating so we can start again?
        	if (m_repeating != null) {
        		m_repeating.clear();
        	}
        	
        	m_panel = new JPanel();
        	// A single-editor form gets no border and keeps JPanel's default flow layout.
        	if (!m_justOne) {
        		m_panel.setBorder(new LineBorder(Color.BLACK));
        		m_panel.setLayout(new BoxLayout(m_panel, BoxLayout.Y_AXIS));
        	}

        	m_displayObject = m_panel;
        	m_addOne = new JButton(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("+"));
        	m_addOne.setToolTipText("Add a repeating field");
        	ActionListener l = new ActionListener() {
        		public void actionPerformed(ActionEvent e) {
        			addRepeatingField();
        		}
        	};
        	m_addOne.addActionListener(l);
        	// The add button is shown only when editing and not limited to one editor.
        	if (!m_canEdit || m_justOne) {
        		// not editing, have all fields bubbled up
        	} else {
        		m_panel.add(m_addOne);
        	}
        	// Required fields and single-editor forms start with one editor; others start empty
        	// until + is pressed.
        	if (m_field.isRequired() || m_justOne) {
        		JComponent newOne = createComponent();
        		if (m_repeating != null) {
        			m_repeating.add(newOne);
        		}
        		m_panel.add(newOne);

        		resizePanel();
        	}
        } else if (!m_field.doesRepeat() || m_justOne) {
       		m_displayObject = createComponent();
       			
       		// Under m_justOne, the single editor of a repeating field is still recorded, so
       		// callers reading repeating components find it.
       		if (m_field.doesRepeat() && m_repeating != null) {
       			m_repeating.add(m_displayObject);
       		}
        }
    }

    //////////////////////////////
    // Create the right component for this data type
    //////////////////////////////
    private JComponent createComponent() {
    	// Picks the editor from the field's type code, presets it from the default value, and
    	// hooks it to m_internalFrame when one is set; the branch comments name each type.
    	JComponent comp;
    	
    	if (m_field.getType() == 7) {
    		// boolean
    		comp = new JCheckBox();
    		if (m_internalFrame != null) {
    			((JCheckBox)comp).addActionListener(m_internalFrame);
    		}
    		try {
    			boolean foundDefault = false;
    			boolean defaultValue = false;
    			try {
    				// Boolean.parseBoolean does not throw. It gives true only for "true" in any
    				// letter case and false otherwise, null included, so the box is set either
    				// way.
    				defaultValue = Boolean.parseBoolean(m_field.getDefaultValue());
    				foundDefault = true;
    			} catch (Exception e) {
    				// ignored, not set
    			}
    			if (foundDefault) {
    				((JCheckBox)comp).setSelected(defaultValue);
    			}
    		} catch (Exception e) {
    			// not found, fall through
    		}
    	} else if (m_field.getType() == 1) {
    		// number
    		comp = new NumberField(0, null);
    		try {
    			// A missing or non-numeric default leaves the number field as constructed.
    			int defaultValue = Integer.parseInt(m_field.getDefaultValue());
    			((NumberField)comp).setNumber(defaultValue);
    		} catch (Exception e) {
    			// not number, fall through
    		}
    		if (m_internalFrame != null) {
    			((NumberField)comp).getDocument().addDocumentListener(m_internalFrame);
    		}    				
    	} else if (m_field.getType() == 3) {
    		// long text
    		comp =  new JTextArea(4, 20);
    		((JTextArea)comp).setText(m_field.getDefaultValue());
    		// A hidden-name long text becomes a grey read-only block showing only its default
    		// text.
    		if (m_field.hideName()) {
    			((JTextArea)comp).setEditable(false);
    			((JTextArea)comp).setBorder(null);
    			((JTextArea)comp).setBackground(Color.LIGHT_GRAY);
    		}
    		if (m_internalFrame != null) {
    			((JTextArea)comp).getDocument().addDocumentListener(m_internalFrame);
    		}
    	} else if (m_field.getType() == 5) {
    		// date
    		DateComboBox dcb = new DateComboBox();
    		dcb.setEditable(true);
    		comp = dcb;
    		// The localized "now" word selects the current date through setDefaultDate; any other
    		// default, null included, is passed as the selected item.
    		if (m_field.getDefaultValue() != null && m_field.getDefaultValue().equals(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("now"))) {
    			((DateComboBox)comp).setDefaultDate();
    		} else {
    			((DateComboBox)comp).setSelectedItem(m_field.getDefaultValue());
    		}
    		if (m_internalFrame != null) {
    			((JComboBox)comp).addActionListener(m_internalFrame);
    		}
    	} else if (m_field.getType() == 4) {
    		// list
				int defaultValue = -1;
				// The default of a list field is read as a list-item id; it is -1 when missing or
				// non-numeric, which matches no item.
				try {
					defaultValue = Integer.parseInt(m_field.getDefaultValue());
				} catch (Exception e) {
					defaultValue = -1;
				}
    		Iterator<FieldListObject> it = m_main.getUtils().getFieldListObjects(m_main, m_field.getId()).iterator();
    		// The label shows the description of the item whose id equals the default, or the "not
    		// set" text when none matches.
    		if (m_basicList) {
    			String defValue = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("not_set");
    			while (it.hasNext()) {
    				FieldListObject o = it.next();
    				if (defaultValue == o.getId()) {
    					defValue = o.getDescription();
    				}
    			}
    			comp = new JLabel(defValue);
    		} else {
    			JComboBox box = (SortedComboBox)s_sortedComboPool.checkOut();
    			// The empty entry goes in first, but is withheld for the field whose id is 3 even
    			// when nulls are allowed.
    			if (m_allowNullInList && getField().getId() != 3) {
    				box.addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("_empty_"));
    			}
    			if (m_field.multiSelect()) {
    				box.setMaximumRowCount(3);
    			}
    			while (it.hasNext()) {
    				FieldListObject o = it.next();
    				box.addItem(new ListDisplayObject(o.getId(), o.getDescription(),
    						o.getSortOrder(), 
    						o.getHighlight(), o.getHighlightColor(), o.getBackgroundColor()));
    				// When the box holds exactly one item after an add, index 0 is selected so it
    				// never starts with nothing chosen. An item matching the default id then takes
    				// the selection.
    				if (box.getItemCount() == 1) {
    					// must have this
    					box.setSelectedIndex(0);
    				}
    				if (defaultValue == o.getId()) {
    					box.setSelectedIndex(box.getItemCount() - 1);
    				}
    			}
    			comp = box;
    			if (m_internalFrame != null) {
    				((JComboBox)comp).addActionListener(m_internalFrame);
    			}    				
    		}
    	} else if (m_field.getType() == 6) {
    		// user list
    		int defaultValue = -1;
				try {
					// A non-numeric default equal to the localized "current user" word maps to the
					// logged-on user's id; anything else gives -1, which selects no one.
					defaultValue = Integer.parseInt(m_field.getDefaultValue());
				} catch (Exception e) {
					// "Current user" stands for whoever is logged on
					defaultValue = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("currentuser").equals(m_field.getDefaultValue())
						? m_main.getCurrentUser().getId() : -1;
				}
    		ArrayList<UserObject> users = m_main.getUtils().getUserObjects(m_main);
    		if (m_basicList) {
    			String defValue =  ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("not_set");
    			Iterator<UserObject> it = users.iterator();
    			while (it.hasNext()) {
    				UserObject u = it.next();
    				if (u.getId() == defaultValue) {
    					defValue = u.getUserName();
    				}
    			}
    			comp = new JLabel(defValue);
    		} else {
    			JComboBox box = (SortedComboBox)s_sortedComboPool.checkOut();
    			// The pooled box is made 40 pixels wider than its preferred width.
    			int w = box.getPreferredSize().width + 40;
    			int h = box.getPreferredSize().height;
    			box.setPreferredSize(new Dimension(w, h));

    			if (m_allowNullInList) {
    				box.addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("_empty_"));
    			}
    			for (UserObject uo : users) {
    				box.addItem(uo);
    			}
    			// Index 0 is selected first, which is the empty entry if present; the loop below
    			// then selects the default user if one matches.
    			if (box.getItemCount() > 0) {
    				box.setSelectedIndex(0);
    			}
    			comp = box;
    			Iterator<UserObject> it = users.iterator();
    			while (it.hasNext()) {
    				UserObject u = it.next();
    				if (u.getId() == defaultValue) {
    					((JComboBox)comp).setSelectedItem(u);
    				}
    			}
    			if (m_internalFrame != null) {
    				((JComboBox)comp).addActionListener(m_internalFrame);
    			}    				
    		}
    	} else if (m_field.getType() == 2) {
    		// string
    		comp = new JTextField(20);
    		((JTextField)comp).setText(m_field.getDefaultValue());
    		if (m_field.hideName()) {
    			((JTextField)comp).setEditable(false);        				
    		}
    		
    		if (m_internalFrame != null) {
    			((JTextField)comp).getDocument().addDocumentListener(m_internalFrame);
    		}
    	} else {
    		comp = new JTextField(20);
    		((JTextField)comp).setText(m_field.getDefaultValue());
    		if (m_internalFrame != null) {
    			((JTextField)comp).getDocument().addDocumentListener(m_internalFrame);
    		}
    	}

    	// The editor sits in the centre of a BorderLayout panel, with its buttons to the east.
    	// addRepeatValue, resetComponent and setEnabled look inside this panel to reach it.
    	if (m_field.canMail() || m_field.canBrowse() || m_field.isFileName()) {
    		JPanel panel = new JPanel(new BorderLayout());
    		JPanel buttonPanel = new JPanel();
    		// could do this better with more Action type classes??
    		panel.add(comp, BorderLayout.CENTER);
    		JButton b = null;
    		if (m_field.canMail()) {
    			// Mail and file buttons are left off when empty entries are allowed; browse is
    			// added regardless.
    			if (!m_allowNullInList) {
    				b = new MailButton(m_main, comp);
    				buttonPanel.add(b);
    			}
    		}
    		if (m_field.isFileName()) {
    			if (!m_allowNullInList) {
    				b = new FileNameButton(m_main, comp);
    				buttonPanel.add(b);
    				b = new ExtractFileButton(m_main, comp);
    				buttonPanel.add(b);
    			}
    		}
    		if (m_field.canBrowse()) {
    			b = new BrowseButton(m_main, comp);
    			buttonPanel.add(b);
    		}
    		panel.add(buttonPanel, BorderLayout.EAST);
    		comp = panel;
    	}
    	return comp;
    }
    
    // Sets the field description as the tooltip of the component and its children.
    private void setToolTipText(String tip, JComponent comp) {
    	// Walks the component tree and gives the field description as tooltip to each component
    	// lacking one, or to every component when tip is null.
    	if (comp == null) {
    		return;
    	}
    	if (comp.getToolTipText() == null || tip == null) {
    		comp.setToolTipText(getField().getDescription());
    	}
    	if (comp instanceof Container) {
    		for (Component component : comp.getComponents()) {
    			if (component instanceof JComponent) {
    				setToolTipText(tip, (JComponent)component);
    			}
    		}
    	}
    }
    
    //----------- public -----------
    public JComponent getDisplayObject() {
    	// Each call fills in tooltips still missing, so editors added since the last call get the
    	// description too.
    	setToolTipText(getField().getDescription(), m_displayObject);
    	
    	return m_displayObject;
    }
    
    public void setValue(String val) {
    	// Only a display object of one of these kinds is updated; a panel, as used for repeating
    	// or wrapped fields, is left unchanged. A check box is selected only by the exact string
    	// "true".
    	if (m_displayObject instanceof JTextField) {
    		((JTextField)m_displayObject).setText(val);
    	} else if (m_displayObject instanceof JComboBox){
    		((JComboBox)m_displayObject).setSelectedItem(val);
    	} else if (m_displayObject instanceof JCheckBox){	
    		((JCheckBox)m_displayObject).setSelected(val.equals("true"));
    	} else if (m_displayObject instanceof NumberField) {
    		// A value that is not an integer leaves the number unchanged.
    		try {
    			int newIntValue = Integer.parseInt(val);
    			((NumberField)m_displayObject).setNumber(newIntValue);
    		} catch (Exception e) {
    			// ignore
    		}
    	}
    }
    
    FieldObject getField() {
    	return m_field;
    }
    
    /**
     * Zero both for non-repeating fields and for repeating ones with no editors yet.
     */
    public int countRepeatingComponents() {
    	if (m_repeating == null) {
    		return 0;
    	}
    	return m_repeating.size();
    }
    
    public JComponent getRepeatingComponent(int index) {
    	if (m_repeating == null) {
    		return null;
    	}

    	// index must lie in 0..count-1, as ArrayList.get enforces.
    	return m_repeating.get(index);
    }

    public Iterator<JComponent> getRepeatingComponents() {
    	if (m_repeating == null) {
    		// Returns null rather than an empty iterator, so callers check doesRepeat first, as
    		// sendFile does.
    		return null;	
    	}
    	return m_repeating.iterator();
    }
   
    /**
     * Joins the repeating list entries into a single blob of concatenated data.
     *
     * @return a long string of transmission-protected strings, 
     * separated by semicolons as unencoded characters
     */
    public String getRepeatingListValue() {
    	// Reads the list model directly, so it is only for list-style fields. Example: entries x
    	// and y give prepared x, then ";", then prepared y, with no trailing separator.
    	StringBuffer b = new StringBuffer();
    	for (int i = 0; i < m_repeatingListModel.getSize(); i++) {
    		if (i > 0) {
    			b.append(";");
    		}
    		b.append(PhDTUtil.prepareForTransmission((String)m_repeatingListModel.getElementAt(i)));
    	}

    	return b.toString();
    }
    
    /** This adds the given data as a main or repeating field. The data
     * might be a transmission-encoded repeating field list.  
     * @param data
     */
    public void addRepeatValue(String data) {
    	// Called for each loaded value; each call adds one list entry or one editor.
    	if (m_panel != null) {
    		m_panel.invalidate();
    	}
    	
    	// List-style data goes into the model as given, without extractAfterTransmission and
    	// without refreshing the view.
    	if (m_field.doesRepeatAsList()) {
    		m_repeatingListModel.addItemNoRefresh(data);
    		return;
    	} else {
    		// make a component and add it
    		JComponent newOne = createComponent();
    		// can-mail, browse and file fields wrap their editor in a panel, as DefectDetail.updateAValue finds
    		JComponent editor = newOne instanceof JPanel ? (JComponent)((JPanel)newOne).getComponent(0) : newOne;
    		// Text editors get the decoded value; for a type 4 field, setFontForListItem also
    		// receives it.
    		if (editor instanceof JTextComponent) {
    			// still encoded
    			((JTextComponent)editor).setText(PhDTUtil.extractAfterTransmission(data));
    			if (getField().getType() == 4) {
    				// is encoded
    				getField().setFontForListItem(PhDTUtil.extractAfterTransmission(data));
    			}
    		} else if (editor instanceof JCheckBox) {
    			((JCheckBox)editor).setSelected(data.equals("true"));
    		} else if (getField().getType() == 5) {
    			((JComboBox)editor).removeAllItems();
    			((JComboBox)editor).addItem(PhDTUtil.extractAfterTransmission(data));
    		} else if (editor instanceof JComboBox) {
    			String val = PhDTUtil.extractAfterTransmission(data);
    			// List and user values made only of digits are ids, turned into display text by
    			// the field's lookup. Example: "12" becomes getLookUpValue(12), and the box
    			// selects the first item whose toString equals it. With no match, the selection
    			// from createComponent stays.
    			if ((getField().getType() == 4 || getField().getType() == 6) && val.matches("[0-9]+")) {
    				// list items and people come as their ids
    				val = getField().getLookUpValue(Integer.parseInt(val));
    			}
    			JComboBox box = (JComboBox)editor;
    			for (int index = 0; index < box.getItemCount(); index++) {
    				if (val.equals(box.getItemAt(index).toString())) {
    					box.setSelectedIndex(index);
    					break;
    				}
    			}
    		}
    		if (m_repeating != null) {
    			m_repeating.add(newOne);
    		}
    		if (m_panel != null) {
    			m_panel.add(newOne);
    		}
    		// Sizing comes before revalidate so the new preferred size is used in the layout pass.
    		resizePanel();
    		if (m_panel != null) {
    			m_panel.revalidate();
    		}
    		// resize the panels upwards until there are no parents or until we get to a DefectDetail
    		Component p = m_panel;
    		// Climbs from m_panel through its ancestors, revalidating and repainting each JPanel.
    		// It stops at the first DefectDetail, which resizes itself through fixUpSize.
    		while (p != null && p.getParent() != null) {
    			p = p.getParent();
    			if (p instanceof DefectDetail) {
    				((DefectDetail)p).fixUpSize();
    				break;
    			} else if (p instanceof JPanel) {
    				((JPanel)p).revalidate();
    				((JPanel)p).repaint();
    			}
    		}
    	}
    }
    
    public void resetField() {
    	if (m_displayObject != null) {
    		// The field whose id is 1 keeps its display on reset.
    		if (getField().getId() == 1) {
    			// don't reset the display
    		} else if (getField().doesRepeat() && getField().doesRepeatAsList()) {
    			// List-style fields lose all entries and any half-typed input.
    			m_repeatingListModel.removeAllNoRefresh();
    			m_repeatingListInput.setText("");
    		} else if (getField().doesRepeat() && m_panel != null) {
    			// remove all but the 'add' button
    			if (m_repeating != null) {
    				m_repeating.clear();
    			}
    			// The stack is rebuilt as localInit built it: the add button when editing with
    			// more than one editor allowed, then one editor if the field is required or
    			// single.
    			m_panel.removeAll();
    			if (m_canEdit && !m_justOne && m_panel != null && m_addOne != null) {
    				m_panel.add(m_addOne);
    			}
    			if (m_field.isRequired() || m_justOne) {
    				JComponent newOne = createComponent();
    				if (m_repeating != null) {
    					m_repeating.add(newOne);
    				}
    				m_panel.add(newOne);
    			}
    		} else {
    			resetComponent(m_displayObject);
    		}
    	}
    	// List-style panels have a fixed height, so only other fields are resized.
    	if (!getField().doesRepeatAsList()) {
    		resizePanel();
    	}
    }
        
	/**
	 * Sizes m_panel from one editor's size times twice the number of repeating editors, then
	 * relays out its ancestors. Example: a basic height of 20 with 3 editors gives 20 × 6 = 120
	 * pixels. List-style panels are set to 100 high.
	 */
	public void resizePanel() {
		if (m_panel != null) {
			// The basic size is taken once, from the panel at the first call, and kept until
			// poolInit.
			if (m_basicWidth == -1) {
				m_basicWidth = m_panel.getWidth();
				m_basicHeight = m_panel.getHeight();

				// Sometimes it is not initialised
				if (m_basicHeight == 0 || m_basicWidth == 0) {
					// A panel not yet laid out reports zero, so a plain text field's preferred
					// size is used instead.
					JTextField text = new JTextField();
					m_basicWidth = text.getPreferredSize().width;
					m_basicHeight = text.getPreferredSize().height;
				}
			}
			int count = m_repeating == null ? 0 : m_repeating.size() * 2;

			// scale width and height
			int width = m_basicWidth * 1;
			int height = m_basicHeight * count;
			if (m_field.doesRepeatAsList()) {
				height = 100;
			}
			
			// probably empty...
			if (width < 20) {
				// A width below 20 pixels is raised to 300.
				width = 300;
			}
			Dimension newDim = new Dimension(width, height);
			m_panel.setMinimumSize(newDim);
			m_panel.setPreferredSize(newDim);
			Component p = m_panel.getParent();
			
			// Starts at the panel's parent and climbs while a further parent exists, revalidating
			// each JPanel reached. It stops at the first DefectDetail after calling fixUpSize on
			// it.
			while (p != null && p.getParent() != null) {
				if (p instanceof DefectDetail) {
					((DefectDetail)p).fixUpSize();

					// stop here
					break;
				}
				p = p.getParent();
				if (p instanceof JPanel) {
					((JPanel)p).revalidate();
					((JPanel)p).repaint();
				}
			}
		}

	}

    /**
     * Empties one editor: text cleared, box unchecked, or combo set to its first item.
     */
    private void resetComponent(JComponent comp) {
    	if (comp instanceof JTextComponent) {
    		((JTextComponent)comp).setText("");
    	} else if (comp instanceof JPanel) {
    		// Inside a wrapper panel, only the first text component is cleared.
    		for (Component c : ((JPanel)comp).getComponents()) {
    			if (c instanceof JTextComponent) {
    				resetComponent((JComponent)c);
    				break;
    			}
    		}
    	} else if (comp instanceof JCheckBox) {
    		((JCheckBox)comp).setSelected(false);
    	} else if (comp instanceof JComboBox) {
    		JComboBox box = (JComboBox)comp;
    		// do not have it make lots of ItemChanged events,
    		// so remove all listeners
    		ActionListener[] allActionListeners = box.getActionListeners();
    		// Listeners are removed so that selecting index 0 reports no change, then re-added in
    		// their original order.
    		for (ActionListener l : allActionListeners) {
    			box.removeActionListener(l);
    		}
    		if (box.getItemCount() > 0) {
    			box.setSelectedIndex(0);
    		}
    		// and put them back
    		for (ActionListener l : allActionListeners) {
    			box.addActionListener(l);
    		}
    	}
    }
    
    /**
     * Button to retrieve a file from the server.
     */
    class ExtractFileButton extends JButton {

    	public ExtractFileButton(PhDTFrame frame, JComponent comp) {
    		super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Extract_file"));
    		// The action reads the server-side name from comp when pressed.
    		setAction(new ExtractAction(frame, comp));
    		setToolTipText("Extract file to disk");
    	}
    }
   
    /**
     * The action that looks for a file to write out
     */
    class ExtractAction extends AbstractAction {
    	JComponent m_comp;
    	PhDTFrame m_main;

    	public ExtractAction(PhDTFrame frame, JComponent comp) {
    		m_main = frame;
    		m_comp = comp;
    		putValue(Action.SMALL_ICON, PhDTUtil.createToolBarIcon("OpenDoc.gif") );
    		// Each new action reloads the shared start directory from the frame's saved property,
    		// falling back to the user's home folder.
    		s_lastDir = m_main.getProperty("_LAST_BROWSE_DIR");
    		
    		if (s_lastDir == null || s_lastDir.length() == 0) {
    			s_lastDir = System.getProperty("user.home");
    		}
    	}

    	public void actionPerformed( ActionEvent e ) {
    		// need to be able to write to the specified dir
    		JFileChooser findFile = new JFileChooser(s_lastDir);
    		// Only a directory is chosen; the file name comes from the name held in comp.
    		findFile.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    		int returnVal = findFile.showOpenDialog(m_main);
    		if( returnVal == JFileChooser.APPROVE_OPTION ) {
    			try {
    				String name = findFile.getSelectedFile().getCanonicalPath();
    				if (name == null) {
    					return;
    				}
    				// The full selected name goes to the server, and its last part names the file
    				// on disk. Example: with separator "/", "/data/report.txt" keeps
    				// "/report.txt", separator included.
    				String allNames = m_main.getUtils().getSelectedValueFromComponent(m_comp);
    				String lastBitOfFileName = allNames;
    				if (lastBitOfFileName.lastIndexOf(System.getProperty("file.separator")) >= 0) {
    					lastBitOfFileName = allNames.substring(allNames.lastIndexOf(System.getProperty("file.separator")));
    				}
    				String zippedName = lastBitOfFileName;
    				FileOutputStream fos = null;
    				boolean tempFile = true;
				
    				// Names ending in .zip, .gz or .bz2 are written under that name. Any other
    				// name is downloaded into a temporary zip named from the directory path's
    				// hash, then unpacked.
    				if (allNames.matches(".*\\.(zip|gz|bz2)$")) {
    					tempFile = false;
    				} else {
    					zippedName = "tempzip" + name.hashCode() + ".zip";
    				}
    				fos = new FileOutputStream(name + System.getProperty("file.separator") + zippedName);
				
    				StringBuffer buff = new StringBuffer();
    				// A positive defect id is needed; without a DefectDetail, nothing is
    				// requested.
    				int defectId = m_defectDetailPanel == null ? -1 : m_defectDetailPanel.getDefectId();
    				if (defectId > 0) {
    					// The request is "GET,FILE,defect,field,name", and each reply line is read
    					// for the same transaction id.
    					long txId = m_main.sendToServer("GET,FILE," + defectId + "," + getField().getId() + "," + allNames);
    					String s = m_main.readFromServer(txId);
					
    					// suck out data and save
    					if (s.startsWith("START")) {
    						// A leading START line is skipped. The next line is a header whose
    						// first comma field is read as a number and whose second begins the
    						// chunk.
    						s = m_main.readFromServer(txId);
    					}
    					Scanner inScanner = new Scanner(s).useDelimiter(",");
    					int length = inScanner.nextInt();
    					String defaultName = inScanner.next();
					
    					buff.append(defaultName);

    					// Lines are gathered until one starts with -1, and that chunk is
    					// Base64-decoded and written. A line starting with -2 ends the transfer,
    					// and any other line opens the next chunk with its second comma field.
    					while (!s.startsWith("-2")) {
    						while (!s.startsWith("-1")) {
    							s = m_main.readFromServer(txId);

    							if (s.length() > 0) {
    								if (!s.startsWith("-1")) {
    									buff.append(s);
    									buff.append("\n");
    								}
    							}
    						}
						
    						if (buff.length() > 0) {
    							byte[] res = Base64.decode(buff.toString());
    							if (res == null) {
    								// bad decode?!
    								PhTrace.trace("got null res: " + buff.toString());
    							} else {
    								fos.write(res);
    							}
    						}
						
    						buff.setLength(0);
    						s = m_main.readFromServer(txId);
						
    						if (s != null && !s.startsWith("-1") && !s.startsWith("-2")) {
    							inScanner = new Scanner(s).useDelimiter(",");
    							length = inScanner.nextInt();
    							buff.append(inScanner.next());
    							buff.append("\n");
    						}
    					}

    					// Closing first ensures every written byte is on disk before the zip is
    					// read back.
    					fos.close();
    					if (tempFile) {
    						fos = new FileOutputStream(name + System.getProperty("file.separator") + lastBitOfFileName);
    						ZipInputStream myZIS = 
    								new ZipInputStream(new BufferedInputStream(new FileInputStream(name + System.getProperty("file.separator") + zippedName)));
    						// Only the first zip entry is unpacked, into the file named by the
    						// last part of the server name.
    						myZIS.getNextEntry();
						
    						// output the data
    						int BUFFER_SIZE = 2048;
    						byte data[] = new byte[BUFFER_SIZE];
    						BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER_SIZE);
    						int count;

    						while ((count = myZIS.read(data, 0, BUFFER_SIZE)) != -1) {
    							dest.write(data, 0, count);
    						}

    						dest.flush();
    						dest.close();
    						myZIS.close();
    						// The temporary zip is deleted once unpacked.
    						if (tempFile) {
    							File deleteMe = new File(name + System.getProperty("file.separator") + zippedName);
    							deleteMe.delete();
    						}
    					}
    				}
    			} catch (IOException ioe) {
    				// extraction abandoned
    			} catch (InputMismatchException ime) {
    				// unexpected server reply, extraction abandoned
    			}
    		}
    	}
    }


	/**
	 * Remove and extract become usable only while a list entry is selected; for non-list fields
	 * this returns at once.
	 */
	public void valueChanged(ListSelectionEvent e) {
		if (m_repeatingList == null) {
			return;
		}
		if (m_removeOne != null) {
			m_removeOne.setEnabled(m_repeatingList.getSelectedIndex() >= 0);
		}
		if (m_extractFile != null) {
			m_extractFile.setEnabled(m_repeatingList.getSelectedIndex() >= 0);
		}
	}
}
