package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

/**
 * An action to iconify all windows on the DesktopPane
 */
public class IconifyAction
  extends AbstractAction {
  /**
   * The JDesktopPane that contains the windows that we need to iconify.
   */
  JDesktopPane m_desktop;

  /**
   * Construct an action to iconify windows in a JDesktopPane.
   * @param desktop The {@link javax.swing.JDesktopPane} to iconify
   */
  public IconifyAction(JDesktopPane desktop) {
      // The label is read from the resource bundle at construction; a missing bundle or key throws
      // MissingResourceException here.
      super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Iconify_All"));

      m_desktop = desktop;
  }

  /**
   * Iconify all windows within the JDesktopPane
   * @param e The ActionEvent which caused this to get triggered
   */
  public void actionPerformed(ActionEvent e) {
      // Without a desktop the action does nothing.
      if (m_desktop != null) {
        for (JInternalFrame frame : m_desktop.getAllFrames()) {
            // Frames that are already icons or cannot be iconified are skipped.
            if (!frame.isIcon() && frame.isIconifiable()) {
	            try {
	                // A veto is ignored so that the remaining frames still get iconified.
	                frame.setIcon(true);
              } catch (PropertyVetoException ex) {}
            }
        }
      }
  }
}
