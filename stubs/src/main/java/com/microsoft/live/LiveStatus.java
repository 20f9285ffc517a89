package com.microsoft.live;

/** Stand-in for the Live SDK's sign-in state (outside code that no registry serves). */
public enum LiveStatus {
    UNKNOWN, CONNECTED, NOT_CONNECTED
}
