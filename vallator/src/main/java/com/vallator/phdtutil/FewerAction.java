/*
 * Swing action whose button text is the localized Fewer string; firing it asks the owning
 * SearchFrame to remove search criteria.
 */
package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;

public class FewerAction extends AbstractAction
{
   public FewerAction(SearchFrame frame)
   {
      super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Fewer"));
      m_frame = frame;
   }

   SearchFrame m_frame;

   public void actionPerformed(ActionEvent e)
   {
      m_frame.fewerCriteria();
   }
}
