/*
 * Android device helpers that reach newer or hidden platform APIs through reflection, falling back
 * to older calls or fixed values when a lookup fails. Locale and orientation are read from a
 * Resources configuration. applyLocaleAndOrientation rewrites that configuration to match the
 * display's pixel shape and an optional locale. computeScaledDensity derives a text scale from the
 * screen size, and updateScaledDensity and applyLocaleAndOrientation write it into the
 * DisplayMetrics. The other methods stand alone, covering screen size, multitouch, requested
 * orientation, event time, network state and software layers.
 */
package com.calnozo.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * System and version dependent functions interface for Android.
 */
public final class DeviceUtils
{
    public static final int PLATFORM=CompatUtils.readStaticInt();
    /**
     * True when the os.name system property begins with lowercase "qnx"; it is read once when the
     * class loads.
     */
    public static final boolean IS_QNX=System.getProperty("os.name").startsWith("qnx");

    public static Locale getLocale(Resources r)
    {
        return getLocaleCompat(r.getConfiguration());
    }

    /**
     * Tries Configuration.getLocales() and takes the first entry of the returned list. Without
     * that method it reads the public locale field, and if both fail it returns the JVM default
     * locale.
     */
    private static Locale getLocaleCompat(Configuration config)
    {
        try
        {
            Method getLocales=Configuration.class.getMethod("getLocales");
            Object localeList=getLocales.invoke(config);
            Method get=localeList.getClass().getMethod("get", int.class);
            return (Locale)get.invoke(localeList,0);
        }
        catch (Exception e)
        {
            try
            {
                return (Locale)Configuration.class.getField("locale")
                    .get(config);
            }
            catch (Exception e1)
            {
                return Locale.getDefault();
            }
        }
    }

    /**
     * Takes the smaller of the short side and three quarters of the long side. For 1080x1920 that
     * is min(1080, 1440)=1080, equal to the short side, so the result is max(density,
     * sqrt(6.75)≈2.60). For 1200x1400 it is 1050, below the short side, so the result is
     * min(density, sqrt(6.5625)≈2.56).
     */
    private static float computeScaledDensity(DisplayMetrics dm)
    {
        // After the swap, shortSide holds the smaller dimension and longSide the larger.
        int shortSide=dm.widthPixels, longSide=dm.heightPixels;
        if (shortSide>longSide)
        {
            int temp=shortSide;
            shortSide=longSide;
            longSide=temp;
        }

        // Math.round makes the three-quarter limit a whole pixel count.
        int pixelSize=Math.min(shortSide, Math.round(longSide*0.75f));

        if (pixelSize<shortSide)
            return Math.min(dm.density, (float)Math.sqrt(pixelSize/160.f));
        else
            return Math.max(dm.density, (float)Math.sqrt(pixelSize/160.f));
    }

    /**
     * Writes the computed value into the DisplayMetrics that the Resources returns.
     */
    public static void updateScaledDensity(Resources r)
    {
        DisplayMetrics dm=r.getDisplayMetrics();
        dm.scaledDensity=computeScaledDensity(dm);
    }

    public static boolean applyLocaleAndOrientation
        (Resources r, Locale locale)
    {
        DisplayMetrics dm=r.getDisplayMetrics();
        // A square screen counts as landscape because the comparison is strict.
        boolean isPortrait=dm.widthPixels<dm.heightPixels;
        int orientation= isPortrait ?
            Configuration.ORIENTATION_PORTRAIT :
            Configuration.ORIENTATION_LANDSCAPE;
        Configuration config=r.getConfiguration();
        // Computed from the metrics before any configuration update.
        float scaledDensity=DeviceUtils.computeScaledDensity(dm);
        // Because && binds tighter than ||, the locale is compared only when one is given, and a
        // null locale never forces an update.
        if (config.orientation!=orientation ||
            locale!=null && !locale.equals(config.locale))
        {
            // Copies the current configuration so that only orientation and, if given, locale
            // change.
            Configuration newConfig = new Configuration(config);
            newConfig.orientation = orientation;
            if (locale!=null) newConfig.locale=locale;
            r.updateConfiguration(newConfig,dm);
        }
        // Applied after the possible updateConfiguration so the computed value is the one left in
        // dm.
        if (scaledDensity!=dm.scaledDensity)
            dm.scaledDensity=scaledDensity;
        return isPortrait;
    }

