/*
 * Groups map markers into clusters and turns each cluster into one marker option whose icon is
 * drawn from an inflated layout. createCluster empties the shared cluster list and passes every
 * marker through addCluster. addCluster either joins the marker to the nearest cluster within the
 * distance limit whose grid bound holds it, or starts a new cluster. Each cluster is then rendered
 * by setClusterDrawable, which reads parcelables stored under "teacher", "user" or "concert" in
 * each marker's extra bundle. Single-marker icons start a background getBitMap call that fills
 * MapUtils.photoMap, and an icon only shows a photo that is already cached when it is built.
 */
package com.jalritec.ychmusic.map;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.jalritec.api.PFInterface;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFDatingActivity;
import com.jalritec.ychmusic.activity.PFDatingActivity.DateType;
import com.jalritec.ychmusic.activity.PFDatingActivity.Teacher;
import com.jalritec.ychmusic.activity.PFDatingActivity.User;
import com.jalritec.ychmusic.activity2.concert.PFConcertDetailActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Cluster {
	private int mMinClusterSize;
	/**
	 * Passed unchanged to ClusterMarker.AddMarker on every addition.
	 */
	private Boolean isAverageCenter;
	private BaiduMap mMapView;
	/**
	 * Both grid sizes are handed to MapUtils to widen a new cluster's one-point bound into the
	 * area that later markers must fall inside.
	 */
	private int mGridSizeWidth;
	private int mGridSizeHeight;
	/**
	 * Upper limit on the DistanceUtil.getDistance result: a marker can only join a cluster whose
	 * center is strictly nearer than this.
	 */
	private double mDistance;
	/**
	 * Working state shared by createCluster, addCluster and the rendering step; it is rebuilt on
	 * each createCluster call.
	 */
	private List<ClusterMarker> mClusterMarkers;

	private static final String TAG = "Cluster";
	private static final String TAG_ADD_Cluster = "AddCluster_method";
	public Cluster(BaiduMap mapView, int minClusterSize, Boolean isAverageCenter, int mGridSizeWidth,
			int mGridSizeHeight, double mDistance) {
		this.mMapView = mapView;
		this.mMinClusterSize = minClusterSize;
		this.isAverageCenter = isAverageCenter;
		this.mGridSizeWidth = mGridSizeWidth;
		this.mGridSizeHeight = mGridSizeHeight;
		this.mDistance = mDistance;
		mClusterMarkers = new ArrayList<ClusterMarker>();
	}

	/**
	 * Returns one OverlayOptions per cluster, in the order the clusters were created; an empty
	 * input gives an empty list. Input order matters, because earlier markers found clusters that
	 * later markers are measured against.
	 */
	public ArrayList<OverlayOptions> createCluster(List<MarkerOptions> markerList) {
		// addCluster compares against this list, so without clearing it, clusters from a previous
		// call would absorb the new markers and be rendered again.
		mClusterMarkers.clear();
		ArrayList<OverlayOptions> itemList = new ArrayList<OverlayOptions>();
		for (int i = 0; i < markerList.size(); i++) {
			// 给markercluster 添加marker.
			// 这里是聚合结算的关键的方法.
			addCluster(markerList.get(i));
		}
		for (int i = 0; i < mClusterMarkers.size(); i++) {
			ClusterMarker mClusterMarker = mClusterMarkers.get(i);

			OverlayOptions mMarker = setClusterDrawable(mClusterMarker);
			itemList.add(mMarker);
		}
		return itemList;
	}

	// 添加每个cluster
	private void addCluster(MarkerOptions marker) {
		LatLng mMapPoint = marker.getPosition();
		// The first marker always founds a cluster; it gets its bound from
		// getSingleExtendedBounds, while later new clusters use getMultipleExtendedBounds.
		if (mClusterMarkers.size() == 0) { // 如果markerCluster的size为0.
			// 证明没有cluster
			ClusterMarker clusterMarker = new ClusterMarker();
			clusterMarker.AddMarker(marker, isAverageCenter); // 添加一个marker
			// The bound starts as a zero-size box with all four corners at the marker's point and
			// is then extended by the grid size.
			MBound bound = new MBound(mMapPoint.latitude, mMapPoint.longitude, mMapPoint.latitude,
					mMapPoint.longitude);
			// 根据这个bound对每个cluster的网格进行分配.
			bound = MapUtils.getSingleExtendedBounds(mMapView, bound, mGridSizeWidth, mGridSizeHeight);
			clusterMarker.setmGridBounds(bound);
			mClusterMarkers.add(clusterMarker);
		} else {
			// 如果已经有了markerCluster
			ClusterMarker clusterContain = null;
			// Starting the search at mDistance means only clusters strictly closer than the limit
			// qualify, and the loop keeps the closest one. For example, with a limit of 500 and
			// centers 300 and 200 away, the 200 cluster is chosen.
			double distance = mDistance;
			for (int i = 0; i < mClusterMarkers.size(); i++) {
				ClusterMarker clusterMarker = mClusterMarkers.get(i);
				Log.e(TAG_ADD_Cluster, "mClusterMarker.size = " + mClusterMarkers.size());
				LatLng center = clusterMarker.getmCenter();
				// 获取两个点之间的距离
				double dis = DistanceUtil.getDistance(center, marker.getPosition());
				if (dis < distance) {
					distance = dis;
					clusterContain = clusterMarker;
				}
			}
			// Only the single nearest cluster is checked against its bound; if the point lies
			// outside it, a new cluster is made even when a farther cluster's bound would contain
			// the point.
			if (clusterContain != null && isMarkersInCluster(mMapPoint, clusterContain.getmGridBounds())) {
				// 如果ClusterContain存在
				clusterContain.AddMarker(marker, isAverageCenter);
				Log.e(TAG_ADD_Cluster, "添加到选中 clusterMarker:--->clusterContain.size:---->"
						+ clusterContain.getmMarkers().size());
			} else {
				// 如果marker_poi不存在于
				ClusterMarker clusterMarker = new ClusterMarker();
				clusterMarker.AddMarker(marker, isAverageCenter);
				// Same zero-size starting box as the first cluster, widened with the
				// multiple-bounds variant.
				MBound bound = new MBound(mMapPoint.latitude, mMapPoint.longitude, mMapPoint.latitude,
						mMapPoint.longitude);
				bound = MapUtils.getMultipleExtendedBounds(mMapView, bound, mGridSizeWidth, mGridSizeHeight);
				clusterMarker.setmGridBounds(bound);
				mClusterMarkers.add(clusterMarker);
			}

		}
	}

	/**
	 * 对marker进行分组生成不同的图标
	 */
	private OverlayOptions setClusterDrawable(ClusterMarker clusterMarker) {
		OverlayOptions overlayOptions;
		View view;
		// Every cluster holds at least one marker because addCluster adds one when it creates a
		// cluster, so get(0) below always exists.
		int markNum = clusterMarker.getmMarkers().size();
		if (markNum >= 2) {
			// 多个点
			DateType date_type = DateType.CONCERT;
			// The type is taken from the first marker only: "teacher" wins over "user", and
			// anything else counts as a concert. Markers of another type in the same cluster fail
			// the null checks in the loops and are left out of the list, but they still count in
			// the number shown.
			Bundle mbundle = clusterMarker.getmMarkers().get(0).getExtraInfo();
			if (mbundle.getParcelable("teacher") != null) {
				date_type = DateType.TEACHER;
			} else if(mbundle.getParcelable("user")!= null){
				date_type = DateType.FRIEND;
			}
			if (date_type ==  DateType.TEACHER) {
				ArrayList<Teacher> list = new ArrayList<Teacher>();
				for (int i = 0; i < markNum; i++) {
					Bundle bundle = clusterMarker.getmMarkers().get(i).getExtraInfo();
					Teacher teacher = bundle.getParcelable("teacher");
					if (teacher != null) {
						list.add(teacher);
					}
				}
				// Inflated with a null root, so the attach flag has no effect and the view stays
				// detached for the bitmap snapshot.
				view = LayoutInflater.from(PFDatingActivity.instance).inflate(R.layout.layout_map_mutltiple_teacher,
						null, true);
				TextView mTags = (TextView) view.findViewById(R.id.teachers_num);
				// The label shows markNum, the number of markers in the cluster, which can exceed
				// the size of the list collected above.
				mTags.setText(String.valueOf(markNum));
				BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(view);
				Bundle data = new Bundle();
				data.putParcelableArrayList("data", list);
				// Teacher and friend groups use zIndex 200, while concert groups and all single
				// markers use 100, so person groups draw on top. The resulting marker carries its
				// collected list under "data".
				overlayOptions = new MarkerOptions().position(clusterMarker.getmCenter()).icon(bitmapDescriptor)
						.extraInfo(data).zIndex(200);

			} else if(date_type ==  DateType.FRIEND){
				ArrayList<User> list = new ArrayList<User>();
				for (int i = 0; i < markNum; i++) {
					Bundle bundle = clusterMarker.getmMarkers().get(i).getExtraInfo();
					User teacher = bundle.getParcelable("user");
					if (teacher != null) {
						list.add(teacher);
					}
				}
				view = LayoutInflater.from(PFDatingActivity.instance).inflate(R.layout.layout_map_mutltiple_user,
						null, true);
				TextView mTags = (TextView) view.findViewById(R.id.teachers_num);
				mTags.setText(String.valueOf(markNum));
				BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(view);
				Bundle data = new Bundle();
				data.putParcelableArrayList("data", list);
				overlayOptions = new MarkerOptions().position(clusterMarker.getmCenter()).icon(bitmapDescriptor)
						.extraInfo(data).zIndex(200);

			}else{
				ArrayList<PFConcertDetailActivity.Bean> list = new ArrayList<PFConcertDetailActivity.Bean>();
				for (int i = 0; i < markNum; i++) {
					Bundle bundle = clusterMarker.getmMarkers().get(i).getExtraInfo();
					PFConcertDetailActivity.Bean concert = bundle.getParcelable("concert");
					if (concert != null) {
						list.add(concert);
					}
				}
				Bundle data = new Bundle();
				data.putParcelableArrayList("data", list);
				// 多个音乐会
				view = LayoutInflater.from(PFDatingActivity.instance).inflate(R.layout.layout_map_multiple_concerts,
						null, true);
				TextView mTags = (TextView) view.findViewById(R.id.teachers_num);
				mTags.setText(String.valueOf(markNum));
				BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(view);
				overlayOptions = new MarkerOptions().position(clusterMarker.getmCenter()).icon(bitmapDescriptor)
						.extraInfo(data).zIndex(100);
			}

		} else {
			// 一个点
			DateType date_type = DateType.CONCERT;
			Bundle mbundle = clusterMarker.getmMarkers().get(0).getExtraInfo();
			if (mbundle.getParcelable("teacher") != null) {
				date_type = DateType.TEACHER;
			} else if(mbundle.getParcelable("user")!= null){
				date_type = DateType.FRIEND;
			}
			if (date_type == DateType.TEACHER) {
				ArrayList<Teacher> list = new ArrayList<Teacher>();
				Bundle bundle = clusterMarker.getmMarkers().get(0).getExtraInfo();
				final Teacher teacher = bundle.getParcelable("teacher");
				if (teacher != null) {
					list.add(teacher);
				}
				view = LayoutInflater.from(PFDatingActivity.instance).inflate(R.layout.layout_map_single_teacher, null,
						false);
				TextView mTags = (TextView) view.findViewById(R.id.teach_tag);
				// teacher is non-null here, because this branch is only chosen when the first
				// bundle holds a "teacher" parcelable.
				if (teacher.teach_tags != null) {
					mTags.setText(String.valueOf(teacher.teach_tags));
				}
				final ImageView photo = (ImageView) view.findViewById(R.id.work_detail_pic);
				// The photo is fetched off the calling thread; its result only reaches later icon
				// builds through MapUtils.photoMap or a registered marker.
				new Thread(new Runnable() {
					public void run() {
						Cluster.this.getBitMap(teacher.portrait,teacher.teach_tags,null,100,100);
					}
				}).start();
				// Only a photo cached by an earlier load is used; a first-time build shows the
				// layout without a loaded photo.
				if (MapUtils.photoMap.get(teacher.portrait) != null) {
					Bitmap bitmap_photo = MapUtils.photoMap.get(teacher.portrait);
					photo.setImageBitmap(bitmap_photo);
				}

				// fromView snapshots the view now, so a bitmap that finishes loading later does
				// not change this descriptor.
				BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(view);
				Bundle data = new Bundle();
				data.putParcelableArrayList("data", list);
				overlayOptions = new MarkerOptions().position(clusterMarker.getmCenter()).icon(bitmapDescriptor)
						.extraInfo(data).zIndex(100);
			}  else if(date_type == DateType.FRIEND) {
				ArrayList<User> list = new ArrayList<User>();
				Bundle bundle = clusterMarker.getmMarkers().get(0).getExtraInfo();
				final User teacher = bundle.getParcelable("user");
				if (teacher != null) {
					list.add(teacher);
				}
				// Friends reuse the single-teacher layout, filling the tag text from the user's
				// tags field.
				view = LayoutInflater.from(PFDatingActivity.instance).inflate(R.layout.layout_map_single_teacher, null,
						false);
				TextView mTags = (TextView) view.findViewById(R.id.teach_tag);
				if (teacher.tags != null) {
					mTags.setText(String.valueOf(teacher.tags));
				}
				final ImageView photo = (ImageView) view.findViewById(R.id.work_detail_pic);
				new Thread(new Runnable() {
					public void run() {
						Cluster.this.getBitMap(teacher.portrait,teacher.tags,null,100,100);
					}
				}).start();
				if (MapUtils.photoMap.get(teacher.portrait) != null) {
					Bitmap bitmap_photo = MapUtils.photoMap.get(teacher.portrait);
					photo.setImageBitmap(bitmap_photo);
				}

				BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(view);
				Bundle data = new Bundle();
				data.putParcelableArrayList("data", list);
				overlayOptions = new MarkerOptions().position(clusterMarker.getmCenter()).icon(bitmapDescriptor)
						.extraInfo(data).zIndex(100);
			} else {
				ArrayList<PFConcertDetailActivity.Bean> list = new ArrayList<PFConcertDetailActivity.Bean>();
				Bundle bundle = clusterMarker.getmMarkers().get(0).getExtraInfo();
				final PFConcertDetailActivity.Bean concert = bundle.getParcelable("concert");
				if (concert != null) {
					list.add(concert);
				}
				Bundle data = new Bundle();
				data.putParcelableArrayList("data", list);
				// 一个音乐会
				view = LayoutInflater.from(PFDatingActivity.instance).inflate(R.layout.layout_map_single_concert, null,
						false);
				TextView mConcertName = (TextView) view.findViewById(R.id.concert_name);
				if (concert.title != null) {
					mConcertName.setText(String.valueOf(concert.title));
				}
				// Parsing and then formatting with the same pattern rewrites the fields in the
				// pattern's two-digit form. Any text after the minutes is ignored by parse, and a
				// string that does not match throws ParseException, which leaves the time view
				// unset.
				SimpleDateFormat ConcertTime = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				try {
					if (concert.show_time != null) {
						Date t = ConcertTime.parse(concert.show_time);
						String ConTime = ConcertTime.format(t);
						TextView mConcertTime = (TextView) view.findViewById(R.id.concert_time);
						mConcertTime.setText(String.valueOf(ConTime));
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				final ImageView photo = (ImageView) view.findViewById(R.id.work_detail_pic);
				new Thread(new Runnable() {
					public void run() {
						// Concert images are requested at 120 by 80, while person photos use 100
						// by 100.
						Cluster.this.getBitMap(concert.icon,concert.title,concert.show_time,120,80);
					}
				}).start();
				if (MapUtils.photoMap.get(concert.icon) != null) {
					Bitmap bitmap_photo = MapUtils.photoMap.get(concert.icon);
					photo.setImageBitmap(bitmap_photo);
				}

				BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(view);
				overlayOptions = new MarkerOptions().position(clusterMarker.getmCenter()).icon(bitmapDescriptor)
						.extraInfo(data).zIndex(100);
			}

		}
		return overlayOptions;
	}

	/**
	 * The comparisons are strict, so a point lying exactly on an edge of the bound counts as
	 * outside. The test also expects the left-bottom corner to have the smaller latitude and
	 * longitude.
	 */
	private Boolean isMarkersInCluster(LatLng markerGeo, MBound bound) {
		Log.e("isMarkerInCluster", markerGeo.latitude + "----------" + markerGeo.longitude);
		Log.e(TAG, "rightTopLat:" + bound.getRightTopLat());
		Log.e(TAG, "rightTopLng:" + bound.getRightTopLng());
		Log.e(TAG, "leftBottomLat:" + bound.getLeftBottomLat());
		Log.e(TAG, "leftBottomlng:" + bound.getLeftBottomLng());
		if (markerGeo.latitude > bound.getLeftBottomLat() && markerGeo.latitude < bound.getRightTopLat()
				&& markerGeo.longitude > bound.getLeftBottomLng() && markerGeo.longitude < bound.getRightTopLng()) {
			return true;
		} else
			return false;
	}
	/**
	 * Maps a photo key to a marker whose icon getBitMap redraws once that photo has loaded;
	 * lookups use the same photo string.
	 */
	private HashMap<String, Marker> markerHashMap = new HashMap<String,Marker>();
	/**
	 * Blocks on loadImageSync, so it is called from worker threads. The returned bitmap is also
	 * stored in MapUtils.photoMap under the photo string, which is the key setClusterDrawable
	 * reads.
	 */
	public Bitmap getBitMap( String photo, String teach_tags , String concert_time,int w, int h) {
		final ImageLoader imageLoader = ImageLoader.getInstance();
		// The shared ImageLoader is set up on first use with a default configuration built from
		// the application instance.
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(MusicApplication.shareInstance()));
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.pic_people_0_hd)
				.showImageOnFail(R.drawable.pic_people_0_hd).resetViewBeforeLoading().cacheOnDisc()
				.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(300)).build();
		
		// photo must be a decimal integer string, or nothing is loaded and null is returned.
		// The Rect carries the size as top=h and right=w. For example, teachers ask for 100 by 100
		// and concerts for 120 by 80.
		String str;
		try {
			str =PFInterface.attachmentDownloadUrl(Integer.valueOf(photo), new Rect(0,h,w,0));
		} catch (NumberFormatException e) {
			return null;
		}
		Bitmap bitmap = imageLoader.loadImageSync(str, options);
		// The result is stored even if it is null, and a null entry fails the not-null checks that
		// read the cache.
		MapUtils.photoMap.put(photo, bitmap);
		Marker marker =markerHashMap.get(photo);
		if (marker != null) {
			// A marker without "teacher" in its bundle is redrawn as a friend, so concert markers
			// also get the person layout here.
			DateType date_type = DateType.CONCERT;
			Bundle mbundle =marker.getExtraInfo();
			if (mbundle.getParcelable("teacher") != null) {
				date_type = DateType.TEACHER;
			} else{
				date_type = DateType.FRIEND;
			}
			if (date_type == DateType.TEACHER ) {
				View view = LayoutInflater.from(PFDatingActivity.instance).inflate(R.layout.layout_map_single_teacher, null,
						false);
				TextView mTags = (TextView) view.findViewById(R.id.teach_tag);
				if (teach_tags != null) {
					mTags.setText(String.valueOf(teach_tags));
				}
				ImageView photo_imageview = (ImageView) view.findViewById(R.id.work_detail_pic);
				if (MapUtils.photoMap.get(photo) != null) {
					Bitmap newbitmap = MapUtils.photoMap.get(photo);
					photo_imageview.setImageBitmap(newbitmap);
				}
				// Replaces the live marker's icon with a fresh snapshot that now includes the
				// loaded photo.
				marker.setIcon(BitmapDescriptorFactory.fromView(view));
			} else if(date_type == DateType.FRIEND)  {
				View view = LayoutInflater.from(PFDatingActivity.instance).inflate(R.layout.layout_map_single_teacher, null,
						false);
				TextView mTags = (TextView) view.findViewById(R.id.teach_tag);
				if (teach_tags != null) {
					mTags.setText(String.valueOf(teach_tags));
				}
				ImageView photo_imageview = (ImageView) view.findViewById(R.id.work_detail_pic);
				if (MapUtils.photoMap.get(photo) != null) {
					Bitmap newbitmap = MapUtils.photoMap.get(photo);
					photo_imageview.setImageBitmap(newbitmap);
				}
				marker.setIcon(BitmapDescriptorFactory.fromView(view));
			}
			
		}
		return bitmap;
	}
}
