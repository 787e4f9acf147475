/*
 * Static Android helpers shared across the app: a network check, random integers, resource
 * strings, starting and finishing activities, sending external intents, reading and writing
 * SharedPreferences, showing or hiding the soft keyboard, broadcasts and the clipboard. Most
 * methods wrap their work in try/catch and return a fallback (false, -1, "" or a default) instead
 * of throwing. The external-intent helpers report failure through getStringFromResources and
 * showToastMessage. The String savePreferences reads the old value through loadStringPreferences
 * before writing, so that it can write that value back if the save throws.
 */
package com.belrorio.randompicker.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.belrorio.randompicker.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Globals {

    /**
     * Returns true only when an active network exists and reports connected or connecting; any
     * exception, such as one from a null context, leaves the result false.
     */
    public static boolean isConnected(Context context) {
        boolean result = false;
        try {
            final ConnectivityManager conMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo is called twice; this null check guards the second call.
            if (conMgr.getActiveNetworkInfo() != null) {
                result = conMgr.getActiveNetworkInfo().isConnectedOrConnecting();
            }
        } catch (Exception exception) {
            // nothing to do
        }
        return result;
    }

    /**
     * Returns a value in the inclusive range [min, max]: for min=1 and max=6, nextInt(6) gives
     * 0..5, so the result is 1..6. When max < min the bound is zero or negative, nextInt throws
     * IllegalArgumentException and -1 is returned. Overflow gives the same result:
     * min=Integer.MIN_VALUE with max=Integer.MAX_VALUE makes the bound wrap to 0.
     */
    public static int getRandomNumber(int min, int max) {
        int result;
        try {
            Random rand = new Random();
            result = min + rand.nextInt((max - min) + 1);
        } catch (Exception exception) {
            result = -1;
        }
        return result;
    }

    /**
     * Falls back to "" when the lookup throws, for example on an unknown id, so callers such as
     * the toast helpers always get a non-null string.
     */
    public static String getStringFromResources(int key, Context context) {
        String result = "";
        try {
            result = context.getResources().getString(key);
        } catch (Exception exception) {
            // nothing to do
        }
        return result;
    }

    /**
     * Does nothing and returns false when isRefreshNeeded is false. Otherwise it finishes the
     * current activity, then starts activityClass with the optional extras. setFlags replaces all
     * flags with intentFlag. If starting throws, false is returned, but finish() has already been
     * called.
     */
    public static boolean refreshActivity(Activity activity,
                                          boolean isRefreshNeeded, Bundle bundle, int intentFlag, Context context,
                                          Class<?> activityClass) {
        boolean result = false;
        if (isRefreshNeeded) {
            try {
                activity.finish();
                Intent intent = new Intent(context, activityClass);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                intent.setFlags(intentFlag);
                activity.startActivity(intent);
                result = true;
            } catch (Exception exception) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Same refresh flow as the Class-based overload, but the target is given as a package name and
     * class name string pair.
     */
    public static boolean refreshActivity(Activity activity,
                                          String packageStr, String activityStr, boolean isRefreshNeeded,
                                          Bundle bundle, int intentFlag) {
        boolean result = false;
        if (isRefreshNeeded) {
            try {
                activity.finish();
                Intent intent = new Intent();
                intent.setClassName(packageStr, activityStr);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                intent.setFlags(intentFlag);
                activity.startActivity(intent);
                result = true;
            } catch (Exception exception) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Null-safe finish; any exception is only printed.
     */
    public static void closeGenericActivity(Activity activity) {
        try {
            if (activity != null) {
                activity.finish();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Starts an explicit activity; on a fresh Intent, addFlags gives the same flags as the
     * setFlags used by the other helpers. Failures are only printed, so the caller cannot tell
     * whether the launch happened.
     */
    public static void startGenericActivity(Context context, Bundle bundle,
                                            int intentFlag, Class<?> activityClass) {
        try {
            Intent intent = new Intent(context, activityClass);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            intent.addFlags(intentFlag);
            context.startActivity(intent);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Implicit launch by action string; the system picks the handler, and an
     * ActivityNotFoundException is only printed.
     */
    public static void startGenericActivity(Context context, String action, Bundle bundle, int intentFlag) {
        try {
            Intent intent = new Intent(action);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            intent.setFlags(intentFlag);
            context.startActivity(intent);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Sends uriStr as the data of an implicit intent for actionStr, for example ACTION_VIEW with a
     * web URI. When no app can handle it, the exception is caught and the no_app_available toast
     * is shown.
     */
    public static void startExternalActivity(String uriStr, String actionStr,
                                             Activity activity) {
        try {
            Intent intent = new Intent(actionStr);
            Uri uriLink = Uri.parse(uriStr);
            intent.setData(uriLink);
            activity.startActivity(intent);
        } catch (Exception exception) {
            String errorStr = Globals.getStringFromResources(
                    R.string.no_app_available, activity);
            Globals.showToastMessage(errorStr, activity);
            exception.printStackTrace();
        }
    }

    /**
     * Shares plain text through a system chooser titled "Share via", with the same toast fallback.
     */
    public static void startExternalActivity(String textToShare,
                                             Activity activity) {
        try {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
            activity.startActivity(Intent
                    .createChooser(shareIntent, "Share via"));
        } catch (Exception exception) {
            String errorStr = Globals.getStringFromResources(
                    R.string.no_app_available, activity);
            Globals.showToastMessage(errorStr, activity);
            exception.printStackTrace();
        }
    }

    /**
     * ACTION_SENDTO with mailto: data limits handlers to email apps. The recipients array, subject
     * and body go in as extras, and the chooser title comes from the send_email resource.
     */
    public static void startEmailActivity(Activity activity, String[] emails,
                                          String emailSubject, String emailBody) {
        try {
            Resources resources = activity.getResources();
            final Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            intent.putExtra(Intent.EXTRA_TEXT, emailBody);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, emails);
            activity.startActivity(Intent.createChooser(intent,
                    resources.getString(R.string.send_email)));
        } catch (Exception exception) {
            String errorStr = Globals.getStringFromResources(
                    R.string.no_app_available, activity);
            Globals.showToastMessage(errorStr, activity);
            exception.printStackTrace();
        }
    }

    /**
     * Builds an email subject from the app name and version name. For app_name "Picker" and
     * versionName "2.0" the result is "Picker (2.0)". A null or empty version, or a failed package
     * lookup, gives just "Picker".
     */
    public static String getSupportEmailSubject(Context context) {
        String appNameStr = context.getResources().getString(R.string.app_name);
        String versionStr;
        try {
            versionStr = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (Exception exception) {
            exception.printStackTrace();
            versionStr = "";
        }
        if (!isValidValue(versionStr)) {
            versionStr = "";
        } else {
            versionStr = " " + "(" + versionStr + ")";
        }
        return appNameStr.concat(versionStr);
    }

    /**
     * Each isValidValue overload returns true only for a non-null, non-empty value. Java picks the
     * most specific overload, so a String argument goes to the String version and an ArrayList to
     * the ArrayList version, with the same outcome as the broader types.
     */
    public static boolean isValidValue(CharSequence paramStr) {
        boolean result = false;
        try {
            if (paramStr != null && paramStr.length() != 0) {
                result = true;
            }
        } catch (Exception exception) {
            result = false;
        }
        return result;
    }

    public static boolean isValidValue(String paramStr) {
        boolean result = false;
        try {
            if (paramStr != null && paramStr.length() != 0) {
                result = true;
            }
        } catch (Exception exception) {
            result = false;
        }
        return result;
    }

    public static boolean isValidValue(String[] paramArray) {
        boolean result = false;
        try {
            if (paramArray != null && paramArray.length != 0) {
                result = true;
            }
        } catch (Exception exception) {
            result = false;
        }
        return result;
    }

    public static boolean isValidValue(ArrayList<?> paramArray) {
        boolean result = false;
        try {
            if (paramArray != null && paramArray.size() > 0) {
                result = true;
            }
        } catch (Exception exception) {
            result = false;
        }
        return result;
    }

    public static boolean isValidValue(List<?> paramArray) {
        boolean result = false;
        try {
            if (paramArray != null && paramArray.size() > 0) {
                result = true;
            }
        } catch (Exception exception) {
            result = false;
        }
        return result;
    }

    /**
     * A null message is ignored. Toast.makeText needs a thread with a Looper, normally the main
     * thread.
     */
    public static void showToastMessage(String messageStr,
                                        Context pContext) {
        if (messageStr == null) {
            return;
        }
        Toast toast = Toast.makeText(pContext, messageStr, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * The return value only means that no exception was thrown; the boolean returned by commit()
     * is not checked. On failure, the previous value is written back through a recursive call, but
     * only if that value is non-empty.
     */
    public static boolean savePreferences(String key, String value,
                                          String prefsName, Context context, String defValue) {
        boolean result = false;
        // Starts empty, so if loadStringPreferences itself throws, isValidValue is false and no
        // restore is attempted.
        String prevValue = "";
        try {
            prevValue = Globals.loadStringPreferences(key, prefsName, context, defValue);
            SharedPreferences.Editor editor = context.getSharedPreferences(
                    prefsName, Context.MODE_PRIVATE).edit();
            editor.putString(key, value);
            editor.commit();
            result = true;
        } catch (Exception exception) {
            exception.printStackTrace();
            result = false;
            // restore the previous value on failure
            if (Globals.isValidValue(prevValue)) {
                Globals.savePreferences(key, prevValue, prefsName, context, defValue);
            }
        }
        return result;
    }

    /**
     * Removes the key and writes synchronously with commit().
     */
    public static void cancelPreferences(String key, String prefsName, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                prefsName, Context.MODE_PRIVATE).edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * The typed savePreferences overloads commit synchronously and have no try/catch, so any
     * exception reaches the caller.
     */
    public static void savePreferences(String key, int value,
                                       String prefsName, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                prefsName, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void savePreferences(String key, long value,
                                       String prefsName, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                prefsName, Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static void savePreferences(String key, float value,
                                       String prefsName, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                prefsName, Context.MODE_PRIVATE).edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public static void savePreferences(String key, boolean value,
                                       String prefsName, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                prefsName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Returns defValue when the key is absent. A key stored with a non-String type makes getString
     * throw ClassCastException.
     */
    public static String loadStringPreferences(String key, String prefsName,
                                               Context context, String defValue) {
        SharedPreferences prefs = null;
        try {
            prefs = context.getSharedPreferences(prefsName,
                    Context.MODE_PRIVATE);
            prefs.edit().commit();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return prefs.getString(key, defValue);
    }

    /**
     * The int, long, float and boolean loaders have no try/catch and return defValue for an absent
     * key.
     */
    public static int loadIntPreferences(String key, String prefsName,
                                         Context context, int defValue) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        return prefs.getInt(key, defValue);
    }

    public static long loadLongPreferences(String key, String prefsName,
                                           Context context, long defValue) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        return prefs.getLong(key, defValue);
    }

    public static float loadFloatPreferences(String key, String prefsName,
                                             Context context, float defValue) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        return prefs.getFloat(key, defValue);
    }

    public static boolean loadBooleanPreferences(String key, String prefsName,
                                                 Context context, boolean defValue) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defValue);
    }

    /**
     * value & (value - 1) clears the lowest set bit, so the result is zero only when exactly one
     * bit is set. For example, 8 & 7 = 1000 & 0111 = 0 gives true, and 6 & 5 = 110 & 101 = 100
     * gives false. Zero is excluded explicitly, because 0 & -1 is 0. Long.MIN_VALUE, which has
     * only the sign bit set, also returns true.
     */
    public static boolean isPowerOfTwo(long value) {
        return (value != 0) && (value & (value - 1)) == 0;
    }

    /**
     * Hides the keyboard for the window holding the view; a null view is skipped silently.
     */
    public static void hideKeyboard(Activity activity, View view) {
        try {
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static void showKeyboard(Activity activity, View view) {
        try {
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, 0);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Sends an implicit broadcast with the given action and optional extras; any exception is
     * swallowed.
     */
    public static void sendGenericBroadcast(Context context, String action, Bundle bundle) {
        try {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(action);
            if (bundle != null) {
                broadcastIntent.putExtras(bundle);
            }
            context.sendBroadcast(broadcastIntent);
        } catch (Exception exception) {
            // nothing to do
        }
    }

    /**
     * Reads a fixed boolean key from the "inapp" preferences file. It is false when the key is
     * absent or the read throws.
     */
    public static boolean isPremiumUser(Context context) {
        boolean result = false;
        try {
            result = loadBooleanPreferences("com.belrorio.randompicker.inapp.premium", "inapp", context, false);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return result;
    }

    /**
     * Places value on the clipboard with the label "Copied text", then shows the
     * text_copied_to_the_clipboard toast. There is no try/catch here.
     */
    public static void copyToClipboard(String value, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied text", value);
        clipboard.setPrimaryClip(clip);
        String message = Globals.getStringFromResources(R.string.text_copied_to_the_clipboard, context);
        Globals.showToastMessage(message, context);
    }

    /**
     * Defaults to true, so a missing stored flag is treated as being in the EEA or unknown.
     */
    public static boolean isRequestLocationInEeaOrUnknown(Context context) {
        boolean result = true;
        try {
            result = loadBooleanPreferences(Constants.IS_EEA_OR_UNKNOWN_XML_KEY, Constants.GENERAL_XML_FILENAME, context, true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return result;
    }
}
