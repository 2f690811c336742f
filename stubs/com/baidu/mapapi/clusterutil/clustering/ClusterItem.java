// Stand-in for the clusterutil code of Baidu's map samples (com.baidu.mapapi.clusterutil.clustering.ClusterItem).
package com.baidu.mapapi.clusterutil.clustering;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
    BitmapDescriptor getBitmapDescriptor();
}
