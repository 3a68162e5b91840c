/*
 * JUnit tests for the package's helpers, each building its own objects. They cover the escaping of
 * server lines, password encryption and argument parsing, the mail and browse buttons as seen in
 * the trace file, search conditions, group field rights per defect type, number-field typing,
 * tracing with no trace file open, the default port, printing a table with a footer, and
 * reordering list items.
 */
package com.vallator.phdtutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.Test;

import com.vallator.phdtclient.PhDTClientMain;

public class PhDTUtilTest
{
    @Test
    public void escapingRoundTripKeepsProtocolCharactersOutOfTheLine()
    {
	// The value holds each character the line protocol treats specially, plus a percent sign and
	// an at sign.
	String value = "50% off, a=b; c\nnext line\r@home";
	String sent = PhDTUtil.prepareForTransmission(value);
	// No comma, equals sign, semicolon, newline or carriage return may survive escaping, and
	// decoding must return the value exactly.
	assertFalse(sent.matches(".*[,=;\\n\\r].*"));
	assertEquals(value, PhDTUtil.extractAfterTransmission(sent));
	// plain text, and a '+' operator, arrive unchanged
	assertEquals("Field:13+$DEFECT_ID", PhDTUtil.extractAfterTransmission("Field:13+$DEFECT_ID"));
	// The SQL variant returns the apostrophe doubled, as an SQL string literal needs.
	assertEquals("it''s", PhDTUtil.extractAfterTransmissionSQL("it%27s"));
    }

    @Test
    public void encryptedPasswordDecryptsAndHidesTheText() throws Exception
    {
	PhDTUtil util = new PhDTUtil(new String[] {"-inidir", "/tmp/x", "-trace"});
	byte[] secret = util.encrypt("password");
	// ISO-8859-1 maps each byte to one character, so any byte that differs makes the strings
	// differ.
	assertNotEquals("password", new String(secret, "ISO-8859-1"));
	assertEquals("password", util.decrypt(secret));
	assertEquals("/tmp/x", util.getArgs().getProperty("-inidir"));
	assertEquals("", util.getArgs().getProperty("-trace"));
    }

    @Test
    public void mailAndLinkButtonsHandOverTheAddressAsTyped() throws Exception
    {
	PhDTClientMain client = new PhDTClientMain(new String[] {"-inidir", Files.createTempDirectory("client").toString()});
	new MailButton(client, new JTextField("support@example.com")).doClick();
	new BrowseButton(client, new JTextField("http://example.com/find?q=crash")).doClick();
	// with no desktop to take them, the trace names what was handed over
	String trace = new String(Files.readAllBytes(Paths.get(PhTrace.traceFileName())), "ISO-8859-1");
	// The mail address is handed over with mailto: put in front, and the link keeps its query
	// exactly as typed.
	assertTrue(trace, trace.contains("Could not open mailto:support@example.com"));
	assertTrue(trace, trace.contains("Could not open http://example.com/find?q=crash"));
	client.dispose();
    }

    @Test
    public void aSearchOpenedWithABracketAndNotSendsEachAsItsOwnWord()
    {
	SearchFilter filter = new SearchFilter();
	// The row carries an opening bracket, true, an empty item, field 2, "=", the value x and a
	// closing bracket. It comes out as "(,NOT,id2,=,x,)", so true becomes the word NOT and field 2
	// becomes id2.
	filter.addCriteria("(,true,,2,=,x,)");
	StringBuffer condition = new StringBuffer();
	// Only the condition buffer is checked, and the second buffer is ignored.
	filter.getConditionAndSave(condition, new StringBuffer());
	assertEquals("(,NOT,id2,=,x,)", condition.toString());
    }

    @Test
    public void aGroupGivesEachDefectTypeItsOwnFieldRights()
    {
	GroupObject group = new GroupObject(2, "Testers", false, false);
	// Field 5 gets rights 1 in type 1 and rights 2 in type 2. A type with nothing set, here 3,
	// reads 0.
	group.setFieldInfo(1, 5, 1, 0, 0, 0);
	group.setFieldInfo(2, 5, 2, 0, 0, 0);
	assertEquals(2, group.getFieldRights(2, 5));
	assertEquals(0, group.getFieldRights(3, 5));
    }

