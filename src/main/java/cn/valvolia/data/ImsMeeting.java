/*
 * Record that can travel both as an Android Parcel and through Java serialization. For parceling,
 * writeToParcel appends all twenty-six fields in one fixed order, and CREATOR.createFromParcel
 * reads them back in that same order into a fresh instance. The values carry no tags, so that
 * order is the only link between the two methods. Java serialization uses the default mechanism,
 * with serialVersionUID pinned to 1.
 */
package cn.valvolia.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ImsMeeting implements Parcelable, Serializable
{
	/**
	 * Pinned so the version check on reading compares this constant rather than a hash computed
	 * from the class shape.
	 */
	private static final long serialVersionUID = 1L;
	public long    m_ulMeetingID;
	public long    m_ulStartTime;
	public long    m_ulEndTime;
	public long    m_ulTicketSellTime;
	public long    m_ulTicketOverTime;	
	public String  m_szName;
	public String  m_szProvince;
	public String  m_szCity;
	public String  m_szRegion;
	public String  m_szAddress;
	public String  m_szSponsor;
	public String  m_szOrganizer;
	public String  m_szBanner;
	public String  m_szBrief;
	public String  m_szTicketType;
	public String  m_szTicketPrice;
	public String  m_szTicketPay;
	public String  m_szTicketSetting;
	public String  m_szGroupList;
	public long    m_ulIsShowJoinBtn;
	public long    m_ulStatus;
	public long    m_ulQuota;
	public long    m_ulAddTime;
	public long    m_ulCreatorID;	
	public long    m_ulPeople;	
	public long    m_ulGroupID;
	
    /**
     * Parcel.readValue in ImsMeetingTicket finds this CREATOR by reflection to rebuild a nested
     * meeting, so it must stay public, static and named CREATOR.
     */
    public static final Creator<ImsMeeting> CREATOR = new Creator<ImsMeeting>() 
    {
		@Override
		public ImsMeeting[] newArray(int size) 
		{
			return new ImsMeeting[size];
		}
		
		@Override
		public ImsMeeting createFromParcel(Parcel source) 
		{
			// Layout read here: five longs, fourteen Strings, then seven longs. A missing or
			// swapped read shifts every later value into the wrong field.
			ImsMeeting imsMeeting = new ImsMeeting();
			imsMeeting.m_ulMeetingID = source.readLong();
			imsMeeting.m_ulStartTime = source.readLong();
			imsMeeting.m_ulEndTime = source.readLong();
			imsMeeting.m_ulTicketSellTime = source.readLong();
			imsMeeting.m_ulTicketOverTime = source.readLong();	
			imsMeeting.m_szName = source.readString();
			imsMeeting.m_szProvince = source.readString();
			imsMeeting.m_szCity = source.readString();
			imsMeeting.m_szRegion = source.readString();
			imsMeeting.m_szAddress = source.readString();
			imsMeeting.m_szSponsor = source.readString();
			imsMeeting.m_szOrganizer = source.readString();
			imsMeeting.m_szBanner = source.readString();
			imsMeeting.m_szBrief = source.readString();
			imsMeeting.m_szTicketType = source.readString();
			imsMeeting.m_szTicketPrice = source.readString();
			imsMeeting.m_szTicketPay = source.readString();
			imsMeeting.m_szTicketSetting = source.readString();
			imsMeeting.m_szGroupList = source.readString();
			imsMeeting.m_ulIsShowJoinBtn = source.readLong();
			imsMeeting.m_ulStatus = source.readLong();	
			imsMeeting.m_ulQuota = source.readLong();
			imsMeeting.m_ulAddTime = source.readLong();
			imsMeeting.m_ulCreatorID = source.readLong();
			imsMeeting.m_ulPeople = source.readLong();
			imsMeeting.m_ulGroupID = source.readLong();
			return imsMeeting;
		}
	};
	
	public int describeContents() 
	{
		return 0;
	}
	
	/**
	 * arg0 is the target Parcel and arg1 the write flags, which are not used. Adding a field means
	 * one write here and one read at the same position in createFromParcel.
	 */
	public void writeToParcel(Parcel arg0, int arg1) 
	{
		arg0.writeLong(m_ulMeetingID);
		arg0.writeLong(m_ulStartTime);
		arg0.writeLong(m_ulEndTime);
		arg0.writeLong(m_ulTicketSellTime);
		arg0.writeLong(m_ulTicketOverTime);	
		arg0.writeString(m_szName);
		arg0.writeString(m_szProvince);
		arg0.writeString(m_szCity);
		arg0.writeString(m_szRegion);
		arg0.writeString(m_szAddress);
		arg0.writeString(m_szSponsor);
		arg0.writeString(m_szOrganizer);
		arg0.writeString(m_szBanner);
		arg0.writeString(m_szBrief);
		arg0.writeString(m_szTicketType);
		arg0.writeString(m_szTicketPrice);
		arg0.writeString(m_szTicketPay);
		arg0.writeString(m_szTicketSetting);
		arg0.writeString(m_szGroupList);
		arg0.writeLong(m_ulIsShowJoinBtn);
		arg0.writeLong(m_ulStatus);	
		arg0.writeLong(m_ulQuota);
		arg0.writeLong(m_ulAddTime);
		arg0.writeLong(m_ulCreatorID);
		arg0.writeLong(m_ulPeople);
		arg0.writeLong(m_ulGroupID);	
	}
}
