package com.jalritec.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A music score as the score search page hands it over (Gson bean of the page's JSON), with the
 * fields the local score table keeps (dao/PFQupu.Qupu). Parcelable so it travels to the score
 * screen; QupuLocal extends it with its download state.
 */
public class QupuBean implements Parcelable {

	public int id;
	public String name;
	public String singer;
	public String composition;
	public String lyrics;
	public String origin;
	public String origin_url;
	public String pu_file_type;
	public String shareUrl;
	public String pu_files;

	public static final Parcelable.Creator<QupuBean> CREATOR = new Parcelable.Creator<QupuBean>() {
		@Override
		public QupuBean createFromParcel(Parcel source) {
			return new QupuBean(source);
		}

		@Override
		public QupuBean[] newArray(int size) {
			return new QupuBean[size];
		}
	};

	public QupuBean() {
	}

	protected QupuBean(Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.singer = in.readString();
		this.composition = in.readString();
		this.lyrics = in.readString();
		this.origin = in.readString();
		this.origin_url = in.readString();
		this.pu_file_type = in.readString();
		this.shareUrl = in.readString();
		this.pu_files = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.name);
		dest.writeString(this.singer);
		dest.writeString(this.composition);
		dest.writeString(this.lyrics);
		dest.writeString(this.origin);
		dest.writeString(this.origin_url);
		dest.writeString(this.pu_file_type);
		dest.writeString(this.shareUrl);
		dest.writeString(this.pu_files);
	}
}
