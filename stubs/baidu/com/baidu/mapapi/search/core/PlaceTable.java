// Part of the Baidu search stand-in (no counterpart in the SDK): the small place table that
// GeoCoder and PoiSearch answer from.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class PlaceTable {
	public static final class Place {
		public final String name;
		public final String city;
		public final String street;
		public final LatLng location;

		Place(String name, String city, String street, double latitude, double longitude) {
			this.name = name;
			this.city = city;
			this.street = street;
			this.location = new LatLng(latitude, longitude);
		}

		PoiInfo toPoiInfo() {
			PoiInfo info = new PoiInfo();
			info.name = name;
			info.location = location;
			return info;
		}
	}

	/** A reverse geocode finds nothing when the nearest place is farther than this, in metres. */
	public static final double MAX_GEOCODE_DISTANCE = 50000;

	private static final List<Place> PLACES = Collections.unmodifiableList(Arrays.asList(
			new Place("天府广场", "成都市", "人民南路一段", 30.657420, 104.065840),
			new Place("春熙路步行街", "成都市", "春熙路", 30.655610, 104.081230),
			new Place("太古里", "成都市", "中纱帽街", 30.654050, 104.083800),
			new Place("宽窄巷子", "成都市", "长顺上街", 30.663840, 104.055500),
			new Place("武侯祠", "成都市", "武侯祠大街", 30.646230, 104.048300),
			new Place("四川音乐学院", "成都市", "新生路", 30.637100, 104.088600),
			new Place("成都东站", "成都市", "邛崃山路", 30.629500, 104.141800),
			new Place("天安门广场", "北京市", "东长安街", 39.908700, 116.397500),
			new Place("王府井步行街", "北京市", "王府井大街", 39.915000, 116.411000),
			new Place("国家大剧院", "北京市", "西长安街", 39.904000, 116.389000),
			new Place("中央音乐学院", "北京市", "鲍家街", 39.899300, 116.352200),
			new Place("国家体育场", "北京市", "国家体育场南路", 39.992900, 116.396500),
			new Place("人民广场", "上海市", "人民大道", 31.230400, 121.473700),
			new Place("上海大剧院", "上海市", "人民大道", 31.229800, 121.470000),
			new Place("外滩", "上海市", "中山东一路", 31.240000, 121.490000),
			new Place("上海音乐学院", "上海市", "汾阳路", 31.211000, 121.450000),
			new Place("东方明珠", "上海市", "世纪大道", 31.239700, 121.499800),
			new Place("广州塔", "广州市", "阅江西路", 23.106600, 113.324500),
			new Place("北京路步行街", "广州市", "北京路", 23.125300, 113.270000),
			new Place("星海音乐学院", "广州市", "中环西路", 23.050000, 113.388000),
			new Place("解放碑", "重庆市", "民族路", 29.557500, 106.577000)));

	private PlaceTable() {
	}

	/** The place nearest to point, or null when none lies within maxMetres. */
	public static Place nearest(LatLng point, double maxMetres) {
		Place best = null;
		double bestDistance = maxMetres;
		for (Place place : PLACES) {
			double distance = DistanceUtil.getDistance(point, place.location);
			if (distance <= bestDistance) {
				bestDistance = distance;
				best = place;
			}
		}
		return best;
	}

	/**
	 * Places of the city whose name or street contains keyword, in table order. "成都" and "成都市"
	 * name the same city.
	 */
	public static List<Place> inCity(String city, String keyword) {
		List<Place> result = new ArrayList<Place>();
		for (Place place : PLACES) {
			if (cityName(place.city).equals(cityName(city)) && matches(place, keyword)) {
				result.add(place);
			}
		}
		return result;
	}

	/** Places within radius metres of center whose name or street contains keyword, nearest first. */
	public static List<Place> nearby(final LatLng center, int radius, String keyword) {
		List<Place> result = new ArrayList<Place>();
		for (Place place : PLACES) {
			if (DistanceUtil.getDistance(center, place.location) <= radius && matches(place, keyword)) {
				result.add(place);
			}
		}
		Collections.sort(result, new Comparator<Place>() {
			@Override
			public int compare(Place a, Place b) {
				return Double.compare(DistanceUtil.getDistance(center, a.location),
						DistanceUtil.getDistance(center, b.location));
			}
		});
		return result;
	}

	/** Page pageNum (from 0) of pageCapacity entries. */
	public static List<PoiInfo> page(List<Place> places, int pageNum, int pageCapacity) {
		List<PoiInfo> result = new ArrayList<PoiInfo>();
		int from = pageNum * pageCapacity;
		for (int i = from; i >= 0 && i < places.size() && i < from + pageCapacity; i++) {
			result.add(places.get(i).toPoiInfo());
		}
		return result;
	}

	private static boolean matches(Place place, String keyword) {
		if (keyword == null) {
			return true;
		}
		return place.name.contains(keyword) || place.street.contains(keyword);
	}

	private static String cityName(String city) {
		if (city == null) {
			return "";
		}
		return city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
	}
}
