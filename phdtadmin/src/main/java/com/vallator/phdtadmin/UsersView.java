/*
 * Shows the users currently logged on to the server in an internal window, with buttons to force
 * the selected user off, reload the list or close the window. The constructor builds the centre
 * table first, then the bottom buttons and the top label. updateCenter sends "LIST,LOGGEDONUSERS"
 * through the main frame, skips the first reply line, and parses "id,name,address" lines into the
 * table model until an exact "END". The logoff action sends "FORCELOGOFF,<id>" for the selected
 * row, reads replies until one starts with "END", then reloads the list.
 */
package com.vallator.phdtadmin;

import com.vallator.phdtutil.PhDTFrame;
import com.vallator.phdtutil.PhDTInternalFrame;
import com.vallator.phdtutil.PhDTUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Scanner;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

class UsersView extends PhDTInternalFrame
{
  static final int xOffset = 30;
  static final int yOffset = 30;
  
  PhDTFrame m_main;
  JTable m_userList;
  UsersTableModel m_userTableModel;
 
  public UsersView(PhDTFrame main)
  {
    super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Users"), true, true, true, true);
    m_main = main;
    setLayout(new BorderLayout());
    setFrameIcon(PhDTUtil.createImageIcon("Resources/images/32x32/Users.gif",
                                             ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Users_view")));
    setName("USERS_VIEW");
    
    // Creates the model and fills it from the server; the refresh and logoff buttons added
    // afterwards reload this same model through updateCenter.
    initCenter(-1);
    initBottom();
    initTop();
      
  }
  
  public PhDTFrame getMain()
  {
    return m_main;
  }
  
  /**
   * Reads the id from model column 2, which getValueAt serves even though only two columns are
   * shown. No sorter is set, so the selected view row is also the model row. Returns -1 when
   * nothing is selected or the cell is not an Integer.
   */
  public int getSelectedUserId()
  {
    if ((m_userList != null) && (m_userList.getSelectedRow() >= 0))
    {
      Object o = m_userTableModel.getValueAt(m_userList.getSelectedRow(), 2);
      if (o instanceof Integer)    
      {
        return (Integer)o;
      }
    }
    return -1;
  }

  void initCenter(int dummy)
  {
    m_userTableModel = new UsersTableModel();
    updateCenter();
    m_userList = new JTable(m_userTableModel);
    add(new JScrollPane(m_userList), BorderLayout.CENTER);
	
  }
  
  protected void updateCenter()
  {

    String in;
    // The model is emptied before the request, so the fireTableStructureChanged below also removes
    // old rows when the server returns none.
    m_userTableModel.clearUsers();
    try
    {
      long txId = m_main.sendToServer("LIST,LOGGEDONUSERS");
      /* Read the response. */
      in = m_main.readFromServer(txId);
      /* Read the first entry(if any). */
      in = m_main.readFromServer(txId);
      while (!in.equals("END"))
      {
        Scanner inScanner = new Scanner(in).useDelimiter(",");
        int id = inScanner.nextInt();
        String name = inScanner.next();
        String address = inScanner.next();
        m_userTableModel.addUserObject(new UserInfoObject(name, address, id));
        in = m_main.readFromServer(txId);
      }
      // A structure change makes the JTable rebuild both its columns and its rows from the model.
      m_userTableModel.fireTableStructureChanged();
    }
    catch (IOException ioe)
    {
      // On an I/O failure the model stays cleared and no table event is fired here.
      m_main.commsFailed(ioe);
    }
  }
  
  protected void initBottom()
  {
    JPanel bottomPanel = new JPanel();
    
    JButton logoffButton = new JButton(new LogoffUserAction(this));
    bottomPanel.add(logoffButton);
    
    JButton refreshButton = new JButton(new AbstractAction()
    {UsersView m_view = UsersView.this;
      @Override
      public void actionPerformed(ActionEvent e)
      {
          m_view.updateCenter();
      }

        
    });
    refreshButton.setText(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Refresh"));
    bottomPanel.add(refreshButton);
    
    // Closes the window; if the close is vetoed, the exception is dropped and the window stays
    // open.
    JButton cancelButton = new JButton(new AbstractAction()
    {
      UsersView m_view = UsersView.this;
        
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          m_view.setClosed(true);
        }
        catch (PropertyVetoException pve)
        {
          
        }
      }
      
    });
    cancelButton.setText(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Cancel"));
    bottomPanel.add(cancelButton);
    
    this.add(bottomPanel, BorderLayout.SOUTH);
  }
  
  void initTop()
  {
    JPanel topPanel = new JPanel();
   
    topPanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Logged_on_users:")));
    
    this.add(topPanel, BorderLayout.NORTH);    
  }
  
  /**
   * Shows name and address as columns 0 and 1. The user id sits in a third column that
   * getColumnCount does not report.
   */
  class UsersTableModel extends AbstractTableModel
  {
    ArrayList<UserInfoObject> m_userInfo;
    public UsersTableModel()
    {
      m_userInfo = new ArrayList<>();
    }
    
    public void clearUsers()
    {
      m_userInfo.clear();
    }
    
    public void addUserObject(UserInfoObject obj)
    {
      m_userInfo.add(obj);
    }
    
    @Override
    public String getColumnName(int column)
    {
      switch (column)
      {
        case 0: return ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Name");
        case 1: return ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("IP_Address");
      }
      return "";
    }
    
    @Override
    public int getColumnCount()
    {
      return 2;
    }

    @Override
    public int getRowCount()
    {
      return m_userInfo.size();
    }

    @Override
    public Object getValueAt(int row, int col)
    {
      // Accepts column 2 so that getSelectedUserId can read the id. Any out-of-range row or column
      // gives an empty string.
      if ((row < m_userInfo.size()) && (col < 3))
      {
        UserInfoObject obj = m_userInfo.get(row);
        
        switch (col)
        {
          case 0: return obj.m_name;
          case 1: return obj.m_address;
          case 2: return obj.m_id; 
        }
      }
      return "";
    }
    
  }
  
  class UserInfoObject
  {
    String m_name;
    String m_address;
    int m_id;
    public UserInfoObject(String name, String address, int id)
    {
      m_name = name;
      m_address = address;
      m_id = id;
    }

  }
  

 
  class LogoffUserAction extends AbstractAction
  {
    UsersView m_view;
    public LogoffUserAction(UsersView view)
    {
      super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Logoff"));
      m_view = view;
    }
    
    public void actionPerformed(ActionEvent e)
    {
      int id = m_view.getSelectedUserId();
      // With no selection, no request is sent, but the list is still reloaded below.
      if (id >= 0)
      {
        /* Issue LOGOFF command */
        try
        {
          long txId = m_view.getMain().sendToServer("FORCELOGOFF," + id);
          String in;
          /* Read the response. */
          in = m_view.getMain().readFromServer(txId);
          // Unlike the list loop, this matches any reply starting with "END", and it discards all
          // replies.
          while (!in.startsWith("END"))
          {
            /* Ignore responses. */
            in = m_view.getMain().readFromServer(txId);
          }
        }
        catch(IOException ioe)
        {
          
        }
      }
      // Runs after the loop ends or after an IOException is caught, so the table always shows the
      // server's current list.
      m_view.updateCenter();
    }

    
  }
  
}
