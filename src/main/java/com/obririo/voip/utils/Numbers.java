/*
 * Parses numbers from text, returning a fallback value instead of throwing, and splits
 * comma-separated text into an int array.
 */
package com.obririo.voip.utils;

public class Numbers {

    public static int parseInt(String s, int defVal) {
        try {
            // A null string also throws NumberFormatException here, so null yields defVal.
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return defVal;
        }
    }

    public static short parseShort(String s, short defVal) {
        try {
            return Short.parseShort(s);
        } catch (NumberFormatException e) {
            return defVal;
        }
    }

    public static long parseLong(String s, long defVal) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return defVal;
        }
    }

    public static int[] parseIntArray(String strInts) {
        if(strInts == null) {
            // Null gives an empty array, while "" splits into one empty piece and gives {0}.
            return new int[]{};
        }
        String strSplittedInts[] = strInts.split(",");
        int[] output = new int[strSplittedInts.length];
        for (int i = 0; i < strSplittedInts.length; i++) {
            // Each piece is trimmed and unparsable pieces become 0, so "1, x,3" gives {1,0,3};
            // split drops trailing empty pieces, so "1,2," gives {1,2}.
            output[i] = parseInt(strSplittedInts[i].trim(), 0);
        }
        return output;
    }

}
