// Stand-in for the clusterutil code of Baidu's map samples (com.baidu.mapapi.clusterutil.clustering.ClusterManager),
// which is not published as a library. Clusters as that code does (items within 100 dp of a
// cluster's first item at the map's whole zoom level join it, each item going to the nearest such
// cluster), re-clusters when a map move ends at another zoom, and passes marker taps to the
// cluster and item listeners.
package com.baidu.mapapi.clusterutil.clustering;

import android.content.Context;

import com.baidu.mapapi.clusterutil.MarkerManager;
import com.baidu.mapapi.clusterutil.clustering.view.DefaultClusterRenderer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements BaiduMap.OnMapStatusChangeListener, BaiduMap.OnMarkerClickListener {
    private static final int MAX_DISTANCE_AT_ZOOM = 100;

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private final BaiduMap map;
    private final MarkerManager.Collection markers;
    private final MarkerManager.Collection clusterMarkers;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private MapStatus previousStatus;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> itemClickListener;

    public ClusterManager(Context context, BaiduMap map) {
        this.map = map;
        MarkerManager markerManager = new MarkerManager(map);
        markers = markerManager.newCollection();
        clusterMarkers = markerManager.newCollection();
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public MarkerManager.Collection getMarkerCollection() { return markers; }

    public MarkerManager.Collection getClusterMarkerCollection() { return clusterMarkers; }

    /**
     * Only swaps the renderer: markers the old one placed stay and nothing re-clusters, whereas
     * the sample code clears both marker collections and clusters again.
     */
    public void setRenderer(DefaultClusterRenderer<T> renderer) { this.renderer = renderer; }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) { clusterClickListener = listener; }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) { itemClickListener = listener; }

    /** The item shows after the next clustering (a zoom change or cluster()). */
    public void addItem(T item) { items.add(item); }

    /**
     * Clusters and renders at once on the calling thread; the sample code runs the algorithm in a
     * background task and renders afterwards.
     */
    public void cluster() {
        renderer.onClustersChanged(clusters(map.getMapStatus().zoom));
    }

    @Override
    public void onMapStatusChangeStart(MapStatus status) {
    }

    @Override
    public void onMapStatusChange(MapStatus status) {
    }

    @Override
    public void onMapStatusChangeFinish(MapStatus status) {
        MapStatus position = map.getMapStatus();
        if (previousStatus != null && previousStatus.zoom == position.zoom) return;
        previousStatus = position;
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        T item = renderer.getClusterItem(marker);
        return item != null && itemClickListener != null && itemClickListener.onClusterItemClick(item);
    }

    private Set<Cluster<T>> clusters(float zoom) {
        double span = MAX_DISTANCE_AT_ZOOM / Math.pow(2, (int) zoom) / 256 / 2;
        Set<T> visited = new LinkedHashSet<>();
        Set<Cluster<T>> results = new LinkedHashSet<>();
        Map<T, Double> distanceToCluster = new HashMap<>();
        Map<T, StaticCluster<T>> itemToCluster = new HashMap<>();
        for (T candidate : items) {
            if (visited.contains(candidate)) continue;
            double cx = x(candidate.getPosition()), cy = y(candidate.getPosition());
            StaticCluster<T> cluster = new StaticCluster<>(candidate.getPosition());
            results.add(cluster);
            for (T item : items) {
                double dx = x(item.getPosition()) - cx, dy = y(item.getPosition()) - cy;
                if (Math.abs(dx) > span || Math.abs(dy) > span) continue;
                double distance = dx * dx + dy * dy;
                Double existing = distanceToCluster.get(item);
                if (existing != null) {
                    if (existing < distance) continue;
                    itemToCluster.get(item).items.remove(item);
                }
                distanceToCluster.put(item, distance);
                cluster.items.add(item);
                itemToCluster.put(item, cluster);
                visited.add(item);
            }
        }
        return results;
    }

    private static double x(LatLng p) { return p.longitude / 360 + 0.5; }

    private static double y(LatLng p) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        return 0.5 * Math.log((1 + sin) / (1 - sin)) / -(2 * Math.PI) + 0.5;
    }

    private static final class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng center;
        final Set<T> items = new LinkedHashSet<>();

        StaticCluster(LatLng center) { this.center = center; }

        @Override public LatLng getPosition() { return center; }
        @Override public Collection<T> getItems() { return items; }
        @Override public int getSize() { return items.size(); }
    }
}
