package com.vallator.phdtutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class PhDTUtilTest
{
    @Test
    public void escapingRoundTripKeepsProtocolCharactersOutOfTheLine()
    {
	String value = "50% off, a=b; c\nnext line\r@home";
	String sent = PhDTUtil.prepareForTransmission(value);
	assertFalse(sent.matches(".*[,=;\\n\\r].*"));
	assertEquals(value, PhDTUtil.extractAfterTransmission(sent));
	// plain text, and a '+' operator, arrive unchanged
	assertEquals("Field:13+$DEFECT_ID", PhDTUtil.extractAfterTransmission("Field:13+$DEFECT_ID"));
	assertEquals("it''s", PhDTUtil.extractAfterTransmissionSQL("it%27s"));
    }

    @Test
    public void encryptedPasswordDecryptsAndHidesTheText() throws Exception
    {
	PhDTUtil util = new PhDTUtil(new String[] {"-inidir", "/tmp/x", "-trace"});
	byte[] secret = util.encrypt("password");
	assertNotEquals("password", new String(secret, "ISO-8859-1"));
	assertEquals("password", util.decrypt(secret));
	assertEquals("/tmp/x", util.getArgs().getProperty("-inidir"));
	assertEquals("", util.getArgs().getProperty("-trace"));
    }
}
