package com.vallator.phdtutil;

// marker interface
public interface NonCommsAction {
}
