/*
 * Looks up an enum constant by name and returns the given default when the name matches no
 * constant or is null.
 */
package com.obririo.voip.utils;

public class Enums {

    public static <T extends Enum> T valueOf(Class<T> cls, String name, T defaultValue) {
        try {
            return (T) Enum.valueOf(cls, name);
        } catch (Exception ignored) {
        }

        return defaultValue;
    }
}
