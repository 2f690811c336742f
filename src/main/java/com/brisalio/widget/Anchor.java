/*
 * Names nine compass positions on a rectangle, each as a set of edge flags, and resolves a
 * position to the matching point of an integer or float rectangle. With no flag set on an axis the
 * position is the centre on that axis, so CENTER sets no flags and N sets only north.
 */
package com.brisalio.widget;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public enum Anchor {
	CENTER(false, false, false, false),
	N(true, false, false, false),
	NE(true, true, false, false),
	E(false, true, false, false),
	SE(false, true, true, false),
	S(false, false, true, false),
	SW(false, false, true, true),
	W(false, false, false, true),
	NW(true, false, false, true);

	private final boolean north;
	private final boolean east;
	private final boolean south;
	private final boolean west;

	Anchor(boolean north, boolean east, boolean south, boolean west) {
		this.north = north;
		this.east = east;
		this.south = south;
		this.west = west;
	}

	public boolean anchorsToNorth() {
		return north;
	}

	public boolean anchorsToEast() {
		return east;
	}

	public boolean anchorsToSouth() {
		return south;
	}

	public boolean anchorsToWest() {
		return west;
	}

	/**
	 * West wins over east and north over south; with neither flag set on an axis the rectangle's
	 * centre is used. Example: NE on Rect(0,0,100,50) gives (100,0), and S gives (50,50).
	 */
	public Point cornerOf(Rect rect) {
		return new Point(
				anchorsToWest() ? rect.left : anchorsToEast() ? rect.right : rect.centerX(),
				anchorsToNorth() ? rect.top : anchorsToSouth() ? rect.bottom : rect.centerY()
		);
	}

	/**
	 * Same selection as the Rect version, but centre coordinates keep their fractions.
	 */
	public PointF cornerOf(RectF rect) {
		return new PointF(
				anchorsToWest() ? rect.left : anchorsToEast() ? rect.right : rect.centerX(),
				anchorsToNorth() ? rect.top : anchorsToSouth() ? rect.bottom : rect.centerY()
		);
	}
}
