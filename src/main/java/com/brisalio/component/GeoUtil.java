package com.brisalio.component;

import android.graphics.PointF;

public abstract class GeoUtil {
	/**
	 * A fixed location for testing on site maps (a device's custom GPS centre); when set, it
	 * replaces every location fix.
	 */
	public static Coordinate DEBUG_LOCATION = null;

	/** @return DEBUG_LOCATION when one is set, else the coordinate itself. */
	public static Coordinate debugCoordinate(Coordinate coordinate) {
		final Coordinate debug = DEBUG_LOCATION;
		return debug != null ? debug : coordinate;
	}

	/** A point on the earth in degrees. */
	public static class Coordinate {
		public final double latitude;
		public final double longitude;

		public Coordinate(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}

		/** @return true for a latitude within -90..90 and a longitude within -180..180. */
		public boolean isValid() {
			return latitude >= -90.0 && latitude <= 90.0 && longitude >= -180.0 && longitude <= 180.0;
		}

		/**
		 * The constant compass bearing (rhumb line) from this coordinate to another, in degrees
		 * clockwise from north, 0 up to 360; the shorter way round in longitude.
		 */
		public double bearingToCoordinateRhumb(Coordinate to) {
			double dLon = Math.toRadians(to.longitude - longitude);
			if (Math.abs(dLon) > Math.PI) {
				dLon = dLon > 0 ? dLon - 2 * Math.PI : dLon + 2 * Math.PI;
			}
			final double dPsi = mercatorY(to.latitude) - mercatorY(latitude);
			final double bearing = Math.toDegrees(Math.atan2(dLon, dPsi));
			return (bearing + 360.0) % 360.0;
		}

		/**
		 * The pixel position of this coordinate on a map image of width x height whose corners are
		 * topLeft and bottomRight, in the Mercator projection (as web and GPS maps are drawn).
		 */
		public PointF mercatorToPixels(Coordinate topLeft, Coordinate bottomRight, int width, int height) {
			final double x = (longitude - topLeft.longitude) / (bottomRight.longitude - topLeft.longitude) * width;
			final double top = mercatorY(topLeft.latitude);
			final double y = (top - mercatorY(latitude)) / (top - mercatorY(bottomRight.latitude)) * height;
			return new PointF((float) x, (float) y);
		}

		private static double mercatorY(double latitude) {
			return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
		}

		@Override
		public String toString() {
			return latitude + "," + longitude;
		}
	}
}
