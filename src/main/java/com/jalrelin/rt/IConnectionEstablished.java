package com.jalrelin.rt;

/**
 * Internal interface to support connection establishment
 */
public interface IConnectionEstablished {
    /**
     * Callback run once a connection is established; takes no arguments.
     */
    public void connectionEstablished();
}
