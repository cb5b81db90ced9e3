/*
 * Converts inputs from the Google mobile ads mediation API into values for the Bravotra SDK. One
 * method turns an AdSize into a width and height Point. The other copies location, keywords, an
 * age and a gender from a mediation request into a new BravotraRequestParams under fixed keys. The
 * age comes from the private birthday helper, which only the request conversion calls.
 */
package com.bravotra.a;

import android.graphics.Point;
import android.location.Location;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.bravotra.sdk.networking.BravotraRequestParams;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class a {

    /**
     * Parses the size's string form: for "320x50_mb" the text before the first "x" gives width
     * 320, and the text between "x" and the first "_" gives height 50. A null size, a missing "x"
     * or a non-numeric part throws, and the method returns null instead.
     */
    public static Point a(AdSize size) {
        try {
            String sizeString = size.toString();
            String[] width = sizeString.split("x");
            String height = sizeString.split("x")[1].split("_")[0];

            return new Point(Integer.parseInt(width[0]), Integer.parseInt(height));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Never returns null; a null request yields params with nothing added.
     */
    public static BravotraRequestParams a(MediationAdRequest mediationAdRequest) {
        BravotraRequestParams bravoTraRequestParams = new BravotraRequestParams();

        if (mediationAdRequest == null)
            return bravoTraRequestParams;

        // add location info if available
        if (mediationAdRequest.getLocation() != null) {
            Location location = mediationAdRequest.getLocation();
            bravoTraRequestParams.a("latitude", location.getLatitude());
            bravoTraRequestParams.a("longitude", location.getLongitude());
        }

        // add keywords
        if (mediationAdRequest.getKeywords() != null)
            bravoTraRequestParams.p("demo_keywords", mediationAdRequest.getKeywords().toString());

        // add age
        int age = ageFromBirthday(mediationAdRequest);
        // ageFromBirthday returns 0 when no birthday is set, and 0 or less for a birthday in the
        // future, so only positive ages are sent.
        if (age > 0)
            bravoTraRequestParams.f("demo_age", age);

        // add gender: 2 is female, 1 is male
        if (mediationAdRequest.getGender() == 2)
            bravoTraRequestParams.p("demo_gender", "female");
        else if (mediationAdRequest.getGender() == 1)
            bravoTraRequestParams.p("demo_gender", "male");

        return bravoTraRequestParams;
    }

    /**
     * Returns 0 when no birthday is set. Otherwise it takes the difference between the calendar
     * years, then subtracts one if this year's birthday has not come yet.
     */
    private static int ageFromBirthday(MediationAdRequest mediationAdRequest) {
        int age = 0;
        if (mediationAdRequest.getBirthday() != null) {
            Calendar cal = new GregorianCalendar();
            cal.setTime(mediationAdRequest.getBirthday());
            Calendar now = new GregorianCalendar();
            age = now.get(Calendar.YEAR) - cal.get(Calendar.YEAR);
            // Compares month first and day only when the months match. With a year difference of
            // 30, a birthday month of 6 and a current month of 3, the result is 29.
            if (cal.get(Calendar.MONTH) > now.get(Calendar.MONTH)
                    || (cal.get(Calendar.MONTH) == now.get(Calendar.MONTH)
                    && cal.get(Calendar.DAY_OF_MONTH) > now.get(Calendar.DAY_OF_MONTH))) {
                age--;
            }
        }
        return age;
    }
}
