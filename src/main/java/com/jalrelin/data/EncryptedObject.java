/*
 * Pairs two byte arrays, iv and data, keeping the constructor's references without copying.
 */
package com.jalrelin.data;

public class EncryptedObject {
    public byte[] iv;
    public byte[] data;

    public EncryptedObject(byte[] _iv, byte[] _data){
        iv = _iv;
        data = _data;
    }
}
