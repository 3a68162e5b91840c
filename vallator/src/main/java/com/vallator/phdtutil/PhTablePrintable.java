/*
 * Adapts a PhTable to Printable. The constructor turns the header and footer patterns into
 * page-numbered MessageFormats and gets the table's own printable. print passes NORMAL and
 * FIT_WIDTH to that printable. FIT_PAGE draws one page itself: it reserves a line for each header
 * and footer, then shrinks the table header and body by one scale factor to fit the rest.
 */
package com.vallator.phdtutil;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.text.MessageFormat;

import javax.swing.JTable;

/**
 * Prints a PhTable as JTable does, and for FIT_PAGE scales the whole table onto one page.
 * A "$PAGE_NUMBER" in the header or footer becomes the page number.
 */
class PhTablePrintable implements Printable {
    PhTable m_table;
    PhTable.PrintMode m_mode;
    Printable m_printable;
    MessageFormat m_header, m_footer;

    public PhTablePrintable(PhTable table, PhTable.PrintMode mode, MessageFormat headerFormat, MessageFormat footerFormat) {
        m_table = table;
        m_mode = mode;
        m_header = pageNumbered(headerFormat);
        m_footer = pageNumbered(footerFormat);
        // Every mode other than NORMAL gets a FIT_WIDTH printable, and print never calls it in
        // FIT_PAGE mode.
        m_printable = table.getPrintable(mode == PhTable.PrintMode.NORMAL ? JTable.PrintMode.NORMAL : JTable.PrintMode.FIT_WIDTH,
                                         m_header, m_footer);
    }

    static MessageFormat pageNumbered(MessageFormat format) {
        if (format == null)
            return null;
        // Round-trips through the pattern, so "Page $PAGE_NUMBER" becomes "Page {0}", which print
        // fills with pageIndex + 1.
        return new MessageFormat(format.toPattern().replace("$PAGE_NUMBER", "{0}"));
    }

    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        if (m_mode != PhTable.PrintMode.FIT_PAGE)
            return m_printable.print(graphics, pageFormat, pageIndex);
        if (pageIndex > 0)
            return NO_SUCH_PAGE;
        Graphics2D g2 = (Graphics2D) graphics;
        // the header and footer take a line each above and below the table, centred as the other modes print them
        Object[] page = {Integer.valueOf(pageIndex + 1)};
        FontMetrics fm = g2.getFontMetrics();
        double top = m_header == null ? 0 : fm.getHeight();
        double bottom = m_footer == null ? 0 : fm.getHeight();
        if (m_header != null)
            drawCentred(g2, m_header.format(page), pageFormat, pageFormat.getImageableY() + fm.getAscent());
        if (m_footer != null)
            drawCentred(g2, m_footer.format(page), pageFormat, pageFormat.getImageableY() + pageFormat.getImageableHeight() - fm.getDescent());
        int width = m_table.getWidth();
        int height = m_table.getHeight() + m_table.getTableHeader().getHeight();
        // Never enlarges, and Math.max keeps an empty table from dividing by zero. Example:
        // imageable 468 by 648, no header or footer, table 936 wide and 324 high gives min(1, 0.5,
        // 2) = 0.5.
        double scale = Math.min(1.0, Math.min(pageFormat.getImageableWidth() / Math.max(width, 1),
                                              (pageFormat.getImageableHeight() - top - bottom) / Math.max(height, 1)));
        // Translating before scaling keeps the offset in page units, while the later header-height
        // translate is in scaled table units.
        g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY() + top);
        g2.scale(scale, scale);
        m_table.getTableHeader().paint(g2);
        g2.translate(0, m_table.getTableHeader().getHeight());
        m_table.paint(g2);
        return PAGE_EXISTS;
    }

    static void drawCentred(Graphics2D g2, String text, PageFormat pageFormat, double y) {
        // x is the imageable left edge plus half the space left beside the text, so text wider
        // than the page starts left of that edge.
        g2.drawString(text, (float) (pageFormat.getImageableX() + (pageFormat.getImageableWidth() - g2.getFontMetrics().stringWidth(text)) / 2), (float) y);
    }
}
