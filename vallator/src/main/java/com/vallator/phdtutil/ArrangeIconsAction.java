/*
 * Action that lines up every iconified internal frame of the desktop in one row along its bottom
 * edge, left to right and one pixel apart. Frames that are not iconified are not moved.
 */
package com.vallator.phdtutil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

public class ArrangeIconsAction extends AbstractAction {

    public ArrangeIconsAction(JDesktopPane desktop) {
        super("Arrange Icons");
        m_desktop = desktop;
    }

    public void actionPerformed(ActionEvent e) {

        int offset = 1;
        int w = -1;
        int h = -1;

        if (m_desktop != null) {
            int x = 0;
            int y = m_desktop.getHeight();

            // Line the icons up left to right along the bottom of the desktop
            for (JInternalFrame frame : m_desktop.getAllFrames()) {
                if (frame.isIcon()) {
                    JInternalFrame.JDesktopIcon iconifiedFrame = frame.getDesktopIcon();

                    // The size of the first icon met is used for every icon, so y is set only
                    // once, one pixel above the bottom edge. For example, a desktop height of 600
                    // and an icon height of 30 give y = 569.
                    if (w == -1) {
                        w = iconifiedFrame.getWidth();
                        h = iconifiedFrame.getHeight();
                        y = y - h - 1;
                    }
                    iconifiedFrame.setLocation(x, y);
                    x = x + w + offset;
                }
            }
        }
    }
    JDesktopPane m_desktop;
}
