/*
 * Holds a user's account and profile data and lets Android pass it between components as a
 * Parcelable. writeToParcel writes a subset of the fields in a fixed order, and CREATOR reads them
 * back in that same order, so the two lists must change together. The fields that are not written
 * (online days, online today, IP info and version) come back at their Java defaults on the
 * receiving side.
 */
package cn.valvolia.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ImsUserInfo implements Parcelable {
	public static final String PAR_KEY="cn.ctpenghe.ImsUserInfo";
	public long m_ulUserID;
	public String m_szUserName;
	public String m_szPassword;
	public String m_szNickName;
	public String m_szEmail;
	public short m_usGender;
	public String m_szTelephone;
	public String m_szMobile;
	public String m_szCompany;
	public long m_ulUserHeader;
	public short m_usStatus;
	public short m_usOnlineDays;
	public short m_usOnlineToday;
	public String szIpInfo;
	public String szClient;
	public String szVersion;
	public ImsUserInfo() {
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(m_ulUserID);
		dest.writeString(m_szUserName);
		dest.writeString(m_szPassword);
		dest.writeString(m_szNickName);
		dest.writeString(m_szEmail);
		// Each short is widened to int here and narrowed back with a cast when read.
		dest.writeInt(m_usGender);
		dest.writeString(m_szTelephone);
		dest.writeString(m_szMobile);
		dest.writeString(m_szCompany);
		dest.writeLong(m_ulUserHeader);
		dest.writeInt(m_usStatus);
		dest.writeString(szClient);

	}
	public static final Parcelable.Creator<ImsUserInfo> CREATOR
			=new Creator<ImsUserInfo>() {

				@Override
				public ImsUserInfo createFromParcel(Parcel source) {
					// Reads must follow the write order exactly; a single mismatch shifts every
					// later field onto the wrong value.
					ImsUserInfo u=new ImsUserInfo();
					u.m_ulUserID=source.readLong();
					u.m_szUserName=source.readString();
					u.m_szPassword=source.readString();
					u.m_szNickName=source.readString();
					u.m_szEmail=source.readString();
					u.m_usGender=(short)source.readInt();
					u.m_szTelephone=source.readString();
					u.m_szMobile=source.readString();
					u.m_szCompany=source.readString();
					u.m_ulUserHeader=source.readLong();
					u.m_usStatus=(short)source.readInt();
					u.szClient=source.readString();
					return u;
				}

				@Override
				public ImsUserInfo[] newArray(int size) {
					return new ImsUserInfo[size];
				}
			};

}
