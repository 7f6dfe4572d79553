// Stand-in for the Baidu search SDK's nearby-search ordering.
package com.baidu.mapapi.search.poi;

public enum PoiSortType {
	distance_from_near_to_far
}
