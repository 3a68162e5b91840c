/*
 * Carries the counter value that a ProgressTask had when it fired.
 */
package com.vallator.phdtutil;

public class ProgressEvent 
{
    private int chunkNumber;
  
    public ProgressEvent(int chunk) 
    {
	chunkNumber = chunk;
    }

    public int getChunkNumber() 
    {
	return chunkNumber;
    }
}
