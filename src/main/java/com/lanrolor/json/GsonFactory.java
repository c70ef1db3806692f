/*
 * Builds two Gson instances that differ only in field naming, creates each on first request and
 * reuses it after that. One maps field names to upper camel case keys and the other keeps them
 * unchanged. Both parse leniently, write NaN and infinities, and convert Date through the ISO 8601
 * adapter.
 */
package com.lanrolor.json;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

public class GsonFactory {
    private static Gson instance;
    private static Gson instanceIdentity;

    public static Gson create() {
        if (instance == null)
            instance = create(FieldNamingPolicy.UPPER_CAMEL_CASE);
        return instance;
    }

    public static Gson createIdentity() {
        if (instanceIdentity == null)
            instanceIdentity = create(FieldNamingPolicy.IDENTITY);
        return instanceIdentity;
    }

    private static Gson create(FieldNamingPolicy fieldNamingPolicy){
        return new GsonBuilder()
                .setFieldNamingPolicy(fieldNamingPolicy)
                .setLenient()
                .registerTypeAdapter(Date.class, new JsonIso8601DateAdapter())
                .serializeSpecialFloatingPointValues()
                .create();
    }
}
