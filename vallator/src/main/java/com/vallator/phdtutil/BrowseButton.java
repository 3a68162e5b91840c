/*
 * Button wired to a BrowseAction for one component. setAction takes over the button's properties
 * from that action, and the tooltip is set afterwards so that it is kept.
 */
package com.vallator.phdtutil;

import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;

class BrowseButton extends JButton {

    public BrowseButton(PhDTFrame frame, JComponent comp) {
        super(ResourceBundle.getBundle(
                "com/vallator/phdtutil/TextResources").getString("Attach_file"));

        setAction(new BrowseAction(frame, comp));
        setToolTipText("Open browser with this link");
    }
}
