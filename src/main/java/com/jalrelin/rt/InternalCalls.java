package com.jalrelin.rt;

/**
 * Package-private, so only classes in com.jalrelin.rt can implement or see it.
 */
interface InternalCalls {
    public void incomingInternal(String message);
}
