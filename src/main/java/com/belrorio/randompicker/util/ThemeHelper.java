/*
 * Theme helpers that pick a color-name string from a numeric value and resolve names such as
 * "<theme>_500", "white" or "<theme>_<state>" into resource ids or colors through
 * Resources.getIdentifier. If a lookup fails, getIdentifier returns 0 and getColor(0) throws,
 * which the catch turns into a result of 0.
 */
package com.belrorio.randompicker.util;

import android.content.Context;
import android.content.res.Resources;

public class ThemeHelper {

    /**
     * Returns "blue_grey" for -1 and for odd values, and defaultValue for even values. For
     * example, 0 gives (0+1)%2=1, so defaultValue; 1 gives 2%2=0, so "blue_grey"; -2 gives
     * -1%2=-1, so defaultValue.
     */
    public static String getColorResourceIdentifier(long value, String defaultValue) {
        String result = "blue_grey";

        try {
            if (value != -1L) {
                if ((value + 1L) % 2L != 0) {
                    result = defaultValue;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return result;
    }

    /**
     * Builds the drawable name from the theme and state, so "teal" with "pressed" gives
     * "teal_pressed". It returns 0 when no such drawable exists.
     */
    public static int getControlBackgroundResource(String themeName, String controlState, Context context) {
        int result = 0;
        String resourceStr = themeName + "_" + controlState;
        try {
            String packageStr = context.getPackageName();
            Resources resources = context.getResources();
            result = resources.getIdentifier(resourceStr, "drawable",
                    packageStr);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return result;
    }

    /**
     * Returns white for any value other than -1; -1 gets the theme's "_500" shade.
     */
    public static int getTextColor(long value, String theme, Context context) {
        int result = 0;
        String resStr500 = theme + "_500";
        String resStrWhite = "white";

        try {
            Resources resources = context.getResources();
            if (value != -1L) {
                result = resources.getColor(resources.getIdentifier(
                        resStrWhite, "color", context.getPackageName()));
            } else {
                result = resources.getColor(resources.getIdentifier(
                        resStr500, "color", context.getPackageName()));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return result;
    }

    /**
     * Returns "blue_grey" when value is at most quotient, so 3 with quotient 5 gives "blue_grey"
     * and 6 gives defaultValue.
     */
    public static String getColorResourceIdentifier(int value, int quotient, String defaultValue) {
        return (value <= quotient) ? "blue_grey" : defaultValue;
    }

    /**
     * Both this method and getTextColor(String, Context) resolve the "<theme>_500" color,
     * returning 0 if it is not found.
     */
    public static int getValueTextColor(String theme, Context context) {
        int result = 0;
        String resStr500 = theme + "_500";
        try {
            Resources resources = context.getResources();
            result = resources.getColor(resources.getIdentifier(
                    resStr500, "color", context.getPackageName()));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return result;
    }

    public static int getTextColor(String theme, Context context) {
        int result = 0;
        try {
            String colorResource = theme + "_500";
            Resources resources = context.getResources();
            result = resources.getColor(resources.getIdentifier(
                    colorResource, "color", context.getPackageName()));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return result;
    }
}
