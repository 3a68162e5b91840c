/*
 * Times record retrieval. It asks for a number of rounds, and each round runs the All filter plus
 * one Type= filter per description from field list 3 through a SummaryView, summing the counts
 * that testFilter returns. The elapsed wall time is then reported as total seconds, milliseconds
 * per record and records per second.
 */
package com.vallator.phdtadmin;

import com.vallator.phdtutil.CustomDialog;
import com.vallator.phdtutil.FieldListObject;
import com.vallator.phdtutil.PhDTFrame;
import com.vallator.phdtutil.SummaryView;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

class TestQueryDefectsAction extends AbstractAction {
    PhDTFrame m_main;

    public TestQueryDefectsAction(PhDTFrame main) {
        super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Test_Query"));
        m_main = main;
    }

    public void actionPerformed(ActionEvent e) {
        int count = 0;

        CustomDialog dialog = new CustomDialog(m_main, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Number_to_create"),
            ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Number_to_create"));
        dialog.setVisible(true);

        // When there is no validated text, the action ends before any view opens.
        if (dialog.getValidatedText() == null) {
            return;
        }

        // Text that is not an integer leaves 10 rounds; zero or a negative number runs no rounds.
        count = 10;

        try {
            count = Integer.parseInt(dialog.getValidatedText());
        } catch (NumberFormatException nfe) {}

        SummaryView v = new SummaryView(m_main, true);
        v.setVisible(true);

        int c = 0;

        ArrayList < String > defectTypes = new ArrayList < String > ();

        // If reading the field list fails, each round runs only the All filter.
        try {

            Iterator < FieldListObject > i = m_main.getUtils().getFieldListObjects(m_main, 3)
                                                  .iterator();

            while (i.hasNext()) {

                FieldListObject o = i.next();
                defectTypes.add(o.getDescription());
            }
        } catch (Exception ex) {}

        int defectCount = 0;
        Date startTime = new Date();

        for (c = 0; c < count; c++) {

            // An exception abandons the rest of that round's filters but not the later rounds.
            try {
                defectCount += v.testFilter(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("All"));

                for (String type : defectTypes) {
                    defectCount += v.testFilter(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Type=") + type);
                }

            } catch (Exception ex) {}
        }

        Date endTime = new Date();

        long startMillis = startTime.getTime();
        long endMillis = endTime.getTime();
        long difference = endMillis - startMillis;
        // Integer division truncates: 5000 ms with 2000 records gives 5 s, 2 ms per record and 500
        // per second.
        long diffSec = difference / 1000;
        // guard against no defects retrieved or sub-millisecond averages
        long avMsec = defectCount > 0 ? difference / defectCount : 0;
        // When the average rounds down to 0, the rate is computed directly: 20000 records in 5000
        // ms give 4000 per second. Math.max guards against an elapsed time of 0 ms.
        long perSec = avMsec > 0 ? 1000 / avMsec : (defectCount * 1000L) / Math.max(difference, 1);

        JOptionPane.showMessageDialog(m_main,
            MessageFormat.format(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Elapsed_time_to_retrieve_{0}_defects_=_{1}_sec_which_is_{2}_msec_per_defect_retrieved,_or_{3}_defects_per_second"),
                new Integer(defectCount), new Long(diffSec), new Long(avMsec), new Long(perSec)),
            ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"),
            JOptionPane.INFORMATION_MESSAGE);
    }
}
