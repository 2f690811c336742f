/*
 * Tracks the device's position and orientation for an augmented-reality view and converts points
 * of interest into screen coordinates. SensorFusion supplies heading and vertical tilt, and
 * LocationUpdater supplies fixes. Each callback stores its values under the object's lock and then
 * calls onUpdate, which throttles calls to the delegate. Position reads are smoothed by
 * interpolating from the previous position to the newest fix over nsTransitionLocation. The
 * geometry methods turn these readings into angular offsets to a coordinate, then into pixel
 * positions and image scales using fixed fields of view.
 */
package com.brisalio.component;

import android.content.Context;
import android.location.Location;

public class ARTracker implements LocationUpdater.Delegate, SensorFusion.Delegate {
  /**
   * Pass this as an altitude to skip the altitude terms; the methods test for it with
   * Double.isNaN.
   */
  public static final double K_IGNORE_ALTITUDE = Double.NaN;
  /**
   * Equatorial radius in meters; every point is treated as lying on a sphere of this radius plus
   * its altitude.
   */
  private static final double RADIUS_EARTH = 6378137.0;
  private static final int K_TIME_HISTORY_SIZE = 10;
  /**
   * Camera fields of view in degrees; which one maps to the screen width depends on the portrait
   * flag.
   */
  private static final double FOV_HORIZ = 55.7;
  private static final double FOV_VERT = 43.2;
  
  private SensorFusion sensor;
  private LocationUpdater locationUpdater;
  private boolean portrait;
  /**
   * Start of the current position interpolation; while it is null, reads return locationNew
   * directly.
   */
  private Location locationOld;
  private Location locationNew;
  private long tsLocationUpdate;
  private double degreeVerticalTilt;
  private double heading;
  /**
   * Interpolation duration in nanoseconds, one second by default.
   */
  private long nsTransitionLocation = (long)1e9;
  private Delegate delegate = null;
  /**
   * Ring buffer of the last K_TIME_HISTORY_SIZE delegate call durations in nanoseconds;
   * historyIndex is the next slot and historySize is the number of slots filled.
   */
  private long[] updateTimeHistory = new long[K_TIME_HISTORY_SIZE];
  private int historySize = 0;
  private int historyIndex = 0;
  private long tsUpdate = 0;
  
  public interface Delegate {
    void onARUpdate(ARTracker tracker);
  }

  public ARTracker(Context context, boolean portrait) {
    sensor = new SensorFusion(context, this);
    locationUpdater = new LocationUpdater(context, this);
    this.portrait = portrait;
  }
  
  public boolean isARSupported() {
    return sensor.areSensorsSupported(false) && locationUpdater.isLocationSupported();
  }
  
  public void onPause() {
    sensor.onPause();
    locationUpdater.onPause();
  }
  
  public void onResume() {
    sensor.onResume();
    synchronized (this) {
      // Cleared so the next fix interpolates from the last fix received before the pause, not from
      // a stale interpolated point.
      locationOld = null;
    }
    locationUpdater.onResume();
  }
  
  public void setDelegate(Delegate delegate) {
    this.delegate = delegate;
  }
  
  public void setSecondsTransitionLocation(double sec) {
    // Converts seconds to nanoseconds: 0.5 gives 1000*0.5*1e6 = 5e8.
    nsTransitionLocation = (long)(1000.0*sec*1e6);
  }
  
  /**
   * Interpolates from valOld at tsOld to valNew at tsOld+dtsComplete using the current
   * System.nanoTime, and returns valNew once that end time is reached. Equal min and max disable
   * wraparound. Example with the range -180..180: going from 170 to -170 gives a distance of -340,
   * taken the short way as +20. At three quarters of the time the value is 185, which wraps to
   * -175.
   */
  private static double lerp(double valOld, double valNew,
      double minValue, double maxValue,
      long tsOld, long dtsComplete) {
    
    final long tsNew = tsOld+dtsComplete;
    final long tsNow = System.nanoTime();
    if (tsNow < tsNew) {
      double distance = valNew - valOld;
      // A difference of more than half the range is treated as a jump
      // across the wraparound between the min and max values, so the
      // interpolation goes the short way around instead.
      if ((minValue != maxValue) && (Math.abs(distance) > (maxValue-minValue)/2)) {
        if (distance < 0) {
          distance = (maxValue-valOld)+(valNew-minValue);
        } else {
          distance = -((valOld-minValue)+(maxValue-valNew));
        }
      }
      
      double proportion = (tsNow-tsOld)/(double)(tsNew-tsOld);
      double valRes = valOld+distance*proportion;
      // More wraparound checking
      if (minValue != maxValue) {
        if (valRes > maxValue) { 
          valRes -= maxValue-minValue;
        } else if (valRes < minValue) { 
          valRes += maxValue-minValue;
        }
      }
      return valRes;
    } else {
      return valNew;
    }
  }
  
