/*
 * Receives progress events from a ProgressTask it is registered with.
 */
package com.vallator.phdtutil;

public interface ProgressListener
{
    public void progressMade(ProgressEvent event);
}
