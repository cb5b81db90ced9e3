/*
 * Opens the single-topic help screen with an asset name and optional section ids, then inspects
 * the HTML handed to its WebView. The tests cover selected sections kept in the order asked with
 * the page title kept, and a single String id. They also cover an unknown id, no ids at all and a
 * missing asset.
 */
package com.calnozo.fhp.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.calnozo.fhp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.Serializable;

@RunWith(RobolectricTestRunner.class)
public class ItemHelpActivityTest {

    /** Opens the help the way its callers do (asset key plus a String or String[] of div ids) and returns what the WebView got. */
    private static ShadowWebView.LoadDataWithBaseURL open(String asset, Serializable divs) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemHelpActivity.class)
                .putExtra(ItemHelpActivity.assetExtraKey, asset);
        // Both a String and a String[] go through the Serializable overload of putExtra; with null
        // the section extra is left out entirely.
        if (divs != null) {
            intent.putExtra(ItemHelpActivity.divIdExtraKey, divs);
        }
        ItemHelpActivity help = Robolectric.buildActivity(ItemHelpActivity.class, intent).setup().get();
        // Gives null when the WebView never had loadDataWithBaseURL called, as happens with a
        // missing asset.
        return shadowOf((WebView) help.findViewById(R.id.contentView)).getLastLoadDataWithBaseURL();
    }

    @Test
    public void onlyTheRequestedSectionsShowInTheOrderAsked() {
        ShadowWebView.LoadDataWithBaseURL page = open("perf", new String[] {"scores", "summary"});
        assertEquals("file:///android_asset/html/dflt/perf.html", page.baseUrl);
        assertTrue(page.data.contains("<title>"));
        // Sections appear in the order of the ids given, so scores comes before summary, and
        // sections not asked for are dropped.
        assertTrue(page.data.indexOf("id=\"scores\"") < page.data.indexOf("id=\"summary\""));
        assertFalse(page.data.contains("id=\"achvs\""));
        assertFalse(page.data.contains("id=\"resdtls\""));
    }

    @Test
    public void oneSectionByNameDropsTheEncodingAndSkipsUnknownIds() {
        // SettingsActivity passes one String; an id missing from the page is left out.
        ShadowWebView.LoadDataWithBaseURL page = open("stngs", "sound");
        assertTrue(page.data.contains("id=\"sound\""));
        assertFalse(page.data.contains("id=\"options\""));
        // A single section leaves out the page's Content-Type text.
        assertFalse(page.data.contains("Content-Type"));
        assertFalse(open("stngs", new String[] {"nothing"}).data.contains("<div"));
    }

    @Test
    public void withoutSectionsTheWholePageShowsAndAMissingPageShowsNothing() {
        // With no ids the whole page, with every section, is loaded.
        String whole = open("twks", null).data;
        assertTrue(whole.contains("id=\"switch\"") && whole.contains("id=\"cheats\""));
        // A missing asset loads nothing, so open returns null.
        assertNull(open("nopage", "rules"));
    }
}
