/*
 * LocalDBStorage.getSyncDTO fills it with one savedData row's key, value and updated text.
 */
package com.jalrelin.data;

public class SyncDTO {
    public String key;
    public String value;
    public String updated;
}
