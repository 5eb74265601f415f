/*
 * Ticket record that is Parcelable and Serializable and embeds a full ImsMeeting. writeToParcel
 * first writes the meeting with writeValue, which tags it as a Parcelable, and CREATOR reads it
 * back through readValue using ImsMeeting's class loader. The flat fields follow in a fixed order
 * that createFromParcel must match. The meeting ID fills two slots of that layout, and both are
 * read back into the same field.
 */
package cn.valvolia.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ImsMeetingTicket implements Parcelable, Serializable
{
	private static final long serialVersionUID = 1L;
	public long  m_ulMeetingID;
	public long  m_ulUserID;
	public long  m_ulStatus;
	public long  m_ulAddTime;
	public long  m_ulSignin;
	public long  m_ulSigninTime;
	public long  m_ulVerifyTime;
	public long  m_ulMajorTicketID;
	public long  m_ulTicketID;
	public String m_szName;
	public String m_szEmail;
	public String m_szMobile;
	public String m_szOther;
	public String m_szCode;
	public ImsMeeting m_imsMeeting;
	
	public ImsMeetingTicket()
	{
		// Created up front so a ticket built in code always has a meeting; createFromParcel
		// replaces it with whatever readValue returns, which is null if a null meeting was
		// written.
		m_imsMeeting = new ImsMeeting();
	}
	
    public static final Creator<ImsMeetingTicket> CREATOR = new Creator<ImsMeetingTicket>() 
    {
		@Override
		public ImsMeetingTicket[] newArray(int size) 
		{
			return new ImsMeetingTicket[size];
		}
		
		@Override
		public ImsMeetingTicket createFromParcel(Parcel source) 
		{
			ImsMeetingTicket imsMeetingTicket = new ImsMeetingTicket();		
			// Must be the first read, matching the first write; the class loader lets readValue
			// locate ImsMeeting's CREATOR.
			imsMeetingTicket.m_imsMeeting = (ImsMeeting) source.readValue(ImsMeeting.class.getClassLoader());
			imsMeetingTicket.m_ulMeetingID = source.readLong();
			imsMeetingTicket.m_ulUserID = source.readLong();
			imsMeetingTicket.m_szName = source.readString();
			imsMeetingTicket.m_szEmail = source.readString();
			imsMeetingTicket.m_szMobile = source.readString();
			imsMeetingTicket.m_szOther = source.readString();
			imsMeetingTicket.m_szCode = source.readString();
			imsMeetingTicket.m_ulStatus = source.readLong();	
			imsMeetingTicket.m_ulSignin = source.readLong();	
			// Second read of the meeting ID; it overwrites the earlier read with the value written
			// at the matching position.
			imsMeetingTicket.m_ulMeetingID = source.readLong();
			imsMeetingTicket.m_ulAddTime = source.readLong();
			imsMeetingTicket.m_ulSigninTime = source.readLong();
			imsMeetingTicket.m_ulVerifyTime = source.readLong();
			imsMeetingTicket.m_ulMajorTicketID = source.readLong();
			imsMeetingTicket.m_ulTicketID = source.readLong();		
			return imsMeetingTicket;
		}
	};
	
	public int describeContents() 
	{
		return 0;
	}
	
	public void writeToParcel(Parcel arg0, int arg1) 
	{
		// Layout written: the meeting value, two longs, five Strings, then eight longs, read back
		// in the same order.
		arg0.writeValue(m_imsMeeting);	
		arg0.writeLong(m_ulMeetingID);
		arg0.writeLong(m_ulUserID);
		arg0.writeString(m_szName);
		arg0.writeString(m_szEmail);
		arg0.writeString(m_szMobile);
		arg0.writeString(m_szOther);
		arg0.writeString(m_szCode);
		arg0.writeLong(m_ulStatus);	
		arg0.writeLong(m_ulSignin);	
		arg0.writeLong(m_ulMeetingID);
		arg0.writeLong(m_ulAddTime);
		arg0.writeLong(m_ulSigninTime);
		arg0.writeLong(m_ulVerifyTime);
		arg0.writeLong(m_ulMajorTicketID);
		arg0.writeLong(m_ulTicketID);	
	}
}
