/*
 * Formats epoch-millisecond times as short or medium date strings and short time strings. The
 * Context overloads read the locale from the resource configuration and pass it to the Locale
 * overloads. Each Locale overload builds a new DateFormat on every call and falls back to
 * default-locale styles if building it throws. The date-time methods format the same instant
 * twice, once as a date and once as a time, and join the two with one space.
 */
package com.calnozo.common.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Provides a set of simple date and time format functions.
 */
public final class DateFormats {

    /**
     * Uses the locale in the context's current resource configuration, so output follows a locale
     * applied to those resources.
     */
    public static String formatShortDate(Context context, long time) {
        return formatShortDate(context.getResources().getConfiguration().locale, time);
    }

    public static String formatShortDate(Locale locale, long time) {
        DateFormat df;
        try {
            // Pattern gives a two-digit day, abbreviated month name in the given locale, and
            // two-digit year.
            df = new SimpleDateFormat("dd MMM yy", locale);
        } catch (Exception ex) {
            try {
                // First fallback uses the default locale's MEDIUM style; the second uses the
                // default date style.
                df = DateFormat.getDateInstance(DateFormat.MEDIUM);
            } catch (Exception ex2) {
                df = DateFormat.getDateInstance();
            }
        }
        // Each call creates its own DateFormat, so no formatter state is shared between calls or
        // threads.
        return df.format(new Date(time));
    }

    public static String formatMediumDate(Context context, long time) {
        return formatMediumDate(context.getResources().getConfiguration().locale, time);
    }

    /**
     * Uses the locale's MEDIUM date style. On failure it retries the MEDIUM style in the default
     * locale.
     */
    public static String formatMediumDate(Locale locale, long time) {
        DateFormat df;
        try {
            df = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        } catch (Exception ex) {
            df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        }
        return df.format(new Date(time));
    }

    private static String formatTime(Context context, long time) {
        return formatTime(context.getResources().getConfiguration().locale, time);
    }

    public static String formatTime(Locale locale, long time) {
        DateFormat df;
        try {
            // SHORT time style usually omits seconds; the fallbacks mirror those in
            // formatShortDate.
            df = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        } catch (Exception ex) {
            try {
                df = DateFormat.getTimeInstance(DateFormat.SHORT);
            } catch (Exception ex2) {
                df = DateFormat.getTimeInstance();
            }
        }
        return df.format(new Date(time));
    }

    public static String formatShortDateTime(final Locale locale, long time) {
        // Date and time are formatted independently from the same value and joined by a single
        // space character.
        return formatShortDate(locale, time) + ' ' + formatTime(locale, time);
    }

    public static String formatShortDateTime(final Context context, long time) {
        return formatShortDate(context, time) + ' ' + formatTime(context, time);
    }

    /**
     * Builds a String but returns it as a CharSequence.
     */
    public static CharSequence formatMediumDateTime(Context context, long time) {
        return formatMediumDate(context, time) + ' ' + formatTime(context, time);
    }
}
