/*
 * Shows one image in a borderless window centred on the screen. splash creates it once, owned by a
 * new hidden Frame, and disposeSplash disposes that Frame.
 */
package com.vallator.phdtutil;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.Window;
import java.net.URL;

/**
 * A window that shows the start-up image until the program's main window is ready.
 */
public class SplashWindow extends Window
{
    private static SplashWindow s_instance;
    private Image m_image;

    private SplashWindow(Frame parent, Image image)
    {
	super(parent);
	m_image = image;
	MediaTracker mt = new MediaTracker(this);
	mt.addImage(image, 0);
	try
	{
	    // Waits for the image to load so that its size is known; an interrupted wait goes on
	    // anyway.
	    mt.waitForID(0);
	}
	catch(InterruptedException e)
	{
	}
	// getWidth returns -1 while the size is unknown, so the size is kept at least 1 by 1.
	int w = Math.max(image.getWidth(this), 1);
	int h = Math.max(image.getHeight(this), 1);
	setSize(w, h);
	Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
	setLocation((screen.width - w) / 2, (screen.height - h) / 2);
    }

    public void paint(Graphics g)
    {
	g.drawImage(m_image, 0, 0, this);
    }

    public static void splash(URL imageURL)
    {
	// A second call, or a null URL, does nothing while a splash is showing.
	if(s_instance == null && imageURL != null)
	{
	    s_instance = new SplashWindow(new Frame(), Toolkit.getDefaultToolkit().createImage(imageURL));
	    s_instance.setVisible(true);
	}
    }

    public static void disposeSplash()
    {
	if(s_instance != null)
	{
	    // Disposing the owner Frame also disposes this window, which it owns. Clearing the field
	    // lets splash show again.
	    s_instance.getOwner().dispose();
	    s_instance = null;
	}
    }
}