    public static boolean isPortrait(Configuration config)
    {
        return config.orientation==Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Reads each dimension from the raw getter first and then the plain one, using 0 if both fail.
     * The result is ordered longer side first whatever the rotation, so 1080 by 1920 gives {1920,
     * 1080}.
     */
    public static int[] getScreenSize(Activity a)
    {
        Display d=a.getWindowManager().getDefaultDisplay();
        int w,h;
        try
        {
            w=getDisplayDimension(d,"getRawWidth");
        }
        catch (Exception e)
        {
            try
            {
                w=getDisplayDimension(d,"getWidth");
            }
            catch (Exception e1)
            {
                w=0;
            }
        }
        try
        {
            h=getDisplayDimension(d,"getRawHeight");
        }
        catch (Exception e)
        {
            try
            {
                h=getDisplayDimension(d,"getHeight");
            }
            catch (Exception e1)
            {
                h=0;
            }
        }
        return new int[] {Math.max(w,h), Math.min(w,h)}; // Longer side first.
    }

    /**
     * Lookup and invocation failures propagate so getScreenSize can try the next getter; the boxed
     * Integer result is unboxed here.
     */
    private static int getDisplayDimension(Display d, String method)
        throws IllegalAccessException, NoSuchMethodException,
               InvocationTargetException
    {
        Method m=Display.class.getMethod(method);
        return (Integer)m.invoke(d);
    }

    /**
     * Looks up both the method and the feature constant through reflection; any failure reports
     * false.
     */
    public static boolean hasMultitouch(Context c)
    {
        try
        {
            Method feat=PackageManager.class
                .getMethod("hasSystemFeature",String.class);
            String fld=(String)PackageManager.class
                .getField("FEATURE_TOUCHSCREEN_MULTITOUCH").get(null);
            return (Boolean)feat.invoke(c.getPackageManager(),fld);
        }
        catch (Exception e) { return false; }
    }

    public static int getSensorOrientation(boolean portrait)
    {
        // Fixed orientation unless the sensor variant can be looked up.
        int sensorOrientation=portrait ?
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        try
        {
            // The sensor variants let the device use either direction of the chosen orientation;
            // if the field is missing, the fixed value chosen above is kept.
            sensorOrientation=ActivityInfo.class.getField
                (portrait ? "SCREEN_ORIENTATION_SENSOR_PORTRAIT" :
                  "SCREEN_ORIENTATION_SENSOR_LANDSCAPE")
                .getInt(null);
        }
        catch (Exception e) { /*ignore*/ }
        return sensorOrientation;
    }

    public static void setSensorOrientation(Activity a, boolean portrait)
    {
        a.setRequestedOrientation(getSensorOrientation(portrait));
    }

    public static void unlockOrientation(Activity a)
    {
        // Lets the system choose the orientation again after setSensorOrientation.
        a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public static long getEventTimeMillis(MotionEvent event)
    {
        long r=event.getEventTime();
        // An event time of 0 is replaced with the current uptime, which uses the same clock base
        // as getEventTime.
        return r==0 ? SystemClock.uptimeMillis() : r;
    }

    public static boolean isNetworkAvailable(Context ctx)
    {
        ConnectivityManager m=(ConnectivityManager)
            ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni=m.getActiveNetworkInfo();
        // False when there is no active network, and otherwise true only when it is both available
        // and connected.
        return ni!=null && ni.isAvailable() && ni.isConnected();
    }

    public static void useSoftwareLayer(View v)
    {
        try
        {
            // Looks setLayerType up by reflection; if the lookup or the call fails, the view is
            // left unchanged.
            Method m=android.view.View.class
                .getMethod("setLayerType",int.class,Paint.class);
            m.invoke(v,View.LAYER_TYPE_SOFTWARE,null); //LAYER_TYPE_SOFTWARE
        }
        catch (Exception e)
        {
            // ignore
        }
    }
}
