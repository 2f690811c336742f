// Stand-in for the clusterutil code of Baidu's map samples (com.baidu.mapapi.clusterutil.clustering.Cluster).
package com.baidu.mapapi.clusterutil.clustering;

import com.baidu.mapapi.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();
    Collection<T> getItems();
    int getSize();
}