    @Test
    public void aNumberFieldTakesEachDigitOfAValueInItsRangeAndALeadingSign() throws Exception
    {
	// The range is 10 to 99, yet a lone "1" is taken as the first digit of 15. A lone "-" is
	// likewise taken as the start of -7 in the range -50 to 50.
	NumberField number = new NumberField(10, 99, null);
	for (String typed : new String[] {"1", "5"})
	    number.getDocument().insertString(number.getDocument().getLength(), typed, null);
	assertEquals(15, number.getNumber());
	NumberField signed = new NumberField(-50, 50, null);
	for (String typed : new String[] {"-", "7"})
	    signed.getDocument().insertString(signed.getDocument().getLength(), typed, null);
	assertEquals(-7, signed.getNumber());
    }

    @Test
    public void anExceptionTracedBeforeTheTraceFileIsOpenIsLeftOut() throws Exception
    {
	// Clearing the static output by reflection mimics tracing before the file is opened. The test
	// passes if trace does not throw, and the finally block restores the output for later tests.
	java.lang.reflect.Field output = PhTrace.class.getDeclaredField("traceOutput");
	output.setAccessible(true);
	Object kept = output.get(null);
	output.set(null, null);
	try
	{
	    PhTrace.trace(new Exception("no trace file"));
	}
	finally
	{
	    output.set(null, kept);
	}
    }

    @Test
    public void aPortOfSpacesIsTheDefaultPort() throws Exception
    {
	PhDTClientMain client = new PhDTClientMain(new String[] {"-inidir", Files.createTempDirectory("client").toString()});
	// A port of three spaces passes validation and reads as 5577.
	UserLogon logon = new UserLogon(client, PhDTFrame.LogonType.JustServer, "Connect", "localhost", "   ", "", "", "", false, false);
	assertTrue(logon.validatePort());
	assertEquals(5577, logon.getPort());
	logon.dispose();
	client.dispose();
    }

    @Test
    public void aTableFittedToItsPageKeepsItsFooter() throws Exception
    {
	PhTable table = new PhTable(new javax.swing.table.DefaultTableModel(new Object[][] {{"1", "Jam"}}, new Object[] {"Number", "Summary"}));
	// The sizes are set by hand because the table is never laid out in a window.
	table.setSize(200, table.getRowHeight());
	table.getTableHeader().setSize(200, 20);
	java.awt.image.BufferedImage page = new java.awt.image.BufferedImage(600, 800, java.awt.image.BufferedImage.TYPE_INT_RGB);
	java.awt.Graphics2D g = page.createGraphics();
	g.setColor(java.awt.Color.WHITE);
	g.fillRect(0, 0, 600, 800);
	g.setColor(java.awt.Color.BLACK);
	java.awt.print.PageFormat format = new java.awt.print.PageFormat();
	// The table is printed fitted to the page, with no header and a footer, as page 0 onto a white
	// 600 by 800 image with the default page format.
	table.getPhPrintable(PhTable.PrintMode.FIT_PAGE, null, new java.text.MessageFormat("Page $PAGE_NUMBER")).print(g, format, 0);
	// the footer's line, at the foot of the printable area, is written on
	boolean written = false;
	// The check scans the last 15 pixel rows of the printable area for any pixel that is not
	// white.
	int bottom = (int)(format.getImageableY() + format.getImageableHeight());
	for (int y = bottom - 15; y < bottom; y++)
	    for (int x = 0; x < 600; x++)
		written |= page.getRGB(x, y) != java.awt.Color.WHITE.getRGB();
	assertTrue(written);
    }

    @Test
    public void listItemsMovedUpAndDownKeepTheirIds()
    {
	FieldListModel model = new FieldListModel();
	model.addItem(1, "Low");
	model.addItem(2, "Medium");
	model.addItem(3, "High");
	JList<?> list = new JList<Object>(model);
	// Low, Medium, High: moving Medium up gives Medium, Low, High. Selecting Low at index 1 and
	// moving it down gives Medium, High, Low, and each string keeps its id.
	list.setSelectedIndex(1);
	new UpAction(list).actionPerformed(null);
	list.setSelectedIndex(1);
	new DownAction(list).actionPerformed(null);
	StringBuilder items = new StringBuilder();
	for (Object o : model.asArray())
	    items.append(((IdStringObject)o).m_id).append('=').append(((IdStringObject)o).m_str).append(' ');
	assertEquals("2=Medium 3=High 1=Low ", items.toString());
    }
}
