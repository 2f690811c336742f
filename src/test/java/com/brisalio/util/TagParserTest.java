/*
 * Pins how TagParser reads a tag string such as TAGS, whose entries are split by commas or spaces
 * and may carry a value after '='. With several defaults, the first is returned when the tag is
 * present but has no usable value, and the last when the tag is absent. Names match regardless of
 * case but only whole, so a tag that starts another tag's name does not match it. A null or empty
 * string counts as no tags.
 */
package com.brisalio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TagParserTest {
    /**
     * Mixes comma and space separators and holds a bare tag (gps), a boolean, a dotted id, a
     * colour, a number and a non-numeric value.
     */
    private static final String TAGS = "gps, show_on_map=false product_id=com.example.tour1,color=#FF8800 gps_trigger_radius=25 ordinal=x";

    @Test
    public void valuesOfPresentTags() {
        TagParser parser = new TagParser();
        assertEquals("com.example.tour1", parser.valueForTag(TAGS, "product_id", ""));
        assertEquals("#FF8800", parser.valueForTag(TAGS, "color", null, null, null));
        assertEquals(25, parser.intValueForTag(TAGS, "gps_trigger_radius", 10, 10));
        assertTrue(parser.boolValueForTag(TAGS, "gps"));
        assertFalse(parser.boolValueForTag(TAGS, "show_on_map", true, true));
        // "GPS" finds the lower-case gps entry.
        assertTrue(parser.boolValueForTag(TAGS, "GPS"));
    }

    @Test
    public void defaultsOfAbsentTagsAndTagsWithoutValue() {
        TagParser parser = new TagParser();
        // absent: the last default
        assertTrue(parser.boolValueForTag(TAGS, "share", true, true));
        // free_iap_web is absent, so the last default, false, wins over the first.
        assertFalse(parser.boolValueForTag(TAGS, "free_iap_web", true, false));
        assertFalse(parser.boolValueForTag(TAGS, "beacons"));
        assertEquals(0, parser.intValueForTag(TAGS, "missing"));
        assertEquals("", parser.valueForTag(TAGS, "missing", ""));
        // a tag that only starts like another one is not that one
        assertFalse(parser.boolValueForTag(TAGS, "gps_trigger"));
        // present without a value, or with a value that isn't a number
        assertEquals("yes", parser.valueForTag(TAGS, "gps", "yes", "no", null));
        // ordinal=x is present but not a number, so the first default, 7, is returned rather than
        // 9.
        assertEquals(7, parser.intValueForTag(TAGS, "ordinal", 7, 9));
        // A string that is one bare tag with no separators is still parsed as that tag.
        assertTrue(parser.boolValueForTag("free_iap_android", "free_iap_android", true, false));
        // no tags at all
        assertNull(parser.valueForTag(null, "color", null, null, null));
        assertTrue(parser.boolValueForTag(null, "share", true, true));
        assertEquals(5, parser.intValueForTag("", "gps_trigger_radius", 5, 5));
    }
}
