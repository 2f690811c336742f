// Stand-in for the clusterutil code of Baidu's map samples (com.baidu.mapapi.clusterutil.MarkerManager),
// which is not published as a library. Groups the markers that the cluster manager adds to a map.
package com.baidu.mapapi.clusterutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class MarkerManager {
    private final BaiduMap map;

    public MarkerManager(BaiduMap map) {
        this.map = map;
    }

    public Collection newCollection() {
        return new Collection();
    }

    public class Collection {
        private final Set<Marker> markers = new LinkedHashSet<>();

        public Marker addMarker(MarkerOptions options) {
            Marker marker = (Marker) map.addOverlay(options);
            markers.add(marker);
            return marker;
        }

        public boolean remove(Marker marker) {
            if (!markers.remove(marker)) return false;
            marker.remove();
            return true;
        }

        public java.util.Collection<Marker> getMarkers() {
            return Collections.unmodifiableCollection(markers);
        }
    }
}
