package com.jalrelin.rt;

import com.jalrelin.IRTData;

/**
 * This is the contract container between the engine classes and RT class
 */
public class IRTDataCnt {
    public IRTData callback;
    public boolean respondToUI;
    public boolean subscribed;
    /**
     * channel starts empty, not null; the other fields start null or false.
     */
    public String channel = "";
    public Class<?> dataClass;
    public String tag;
}
