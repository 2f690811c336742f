// Stand-in for android-maps-utils (com.google.maps.android.MarkerManager), whose published AAR
// needs Google Play services maps. Groups the markers that the cluster manager adds to a map.
package com.google.maps.android;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class MarkerManager {
    private final GoogleMap map;

    public MarkerManager(GoogleMap map) {
        this.map = map;
    }

    public Collection newCollection() {
        return new Collection();
    }

    public class Collection {
        private final Set<Marker> markers = new LinkedHashSet<>();

        public Marker addMarker(MarkerOptions options) {
            Marker marker = map.addMarker(options);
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
