/*
 * Groups annotation points that sit on the screen into clusters whose marker rectangles overlap at
 * a given zoom. setAnnotationPoints must be called first to supply the points and the marker
 * geometry. setZoom then assigns each point to the head point of a cluster and stores the result,
 * which getClusters returns as a list indexed by head point. The stored clusters are replaced only
 * when the new assignment differs, and setZoom reports whether that happened.
 */
package com.brisalio.acoustiguidemobile.data;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MapClusters {

    private List<Point> points;
    private Rect annotationSize;
    private Point annotationCenter;

    private List<List> itemToCluster = null;

    /**
     * The marker's bottom-right corner sits at the scaled point plus annotationCenter, and the
     * rect extends up and left by the annotation size; e.g. point (10,20), zoom 2, center (5,5)
     * and size 30x40 give left -5, top 5, right 25, bottom 45.
     */
    private Rect rectAtIndex(Integer iPoint, Float zoomLevel) {
        Point point = points.get((int) iPoint);
        Rect r = new Rect(
                (int) (point.x * zoomLevel + annotationCenter.x - annotationSize.width()),
                (int) (point.y * zoomLevel + annotationCenter.y - annotationSize.height()),
                (int) (point.x * zoomLevel + annotationCenter.x), (int) (point.y * zoomLevel + annotationCenter.y));
        return r;
    }

    public boolean setZoom(float zoom) {
        // Without points from setAnnotationPoints there is nothing to cluster, so no update is
        // reported.
        if (points == null) {
            return false;
        }

        List<Boolean> clustered = new ArrayList<Boolean>(points.size());
        List<Double> itemToDistance = new ArrayList<Double>(points.size());
        List<Integer> itemToClusterIndex = new ArrayList<Integer>(points.size());

        // initialize: not clustered, zero distance, each point in its own cluster
        for (int iPoint = 0; iPoint < points.size(); iPoint++) {
            clustered.add(iPoint, false);
            itemToDistance.add(iPoint, new Double(0));
            itemToClusterIndex.add(iPoint, iPoint);
        }

        for (int iPoint = 0; iPoint < points.size(); iPoint++) {
            // A point already pulled into an earlier cluster never starts its own, so heads are
            // chosen greedily in index order; the candidate loop includes the point itself, which
            // intersects at distance zero and so becomes its own head.
            if (!clustered.get(iPoint)) {
                // see if at this zoom level this point overlaps with any other point;
                // if so, assign the other point to the cluster whose point is the closest

                Rect r = rectAtIndex(iPoint, zoom);
                Log.v("test", r.toString());

                for (int iPointCandidate = 0; iPointCandidate < points.size(); iPointCandidate++) {
                    Rect rCandidate = rectAtIndex(iPointCandidate, zoom);
                    // see if they intersect
                    if (Rect.intersects(r, rCandidate)) {
                        int deltaX = r.left - rCandidate.left;
                        int deltaY = r.top - rCandidate.top;
                        // Squared distance between top-left corners; a candidate moves to this
                        // head if it is unclaimed or if this head is at least as close, so ties go
                        // to the later head.
                        double distance = deltaX * deltaX + deltaY * deltaY;

                        if (!clustered.get(iPointCandidate) || itemToDistance.get(iPointCandidate) >= distance) {
                            itemToDistance.set(iPointCandidate, distance);
                            itemToClusterIndex.set(iPointCandidate, iPoint);
                            clustered.set(iPointCandidate, true);
                        }
                    }
                }
            }
        }

        // build a list from this
        Boolean shouldUpdate = false;
        synchronized (this) {
            // The existing clusters stay only if every point is already in the list of its newly
            // assigned head.
            if (itemToCluster != null && itemToCluster.size() == points.size()) {
                for (int iPoint = 0; iPoint < points.size(); iPoint++) {
                    if (!itemToCluster.get(itemToClusterIndex.get(iPoint)).contains(iPoint)) {
                        shouldUpdate = true;
                        break;
                    }
                }
            } else {
                shouldUpdate = true;
            }

            if (shouldUpdate) {
                // One list per point index; head slots hold their member indices and every other
                // slot stays empty.
                List<List> clusters = new ArrayList<List>(points.size());
                for (int iPoint = 0; iPoint < points.size(); iPoint++) {
                    clusters.add(new ArrayList());
                }
                for (int iPoint = 0; iPoint < points.size(); iPoint++) {
                    clusters.get(itemToClusterIndex.get(iPoint)).add(iPoint);
                }
                itemToCluster = new ArrayList<List>(clusters);
            }
        }

        return shouldUpdate;
    }

    public void setAnnotationPoints(List<Point> theLocs, Rect size, Point center) {
        points = theLocs;
        annotationSize = size;
        annotationCenter = center;
    }

    public List<List> getClusters() {
        return itemToCluster;
    }
}
