/*
 * Previews a Printable as a column of page images and prints it on request. The constructor builds
 * a toolbar with a print button and a zoom box, renders the pages at 25 % and shows the window.
 * showPages renders every page at full size into a bitmap and adds a scaled copy as a label; the
 * zoom box calls it again with the chosen percentage. Preview and printing share m_pageFormat, so
 * both lay out pages alike.
 */
package com.vallator.phdtutil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/**
 * A window that shows the pages of a Printable and can print them. It shows itself when made.
 */
public class PrintPreview extends JFrame {
    Printable m_target;
    JPanel m_pages = new JPanel();
    /**
     * The printer's default page, used both to size the preview images and for the print job.
     */
    PageFormat m_pageFormat = PrinterJob.getPrinterJob().defaultPage();

    public PrintPreview(Printable target, String title) {
        super(title);
        m_target = target;
        setSize(600, 400);
        JToolBar toolBar = new JToolBar();
        JButton print = new JButton(java.util.ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Print"));
        print.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                PrinterJob job = PrinterJob.getPrinterJob();
                job.setPrintable(m_target, m_pageFormat);
                try {
                    // A cancelled dialog returns false and nothing is printed.
                    if (job.printDialog())
                        job.print();
                } catch (PrinterException ex) {
                    PhTrace.trace(ex);
                }
            }
        });
        toolBar.add(print);
        final JComboBox scales = new JComboBox(new String[] {"10 %", "25 %", "50 %", "100 %"});
        // Index 1 is "25 %", matching the showPages(25) call below.
        scales.setSelectedIndex(1);
        scales.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // "50 %" becomes "50" after removing the suffix.
                showPages(Integer.parseInt(((String) scales.getSelectedItem()).replace(" %", "")));
            }
        });
        toolBar.add(scales);
        getContentPane().add(toolBar, BorderLayout.NORTH);
        m_pages.setLayout(new FlowLayout(FlowLayout.LEFT));
        m_pages.setBackground(Color.GRAY);
        getContentPane().add(new JScrollPane(m_pages), BorderLayout.CENTER);
        showPages(25);
        setVisible(true);
    }

    void showPages(int scale) {
        // Clears the labels from the previous zoom so that they are replaced rather than added to.
        m_pages.removeAll();
        int w = (int) m_pageFormat.getWidth();
        int h = (int) m_pageFormat.getHeight();
        try {
            // Asks for pages from index 0 upward until the target reports no such page, and stops
            // after 500 pages at most.
            for (int pageIndex = 0; pageIndex < 500; pageIndex++) {
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(Color.WHITE);
                // The image starts black, so it is filled white to look like paper before the
                // target draws on it.
                g.fillRect(0, 0, w, h);
                if (m_target.print(g, m_pageFormat, pageIndex) != Printable.PAGE_EXISTS) {
                    g.dispose();
                    break;
                }
                g.dispose();
                // Integer scaling, e.g. a 612 by 792 page at 25 % gives a 153 by 198 image.
                m_pages.add(new JLabel(new ImageIcon(img.getScaledInstance(w * scale / 100, h * scale / 100, java.awt.Image.SCALE_SMOOTH))));
            }
        } catch (PrinterException e) {
            // Pages rendered before the exception stay in the preview.
            PhTrace.trace(e);
        }
        // The panel's children changed, so its layout and painting must be redone.
        m_pages.revalidate();
        m_pages.repaint();
    }
}
