// Stand-in for the Baidu map SDK (com.baidu.mapapi.map.InfoWindow): a view shown on the map with
// its bottom yOffset pixels below the position (a negative offset lifts it).
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {
    final View view;
    final LatLng position;
    final int yOffset;

    public InfoWindow(View view, LatLng position, int yOffset) {
        this.view = view;
        this.position = position;
        this.yOffset = yOffset;
    }
}
