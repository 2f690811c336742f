// Stand-in for the Baidu map SDK (com.baidu.mapapi.map.MapPoi): a point of interest of the base
// map; the stand-in map has none, so none is ever tapped.
package com.baidu.mapapi.map;

public final class MapPoi {
    private MapPoi() {
    }
}
