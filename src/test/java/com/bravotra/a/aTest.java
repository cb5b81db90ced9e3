/*
 * Robolectric tests of the static a.a overloads. They pass in hand-made mediation ad requests and
 * check the expected banner size and request parameters, including how null values are treated.
 */
package com.bravotra.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.location.Location;

import com.bravotra.sdk.networking.BravotraRequestParams;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class aTest {

    /**
     * Builds a request that returns exactly the four given values, so each test can set a field or
     * leave it null.
     */
    static MediationAdRequest request(final Location location, final Set<String> keywords, final Date birthday,
            final int gender) {
        return new MediationAdRequest() {
            public Location getLocation() { return location; }
            public Set<String> getKeywords() { return keywords; }
            public Date getBirthday() { return birthday; }
            public int getGender() { return gender; }
        };
    }

    @Test
    public void theBannerSizeParsesAndNoSizeGivesNull() {
        // The standard banner is expected to come back as a 320 by 50 point, and a null size as
        // null.
        Point size = a.a(AdSize.BANNER);
        assertEquals(new Point(320, 50), size);
        assertNull(a.a((AdSize) null));
    }

    @Test
    public void requestParametersCarryLocationKeywordsAgeAndGender() {
        Location here = new Location("network");
        here.setLatitude(52.5);
        here.setLongitude(13.25);
        // A birth date 30 years back plus one day has not yet reached its 30th anniversary, so the
        // expected age is 29.
        Calendar born = new GregorianCalendar();
        born.add(Calendar.YEAR, -30);
        born.add(Calendar.DAY_OF_MONTH, 1);
        BravotraRequestParams params =
                a.a(request(here, Collections.singleton("cards"), born.getTime(), 2));
        assertEquals(52.5, params.get("latitude"));
        assertEquals(13.25, params.get("longitude"));
        // The one-keyword set is expected in its toString form.
        assertEquals("[cards]", params.get("demo_keywords"));
        assertEquals(29, params.get("demo_age"));
        assertEquals("female", params.get("demo_gender"));

        // With a null location, null keywords and a null birthday, only the gender entry is
        // expected, so the size is 1. A null request is expected to give empty parameters.
        params = a.a(request(null, null, null, 1));
        assertEquals("male", params.get("demo_gender"));
        assertEquals(1, params.size());
        assertTrue(a.a((MediationAdRequest) null).isEmpty());
    }
}
