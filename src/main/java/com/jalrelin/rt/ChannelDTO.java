package com.jalrelin.rt;

/**
 * A structure to hold the values for a request
 *
 */
public class ChannelDTO extends TransferObjectDTO {
    /**
     * Adds channel visibility and member names to the base transfer fields.
     */
    public String visibility;
    public String[] members;
}
