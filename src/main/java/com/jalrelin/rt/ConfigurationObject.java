package com.jalrelin.rt;

/**
 * Class to hold the configuration values
 *
 */
public class ConfigurationObject {
    /**
     * serverPort is 0 until assigned; serverAddress starts null.
     */
    public String serverAddress;
    public int serverPort;
}
