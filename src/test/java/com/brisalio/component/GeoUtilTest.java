/*
 * Checks coordinate math both through ARTracker, which measures from the fix given to
 * onLocationUpdate, and directly on GeoUtil.Coordinate: distances, bearings, validity, the debug
 * location override and Mercator projection onto an image. tearDown clears the static
 * DEBUG_LOCATION so one test's override cannot shift another test's fix.
 */
package com.brisalio.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.PointF;
import android.location.Location;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeoUtilTest {
    @After
    public void tearDown() {
        GeoUtil.DEBUG_LOCATION = null;
    }

    private static ARTracker trackerAt(double latitude, double longitude) {
        ARTracker tracker = new ARTracker(RuntimeEnvironment.getApplication(), true);
        Location fix = new Location("gps");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix is delivered directly, without a location provider, so later distance and
        // bearing calls measure from it.
        tracker.onLocationUpdate(fix);
        return tracker;
    }

    @Test
    public void distancesAndBearingsFromTheUsersFix() {
        ARTracker tracker = trackerAt(51.0, 0.0);
        // One degree of latitude is about 111.3 km on the equatorial radius.
        assertEquals(111319, tracker.distanceToCoordinate(new GeoUtil.Coordinate(52.0, 0.0), ARTracker.K_IGNORE_ALTITUDE), 20);
        // Due north along the meridian gives 0 degrees.
        assertEquals(0.0, tracker.bearingTowardsCoordinate(new GeoUtil.Coordinate(52.0, 0.0)), 1e-6);
        // With a 1e-6 tolerance, a point east on the same latitude must give 90 degrees exactly.
        assertEquals(90.0, tracker.bearingTowardsCoordinate(new GeoUtil.Coordinate(51.0, 0.5)), 1e-6);
        // One degree south and one degree west of the origin gives 225 degrees, within 0.1.
        assertEquals(225.0, new GeoUtil.Coordinate(0, 0).bearingToCoordinateRhumb(new GeoUtil.Coordinate(-1, -1)), 0.1);
        // Across the date line the bearing goes the short way: east.
        assertEquals(90.0, new GeoUtil.Coordinate(0, 179.5).bearingToCoordinateRhumb(new GeoUtil.Coordinate(0, -179.5)), 1e-6);
        assertFalse(new GeoUtil.Coordinate(91, 0).isValid());
        // An invalid coordinate gives an infinite distance rather than an exception.
        assertEquals(Double.POSITIVE_INFINITY, tracker.distanceToCoordinate(new GeoUtil.Coordinate(91, 0), ARTracker.K_IGNORE_ALTITUDE), 0);
    }

    @Test
    public void debugLocationReplacesTheFix() {
        GeoUtil.DEBUG_LOCATION = new GeoUtil.Coordinate(48.0, 2.0);
        ARTracker tracker = trackerAt(51.0, 0.0);
        assertEquals(48.0, tracker.getCurrentLatitude(), 0);
        assertEquals(2.0, tracker.getCurrentLongitude(), 0);
    }

    @Test
    public void mercatorPixelsOnAMapImage() {
        GeoUtil.Coordinate topLeft = new GeoUtil.Coordinate(60.0, 0.0);
        GeoUtil.Coordinate bottomRight = new GeoUtil.Coordinate(0.0, 10.0);
        // bottomRight lands on the image's far corner, width 1000 and height 2000.
        PointF corner = bottomRight.mercatorToPixels(topLeft, bottomRight, 1000, 2000);
        assertEquals(1000, corner.x, 1e-3);
        assertEquals(2000, corner.y, 1e-3);
        // Halfway in latitude lies below the middle of the image: Mercator stretches the north.
        PointF middle = new GeoUtil.Coordinate(30.0, 5.0).mercatorToPixels(topLeft, bottomRight, 1000, 2000);
        assertEquals(500, middle.x, 1e-3);
        // With m(φ) = ln tan(π/4 + φ/2), y is 2000 × (1 − m(30°)/m(60°)) = 2000 × (1 −
        // 0.549/1.317) ≈ 1166, below the middle at 1000.
        assertEquals(2000 * (1 - Math.log(Math.tan(Math.PI / 3)) / Math.log(Math.tan(Math.PI / 4 + Math.PI / 6))), middle.y, 1e-2);
    }
}