  /**
   * Callers need hasLocation() to be true, since locationNew is read without a null check.
   */
  public synchronized double getCurrentLatitude() {
    if (locationOld == null) {
      return locationNew.getLatitude();
    } else {
      return lerp(locationOld.getLatitude(), locationNew.getLatitude(), -180.0, 180.0, tsLocationUpdate, nsTransitionLocation);
    }
  }
  
  public synchronized double getCurrentLongitude() {
    if (locationOld == null) {
      return locationNew.getLongitude();
    } else {
      return lerp(locationOld.getLongitude(), locationNew.getLongitude(), -180.0, 180.0, tsLocationUpdate, nsTransitionLocation);
    }
  }
  
  public synchronized double getCurrentAltitude() {
    if (locationOld == null) {
      return locationNew.getAltitude();
    } else {
      // Equal min/max values disable lerp's wraparound handling, so the
      // altitude is interpolated linearly between the endpoints.
      return lerp(locationOld.getAltitude(), locationNew.getAltitude(), 0.0, 0.0, tsLocationUpdate, nsTransitionLocation);
    }
  }
  
  public synchronized boolean hasLocation() {
    return locationNew != null;
  }
  
  public synchronized double getCurrentHeading() {
    return heading;
  }
  
  public synchronized double getDegreeVerticalTilt() {
    return degreeVerticalTilt;
  }

  public synchronized boolean shouldUseAltitude() {
    return ((locationNew != null) && (locationNew.hasAltitude()));
  }
  
  /**
   * Returns offset minus center, normalised to -180..180; for center 350 and offset 10, the raw
   * -340 becomes 20.
   */
  private static double diffDegrees(double degreeCenter, double degreeOffset) {
    double degree = degreeOffset-degreeCenter;
    while (Math.abs(degree) > 180.0) {
      if (degree < 0) {
        degree += 360.0;
      } else {
        degree -= 360.0;
      }
    }
    return degree;
  }

  private static double degreeToRad(double degree) {
    return degree/180.0*Math.PI;
  }
  
  private static double radToDegree(double rad) {
    return rad*180.0/Math.PI;
  }
  
  // We assume coordinate is a POI, so use spherical trigonometry.
  public double radAngularDistanceToCoordinate(GeoUtil.Coordinate coordinate) {
    // Returns the central angle in radians by the haversine formula, or infinity when there is no
    // fix or the coordinate is invalid.
    if (!hasLocation() || !coordinate.isValid()) {
      return Double.POSITIVE_INFINITY;
    }
    
    // Point-point distance, assuming user is on the same spherical surface as POI
    // a = sin^2(dlat/2)+sin^2(dlon/2)*cos(lat1)cos(lat2)
    // c = 2*atan2(sqrt(a),sqrt(1-a))
    double dlat = degreeToRad(diffDegrees(getCurrentLatitude(), coordinate.latitude));
    // diffDegrees keeps the longitude difference within -180..180, so points across the
    // antimeridian are measured the short way.
    double dlon = degreeToRad(diffDegrees(getCurrentLongitude(), coordinate.longitude));
    double a = Math.pow(Math.sin(dlat/2), 2)+Math.pow(Math.sin(dlon/2), 2)*Math.cos(degreeToRad(getCurrentLatitude()))*Math.cos(degreeToRad(coordinate.latitude));
    double c = 2*Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
    return c;
  }

