/*
 * Action that stacks every internal frame that is neither iconified nor maximized diagonally, 10
 * pixels per step. Each frame is brought to the front in turn, so the last one placed ends up on
 * top.
 */
package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

public class CascadeAction extends AbstractAction {

    public CascadeAction(JDesktopPane desktop) {
        super(ResourceBundle.getBundle(
                "com/vallator/phdtutil/TextResources").getString("Cascade"));
        m_desktop = desktop;
    }

    public void actionPerformed(ActionEvent e) {

        int x = 1;
        int y = 1;
        int offset = 0;

        if (m_desktop != null) {

            // The wrap limit comes from the desktop height, halved when the height is above 30.
            // For example, a height of 400 gives a limit of 200: after 20 frames x reaches 201, so
            // x wraps to 10 and y back to 1, and each later wrap starts a further 10 pixels to the
            // right.
            int maxX = m_desktop.getHeight();

            if (maxX > 30) {
                maxX = maxX / 2;
            }

            for (JInternalFrame frame : m_desktop.getAllFrames()) {
                if ((!frame.isIcon()) && (!frame.isMaximum())) {
                    frame.setLocation(x, y);
                    frame.toFront();

                    // Now bump the x and y to get somewhere we can

                    x = x + 10;
                    y = y + 10;

                    if (x >= maxX) {
                        offset = offset + 1;
                        x = offset * 10;
                        y = 1;
                    }
                }

            }
        }
    }
    JDesktopPane m_desktop;
}
