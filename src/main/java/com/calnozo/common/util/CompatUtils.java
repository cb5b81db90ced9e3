/*
 * Static helpers that call platform APIs through reflection, falling back to an older call or a
 * default value when the lookup or call throws, plus small array, string and span utilities.
 * Several methods build class, method and field names at runtime by passing encoded literals
 * through unscrambleString, then feed queryProvider's result into further reflective lookups.
 * readLongFromService and checkEnvironment both depend on queryProvider and treat any failure as a
 * fixed result rather than an exception. The static keyguardLock is shared state: showOnLockScreen
 * creates and uses it, and hideOnLockScreen releases it, so the two calls are meant to be paired.
 */
package com.calnozo.common.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.provider.Settings;
import android.text.Spannable;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.WindowManager;
import android.widget.TextView;

import com.calnozo.fhp.R;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class CompatUtils {

    /**
     * Created at most once by showOnLockScreen on platform levels below 5 and reused by later
     * calls; hideOnLockScreen re-enables it and sets it back to null so the next show creates a
     * fresh one.
     */
    private static KeyguardLock keyguardLock;

    /**
     * Passes flag 0 to queryProvider, then tries a no-argument method on the result whose return
     * value is cast to Long, and if that throws, falls back to an Integer field widened to long.
     * Returns -1 when the query yields null or both lookups fail.
     */
    public static long readLongFromService(Context context, String service) {
        Object first = queryProvider(context, service, 0);
        if (first != null) {
            Class<?> firstClass = first.getClass();
            try {
                Method longValueMethod = firstClass.getMethod(CompatUtils.unscrambleString("fcqGgabT^is`fl8b\\`"));
                return ((Long) longValueMethod.invoke(first)).longValue();
            } catch (Exception e) {
                try {
                    Field intValueField = firstClass.getField(CompatUtils.unscrambleString("uconabiAh[e"));
                    return ((Integer) intValueField.get(first)).longValue();
                } catch (Exception e2) {}
            } 
        }
        return -1;
    }

    /**
     * Loads a class by an unscrambled name and reads a static int field; if that throws, reads a
     * second static field as a String and parses it. Any failure of the fallback, including a
     * parse error, reaches the outer catch and yields 0.
     */
    public static int readStaticInt() {
        int value;
        try {
            Class<?> cls = Class.forName(CompatUtils.unscrambleString("`lamg\\_,hj.9lgaW\u001cQ8PDHOM"));
            try {
                Field field = cls.getField(CompatUtils.unscrambleString("RBHZAAO"));
                value = field.getInt(null);
            } catch (Exception e2) {
                Field field = cls.getField(CompatUtils.unscrambleString("RBH"));
                value = Integer.parseInt((String) field.get(null));
            } 
        } catch (Exception e) { return 0; } 
        return value;
    }

    /**
     * Invokes a no-argument Context method to get a service object, then calls a (String, int)
     * method on it with the caller's values unchanged: readLongFromService passes 0 and
     * checkEnvironment passes 64. Any reflective or invocation failure returns null.
     */
    private static Object queryProvider(Context context, String service, int edsDynFeatures) {
        try {
            Object contentService = (Object) Context.class.getMethod(CompatUtils.unscrambleString("fcqKYVf_`\\MXe_\\Xj")).invoke(context);
            Method queryContentProvider = contentService.getClass().getMethod(CompatUtils.unscrambleString("fcqKYVf_`\\Ie]m"), String.class, Integer.TYPE);
            return (Object) queryContentProvider.invoke(contentService, service, edsDynFeatures);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns true right away if this class exposes a public method with the unscrambled name
     * taking (Context, int); getMethod only finds public methods. Otherwise it chains lookups and
     * succeeds only on an exact match with a fixed constant. A missing method, a null result or an
     * empty array all throw inside the try and give false.
     */
    public static boolean checkEnvironment(Context context) {
        boolean hasSecureEnvironment;
        try {
            hasSecureEnvironment = (CompatUtils.class.getMethod(CompatUtils.unscrambleString("raef"),
                    Context.class, Integer.TYPE) != null);
        } catch (NoSuchMethodException nsme) {
            hasSecureEnvironment = false;
        }
        if (!hasSecureEnvironment) {
            try {
                int uidKey = 0; 
                // Gets a String from Context by reflection and passes it as the query key with
                // flag 64.
                Object queried = queryProvider(context,
                        (String) Context.class.getMethod(CompatUtils.unscrambleString("fcqKYVf_`\\NXdc")).invoke(context),
                        64);
                Field arrayField = queried.getClass().getField(CompatUtils.unscrambleString("rgdiYgpp^j"));
                // Array.get on index 0 throws for an empty array, which the catch turns into
                // false.
                Object element = Array.get(arrayField.get(queried), 0);
                uidKey = ((Integer) element.getClass().getMethod(CompatUtils.unscrambleString("g_pc;b_c")).invoke(element)).intValue();
                return uidKey == -1999644601;
            } catch (Exception e) { return false; } 
        }
        return hasSecureEnvironment;
    }
    
    /**
     * Works on the US-ASCII bytes in place and rebuilds the String from them, so output length
     * equals input length. US-ASCII support is required of every Java platform, so the null return
     * from the catch is not expected in practice.
     */
    private static final String unscrambleString(String text) {
        try {
            byte[] scrambled = text.getBytes("US-ASCII");
            int serialCount = scrambled.length;
            // Each byte is shifted by the next term of a Fibonacci sequence taken modulo 16.
            int previous = 0, current = 1;
            for (int index = 0; index < serialCount; index++) {
                // The offsets run 1, 2, 3, 5, 8, 13, then wrap: (8+13)&15 = 5, (13+5)&15 = 2, and
                // so on. For example, a first byte of 97 becomes 98.
                int next = (previous + current) & 0xf;
                scrambled[index] += next;
                previous = current;
                current = next;
            }
            return new String(scrambled, "US-ASCII");
        } catch (UnsupportedEncodingException e) { return null; } 
    }
    
    /**
     * Calls Settings.Secure.getString through reflection with the ANDROID_ID key. A null result or
     * any exception leaves the empty string, so callers never receive null.
     */
    public static String getAndroidId(Context context) {
        String id = "";
        try {
            Class<?> settingsSecureClass = Class.forName("android.provider.Settings$Secure");
            id = (String) settingsSecureClass.getMethod("getString", new Class<?>[] { ContentResolver.class, String.class } ).invoke(null,
                    new Object[] { context.getContentResolver(), Settings.Secure.ANDROID_ID });
            if (id == null) {
                id = "";
            } 
        } catch (Exception e) {} 
        return id;
    }
    
    public static float getFloatValue(Resources r, int resId) {
        TypedValue tv = new TypedValue();
        // Passing false for resolveRefs means a resource that points to another resource is not
        // followed, so resId should name a float value directly.
        r.getValue(resId, tv, false);
        return tv.getFloat();
    }
    
    /**
     * Tries the two-argument getColor with a null theme first. If that method is missing or the
     * call throws, it retries with the one-argument form, so a bad resource id still fails on the
     * fallback call.
     */
    public static int getColorCompat(final Resources resources, final int colorResId) {
        try {
            return ((Integer) Resources.class.getMethod("getColor",
                    new Class<?>[] { Integer.TYPE, Theme.class }).invoke(
                            resources, new Object[] {colorResId, null})).intValue();
        } catch (Exception e) { return resources.getColor(colorResId); }
    }

    /**
     * Always loads R.color.default_text_colors, using the theme-aware overload with a null theme
     * when available and the one-argument overload otherwise.
     */
    public static ColorStateList getDefaultColorStateList(Resources resources) {
        try {
            return (ColorStateList) Resources.class.getMethod("getColorStateList", 
                new Class<?>[] {Integer.TYPE, android.content.res.Resources.Theme.class})
                .invoke(resources, new Object[] {R.color.default_text_colors, null});
        } catch (Exception e) {
            return resources.getColorStateList(R.color.default_text_colors);
        }
    }
    
    /**
     * Prefers the one-argument setTextAppearance and falls back to the form that takes a Context,
     * applying the same fixed style either way.
     */
    public static void applyTextAppearance(Context context, TextView textView) {
        try {
            TextView.class.getMethod("setTextAppearance", new Class<?>[] { Integer.TYPE }).invoke(
                    textView, new Object[] { R.style.TextAppearance_SmallTitle });    
        } catch (Exception e) {
            textView.setTextAppearance(context, R.style.TextAppearance_SmallTitle);
        } 
    }
    
    /**
     * Entries that are not resource references come back as 0. For example, a three-item array of
     * drawables gives three ids in array order. The TypedArray is recycled before returning, so
     * the ids are copied out first.
     */
    public static int[] getResourceIdArray(Resources resources, int arrayRes) {
        TypedArray resourceIds = resources.obtainTypedArray(arrayRes);
        int[] ids = new int[resourceIds.length()];
        for (int i = 0, s = ids.length; i < s; i++) ids[i] = resourceIds.getResourceId(i, 0);
        resourceIds.recycle();
        return ids;
    }
    
    /**
     * Tries the (Context, listener) constructor, then the listener-only one. Returns null if both
     * throw.
     */
    public static GestureDetector createGestureDetector(Context context, GestureDetector.OnGestureListener listener) {
        GestureDetector gestureDetector = null;
        try {
            gestureDetector = GestureDetector.class.getConstructor(
                Context.class, GestureDetector.OnGestureListener.class).newInstance(context, listener);
        } catch (Exception e) {
            try {
                Class<GestureDetector> clazz = GestureDetector.class;
                Class<?>[] param = new Class<?>[] { GestureDetector.OnGestureListener.class };
                Constructor<GestureDetector> constructor = clazz.getConstructor(param);
                gestureDetector = constructor.newInstance(listener);
            } catch (Exception e2) {} 
        }
        return gestureDetector;
    }

    /**
     * Linear scan that returns the index of the first match, or -1 if there is none. For example,
     * searching {4, 7, 7} for 7 gives 1.
     */
    public static int indexOfInt(int[] values, int searchValue) {
        for (int i = 0, s = values.length; i < s; i++) {
            if (values[i] == searchValue) {
                return i;
            } 
        }
        return -1;
    }
    
    /**
     * Uses equalsNullSafe, so a null key matches the first null element, and the key's own equals
     * decides every other comparison.
     */
    public static int indexOfObject(Object[] values, Object key) {
        for (int i = 0, s = values.length; i < s; i++) {
            if (equalsNullSafe(key, values[i])) {
                return i;
            } 
        }
        return -1;
    }
    
    public static boolean isNullOrEmpty(String string) {
        // True for both null and "".
        return (string == null || string.length() <= 0);
    }
    
    /**
     * When a is non-null the result comes only from a.equals(b), so an asymmetric equals gives
     * different answers depending on argument order.
     */
    public static boolean equalsNullSafe(Object a, Object b) {
        if (a == null) {
            return (b == null);
        }
        return (a.equals(b));
    }
    
    public static void applyBoldSpan(Spannable spannable) {
        applySpan(spannable, new StyleSpan(Typeface.BOLD));
    }
    
    public static void applyColorSpan(Spannable spannable, int color) {
        applySpan(spannable, new ForegroundColorSpan(color));
    }
    
    /**
     * The span covers the whole current text. With INCLUSIVE_EXCLUSIVE, text inserted at the start
     * joins the span but text appended at the end does not.
     */
    public static void applySpan(Spannable spannable, CharacterStyle span) {
        spannable.setSpan(span, 0, spannable.length(), 
                          Spannable.SPAN_INCLUSIVE_EXCLUSIVE); 
    }
    
    /**
     * Wraps the single name in an array and reuses requestPermissions.
     */
    public static boolean requestPermission(Activity activity, String permissionName) {
        return requestPermissions(activity, new String[] { permissionName });
    }

    /**
     * Issues the request with request code 0. True means only that the call was made, not that the
     * permission was granted; a missing method or failed invoke gives false.
     */
    private static boolean requestPermissions(Activity activity, String[] permissions) {
        try {
            Method requestPermissions = Activity.class.getMethod("requestPermissions", 
                                               String[].class, Integer.TYPE);
            requestPermissions.invoke(activity, permissions, 0);
        } catch (Exception e) { return false; }
        return true;
    }
    
    /**
     * Tries checkSelfPermission first, then checkCallingOrSelfPermission, comparing each result
     * with PERMISSION_GRANTED. If neither can be called, it returns true.
     */
    public static boolean hasPermission(Context context, String permissionName) {
        try {
            Class<?> contextClass = Context.class;
            Method checkSelfPermission = contextClass.getMethod("checkSelfPermission",
                    String.class);
            return (((Integer) checkSelfPermission.invoke(context, permissionName)
                        ).intValue() == PackageManager.PERMISSION_GRANTED);
        } catch (Exception e) { /*ignore*/ }
        try {
            Class<?> contextClass = Context.class;
            Method checkSelfPermission = contextClass.getMethod("checkCallingOrSelfPermission",
                    String.class);
            return (((Integer) checkSelfPermission.invoke(context, permissionName)
                        ).intValue() == PackageManager.PERMISSION_GRANTED);
        } catch (Exception e) { /*ignore*/ }
        return true;
    }

    /**
     * On platform levels below 5, disables the keyguard through the shared lock; the tag is used
     * only when the lock is first created. Keep-screen-on is always added to the window.
     * Dismissing the keyguard is handled by setShowWhenLocked when that method exists, and
     * otherwise by FLAG_DISMISS_KEYGUARD from level 5 up.
     */
    @SuppressLint("MissingPermission")
    public static void showOnLockScreen(final Activity activity, final String tag) {
        if (DeviceUtils.PLATFORM < 5) {
            try {
                KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(
                        Context.KEYGUARD_SERVICE);
                if (keyguardLock == null) {
                    keyguardLock = keyguardManager.newKeyguardLock(tag);
                } 
                keyguardLock.disableKeyguard();
            } catch (Exception canSwallow) {} 
        } 
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        try {
            // If this call succeeds, FLAG_DISMISS_KEYGUARD is never added, so hideOnLockScreen
            // takes the same branch to decide which flags to clear.
            Activity.class.getMethod("setShowWhenLocked", new Class<?>[] {Boolean.TYPE}).invoke(activity, true);
        } catch (Exception e) { 
            if (DeviceUtils.PLATFORM >= 5) {
                flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
            }
        }
        activity.getWindow().addFlags(flags);
    }

    @SuppressLint("MissingPermission")
    public static void hideOnLockScreen(Activity activity) {
        if (DeviceUtils.PLATFORM < 5) {
            try {
                if (keyguardLock != null) {
                    keyguardLock.reenableKeyguard();
                    keyguardLock = null;
                } 
            } catch (Exception canSwallow) {} 
        } 
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        try {
            Activity.class.getMethod("setShowWhenLocked", new Class<?>[] {Boolean.TYPE}).invoke(activity, false);
        } catch (Exception e) {
            if (DeviceUtils.PLATFORM >= 5) {
                flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
            }
        }
        activity.getWindow().clearFlags(flags);
    }
}
