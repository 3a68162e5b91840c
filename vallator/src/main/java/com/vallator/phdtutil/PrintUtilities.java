/*
 * Prints one Swing component as a single page. printComponent wraps the component and calls print.
 * print shows the print dialog and starts the job. The job then calls the three-argument print,
 * which paints the component at the imageable origin at its own size.
 */
package com.vallator.phdtutil;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.RepaintManager;

/**
 * Prints a component on one page after the print dialog.
 */
public class PrintUtilities implements Printable {
    private Component m_componentToBePrinted;

    public static void printComponent(Component c) {
        new PrintUtilities(c).print();
    }

    public PrintUtilities(Component componentToBePrinted) {
        m_componentToBePrinted = componentToBePrinted;
    }

    public void print() {
        PrinterJob printJob = PrinterJob.getPrinterJob();
        printJob.setPrintable(this);
        if (printJob.printDialog()) {
            try {
                printJob.print();
            } catch (PrinterException pe) {
                PhTrace.trace(pe);
            }
        }
    }

    public int print(Graphics g, PageFormat pageFormat, int pageIndex) {
        // Only page 0 exists.
        if (pageIndex > 0)
            return NO_SUCH_PAGE;
        Graphics2D g2d = (Graphics2D) g;
        g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
        RepaintManager currentManager = RepaintManager.currentManager(m_componentToBePrinted);
        // With double buffering off, the component paints straight onto the printer graphics
        // rather than through an offscreen buffer; it is turned on again afterwards.
        currentManager.setDoubleBufferingEnabled(false);
        m_componentToBePrinted.paint(g2d);
        currentManager.setDoubleBufferingEnabled(true);
        return PAGE_EXISTS;
    }
}
