/*
 * Adds a download state and a progress value to QupuBean and carries both through a Parcel after
 * the base fields, so a QupuLocal can pass between Android components and be read back as its own
 * type.
 */
package com.jalritec.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 乐谱
 */

public class QupuLocal extends QupuBean {

	/**
	 * Holds one of the DOWNLOADSTATE_ values; a new instance starts at 0, which equals
	 * DOWNLOADSTATE_FAILED.
	 */
	int downloadState;

	public static int DOWNLOADSTATE_FAILED = 0;
	public static int DOWNLOADSTATE_DOWNLOADED = 1;
	public static int DOWNLOADSTATE_DOWNLOADING = 2;

	public int getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}

	float progress;

	public static final Parcelable.Creator<QupuLocal> CREATOR = new Parcelable.Creator<QupuLocal>() {
		@Override
		public QupuLocal createFromParcel(Parcel source) {
			return new QupuLocal(source);
		}

		@Override
		public QupuLocal[] newArray(int size) {
			return new QupuLocal[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Base fields go first and the two extras after; the Parcel constructor reads them in this
		// same order.
		super.writeToParcel(dest, flags);
		dest.writeInt(this.downloadState);
		dest.writeFloat(this.progress);
	}

	public QupuLocal() {
	}

	protected QupuLocal(Parcel in) {
		super(in);
		this.downloadState = in.readInt();
		this.progress = in.readFloat();
	}

}