  public double distanceToCoordinate(GeoUtil.Coordinate coordinate, double altitude) {
    if (!hasLocation() || !coordinate.isValid()) {
      return Double.POSITIVE_INFINITY;
    }
    
    final double c = radAngularDistanceToCoordinate(coordinate);
    
    // Law of cosines on the distances of the user and the POI from the
    // earth's centre, including altitudes when both are known.
    double aU = RADIUS_EARTH;
    double aP = RADIUS_EARTH;
    if (!Double.isNaN(altitude) && shouldUseAltitude()) {
      aP = RADIUS_EARTH + altitude;
      aU = RADIUS_EARTH + getCurrentAltitude();
    }
    // Straight-line distance between the two points; with equal radii R it reduces to 2R·sin(c/2),
    // about R·c for nearby points.
    double b = Math.sqrt(aP*aP+aU*aU-2*aP*aU*Math.cos(c));
    return b;
  }
  
  public double bearingTowardsCoordinate(GeoUtil.Coordinate coordDst) {
    if (!hasLocation() || !coordDst.isValid()) {
      // -1 stands for no bearing.
      return -1;
    }
    
    GeoUtil.Coordinate coordSrc = new GeoUtil.Coordinate(getCurrentLatitude(), getCurrentLongitude());
    return coordSrc.bearingToCoordinateRhumb(coordDst);
  }
  
  public double horizontalDegreeOffset(GeoUtil.Coordinate coordinate) {
    final double bearingSrc = getCurrentHeading();
    // A negative heading, no fix or an invalid coordinate yields 180, the offset that maxX maps
    // to.
    if (bearingSrc < 0 || !hasLocation() || !coordinate.isValid()) {
      return 180;
    } else {
      final double bearingDst = bearingTowardsCoordinate(coordinate);
      return diffDegrees(bearingSrc, bearingDst);
    }
  }
  
  public double verticalDegreeOffset(GeoUtil.Coordinate coordinate, double altitude) {
    if (!hasLocation() || !coordinate.isValid()) {
      // Without a fix the point gets 90 degrees, the offset that maxY maps to.
      return 90;
    } else {
      double alpha = 0;
      if (!Double.isNaN(altitude) && shouldUseAltitude()) {
        // Elevation of the POI from the law of cosines on the triangle
        // formed by the earth's centre, the user (u) and the POI (p),
        // with d the distance between user and POI.
        double p = RADIUS_EARTH + altitude;
        double u = RADIUS_EARTH + getCurrentAltitude();
        double d = distanceToCoordinate(coordinate, altitude);
        // acos gives the angle at the user between the direction to the earth's centre and the
        // direction to the POI; subtracting 90 turns it into elevation above the horizontal.
        alpha = diffDegrees(90,radToDegree(Math.acos((u*u + d*d - p*p)/(2*u*d))));
      }
      // The result is the device tilt minus the POI's elevation; when altitude is ignored, the
      // elevation is zero.
      return diffDegrees(alpha,getDegreeVerticalTilt());
    }
  }
  
  public double screenPosFromDegreeOffset(double fov, double degreeOffset, int viewportSize) {
    // Linear mapping with the viewport centre as zero. For 1000 pixels and 55.7 degrees there are
    // about 17.95 pixels per degree, so an offset of 10 gives about 679.5. viewportSize/2 is
    // integer division.
    double points_per_degree = viewportSize/fov;
    return viewportSize/2+degreeOffset*points_per_degree;
  }
  
  public double xFromDegreeOffset(double degreeOffset, int viewportWidth) {
    // In portrait the camera's vertical field of view spans the screen width, so the two are
    // swapped; yFromDegreeOffset does the opposite.
    return screenPosFromDegreeOffset(portrait ? FOV_VERT : FOV_HORIZ, degreeOffset, viewportWidth);
  }

  public double screenX(GeoUtil.Coordinate coordinate, int viewportWidth) {
    return xFromDegreeOffset(horizontalDegreeOffset(coordinate), viewportWidth);
  }

  public double maxX(int viewportWidth) {
    return xFromDegreeOffset(180, viewportWidth);
  }
  
  public double yFromDegreeOffset(double degreeOffset, int viewportHeight) {
    return screenPosFromDegreeOffset(portrait ? FOV_HORIZ : FOV_VERT, degreeOffset, viewportHeight);
  }

  public double screenY(GeoUtil.Coordinate coordinate, double altitude, int viewportHeight) {
    return yFromDegreeOffset(verticalDegreeOffset(coordinate, altitude), viewportHeight);
  }

  public double maxY(int viewportHeight) {
    return yFromDegreeOffset(90, viewportHeight);
  }

