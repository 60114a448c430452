package com.jalrelin.data;

import android.util.Base64;

/**
 * Encoding data class
 *
 */
public class BrBase64 {

    /**
     *
     * @param data gets bytes and returns an encoded string
     * @return encoded string
     */
    public static String encodeToString(byte[] data){
        // Standard Base64 on one line with no line breaks, then '+' and '/' become '-' and '_' so
        // the text is URL-safe; '=' padding is kept.
        return Base64.encodeToString(data, Base64.NO_WRAP).replace("+","-").replace("/", "_");
    }

    /**
     *
     * @param data incoming string data
     * @return byte array
     */
    public static byte[] decodeFromString(String data){
        // Undoes the character swap first, so any string made by encodeToString decodes back to
        // the same bytes.
        return Base64.decode(data.replace("-", "+").replace("_", "/"), Base64.NO_WRAP);
    }

    public static String encodeString(String data){
        return data;
    }

    public static String decodeString(String data){
        return data;
    }
}
