package com.jalrelin.data;

import android.util.Log;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

/**
 * Serialize objects into JSON strings.
 * Deserialize JSON strings into objects
 *
 */
public class DataSerializer {
    /**
     * Serialize an object and return the JSON string
     * @param object incoming object
     * @return String the JSON serialized string
     */
    public String serializeObject(Object object){
        String retVal = "";

        Gson gson = new Gson();
        // Gson turns a null object into the text "null", never an empty string.
        retVal = gson.toJson(object);

        try {
            // UTF-8 is always available on Android, so the catch is not expected to run.
            byte[] objBytes = retVal.getBytes("UTF-8");
            retVal = new String(objBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }



        return retVal;
    }

    /**
     * Deserialize JSON string to object
     * @param data string
     * @param classOfT the type of object
     * @param <T> the type of object
     * @return T object
     */
    public <T> T deserializeObject(String data, Class<T> classOfT){
        Gson gson = new Gson();




        // Stays null when data is null or when Gson throws; the failure and the raw data are
        // logged instead of rethrown.
        T obj = null;
        if (data != null && data != ""){
            try {
                obj = gson.fromJson(data, classOfT);
            }
            catch(Exception e){
                Log.e("SERIALIZER", "There was an error deserializing data!");
                Log.e("SERIALIZER", "Data: " + data);
                e.printStackTrace();
            }
        }

        return obj;
    }
}