  // Scale for an image of the given height in meters at the POI: the height
  // in meters covered by the vertical field of view at that distance is
  // mapped to the viewport height and compared to the image's source height.
  public double screenImageScale(GeoUtil.Coordinate coordinate, double altitude, double image_height_virtual_meters, int image_src_height, int viewportHeight) {
    double fov = portrait ? FOV_HORIZ : FOV_VERT;
    double distance = distanceToCoordinate(coordinate, altitude);
    double fov_radians = (fov/180.0*Math.PI);
    // Base of an isosceles triangle with apex angle fov and legs of length distance, which
    // simplifies to 2·distance·sin(fov/2).
    double heightCameraMeters = Math.sin(fov_radians)/(Math.sin((Math.PI-fov_radians)/2.0)/distance);
    double heightImagePixels = image_height_virtual_meters / heightCameraMeters * viewportHeight;
    // Ratio of the wanted on-screen pixels to the image's source pixels.
    double imageScale = heightImagePixels/((double)image_src_height);
    return imageScale;
  }
  
  ///
  /// SensorFusion.Delegate implementation
  ///
  @Override
  public void onOrientationUpdate(float[] fusedOrientation) {
    synchronized (this) {
      // Both values are written under one lock, so synchronized readers see them updated together.
      degreeVerticalTilt = sensor.calculateVerticalTilt(fusedOrientation);
      heading = sensor.calculateHeading(fusedOrientation);
    }
    
    onUpdate();
  }
  
  ///
  /// LocationUpdater.Delegate implementation
  ///
  @Override
  public void onLocationUpdate(final Location location) {
    synchronized (this) {
      // On the first fix locationNew is still null, so locationOld stays null and reads return
      // that fix directly. From the second fix on, interpolation starts from the previous fix.
      if (locationOld == null) {
        locationOld = locationNew;
      } else {
        // Start the next interpolation from the current interpolated
        // position rather than from the previous update.
        Location locationOldUpdate = new Location(locationOld);
        locationOldUpdate.setLatitude(getCurrentLatitude());
        locationOldUpdate.setLongitude(getCurrentLongitude());
        locationOldUpdate.setAltitude(getCurrentAltitude());
        locationOld = locationOldUpdate;
      }
      // The copy keeps later changes to the caller's Location object out of the stored fix.
      locationNew = new Location(location);
    
      // Pass the coordinate through GeoUtil's debug coordinate hook
      GeoUtil.Coordinate coord = GeoUtil.debugCoordinate(new GeoUtil.Coordinate(locationNew.getLatitude(), locationNew.getLongitude()));
      locationNew.setLatitude(coord.latitude);
      locationNew.setLongitude(coord.longitude);
      
      // Marks the start of the interpolation toward the new fix.
      tsLocationUpdate = System.nanoTime();
    }
    
    onUpdate();
  }
  
  /**
   * Throttle threshold: 1.25 times the mean recorded delegate call duration, or 0 with no history.
   * Durations of 8 ms and 12 ms give a 12.5 ms minimum gap.
   */
  private long minTimeIntervalForUpdate() {
    if (historySize == 0) {
      return 0;
    } else {
      double sumTimeInterval = 0;
      for (int ihistory=0; ihistory<historySize; ihistory++) {
        sumTimeInterval += (double)updateTimeHistory[ihistory];
      }
      return (long)(sumTimeInterval/((double)historySize)*1.25);
    }
  }
  
  private void onUpdate() {
    if (delegate != null) {
      long tsNow = System.nanoTime();
      final long dtsNow = tsNow-tsUpdate;
      // The gap is measured from the end of the last delegate call, so a slow delegate is called
      // less often.
      if (dtsNow >= minTimeIntervalForUpdate()) {
        delegate.onARUpdate(this);
        tsUpdate = System.nanoTime();
        
        // Records how long the delegate call took, then advances the ring buffer index, wrapping
        // to 0 after the last slot.
        updateTimeHistory[historyIndex] = tsUpdate-tsNow;
        if (historySize < K_TIME_HISTORY_SIZE) {
          historySize++;
        }
        historyIndex++;
        if (historyIndex >= K_TIME_HISTORY_SIZE) {
          historyIndex = 0;
        }
      }
    }
  }
}
