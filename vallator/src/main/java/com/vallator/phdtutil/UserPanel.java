/*
 * A Swing form for creating or editing one user. The constructor fills text fields, a group combo
 * and an active checkbox from a UserObject, or from defaults when it is null, and loads the group
 * list from the server through a LIST,GROUPS exchange. Edits to the three text fields and the
 * checkbox notify the owning EditItems frame. saveChanges checks the name, its uniqueness and the
 * email address, then sends one CREATE,USER line and waits for the server's result. The save,
 * delete and cancel actions are built around this panel in the constructor.
 */
package com.vallator.phdtutil;

import java.awt.BorderLayout;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Scanner;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public class UserPanel extends EditPanel {
	
    GroupObject m_obj;
    PhDTFrame m_main;
    JPanel m_infoPanel;
	EditItems m_internalFrame;	

	JTextField m_name;
	JTextField m_description;
	JComboBox m_group;
	JCheckBox m_active;
	JTextField m_emailAddress;
	
    /**
     * Groups in the order the server listed them; the combo sorts its names, so a combo index is
     * not an index into this list, and groupId matches by name instead.
     */
    ArrayList<GroupObject> m_types;
        
    /**
     * Stays -1 when no UserObject was given, and that -1 is sent as the id in the CREATE,USER
     * line.
     */
    int m_userId;
    
    public UserPanel(EditItems internalFrame, JPanel panel, UserObject obj, PhDTFrame main) {
        m_main = main;
        m_infoPanel = panel;
		m_internalFrame = internalFrame;			
        Action save = new SaveUserAction(m_infoPanel, main, this, m_internalFrame);
        Action delete = new DeleteUserAction(m_infoPanel, main, this);
        Action cancel = new CancelUserAction(m_infoPanel, this, m_internalFrame);
        
        init(save, delete, cancel);
        
        m_userId = -1;
        if (obj != null) {
        	m_userId = obj.getId();
        }

        ResourceBundle bundle = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources");

        add(new JLabel(bundle.getString("Edit_User")), BorderLayout.NORTH);
        
        JPanel p = new JPanel();
        SpringLayout layout = new SpringLayout();
        p.setLayout(layout);
        
        p.add(new JLabel(bundle.getString("Name")));
        String name = "";
        // The literal text "null" is treated like a missing value, so such a field opens blank
        // rather than showing that word.
        if (null != obj && obj.getUserName() != null && !obj.getUserName().equals("null")) {
            name = obj.getUserName();
        }
        m_name = new JTextField(name);
        m_name.getDocument().addDocumentListener(m_internalFrame);
        p.add(m_name);
        
        p.add(new JLabel(bundle.getString("Description")));
        String desc = "";
        if (null != obj && obj.getDescription() != null && !obj.getDescription().equals("null")) {
                desc = obj.getDescription();
        }
        m_description = new JTextField(desc);  
        m_description.getDocument().addDocumentListener(m_internalFrame);
        p.add(m_description);

        p.add(new JLabel(bundle.getString("Email_address")));
        String addr = "";
        if (null != obj && obj.getEmailAddress() != null && !obj.getEmailAddress().equals("null")) {
                addr = obj.getEmailAddress();
        }
        m_emailAddress = new JTextField(addr);  
        m_emailAddress.getDocument().addDocumentListener(m_internalFrame);
        p.add(m_emailAddress);
        
        m_types = new ArrayList<GroupObject>();
        String typeStr;
        // Replies are read by transaction number: lines before START are skipped, and each line up
        // to END is parsed as id, name, editUsers, editGroups. For example, "3,Staff,true,false"
        // becomes GroupObject(3, "Staff", true, false). On an IOException, the groups read so far
        // are kept and the catch block does nothing more, so the combo may be empty.
        try {
            long txNum = m_main.sendToServer("LIST,GROUPS");          
            typeStr = m_main.readFromServer(txNum);
            while (!typeStr.startsWith("START")) {
                typeStr = m_main.readFromServer(txNum);
            }
            typeStr = m_main.readFromServer(txNum);
            while (!typeStr.startsWith("END")) {
              	Scanner inScanner = new Scanner(typeStr).useDelimiter(",");
            	int id = inScanner.nextInt();
            	String type = (PhDTUtil.extractAfterTransmission(inScanner.next()));
            	boolean editUsers = inScanner.nextBoolean();
            	boolean editGroups = inScanner.nextBoolean();
                m_types.add(new GroupObject(id, type, editUsers, editGroups));
                typeStr = m_main.readFromServer(txNum);
            }
        } catch (java.io.IOException x) {
        }
        
        p.add(new JLabel(bundle.getString("Group")));

        m_group = new SortedComboBox();
        for (GroupObject groupObj : m_types) {
        	m_group.addItem(groupObj.getGroupName());
        	// An existing user's group is selected by name, once its name has been added.
        	if (obj != null && obj.getGroupId() == groupObj.getId()) {
        		m_group.setSelectedItem(groupObj.getGroupName());
        	}
        }
        if (obj == null && m_group.getItemCount() > 0) {
            m_group.setSelectedItem(0);
        }
        p.add(m_group);

         
        p.add(new JLabel(bundle.getString("Active")));
        m_active = new JCheckBox();
        m_active.addActionListener(m_internalFrame);
        if (obj != null) {
            m_active.setSelected(obj.isActive());
        } else {
            m_active.setSelected(true);
        }
        p.add(m_active);
               
        // The 5 rows by 2 columns match the five label and field pairs added above.
        SpringUtilities.makeCompactGrid(p, 5, 2, 6, 6, 6, 6, false);
        add(p, BorderLayout.CENTER);
    }
    
    public int getId() {
    	return m_userId;
    }

    public String getUserName() {
    	return m_name.getText();
    }
        
    public String getDescription() {
        return m_description.getText();
    }
    
    /**
     * This is the position in the sorted combo, not a group id, and it is -1 when nothing is
     * selected; saveChanges passes it through groupId.
     */
    public int getGroup() {
        return m_group.getSelectedIndex();
    }
    
    public boolean getActive() {
    	return m_active.isSelected();
    }
    
    public int groupId(int index) {
    	// the combo shows the groups sorted by name: the group is the one of the name shown
    	for (GroupObject groupObj : m_types) {
    		// The first group whose name equals the shown item wins. An index with no matching
    		// name, such as -1, falls through to return -1.
    		if (groupObj.getGroupName().equals(m_group.getItemAt(index))) {
    			return groupObj.getId();
    		}
    	}
    	return -1;
    }

    public String getEmailAddress() {
    	return m_emailAddress.getText();
    }

    public EditItems getInternalFrame() {
        return m_internalFrame;
    }

    @Override
    public boolean saveChanges() {
    	// A name made only of spaces counts as blank.
    	if (getUserName() == null || getUserName().trim().length() == 0) {
            JOptionPane.showMessageDialog(m_main, 
                   ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Name_cannot_be_blank!"),
                   ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"),
                   JOptionPane.WARNING_MESSAGE);
    		return false;
    	}
    	
    	ArrayList<UserObject> users = m_main.getUtils().getUserObjects(m_main);
    	for (UserObject obj : users) {
    		// The comparison is exact and case-sensitive. The user's own id is skipped, so saving
    		// an existing user with the same name passes; a new user with id -1 is checked against
    		// every listed user.
    		if (getId() != obj.getId() && obj.getUserName().equals(getUserName())) {
                JOptionPane.showMessageDialog(m_main, 
                                MessageFormat.format(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
                                                .getString("User_names_must_be_unique.\nUser_called_{0}_already_exists"), getUserName()),
                                ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"),
                                JOptionPane.WARNING_MESSAGE);
	    		return false;
    		}
    	}
    	
    	if (!PhDTUtil.validEmailAddress(getEmailAddress())) {
			int opt = JOptionPane.showConfirmDialog(m_main, MessageFormat.format("Email address contains a value which is not a valid email address\n{0}\nDo you want to save it anyway?", getEmailAddress()), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"),
			   		JOptionPane.YES_NO_OPTION);
			// An invalid address is only a warning: only an explicit No stops the save, and any
			// other answer goes on to send it.
			if (opt == JOptionPane.NO_OPTION) {
				return false;
			}
    	}
        
        // The fields are sent in this order, and each free-text value goes through
        // prepareForTransmission. For example, id 7, group id 3 and active true end the line
        // "CREATE,USER,7,…,3,…,true".
        StringBuffer s = new StringBuffer("CREATE,USER,");
        s.append(getId()).append(",");
        s.append(PhDTUtil.prepareForTransmission(getUserName())).append(",");
        s.append(PhDTUtil.prepareForTransmission(getDescription())).append(",");
        s.append(groupId(getGroup())).append(",");
        s.append(PhDTUtil.prepareForTransmission(getEmailAddress())).append(",");
        s.append(getActive());
        try {
        	long txNum = m_main.sendToServer(s.toString());
        	// A send that fails is reported through commsFailed, and false tells the caller
        	// nothing was saved.
        	m_main.gobbleResult(txNum);
        } catch (IOException ex) {
        	m_main.commsFailed(ex);
        	return false;
        }
        return true;
    }

}
