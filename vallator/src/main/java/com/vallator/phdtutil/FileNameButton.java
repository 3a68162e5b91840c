/*
 * A Swing button that runs a FileNameAction, built from the given frame and component, when
 * pressed.
 */
package com.vallator.phdtutil;

import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;

class FileNameButton
   extends JButton
{
   public FileNameButton (PhDTFrame frame, JComponent comp)
   {
      super (ResourceBundle.getBundle ("com/vallator/phdtutil/TextResources").
             getString ("File_name"));

      setAction (new FileNameAction (frame, comp));
      // Set after setAction, which copies the action's tooltip, so this text wins.
      setToolTipText ("Select file to attach to defect");
   }
}
