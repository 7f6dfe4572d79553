/*
 * Inflates one row layout and offers setters that fill its parts; the age, price and teacher
 * setters also make their view visible, and setDistanceWithPosition shows or hides the distance.
 * The portrait is fetched through the shared Universal Image Loader, which the constructor
 * initialises with a default configuration if nothing has done so yet. The distance compares the
 * given position with the device position held by BaiduLBSManager, using Baidu's DistanceUtil.
 */
package com.jalritec.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.jalritec.api.PFInterface;
import com.jalritec.location.BaiduLBSManager;
import com.jalritec.ychmusic.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * A person (or course) row of the order and lesson pages: portrait, name, age badge, rating,
 * course price, teacher name, distance from the device, and one button.
 */
public class OrderUserCell extends LinearLayout {

    public TextView mName;
    public Button mButton;

    private ImageView mPortrait;
    private TextView mAge;
    private RatingBar mRating;
    private TextView mPrice;
    private TextView mTeacher;
    private TextView mDistance;

    /**
     * One loader instance shared with the rest of the app.
     */
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final DisplayImageOptions options;

    public OrderUserCell(Context context) {
        this(context, null);
    }

    public OrderUserCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OrderUserCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, R.layout.pf_order_user_cell_view, this);
        mPortrait = (ImageView) findViewById(R.id.pf_order_user_portrait);
        mName = (TextView) findViewById(R.id.pf_order_user_name);
        mAge = (TextView) findViewById(R.id.pf_order_user_age);
        mRating = (RatingBar) findViewById(R.id.pf_order_user_rating);
        mPrice = (TextView) findViewById(R.id.pf_order_user_price);
        mTeacher = (TextView) findViewById(R.id.pf_order_user_teacher);
        mDistance = (TextView) findViewById(R.id.pf_order_user_distance);
        mButton = (Button) findViewById(R.id.pf_order_user_button);

        // Initialised once with the application context; a configuration set up elsewhere earlier
        // is kept.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(getContext().getApplicationContext()));
        }
        // The view is cleared before each load so a reused row does not show an earlier portrait;
        // images are cached on disk, scaled exactly to the view, and decoded as RGB_565, which has
        // no alpha and uses two bytes per pixel.
        options = new DisplayImageOptions.Builder().resetViewBeforeLoading().cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    public void setNickname(String nickname) {
        mName.setText(nickname);
    }

    /**
     * The badge shows the age in years on the girl or boy background.
     */
    public void setAge(String birthday, boolean female) {
        mAge.setBackgroundResource(female ? R.drawable.pic_girl_hd_scale : R.drawable.pic_boy_hd_scale);
        // Concatenated with "" so the number is shown as text rather than taken as a resource id.
        mAge.setText("" + PFDateFormat.getAge(birthday));
        mAge.setVisibility(VISIBLE);
    }

    public void setRating(float rating) {
        mRating.setRating(rating);
    }

    /**
     * Loads the portrait attachment at the portrait's size.
     */
    public void setPortrat(Integer attId) {
        // getDimension returns pixels, truncated here; the same value for width and height asks
        // for a square image.
        int size = (int) getResources().getDimension(R.dimen.pf_order_user_portrait_size);
        String url = PFInterface.imageAttachmentUrl(attId, new PFInterface.Size(size, size));
        imageLoader.displayImage(url, mPortrait, options);
    }

    /**
     * Shows how far the position is from the device, like "900m", "1.2km" or "大于99km". Nothing
     * is shown while either position is unknown.
     */
    public void setDistanceWithPosition(String longitude, String latitude) {
        String localLongi = BaiduLBSManager.getInstance().getLongitude();
        String localLati = BaiduLBSManager.getInstance().getLatitude();
        if (TextUtils.isEmpty(localLati) || TextUtils.isEmpty(localLongi)
                || TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude)) {
            mDistance.setVisibility(GONE);
            return;
        }
        // LatLng takes latitude first; Double.valueOf throws NumberFormatException on text that is
        // not a number.
        LatLng l1 = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
        LatLng l2 = new LatLng(Double.valueOf(localLati), Double.valueOf(localLongi));
        double m = DistanceUtil.getDistance(l1, l2);
        String text;
        // Metres are truncated and kilometres rounded to one decimal: 850.6 gives "850m", 1234
        // gives "1.2km", 98999 gives "99.0km", 99000 gives "大于99km".
        if (m < 1000) {
            text = String.format("%dm", (int) m);
        } else if (m < 99000) {
            text = String.format("%.1fkm", m / 1000);
        } else {
            text = "大于99km";
        }
        mDistance.setText(text);
        mDistance.setVisibility(VISIBLE);
    }

    public void setButton(String text) {
        mButton.setText(text);
    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE.
     */
    public void setButtonVisiable(int visibility) {
        mButton.setVisibility(visibility);
    }

    public void setPortraitVisiable(int visibility) {
        mPortrait.setVisibility(visibility);
    }

    public void setCoursePrice(String price) {
        // The yuan sign is appended, so "200" shows as "200元".
        mPrice.setText(price + "元");
        mPrice.setVisibility(VISIBLE);
    }

    public void setTeacherName(String name) {
        mTeacher.setText(name);
        mTeacher.setVisibility(VISIBLE);
    }
}
