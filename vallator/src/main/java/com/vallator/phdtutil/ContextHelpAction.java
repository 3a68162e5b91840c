/*
 * Toolbar action that starts JavaHelp context-sensitive help, with a localized label, tooltip and
 * pointer icon.
 */
package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.help.CSH;
import javax.swing.AbstractAction;

class ContextHelpAction extends AbstractAction {
    CSH.DisplayHelpAfterTracking helper ;

    public ContextHelpAction(CSH.DisplayHelpAfterTracking broker) {
        super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Context_Sensitive_Help"));  //button text
        putValue(SMALL_ICON, PhDTUtil.createToolBarIcon("HelpPointer.gif")); //button icon's name
        putValue(SHORT_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Context_help"));
        helper = broker ;
    }
    
    public void actionPerformed(ActionEvent e) {
        // All the work is delegated to the helper supplied at construction, so this action holds
        // no state of its own.
        helper.actionPerformed(e) ;
    }

}
