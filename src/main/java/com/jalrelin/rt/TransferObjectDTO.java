package com.jalrelin.rt;

import java.util.ArrayList;

/**
 * A structure to pass arguments to the API....
 *
 */
public class TransferObjectDTO {
    /**
     * String fields default to empty text, but recipients and data start null unless set.
     */
    public String action = "";
    public String tag = "";
    public ArrayList<String> recipients;
    public String data;
    public String packetNumber = "";
    public String totalPackets = "";
    public String multipartId = "";
    public String channelName = "";
}
