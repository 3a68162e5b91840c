/*
 * Base Swing panel with a BorderLayout, whose init overloads place a BottomPanel built from two,
 * three or four actions in the SOUTH slot. Each init first removes any BottomPanel already there,
 * so calling init again swaps the buttons rather than stacking them. Subclasses put their own
 * content in CENTER and override saveChanges, which in the base version only traces the call.
 */
package com.vallator.phdtutil;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Action;
import javax.swing.JPanel;

// Base class for panels with save/cancel options that are
// used for common functions

public class EditPanel extends JPanel
{
   public EditPanel()
   {
      super(new BorderLayout());
   }

   public void  init(Action save, Action delete, Action cancel, Action refresh)
   {
      removeAnyExistingBottomPanel();
      add(new BottomPanel(save, delete, cancel, refresh), BorderLayout.SOUTH);
   }

   public void  init(Action save, Action delete, Action cancel)
   {
      removeAnyExistingBottomPanel();
      add(new BottomPanel(save, delete, cancel), BorderLayout.SOUTH);
   }

   public void  init(Action save, Action cancel)
   {
      removeAnyExistingBottomPanel();
      add(new BottomPanel(save, cancel), BorderLayout.SOUTH);
   }

   /**
    * Only the first BottomPanel found is removed; because every init removes before it adds, at
    * most one is ever present.
    */
   private void removeAnyExistingBottomPanel()
   {
      BottomPanel bp = null;
      for (Component c: this.getComponents())
      {
         if (c instanceof BottomPanel)
         {
            bp = (BottomPanel)c;
            break;
         }
      }

      if (bp != null)
      {
         this.remove(bp);
      }
   }

   public boolean saveChanges()
   {
      // base class implementation - only traces the call
      PhTrace.trace("Called empty SaveChanges in EditPanel");
      return true;
   }
}
