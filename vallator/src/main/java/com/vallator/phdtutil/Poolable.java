package com.vallator.phdtutil;

/**
 * Implemented by pooled objects.
 * Allows any non copy required fields to be reset.
 */
public interface Poolable {
    /**
     * Implementations reset only the fields that must not carry over from an object's previous
     * use.
     */
    public void poolInit();
}
