/*
 * Robolectric tests that build each kind of option from the common option package directly and
 * check how its index, value, count and description relate. They cover a stepped numeric range, a
 * list of string resources, a twelve-choice prefixed option, and plain string and boolean options.
 * Resource lookups go through Robolectric's application, so the app's real strings are used.
 */
package com.calnozo.common.option;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import com.calnozo.fhp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OptionTest {

    @Test
    public void rangeOptionKeepsItsBoundsAndMapsIndicesThroughTheStep() {
        // The asserts treat this option as 10 to 30 in steps of 5, which gives five values (10,
        // 15, 20, 25, 30): index 2 is 20 and the value 30 is index 4.
        RangeOption<Integer> option = new RangeOption<>("K", 0, -1, 20, 10, 30, 5);
        assertEquals(5, option.getCount());
        option.setIndex(2);
        assertEquals(20, option.getIntValue());
        assertEquals(2, option.getIndex());
        // 35 lies past the top of the range, so setValue leaves the value at 20 instead of
        // clamping it. trySetValue reports the same refusal as false, here for 5, which lies below
        // the bottom.
        option.setValue(35);
        assertEquals("an out-of-range value is ignored", 20, option.getIntValue());
        assertFalse(option.trySetValue(5));
        assertTrue(option.trySetValue(30));
        assertEquals(4, option.getIndex());
    }

    @Test
    public void resIdOptionDescribesItsValuesByTheirStrings() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Three string ids give indices 0 to 2. The value 2 is described by the third string, and
        // 3 is refused because no string exists for it.
        ResIdOption option = new ResIdOption("SC", R.string.twk_sc_name, -1, 2,
                new int[] {R.string.twk_sc_v1, R.string.twk_sc_v2, R.string.twk_sc_v3});
        assertEquals(res.getString(R.string.twk_sc_v3), option.describe(res, option.getValue()));
        assertFalse("an index past the strings is refused", option.trySetValue(3));
    }

    @Test
    public void prefixedOptionNamesTwelveChoicesWithItsPrefix() {
        // The prefixed value is the prefix followed by the index, so index 7 gives "back7". The
        // name resource resolves to "Card back".
        PrefixedOption option = new PrefixedOption("CB", "back");
        assertEquals(12, option.getCount());
        option.setIndex(7);
        assertEquals("back7", option.getPrefixedValue());
        assertEquals("Card back",
                RuntimeEnvironment.getApplication().getString(option.getNameResId()));
    }

    @Test
    public void stringAndBooleanOptionsStoreWhatTheyAreGiven() {
        StringOption name = new StringOption("NM", 0, -1, "x");
        // A null string is stored as the empty string, replacing "x" rather than being ignored.
        name.trySetValue(null);
        assertEquals("", name.getString());
        BooleanOption flag = new BooleanOption("FL", 0, -1, false);
        flag.setBooleanValue(true);
        assertTrue(flag.isEnabled());
    }
}
