/*
 * Holds a user's profile, balance and check-in flag, all as strings, plus an optional nested
 * Teacher record, and makes them Parcelable: writeToParcel writes each field in a fixed order and
 * the Parcel constructor reads them back in that same order, so both lists must change together.
 */
package com.jalritec.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用户实体类
 */
public class UserBean implements Parcelable {

	public String user_id;//用户ID
	public String id;
	public String nickname;//昵称
	public String gender;//性别
	public String tags;//擅长
	public String portrait;//头像地址
	public String birthday;//生日
	public String call_price;//电话价格
	public String description;//描述
	public String super_vip;//vip会员
	public String vip_expire;//vip会员过期时间

	public String quantity;//余额
	public String checkin;//是否打过卡

	public Teacher teacher;


	/**
	 * Teacher details carried inside a UserBean; it parcels its own two strings, so UserBean
	 * stores it with writeParcelable.
	 */
	public static class Teacher implements Parcelable {
		public String teach_tags;//擅长
		public String phone;//电话号码

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.teach_tags);
			dest.writeString(this.phone);
		}

		public Teacher() {
		}

		/**
		 * Reads teach_tags then phone, the order writeToParcel writes them.
		 */
		protected Teacher(Parcel in) {
			this.teach_tags = in.readString();
			this.phone = in.readString();
		}

		public static final Creator<Teacher> CREATOR = new Creator<Teacher>() {
			@Override
			public Teacher createFromParcel(Parcel source) {
				return new Teacher(source);
			}

			@Override
			public Teacher[] newArray(int size) {
				return new Teacher[size];
			}
		};
	}

	public UserBean() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.user_id);
		dest.writeString(this.id);
		dest.writeString(this.nickname);
		dest.writeString(this.gender);
		dest.writeString(this.tags);
		dest.writeString(this.portrait);
		dest.writeString(this.birthday);
		dest.writeString(this.call_price);
		dest.writeString(this.description);
		dest.writeString(this.super_vip);
		dest.writeString(this.vip_expire);
		dest.writeString(this.quantity);
		dest.writeString(this.checkin);
		// writeParcelable records the Teacher's class name before its fields, and writes a null
		// marker when teacher is null, so a user without teacher data comes back with teacher
		// null.
		dest.writeParcelable(this.teacher, flags);
	}

	protected UserBean(Parcel in) {
		this.user_id = in.readString();
		this.id = in.readString();
		this.nickname = in.readString();
		this.gender = in.readString();
		this.tags = in.readString();
		this.portrait = in.readString();
		this.birthday = in.readString();
		this.call_price = in.readString();
		this.description = in.readString();
		this.super_vip = in.readString();
		this.vip_expire = in.readString();
		this.quantity = in.readString();
		this.checkin = in.readString();
		// Teacher's class loader is passed so the class name written above can be resolved while
		// reading.
		this.teacher = in.readParcelable(Teacher.class.getClassLoader());
	}

	public static final Creator<UserBean> CREATOR = new Creator<UserBean>() {
		@Override
		public UserBean createFromParcel(Parcel source) {
			return new UserBean(source);
		}

		@Override
		public UserBean[] newArray(int size) {
			return new UserBean[size];
		}
	};
}
