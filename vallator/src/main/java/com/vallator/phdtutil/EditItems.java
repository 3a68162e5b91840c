/*
 * Provides an internal window for editing groups, users, defect types, fields, the message of the
 * day, options and email options. A tree lists each category with a placeholder "new" node plus
 * one node per item from m_main's utilities, kept in case-insensitive order by addSortedNode. A
 * plain click swaps an editor into the right-hand info panel once checkSaveChanges lets the user
 * save, discard or cancel pending edits. A right click offers a delete sent to the server.
 * Database change events rebuild the tree on the Swing event thread, while m_loading suppresses
 * per-node refreshes and server view updates.
 */
package com.vallator.phdtutil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class EditItems extends PhDTInternalFrame implements DatabaseChangeListener {
  /**
   * Owning main frame; it supplies the server connection, the item lists through getUtils() and
   * the database change notifications.
   */
  PhDTFrame m_main;
  
  static final int xOffset = 30, yOffset = 30;
  
  /**
   * Placeholder and category nodes are kept as fields so they can be recognised by identity in the
   * mouse handler and addSortedNode, and re-attached when loadTree clears the tree.
   */
  private JTree m_ugTree;
  private DefaultTreeModel m_ugTreeModel;
  private DefaultMutableTreeNode m_fieldsNode;
  private DefaultMutableTreeNode m_addFieldNode;
  private DefaultMutableTreeNode m_typesNode;
  private DefaultMutableTreeNode m_addTypeNode;
  private DefaultMutableTreeNode m_userNode;
  private DefaultMutableTreeNode m_groupNode;
  private DefaultMutableTreeNode m_addGroupNode;
  private DefaultMutableTreeNode m_addUserNode;
  private DefaultMutableTreeNode m_motdNode;
  private DefaultMutableTreeNode m_optionsNode;
  private DefaultMutableTreeNode m_emailOptionsNode;
  private JPanel m_infoPanel;
  private JPanel m_treePanel;
  private JSplitPane m_splitPane;
  
  /**
   * True while the tree is being built; addField and addType then skip the server "UPDATE,VIEWS"
   * request, and addSortedNode skips its model refresh.
   */
  boolean m_loading;
  
  public EditItems(PhDTFrame main) {
    super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Edit_Items"),  //$NON-NLS-1$
          true, //resizable
          true, //closable
          true, //maximizable
          true);//iconifiable
    m_main = main;
    // Set before loadTree runs, so the initial load sends no server requests and fires no
    // structure events; it is cleared once the window is assembled.
    m_loading = true;
    setFrameIcon(PhDTUtil.createImageIcon("Resources/images/32x32/EditData.gif", "Edit config view")); //$NON-NLS-1$ //$NON-NLS-2$
    setName("EDIT_STRUCTURE"); //$NON-NLS-1$

    DefaultMutableTreeNode root = 
      new DefaultMutableTreeNode(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Users&Groups")); //$NON-NLS-1$ //$NON-NLS-2$
    m_typesNode = new DefaultMutableTreeNode(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Types")); //$NON-NLS-1$ //$NON-NLS-2$
    m_addTypeNode = new DefaultMutableTreeNode(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("New_Type")); //$NON-NLS-1$ //$NON-NLS-2$
    m_fieldsNode = new DefaultMutableTreeNode(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Fields"));  //$NON-NLS-1$//$NON-NLS-2$
    m_addFieldNode =new DefaultMutableTreeNode(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("New_Field")); //$NON-NLS-1$ //$NON-NLS-2$
    m_userNode = new DefaultMutableTreeNode(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("User")); //$NON-NLS-1$ //$NON-NLS-2$
    m_groupNode= new DefaultMutableTreeNode(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Group")); //$NON-NLS-1$ //$NON-NLS-2$
    m_addUserNode = new DefaultMutableTreeNode(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("New_User")); //$NON-NLS-1$ //$NON-NLS-2$
    m_addGroupNode = new DefaultMutableTreeNode(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("New_Group")); //$NON-NLS-1$ //$NON-NLS-2$
    m_motdNode = new DefaultMutableTreeNode(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("MOTD")); //$NON-NLS-1$ //$NON-NLS-2$
    m_optionsNode = new DefaultMutableTreeNode(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Options")); //$NON-NLS-1$ //$NON-NLS-2$
    m_emailOptionsNode = new DefaultMutableTreeNode(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Email")); //$NON-NLS-1$ //$NON-NLS-2$
  
    // Each placeholder is added first, so it sits at index 0 of its category; addSortedNode skips
    // it and inserts real items after it.
    m_typesNode.add(m_addTypeNode);
    m_fieldsNode.add(m_addFieldNode);
    m_userNode.add(m_addUserNode);
    m_groupNode.add(m_addGroupNode);

    // Auto add the existing Groups
    root.add(m_groupNode);

    // Auto add the existing Users
    root.add(m_userNode);

    // Auto add the existing Types
    root.add(m_typesNode);
    
    // Auto add the existing Fields 
    root.add(m_fieldsNode);
    
    root.add(m_motdNode);
    root.add(m_optionsNode);
    root.add(m_emailOptionsNode);
    
    m_ugTree = new JTree(root);
    // Hiding the root makes the seven category nodes appear as the top level.
    m_ugTree.setRootVisible(false);
    m_ugTreeModel = (DefaultTreeModel)m_ugTree.getModel();
    DefaultTreeCellRenderer cellRenderer = new UserGroupCellRenderer();
    m_ugTree.setCellRenderer(cellRenderer);
    MouseListener ml = new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        // Null when the press is not on a node row, so clicks on empty space do nothing.
        TreePath selPath = m_ugTree.getPathForLocation(e.getX(), e.getY());
        if(selPath != null){
          DefaultMutableTreeNode node = (DefaultMutableTreeNode)selPath.getLastPathComponent();
          TreeNode parent = node.getParent();

          if(e.getButton()==MouseEvent.BUTTON3) {
            // Now check that the user hasn't selected a top level item
            if((node != m_userNode) && (node != m_groupNode) &&
               (node != m_addUserNode) && (node != m_addGroupNode)) {
              showMenu(e,node, parent);
            }
          } else if(e.getClickCount()==2) {
            // Double clicks are ignored
          } else {
            // Placeholders are tested before the parent checks because a placeholder's parent is
            // also a category node, and its String user object would fail the casts below.
            if(node == m_motdNode) {
              editMOTD(null);
            } else if(node == m_optionsNode) {
              editOptions(null);
            } else if(node == m_emailOptionsNode) {
              editEmailOptions(null);
            } else if(node == m_addUserNode) {
              editUser(null);
            } else if(node == m_addGroupNode) {
              editGroup(null);
            } else if(node == m_addFieldNode) {
              editField(null);
            } else if(node == m_addTypeNode) {
              editType(null);
            } else if(parent == m_userNode) {
              editUser((UserObject)node.getUserObject());
            } else if(parent == m_groupNode) {
              editGroup((GroupObject)node.getUserObject());
            } else if(parent == m_typesNode) {
              editType((TypeObject)node.getUserObject());
            } else if(parent == m_fieldsNode) {
              editField((FieldObject)node.getUserObject());
            }
          }
        }
      }
    };
    m_ugTree.addMouseListener(ml);
    
    // Rebuilds the skeleton just made and fills it from the server data; m_loading is still true
    // here, so no structure event is fired.
    loadTree();
    
    m_infoPanel = new JPanel(new BorderLayout());
    m_treePanel = new JPanel(new BorderLayout());

    // Matching the renderer's unselected background makes the area beside the tree rows blend with
    // the tree.
    m_treePanel.setBackground(((UserGroupCellRenderer)cellRenderer).getBackgroundNonSelectionColor());
    m_treePanel.add(m_ugTree, BorderLayout.WEST);
    
    m_splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(m_treePanel), m_infoPanel);
    // The divider starts 160 pixels from the left, giving the tree that width.
    m_splitPane.setDividerLocation(160);
    getContentPane().add(m_splitPane, BorderLayout.CENTER);
    
    m_loading = false;
    
    // Registered last, once the tree and panels exist.
    m_main.addDatabaseChangeListener(this);
  }
  
  /**
   * Each edit method first tries to clear the current editor; if the user cancels the save prompt
   * it returns and the old panel stays. A null argument, passed from a placeholder click, asks the
   * panel for a new item.
   */
  private void editGroup(GroupObject obj) {
    if(!removeAnyExistingEditPanel()) {
      return;
    }
    GroupPanel groupPanel = new GroupPanel(this, m_infoPanel, obj, m_main);
    m_infoPanel.add(new JScrollPane(groupPanel), BorderLayout.CENTER);
    m_infoPanel.revalidate();
    // The freshly shown editor starts with no pending changes as far as this window tracks them.
    m_changes = false;
  }
  
  private void editUser(UserObject obj) {
    if(!removeAnyExistingEditPanel()) {
      return;
    }
    UserPanel userPanel = new UserPanel(this, m_infoPanel, obj, m_main);
    m_infoPanel.add(new JScrollPane(userPanel), BorderLayout.CENTER);
    m_infoPanel.revalidate();
    m_changes = false;
  }
  
  private void editType(TypeObject obj) {
    if(!removeAnyExistingEditPanel()) {
      return;
    }
    TypePanel typePanel = new TypePanel(this, m_infoPanel, obj, m_main);
    m_infoPanel.add(new JScrollPane(typePanel), BorderLayout.CENTER);
    m_infoPanel.revalidate();
    m_changes = false;
  }
  
  private void editField(FieldObject obj) {
    if(!removeAnyExistingEditPanel()) {
      return;
    }
    EditFieldPanel fieldPanel = new EditFieldPanel(this, m_infoPanel, obj, m_main);
    m_infoPanel.add(new JScrollPane(fieldPanel), BorderLayout.CENTER);
    m_infoPanel.revalidate();
    m_changes = false;
  }
  
  private void editMOTD(UserObject obj) {
    if(!removeAnyExistingEditPanel()) {
      return;
    }
    MOTDPanel motdPanel = new MOTDPanel(this, m_infoPanel, m_main);
    m_infoPanel.add(new JScrollPane(motdPanel), BorderLayout.CENTER);
    m_infoPanel.revalidate();
    m_changes = false;
  }
  private void editOptions(UserObject obj) {
    if(!removeAnyExistingEditPanel()) {
      return;
    }
    OptionsPanel optionsPanel = new OptionsPanel(this, m_infoPanel, m_main);
    m_infoPanel.add(new JScrollPane(optionsPanel), BorderLayout.CENTER);
    m_infoPanel.revalidate();
    m_changes = false;
  }
  private void editEmailOptions(UserObject obj) {
    if(!removeAnyExistingEditPanel()) {
      return;
    }
    EmailOptionsPanel emailOptionsPanel = new EmailOptionsPanel(this, m_infoPanel, m_main);
    m_infoPanel.add(new JScrollPane(emailOptionsPanel), BorderLayout.CENTER);
    m_infoPanel.revalidate();
    m_changes = false;
  }
  /**
   * Searches depth-first for EditPanel components and saves each one found, returning false as
   * soon as one save fails. When a child is a Container but not an EditPanel, the result of
   * searching inside it is returned at once and later siblings are not visited.
   */
  private boolean saveChanges(Container cont) {
    Component comps[] = cont.getComponents();
    // Search the component tree for the edit panel and save it
    for(int i=0; i < comps.length; i++) {
      if(comps[i] instanceof EditPanel) {
        boolean tf = ((EditPanel)comps[i]).saveChanges();
        if(tf == false) return false;
      } else if(comps[i] instanceof Container) {
        return saveChanges((Container)comps[i]);
      }
    }
    return true;
  }
  
  public boolean saveChanges() {
    return(saveChanges(m_infoPanel));
  }
  
  /**
   * Returns true when the caller may replace the current editor. With unsaved changes, the user
   * picks Save, Discard or Cancel, and false is returned on Cancel, on closing the dialog, or when
   * saving fails.
   */
  public boolean checkSaveChanges() {
    if(unsavedChanges()) {
      int result;
      JPanel report = new JPanel();
      report.setLayout(new BorderLayout());
      report.add(new JLabel("You have unsaved changes in this window."), BorderLayout.NORTH); //$NON-NLS-1$
      report.add(new JLabel("Do you want to save changes?"), BorderLayout.SOUTH); //$NON-NLS-1$

      Object[] options = {"Save", "Discard", "Cancel"}; //$NON-NLS-3$
      result = JOptionPane.showOptionDialog(this,
                                            report,
                                            "Unsaved Changes",
                                            JOptionPane.YES_NO_OPTION,
                                            JOptionPane.WARNING_MESSAGE,
                                            null,
                                            options,
                                            options[2]);
      // showOptionDialog returns the index of the chosen option: 0 (YES_OPTION) for Save, 1
      // (NO_OPTION) for Discard, 2 (CANCEL_OPTION) for Cancel, and -1 (CLOSED_OPTION) when the
      // dialog is closed.
      if(result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION) {
        return false;
      } else if(result == JOptionPane.YES_OPTION) {
        boolean saved = saveChanges();
        // The changed flag is cleared only after a successful save, so a failed save keeps the
        // edits marked as pending.
        if(saved) setChanged(false);
        return saved;
      } else {
        // Just remove the panel
      }
    }
    // Reached on Discard or when nothing was pending; discarding clears the flag without saving.
    setChanged(false);
    return true;
  }
  
  private boolean removeAnyExistingEditPanel() {
    if(!checkSaveChanges()) {
      return false;
    }
    
    // The editors are always wrapped in a JScrollPane, so the last scroll pane in the info panel
    // is taken as the current editor.
    Component comps[] = m_infoPanel.getComponents();
    Component c = null;
    for(int i=0; i < comps.length; i++) {
      if(comps[i] instanceof JScrollPane) {
        c = comps[i];
      }
    }
    if(c != null) {
      m_infoPanel.invalidate();
      m_infoPanel.remove(c);
    }
    return true;
  }
  
  /**
   * Clears every category back to its placeholder, reloads groups, users, fields and types from
   * the utilities, then fires one structure event for the whole tree instead of one per node.
   */
  void loadTree() {
    boolean oldLoading = m_loading;
    TreePath selPath = null;
    // First remove all the current items from the tree
    if(m_ugTreeModel.getRoot() instanceof DefaultMutableTreeNode) {
      DefaultMutableTreeNode root = (DefaultMutableTreeNode)m_ugTreeModel.getRoot();
      // The selection is captured before the children are removed and re-applied at the end.
      selPath = m_ugTree.getSelectionPath();
      root.removeAllChildren();
      m_typesNode.removeAllChildren();
      m_typesNode.add(m_addTypeNode);
      m_fieldsNode.removeAllChildren();
      m_fieldsNode.add(m_addFieldNode);
      m_userNode.removeAllChildren();
      m_userNode.add(m_addUserNode);
      m_groupNode.removeAllChildren();
      m_groupNode.add(m_addGroupNode);
      // Categories are re-added in the same order the constructor uses.
      root.add(m_groupNode);
      root.add(m_userNode);
      root.add(m_typesNode);
      root.add(m_fieldsNode);
      root.add(m_motdNode);
      root.add(m_optionsNode);
      root.add(m_emailOptionsNode);
    }
    m_loading = true;                   // Suppress server updates and tree refreshes while loading
    ArrayList<GroupObject> groups = m_main.getUtils().getGroupObjects(m_main);
    for (GroupObject obj : groups) {
        addGroup(obj);
    }
    ArrayList<UserObject> users = m_main.getUtils().getUserObjects(m_main);
    for (UserObject obj : users) {
        addUser(obj);
    }
    for (FieldObject obj : m_main.getUtils().getFieldObjects(m_main, -1)) {
        addField(obj);
    }
    
    ArrayList<TypeObject> types = m_main.getUtils().getDefectTypes(m_main);
    for (TypeObject obj : types) {
        addType(obj);
    }
    // Restoring the earlier value keeps the constructor's load quiet, while a rebuild after a
    // database change refreshes the view below.
    m_loading = oldLoading;             // Reset to whether we are actually ATM doing this interactively
    if(!m_loading) {
      m_ugTreeModel.nodeStructureChanged((DefaultMutableTreeNode)m_ugTreeModel.getRoot());
    }
    if(selPath != null) {
      m_ugTree.setSelectionPath(selPath);
    }
  }
  
  public DefaultMutableTreeNode addField(FieldObject obj) {
    DefaultMutableTreeNode newFieldNode = new DefaultMutableTreeNode(obj.getFieldName());
    newFieldNode.setUserObject(obj);
    // Outside a bulk load, a new field makes the server refresh its views; the reply is consumed
    // through gobbleResult.
    if((!m_loading)) {
      // Ask the server to update its views
      try {
        long txId = m_main.sendToServer("UPDATE,VIEWS"); //$NON-NLS-1$
        m_main.gobbleResult(txId);
      } catch (IOException ioe) {
      }
    }

    return(addSortedNode(m_fieldsNode, newFieldNode));
  }
  
  public DefaultMutableTreeNode addType(TypeObject obj) {
    DefaultMutableTreeNode newTypeNode = new DefaultMutableTreeNode(obj.getTypeName());
    newTypeNode.setUserObject(obj);
    if((!m_loading)) {
      // Ask the server to update its views
      try {
        long txId = m_main.sendToServer("UPDATE,VIEWS"); //$NON-NLS-1$
        m_main.gobbleResult(txId);
      } catch (IOException ioe) {
      }
    }
    return(addSortedNode(m_typesNode, newTypeNode));
  }
  
  public DefaultMutableTreeNode addUser(UserObject obj) {
    DefaultMutableTreeNode newUserNode = new DefaultMutableTreeNode(obj.getUserName());
    newUserNode.setUserObject(obj);
    return(addSortedNode(m_userNode, newUserNode));
  }
  
  public DefaultMutableTreeNode addGroup(GroupObject obj) {
    DefaultMutableTreeNode newGroupNode = new DefaultMutableTreeNode(obj.getGroupName());
    newGroupNode.setUserObject(obj);
    return(addSortedNode(m_groupNode, newGroupNode));
  }
  
  /**
   * Searches the whole tree from the root for the node whose user object is this very instance.
   */
  void removeNode(Object obj) {
    removeNode(obj, (DefaultMutableTreeNode)m_ugTreeModel.getRoot());
  }
  
  /**
   * Depth-first; the match uses identity (==), not equals, and only the first matching node is
   * removed, through the model so the tree view is notified.
   */
  boolean removeNode(Object obj, DefaultMutableTreeNode node) {
    if(obj == node.getUserObject()) {
      m_ugTreeModel.removeNodeFromParent(node);
      return true;
    }
    Enumeration childEnum = node.children();
    while(childEnum.hasMoreElements()) {
      if(removeNode(obj,(DefaultMutableTreeNode)childEnum.nextElement())){
        return true;
      }
    }
    return false;
  }
  
  /**
   * Inserts newNode among parent's children in case-insensitive name order and returns newNode, or
   * the existing child when a String-labelled node has the same name. Example: children [New User,
   * alice, carol] and name "Bob": the placeholder is skipped (index 1), "bob" follows "alice"
   * (index 2), "bob" precedes "carol", so it is inserted at 2, giving [New User, alice, Bob,
   * carol].
   */
  DefaultMutableTreeNode addSortedNode(DefaultMutableTreeNode parent,
                             DefaultMutableTreeNode newNode) {
    boolean added = false;
    Enumeration childEnum = parent.children();
    int childIndex = 0;
    String name;
    if(newNode.getUserObject() instanceof String) {
      name = (String)newNode.getUserObject();
    } else if(newNode.getUserObject() instanceof GroupObject) {
      name = ((GroupObject)newNode.getUserObject()).getGroupName();
    } else if(newNode.getUserObject() instanceof UserObject) {
      name = ((UserObject)newNode.getUserObject()).getUserName();
    } else if(newNode.getUserObject() instanceof FieldObject) {
      name = ((FieldObject)newNode.getUserObject()).getFieldName();
    } else if(newNode.getUserObject() instanceof TypeObject) {
      name = ((TypeObject)newNode.getUserObject()).getTypeName();
    } else {
      // Any other user object sorts with an empty name, which is placed before the first real
      // item.
      name = "";
    }
    while((!added) && childEnum.hasMoreElements()) {
      DefaultMutableTreeNode child =(DefaultMutableTreeNode)childEnum.nextElement();
      // Placeholders are counted in the index but never compared, so they stay first.
      if((child == m_addGroupNode) || (child == m_addUserNode) 
          || (child == m_addTypeNode) ||(child == m_addFieldNode)) {
        childIndex++;
        continue;
      }
      Object o = child.getUserObject();
      // The user object may be a String or one of the item objects
      if(o instanceof String) {
        if(name.compareToIgnoreCase((String)o)==0) {
          return child;
        }
        if(name.compareToIgnoreCase((String)o)<0) {
          parent.insert(newNode, childIndex);
          added = true;
        }
      } else if(o instanceof GroupObject) {
        if(name.compareToIgnoreCase(((GroupObject)o).getGroupName())==0) {
          // An item with the same name is updated in place with the new object instead of being
          // added twice; the returned newNode is then not attached to the tree.
          child.setUserObject(newNode.getUserObject());
          added = true;
        }
        if(name.compareToIgnoreCase(((GroupObject)o).getGroupName())<0) {
          parent.insert(newNode, childIndex);
          added = true;
        }
      } else if(o instanceof UserObject) {
        if(name.compareToIgnoreCase(((UserObject)o).getUserName())==0) {
          child.setUserObject(newNode.getUserObject());
          added = true;
        }
        if(name.compareToIgnoreCase(((UserObject)o).getUserName())<0) {
          parent.insert(newNode, childIndex);
          added = true;
        }
      } else if(o instanceof FieldObject) {
        if(name.compareToIgnoreCase(((FieldObject)o).getFieldName())==0) {
          child.setUserObject(newNode.getUserObject());
          added = true;
        }
        if(name.compareToIgnoreCase(((FieldObject)o).getFieldName())<0) {
          parent.insert(newNode, childIndex);
          added = true;
        }
      } else if(o instanceof TypeObject) {
        if(name.compareToIgnoreCase(((TypeObject)o).getTypeName())==0) {
          child.setUserObject(newNode.getUserObject());
          added = true;
        }
        if(name.compareToIgnoreCase(((TypeObject)o).getTypeName())<0) {
          parent.insert(newNode, childIndex);
          added = true;
        }
      }
      childIndex++;
    }
    // No child sorted after the name, so the node goes at the end.
    if(!added) {
      parent.add(newNode);
    }
    if(!m_loading) {
      m_ugTreeModel.nodeStructureChanged(parent);
    }
    return newNode;
  }
  
  /**
   * Delete is offered for users whose id is not 1, groups whose id is above 1 and fields whose id
   * is above 8; types and String-labelled nodes always get it. Example: a field with id 8 gets no
   * menu item, one with id 9 does. The popup is shown even when empty.
   */
  void showMenu(MouseEvent e, DefaultMutableTreeNode node, TreeNode parent) {
    JPopupMenu popup = new JPopupMenu(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Options")); //$NON-NLS-1$ //$NON-NLS-2$
    Action deleteAction = new DeleteSomethingAction(node.getUserObject());
    Object obj = node.getUserObject();
    boolean deleteAllowed = true;
    if(obj instanceof UserObject) {
      UserObject uobj = (UserObject)obj;
      deleteAllowed = uobj.getId() != 1;
    } else if(obj instanceof GroupObject) {
      GroupObject gobj = (GroupObject)obj;
      deleteAllowed = (gobj.getId() > 1);
    } else if(obj instanceof FieldObject) {
      FieldObject fobj = (FieldObject)obj;
      deleteAllowed = (fobj.getId() > 8);
    }
    if(deleteAllowed) {
      popup.add(new JMenuItem(deleteAction));
    }
    popup.show((Component)e.getSource(), e.getX(), e.getY());
  }
  
  class DeleteSomethingAction extends AbstractAction {
      Object m_obj;
    
    public DeleteSomethingAction(Object obj) {
      super();
      m_obj = obj;
      String name = ""; //$NON-NLS-1$
      if(obj instanceof UserObject) {
        name = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("User"); //$NON-NLS-1$ //$NON-NLS-2$
      } else if(obj instanceof GroupObject) {
        name = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Group");  //$NON-NLS-1$//$NON-NLS-2$
      }
      // The label adds "User" or "Group" to the delete text; other objects get no suffix.
      putValue(Action.NAME, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Delete_") + name); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    public void actionPerformed(ActionEvent e) {
      // Send message to server
      String type = "NONE";
      int id = -1;
      if(m_obj instanceof UserObject) {
        type = "USER";
        id = ((UserObject)m_obj).getId();
      } else if(m_obj instanceof GroupObject) {
        type = "GROUP";
        id = ((GroupObject)m_obj).getId();
      } else if(m_obj instanceof FieldObject) {
        type = "FIELD";
        id = ((FieldObject)m_obj).getId();
      } else if(m_obj instanceof TypeObject) {
        type = "DEFECTTYPE";
        id = ((TypeObject)m_obj).getId();
      }
      try {
        long txId = m_main.sendToServer("DELETE," + type + "," + id); //$NON-NLS-1$ //$NON-NLS-2$
        // Get the response
        String str = m_main.readFromServer(txId);
        // Lines are read until a START marker; an END seen before it ends the action without
        // changing the tree.
        while(!str.startsWith("START")) { //$NON-NLS-1$
          // a folder has nothing to delete: the server answers with no START
          if(str.startsWith("END")) return;
          str = m_main.readFromServer(txId);
        }
        str = m_main.readFromServer(txId);
        // The body of the reply is drained up to END before the node is removed, so only a
        // completed reply removes it.
        while(!str.startsWith("END")) { //$NON-NLS-1$
          str = m_main.readFromServer(txId);
        }
        removeNode(m_obj);
      } catch (IOException ioe) {
      }
    }
    
  }
  class NotifyChange implements Runnable {
    DatabaseChangeEvent m_e;
    PhDTFrame m_main;
    
    public NotifyChange(PhDTFrame main, DatabaseChangeEvent e) {
      m_e = e;
      m_main = main;
    }
    /**
     * Exceptions are traced here, so a failed reload does not propagate out of the event-queue
     * task.
     */
    public void run() {
      // Pass the change on to the utilities, then rebuild the tree
      try {
        m_main.getUtils().databaseChanged(m_e);
        loadTree();
      } catch(Exception e) {
        PhTrace.trace("ERROR FROM loadtree");
        PhTrace.trace(e);
      }
    }
    
  }
  /**
   * The reload is queued with invokeLater so the utilities update and tree model changes run on
   * the Swing event dispatch thread, whatever thread delivers the event.
   */
  public void databaseChanged(DatabaseChangeEvent e) {
    Runnable doLoadTree = new NotifyChange(m_main, e);
    SwingUtilities.invokeLater(doLoadTree);
  }

}
