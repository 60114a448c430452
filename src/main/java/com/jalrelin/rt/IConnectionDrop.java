package com.jalrelin.rt;

/**
 * Internal interface to support connection drops
 */
public interface IConnectionDrop {
    /**
     * Callback run when the connection drops; takes no arguments.
     */
    public void connectionDrop();
}
