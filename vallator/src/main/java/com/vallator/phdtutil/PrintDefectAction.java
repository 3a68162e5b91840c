/*
 * Swing action labelled from the TextResources bundle's Print entry that prints a DefectDetail
 * view.
 */
package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;

/**
 * Print the defect
 */
class PrintDefectAction extends AbstractAction {

  ArrayList<FieldDisplayObject> m_fields;
  DefectDetail m_newDefectFrame;
  PhDTFrame m_main;

  public PrintDefectAction(DefectDetail newDefectFrame, PhDTFrame main,  ArrayList<FieldDisplayObject> fields) {
    super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Print"));

    m_main = main;
    m_fields = fields;
    m_newDefectFrame = newDefectFrame;
  }

  /**
   * startPrinting and stopPrinting are called on the detail frame in that order around the print
   * call, with its getPrintable result as the content.
   */
  public void actionPerformed(ActionEvent e) {
    m_newDefectFrame.startPrinting();
    PrintUtilities.printComponent(m_newDefectFrame.getPrintable());
    m_newDefectFrame.stopPrinting();
  }
}
