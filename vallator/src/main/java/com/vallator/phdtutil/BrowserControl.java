package com.vallator.phdtutil;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a web address in the system's browser, or a "mailto:" address in its mail program.
 */
public class BrowserControl
{
    public static void displayURL(String url)
    {
	try
	{
	    // Spaces become %20 because URI rejects them. Any other failure, including an unsupported
	    // desktop, is only traced.
	    URI uri = new URI(url.replace(" ", "%20"));
	    if(url.startsWith("mailto:"))
		Desktop.getDesktop().mail(uri);
	    else
		Desktop.getDesktop().browse(uri);
	}
	catch(Exception e)
	{
	    PhTrace.trace(e, "Could not open " + url);
	}
    }
}
