/*
 * Record that Android can pass between components by flattening it into a Parcel. writeToParcel
 * appends the fields in a fixed order, and CREATOR.createFromParcel reads them back in that same
 * order into a new instance. No field is tagged, so the two method bodies must always be changed
 * together. PAR_KEY is a fixed string constant exposed with the class.
 */
package cn.valvolia.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ImsGroupInfo implements Parcelable
{
	public long m_ulGroupID;
	public String m_szGroupName;
	public long m_ulCreatorID;
	public String m_szUserName;
	public long m_ulCreateTime;
	public long m_ulGroupType;
	public String m_szBulletin;
	public String m_szTheme;	
	/**
	 * Sent as a single byte, so only values 0 to 127 come back unchanged; for example 200 is
	 * written as -56 and read back as the char 0xFFC8.
	 */
	public char m_ucGroupMode;
	public long m_ulGroupFileSpace;
	public long m_ulGroupFileUsed;
	public long m_ulGroupHeader;	
	public static final String PAR_KEY = "cn.ctpenghe.ImsGroupInfo";	
	public String m_szGroupProvince;
	public String m_szGroupCity;
	
	public static final Creator<ImsGroupInfo> CREATOR = new Creator<ImsGroupInfo>() 
	{	
		@Override
		public ImsGroupInfo[] newArray(int size) 
		{
			return new ImsGroupInfo[size];
		}
			
		@Override
		public ImsGroupInfo createFromParcel(Parcel source) 
		{
			// Reads must follow the write order exactly: long, String, long, String, two longs,
			// two Strings, a byte, three longs, two Strings; one step out of place shifts every
			// later field.
			ImsGroupInfo imsGroupInfo = new ImsGroupInfo();
	    	imsGroupInfo.m_ulGroupID = source.readLong(); 
	    	imsGroupInfo.m_szGroupName = source.readString();
	    	imsGroupInfo.m_ulCreatorID = source.readLong(); 
	    	imsGroupInfo.m_szUserName = source.readString();
	    	imsGroupInfo.m_ulCreateTime = source.readLong(); 
	    	imsGroupInfo.m_ulGroupType = source.readLong();
	    	imsGroupInfo.m_szBulletin = source.readString(); 
	    	imsGroupInfo.m_szTheme = source.readString();
	    	imsGroupInfo.m_ucGroupMode = (char) source.readByte();
	    	imsGroupInfo.m_ulGroupFileSpace = source.readLong();
	    	imsGroupInfo.m_ulGroupFileUsed = source.readLong();
	    	imsGroupInfo.m_ulGroupHeader = source.readLong();
	    	imsGroupInfo.m_szGroupProvince = source.readString();
	    	imsGroupInfo.m_szGroupCity = source.readString();
	    	return imsGroupInfo;
		}
	};

	/**
	 * Returns 0 because the flattened data holds no file descriptors.
	 */
	@Override
	public int describeContents() 
	{
		return 0; 
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// A null String is written with a marker and read back as null, so no field needs a
		// default before parceling.
		dest.writeLong(m_ulGroupID); 
		dest.writeString(m_szGroupName); 
		dest.writeLong(m_ulCreatorID); 
		dest.writeString(m_szUserName);
		dest.writeLong(m_ulCreateTime); 
		dest.writeLong(m_ulGroupType); 
		dest.writeString(m_szBulletin); 
		dest.writeString(m_szTheme);
		dest.writeByte((byte)m_ucGroupMode); 
		dest.writeLong(m_ulGroupFileSpace); 
		dest.writeLong(m_ulGroupFileUsed); 
		dest.writeLong(m_ulGroupHeader);
		dest.writeString(m_szGroupProvince); 
		dest.writeString(m_szGroupCity);
	}
}
