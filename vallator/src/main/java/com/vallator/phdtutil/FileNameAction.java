package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTextField;

class FileNameAction extends AbstractAction
{
   /* Displays a file browse dialog with an Open button and puts the
    * selected file's path into the associated text field or list
    */
    public FileNameAction(PhDTFrame frame, JComponent comp)
    {
       m_main = frame;
       m_comp = comp;
       putValue(Action.SMALL_ICON, PhDTUtil.createToolBarIcon("Open.gif"));
       // s_lastDir is static, so each new action resets the shared start directory from the saved
       // property.
       s_lastDir = m_main.getProperty("_LAST_BROWSE_DIR");
       // A missing or empty saved value falls back to the user's home directory.
       if ((s_lastDir == null) || (s_lastDir.length() == 0))
       {
          s_lastDir = System.getProperty("user.home");
       }
    }

    public void actionPerformed(ActionEvent e)
    {
       JFileChooser   findFile = new JFileChooser(s_lastDir);
       int returnVal = findFile.showOpenDialog(m_main);

       if (returnVal == JFileChooser.APPROVE_OPTION)
       {
          // If the canonical path cannot be resolved, the selection is silently dropped.
          try
          {
             String   name = findFile.getSelectedFile().getCanonicalPath();

             if (name != null)
             {
                // Store current browse dir and initialise last located dir
                String   dir = findFile.getSelectedFile().getParentFile().getCanonicalPath();
                m_main.setProperty("_LAST_BROWSE_DIR", dir);
                s_lastDir = dir;

                // A JList must use a RepeatingFieldModel or the cast fails. Other component types
                // get no path, but the directory is still saved.
                if (m_comp instanceof JTextField)
                {
                   ((JTextField)m_comp).setText(name);
                }
                else if (m_comp instanceof JList)
                {
                   ((RepeatingFieldModel)((JList)m_comp).getModel()).addItem(name); // assume repeating list
                }
             }
          }
          catch (IOException ioe)
          {
          }
       }
    }

    JComponent m_comp;
    PhDTFrame m_main;
    static String  s_lastDir = null; // maintains the location of the last browse file
}
