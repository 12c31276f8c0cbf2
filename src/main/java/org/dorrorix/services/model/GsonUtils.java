/*
 * Holds two shared Gson instances built the same way, both skipping static fields. One writes
 * compact output and one pretty-prints, and getSerializer picks between them by its flag.
 */
package org.dorrorix.services.model;

import java.lang.reflect.Modifier;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Helper class for loading Gson objects configured the same way. 
 */

public class GsonUtils {

    public static Gson GSON = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC).create();
    public static Gson GSON_PRETTY = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC).setPrettyPrinting().create();

    public static Gson getSerializer(boolean pretty) {
        return pretty ? GSON_PRETTY : GSON;
    }
}
