/*
 * Wraps each operation of one remote SOAP web service in a blocking static method, plus two
 * week-boundary date helpers and a text-width counter. Every service method follows the same path.
 * It builds a fresh ksoap2 transport against the URL from GetServiceUrl and a SOAP 1.2 envelope in
 * .NET mode, adds named parameters, calls with the namespace plus operation name as the action,
 * and then reads the property named after the operation with "Result" appended. That result text
 * is returned as is, compared with "true", or parsed as JSON rows into data objects from
 * cn.valvolia.data. Any exception is printed and mapped to "", false or null, and a null response
 * falls through to the same value. No state is shared between calls beyond the constants and the
 * configured URL.
 */
package cn.valvolia.chuang;

import android.app.Activity;

import cn.valvolia.data.ImsCTPInfo;
import cn.valvolia.data.ImsChuangInfo;
import cn.valvolia.data.ImsChuangNotice;
import cn.valvolia.data.ImsCompanyInfo;
import cn.valvolia.data.ImsServiceContact;
import cn.valvolia.data.ImsServiceInfo;
import cn.valvolia.data.ImsServiceProgramInfo;
import cn.valvolia.data.ImsServiceRecord;
import cn.valvolia.personal.SetMgr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ChuangMgr {
	/**
	 * Used twice per request, as the namespace of the outgoing operation element and as the prefix
	 * of the SOAPAction header, so it must match the namespace the server declares.
	 */
	private static final String SERVICE_NS = "http://tempuri.org/";
	/**
	 * Fallback endpoint, used only when the settings store has no value under SetMgr.SERVICE_URL.
	 */
	private static final String SERVICE_URL = "http://203.0.113.10:8011/WS_CTP.asmx";
	
	/**
	 * Each name below is used both as the SOAP operation element and as the action suffix, and
	 * with "Result" appended it becomes the response property each method reads, so renaming one
	 * breaks that call.
	 */
	private static final String GetUserType = "GetUserType";
	private static final String GetAllSC_RealNameInfo = "GetAllSC_RealNameInfo";
	private static final String GetSC_ServiceInfoBySCID = "GetSC_ServiceInfoBySCID";
	private static final String GetQY_ApplyServiceEByUserId = "GetQY_ApplyServiceEByUserId";
	private static final String GetSC_RealNameForCTP_SignContractByUserId = "GetSC_RealNameForCTP_SignContractByUserId";
	private static final String UpdateQY_ApplyServiceE = "UpdateQY_ApplyServiceE";
	private static final String GetSignContractById = "GetSignContractById";
	private static final String GetServiceRecordById = "GetServiceRecordById";
	private static final String GetCTPByQYID = "GetCTPByQYID";
	private static final String GetPopMsg = "GetPopMsg";
	private static final String AddQY_ApplyServiceE = "AddQY_ApplyServiceE";
	private static final String ValidataUser = "ValidataUser";
	private static final String RegisterUser = "RegisterUser";
	private static final String InsertServiceRecord = "InsertServiceRecord";
	private static final String UpdateServiceRecord = "UpdateServiceRecord";
	private static final String InsertFinishRecord = "InsertFinishRecord";
	private static final String IsShowServiceRecord = "IsShowServiceRecord";
	private static final String Send_Sms = "Send_Sms";
	private static final String GetServiceRecord = "GetServiceRecord";
	private static final String GetTimeLine = "GetTimeLine";
	private static final String ResetPassword = "ResetPassword";
	
	// 服务地址取自设置，默认为SERVICE_URL
	public static String GetServiceUrl()
	{
		// Read from settings on every request rather than cached, so a changed URL takes effect on
		// the next call without restarting.
		return SetMgr.GetString(SetMgr.SERVICE_URL, SERVICE_URL);
	}
	
	/**
	 * Returns today's week's Monday as yyyyMMdd, treating the week as Monday to Sunday. For
	 * example, on a Wednesday DAY_OF_WEEK is 4, day_of_week becomes 3, and the calendar moves by
	 * -3+1 = -2 days to Monday.
	 */
	public static String getMondayOfThisWeek(){  
        // The English locale keeps the formatted digits ASCII whatever the device language is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);   
        Calendar c = Calendar.getInstance();  
        // Calendar numbers Sunday as 1 through Saturday as 7, so subtracting one gives Sunday 0
        // and Monday 1.
        int day_of_week = c.get(Calendar.DAY_OF_WEEK) - 1;  
        // Sunday is remapped to 7 so it counts as the last day of the current week. Without this,
        // on a Sunday the shift would be +1 and give the following Monday.
        if(day_of_week == 0){  
            day_of_week = 7;  
        }  
        // Example for a Sunday: day_of_week is 7, so the shift is -6 days, landing on the Monday
        // six days earlier.
        c.add(Calendar.DATE, -day_of_week + 1);  
        return sdf.format(c.getTime()); 
    } 
	
	/**
	 * Returns the Sunday that ends the current Monday-to-Sunday week as yyyyMMdd, using the same
	 * day numbering as getMondayOfThisWeek.
	 */
	public static String getSundayOfThisWeek()
	{  
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);   
	    Calendar c = Calendar.getInstance();  
	    // As in getMondayOfThisWeek, Sunday becomes 7 after the remap below. This makes a Sunday
	    // return itself instead of the next Sunday.
	    int day_of_week = c.get(Calendar.DAY_OF_WEEK) - 1;  
	    if(day_of_week == 0){  
	        day_of_week = 7;  
	    }  
	    // Example for a Wednesday: day_of_week is 3, so the shift is -3+7 = +4 days to Sunday. On
	    // a Sunday the shift is -7+7 = 0 and today is returned.
	    c.add(Calendar.DATE, -day_of_week + 7);  
	    return sdf.format(c.getTime()); 
	}
	
	/**
	 * Returns the raw GetUserTypeResult text for a mobile number, or "" when the call fails or the
	 * response is null. Callers therefore cannot tell an empty server reply from a failed call.
	 */
	public static String GetUserType(String szMobile)
	{
		// A new transport per call means no connection or session state carries over between
		// requests.
		HttpTransportSE ht = new HttpTransportSE(GetServiceUrl());
		// With debug on, ksoap2 keeps the request and response XML on the transport as dumps,
		// which helps when inspecting failed calls.
		ht.debug = true;                        
		// SOAP 1.2 envelope. The server must accept this version, since the same setup is repeated
		// in every method.
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
		SoapObject soapObject = new SoapObject(SERVICE_NS, GetUserType);
		soapObject.addProperty("MobilePhone", szMobile);
		envelope.bodyOut = soapObject;
		// .NET mode makes ksoap2 write parameters qualified with the namespace, the form ASP.NET
		// services expect. Without it the server may not bind parameters such as MobilePhone.
		envelope.dotNet = true;
		try
		{
			// Performs the HTTP exchange synchronously and fills envelope.bodyIn. Network, XML or
			// SOAP fault errors surface as exceptions caught below.
			ht.call(SERVICE_NS + GetUserType, envelope);
			if(envelope.getResponse() != null)
			{  // 获取返回的数据
				SoapObject soapObjectResult = (SoapObject) envelope.bodyIn; 
			 	// 获取返回的结果
				String szRes = soapObjectResult.getProperty("GetUserTypeResult").toString();
			 	return szRes;
			}
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		}
		
		return "";
	}
	
	/**
	 * Fetches one page of rows bounded by nStart and nEnd, sent as SIndex and EIndex, and maps
	 * each row to ImsServiceInfo. It returns an empty list when the page has no rows and null on
	 * any failure, including one malformed row.
	 */
	public static List<ImsServiceInfo> GetAllSCRealNameInfo(Activity act, int nStart, int nEnd)
	{
		HttpTransportSE ht = new HttpTransportSE(GetServiceUrl());
		ht.debug = true;                        
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
		SoapObject soapObject = new SoapObject(SERVICE_NS, GetAllSC_RealNameInfo);
		soapObject.addProperty("SIndex", nStart);
		soapObject.addProperty("EIndex", nEnd);
		envelope.bodyOut = soapObject;
		envelope.dotNet = true;
		try
		{
			ht.call(SERVICE_NS + GetAllSC_RealNameInfo, envelope);
			if(envelope.getResponse() != null)
			{  // 获取返回的数据
				SoapObject soapObjectResult = (SoapObject) envelope.bodyIn; 
			 	// 获取返回的结果
				String szRes = soapObjectResult.getProperty("GetAllSC_RealNameInfoResult").toString();
				
				// The service returns a bare JSON array, which JSONObject cannot parse directly.
				// Wrapping it lets getJSONArray("rows") pull it back out: [{"SCID":"7"}] becomes
				// {"rows":[{"SCID":"7"}]}.
				if(szRes != null)
					szRes = "{\"rows\":" + szRes + "}";
			 	
				// If the result is not a JSON array, for example an error message, the
				// JSONException is caught and the method returns null.
				JSONArray ObjArray = new JSONObject(szRes).getJSONArray("rows");
				
				List<ImsServiceInfo> listService = new ArrayList<ImsServiceInfo>();
				for(int i=0; i<ObjArray.length(); i++)
				{
					JSONObject objItem = ObjArray.getJSONObject(i);
					ImsServiceInfo service = new ImsServiceInfo();
					// getString throws when a key is missing, so one row lacking SCID, SCName,
					// SCDescription or LinkMobile aborts the whole page with null.
					service.m_szSCID = objItem.getString("SCID");
					service.m_szServiceName = objItem.getString("SCName");
					if(objItem.getString("SCDescription") != null)
					{
						// Android's org.json returns a JSON null as the text "null", so a null
						// description is turned into empty content here rather than shown as the
						// word null.
						if(objItem.getString("SCDescription").equals("null"))
							service.m_szContent = "";
						else
							service.m_szContent = objItem.getString("SCDescription");
					}
					else
						service.m_szContent = "";
					
					// The field name m_szMoblie is used as spelled in the data class.
					service.m_szMoblie = objItem.getString("LinkMobile");
					
					listService.add(service);
				}
				
				return listService;
			}
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		}
		
		return null;
	}
	
	/**
	 * Lists the service programs offered under one SCID for the page range nStart..nEnd. It uses
	 * the same array-wrapping parse as GetAllSCRealNameInfo and returns null on any failure.
	 */
	public static List<ImsServiceProgramInfo> GetSCServiceInfoBySCID(String szSCID, int nStart, int nEnd)
	{
		HttpTransportSE ht = new HttpTransportSE(GetServiceUrl());
		ht.debug = true;                        
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
		SoapObject soapObject = new SoapObject(SERVICE_NS, GetSC_ServiceInfoBySCID);
		soapObject.addProperty("SCID", szSCID);
		soapObject.addProperty("SIndex", nStart);
		soapObject.addProperty("EIndex", nEnd);
		envelope.bodyOut = soapObject;
		envelope.dotNet = true;
		try
		{
			ht.call(SERVICE_NS + GetSC_ServiceInfoBySCID, envelope);
			if(envelope.getResponse() != null)
			{  // 获取返回的数据
				SoapObject soapObjectResult = (SoapObject) envelope.bodyIn; 
			 	// 获取返回的结果
				String szRes = soapObjectResult.getProperty("GetSC_ServiceInfoBySCIDResult").toString();
				
				// Same wrapping as the other bare-array results: the array text becomes the value
				// of a "rows" key so it can be read as a JSONObject.
				if(szRes != null)
					szRes = "{\"rows\":" + szRes + "}";
			 	
				JSONArray ObjArray = new JSONObject(szRes).getJSONArray("rows");
				
				List<ImsServiceProgramInfo> list = new ArrayList<ImsServiceProgramInfo>();
				
				for(int i=0; i<ObjArray.length(); i++)
				{
					JSONObject objItem = ObjArray.getJSONObject(i);
					ImsServiceProgramInfo service = new ImsServiceProgramInfo();
					// All five keys must be present in every row, since a missing one throws and
					// turns the whole result into null.
					service.m_szSSID = objItem.getString("SSID");
					service.m_szSCID = objItem.getString("SCID");
					service.m_szServiceProName = objItem.getString("ServiceName");
					service.m_szType = objItem.getString("TheType");
					service.m_szTag = objItem.getString("TheTag");
					
					list.add(service);
				}
				
				return list;
			}
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		}
		
		return null;
	}
	
	/**
	 * Lists applications for the given phone, with szType sent as ISQY, paged by nStart and nEnd.
	 * Each row becomes an ImsCompanyInfo that carries the ASEID key taken by
	 * UpdateQYApplyServiceE.
	 */
	public static List<ImsCompanyInfo> GetQYApplyServiceEByUserId(String szMobile, String szType, int nStart, int nEnd)
	{
		HttpTransportSE ht = new HttpTransportSE(GetServiceUrl());
		ht.debug = true;                        
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
		SoapObject soapObject = new SoapObject(SERVICE_NS, GetQY_ApplyServiceEByUserId);
		soapObject.addProperty("Phone", szMobile);
		soapObject.addProperty("ISQY", szType);
		soapObject.addProperty("SIndex", nStart);
		soapObject.addProperty("EIndex", nEnd);
		envelope.bodyOut = soapObject;
		envelope.dotNet = true;
		try
		{
			ht.call(SERVICE_NS + GetQY_ApplyServiceEByUserId, envelope);
			if(envelope.getResponse() != null)
			{  // 获取返回的数据
				SoapObject soapObjectResult = (SoapObject) envelope.bodyIn; 
			 	// 获取返回的结果
				String szRes = soapObjectResult.getProperty("GetQY_ApplyServiceEByUserIdResult").toString();
				
				// Bare array again, so it is wrapped under "rows" before parsing.
				if(szRes != null)
					szRes = "{\"rows\":" + szRes + "}";
			 	
				JSONArray ObjArray = new JSONObject(szRes).getJSONArray("rows");
				
				List<ImsCompanyInfo> list = new ArrayList<ImsCompanyInfo>();
				for(int i=0; i<ObjArray.length(); i++)
				{
					JSONObject objItem = ObjArray.getJSONObject(i);
					ImsCompanyInfo service = new ImsCompanyInfo();
					service.m_szCompanyName = objItem.getString("QYNAME");
					service.m_szServiceDate = objItem.getString("CreateTime");
					service.m_szContact = objItem.getString("LinkMan");
					service.m_szASEID = objItem.getString("ASEID");
					service.m_szSCID = objItem.getString("SCID");
					// BackDescription, BackTime and BackUser are read with getString, so a JSON
					// null in any of them arrives as the text "null" rather than an empty string.
					service.m_szBackDescription = objItem.getString("BackDescription");
					service.m_szBackTime = objItem.getString("BackTime");
					service.m_szBackUser = objItem.getString("BackUser");
					service.m_szFWJGNAME = objItem.getString("FWJGNAME");
					
					list.add(service);
				}
				
				return list;
			}
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		}
		
		return null;
	}
	
	/**
	 * Unlike the bare-array calls, this result is already a JSON object whose rows sit under the
	 * key "TABLE", so it is parsed without wrapping. A response in the bare-array shape would
	 * throw and return null.
	 */
	public static List<ImsChuangInfo> GetSCRealNameForCTPSignContractByUserId(String szMobile, int nStart, int nEnd)
	{
		HttpTransportSE ht = new HttpTransportSE(GetServiceUrl());
		ht.debug = true;                        
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
		SoapObject soapObject = new SoapObject(SERVICE_NS, GetSC_RealNameForCTP_SignContractByUserId);
		soapObject.addProperty("Phone", szMobile);
		soapObject.addProperty("SIndex", nStart);
		soapObject.addProperty("EIndex", nEnd);
		envelope.bodyOut = soapObject;
		envelope.dotNet = true;
		try
		{
			ht.call(SERVICE_NS + GetSC_RealNameForCTP_SignContractByUserId, envelope);
			if(envelope.getResponse() != null)
			{  // 获取返回的数据
				SoapObject soapObjectResult = (SoapObject) envelope.bodyIn; 
			 	// 获取返回的结果
				String szRes = soapObjectResult.getProperty("GetSC_RealNameForCTP_SignContractByUserIdResult").toString();
			 	
				// The key is "TABLE" in upper case, and JSONObject keys are case-sensitive.
				JSONArray ObjArray = new JSONObject(szRes).getJSONArray("TABLE");
				
				List<ImsChuangInfo> list = new ArrayList<ImsChuangInfo>();
				for(int i=0; i<ObjArray.length(); i++)
				{
					JSONObject objItem = ObjArray.getJSONObject(i);
					ImsChuangInfo service = new ImsChuangInfo();
					service.m_szChuangName = objItem.getString("SCTName");
					// The row's SCID fills m_szChuangNumber, and SCName fills the organization
					// name two lines below.
					service.m_szChuangNumber = objItem.getString("SCID");
					service.m_szCompanyName = objItem.getString("QYName");
					service.m_szOrganizationName = objItem.getString("SCName");
					service.m_szConfirmDate = objItem.getString("ConfirmTime");
					service.m_szCashDate = objItem.getString("SignTime");
					
					list.add(service);
				}
				
				return list;
			}
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		}
		
		return null;
	}
	
	/**
	 * Returns true only when the result text is exactly "true". Values such as "True", "1" or any
	 * message give false, as do transport errors and a null response.
	 */
	public static boolean UpdateQYApplyServiceE(String szMobile, String szAseid, String szContent)
	{
		HttpTransportSE ht = new HttpTransportSE(GetServiceUrl());
		ht.debug = true;                        
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
		SoapObject soapObject = new SoapObject(SERVICE_NS, UpdateQY_ApplyServiceE);
		soapObject.addProperty("Phone", szMobile);
		soapObject.addProperty("ASEID", szAseid);
		soapObject.addProperty("Content", szContent);
		envelope.bodyOut = soapObject;
		envelope.dotNet = true;
		try
		{
			ht.call(SERVICE_NS + UpdateQY_ApplyServiceE, envelope);
			if(envelope.getResponse() != null)
			{  // 获取返回的数据
				SoapObject soapObjectResult = (SoapObject) envelope.bodyIn; 
			 	// 获取返回的结果
				String szRes = soapObjectResult.getProperty("UpdateQY_ApplyServiceEResult").toString();
				
				// equals is case-sensitive, so the server's boolean must serialize in lower case
				// for success to be seen.
				if(szRes.equals("true"))
					return true;
				else
					return false;
			}
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		}
		
		return false;
	}
	
	/**
	 * Lists signed contracts for an id, with szType sent as the flag isCampny, paged by nStart and
	 * nEnd. It returns null on any failure and an empty list for no rows.
	 */
	public static List<ImsServiceContact> GetSignContractById(String szID, String szType, int nStart, int nEnd)
	{
		HttpTransportSE ht = new HttpTransportSE(GetServiceUrl());
		ht.debug = true;                        
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
		SoapObject soapObject = new SoapObject(SERVICE_NS, GetSignContractById);
		soapObject.addProperty("id", szID);
		soapObject.addProperty("isCampny", szType);
		soapObject.addProperty("SIndex", nStart);
		soapObject.addProperty("EIndex", nEnd);
		envelope.bodyOut = soapObject;
		envelope.dotNet = true;
		try
		{
			ht.call(SERVICE_NS + GetSignContractById, envelope);
			if(envelope.getResponse() != null)
			{  // 获取返回的数据
				SoapObject soapObjectResult = (SoapObject) envelope.bodyIn; 
			 	// 获取返回的结果
				String szRes = soapObjectResult.getProperty("GetSignContractByIdResult").toString();
				
				// Wrapped under "rows" because the service returns a bare array.
				if(szRes != null)
					szRes = "{\"rows\":" + szRes + "}";
			 	
				JSONArray ObjArray = new JSONObject(szRes).getJSONArray("rows");
				
				List<ImsServiceContact> list = new ArrayList<ImsServiceContact>();
				for(int i=0; i<ObjArray.length(); i++)
				{
					JSONObject objItem = ObjArray.getJSONObject(i);
					ImsServiceContact service = new ImsServiceContact();
					// m_strCompanyName is filled from QYID, the row's identifier, not from a name
					// field.
					service.m_strCompanyName = objItem.getString("QYID");
					service.m_strContactName = objItem.getString("SCTName");
					service.m_strMobile = objItem.getString("LinkMobile");
					service.m_strSignTime = objItem.getString("SignTime");
					// SCTID and EBID are kept per row; SCTID matches the key name
					// GetServiceRecordById sends and EBID the one GetTimeLine sends.
					service.m_strSCTID = objItem.getString("SCTID");
					service.m_strEBID = objItem.getString("EBID");
					
					list.add(service);
				}
				
				return list;
			}
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		}
		
		return null;
	}
	
	/**
	 * Lists service records for the given key, which is sent under the parameter name SCTID
	 * although the Java parameter is called szMobile. It pages by nStart and nEnd and returns null
	 * on failure.
	 */
	public static List<ImsServiceRecord> GetServiceRecordById(String szMobile, int nStart, int nEnd)
	{
		HttpTransportSE ht = new HttpTransportSE(GetServiceUrl());
		ht.debug = true;                        
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
		SoapObject soapObject = new SoapObject(SERVICE_NS, GetServiceRecordById);
		soapObject.addProperty("SCTID", szMobile);
		soapObject.addProperty("SIndex", nStart);
		soapObject.addProperty("EIndex", nEnd);
		envelope.bodyOut = soapObject;
		envelope.dotNet = true;
		try
		{
			ht.call(SERVICE_NS + GetServiceRecordById, envelope);
			if(envelope.getResponse() != null)
			{  // 获取返回的数据
				SoapObject soapObjectResult = (SoapObject) envelope.bodyIn; 
			 	// 获取返回的结果
				String szRes = soapObjectResult.getProperty("GetServiceRecordByIdResult").toString();
				
				// Bare array wrapped under "rows" before parsing.
				if(szRes != null)
					szRes = "{\"rows\":" + szRes + "}";
			 	
				JSONArray ObjArray = new JSONObject(szRes).getJSONArray("rows");
				
				List<ImsServiceRecord> list = new ArrayList<ImsServiceRecord>();
				for(int i=0; i<ObjArray.length(); i++)
				{
					JSONObject objItem = ObjArray.getJSONObject(i);
					ImsServiceRecord service = new ImsServiceRecord();
					service.m_strCompanyUser = objItem.getString("QYMan");
					service.m_strServiceUser = objItem.getString("SCMan");
					service.m_strServiceAddress = objItem.getString("SLocation");
					service.m_strServiceContent = objItem.getString("SContent");
					service.m_strServiceTime = objItem.getString("ServiceTime");
					service.m_strFeedBackTime = objItem.getString("FeedBackTime");
					// SRID identifies the record; UpdateServiceRecord sends such a value as srid
					// and GetServiceRecord as Srid.
					service.m_strSRID = objItem.getString("SRID");
					
					list.add(service);
				}
				
				return list;
			}
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		}
		
		return null;
	}
	
	/**
	 * Lists CTP rows for an enterprise id, paged by nStart and nEnd. The result is an object with
	 * a "TABLE" array, parsed like GetSCRealNameForCTPSignContractByUserId without wrapping.
	 */
	public static List<ImsCTPInfo> GetCTPByQYID(String szQYID, int nStart, int nEnd)
	{
		HttpTransportSE ht = new HttpTransportSE(GetServiceUrl());
		ht.debug = true;                        
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
		SoapObject soapObject = new SoapObject(SERVICE_NS, GetCTPByQYID);
		soapObject.addProperty("QYID", szQYID);
		soapObject.addProperty("SIndex", nStart);
		soapObject.addProperty("EIndex", nEnd);
		envelope.bodyOut = soapObject;
		envelope.dotNet = true;
		try
		{
			ht.call(SERVICE_NS + GetCTPByQYID, envelope);
			if(envelope.getResponse() != null)
			{  // 获取返回的数据
				SoapObject soapObjectResult = (SoapObject) envelope.bodyIn; 
			 	// 获取返回的结果
				String szRes = soapObjectResult.getProperty("GetCTPByQYIDResult").toString();
				
				JSONArray ObjArray = new JSONObject(szRes).getJSONArray("TABLE");
				
				List<ImsCTPInfo> list = new ArrayList<ImsCTPInfo>();
				
				for(int i=0; i<ObjArray.length(); i++)
				{
					JSONObject objItem = ObjArray.getJSONObject(i);
					ImsCTPInfo ctpInfo = new ImsCTPInfo();
					ctpInfo.m_szTheUnitNum = objItem.getString("TheUnitNum");
					ctpInfo.m_szBagType = objItem.getString("BagType");
					ctpInfo.m_szSCName = objItem.getString("SCName");
					ctpInfo.m_szAuditTime = objItem.getString("AuditTime");
					ctpInfo.m_szServiceName = objItem.getString("ServiceName");
					ctpInfo.m_szCreateTime = objItem.getString("CreateTime");
					// EBID is the key GetTimeLine takes.
					ctpInfo.m_szEBID = objItem.getString("EBID");
					
					list.add(ctpInfo);
				}
				
				return list;
			}
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		}
		
		return null;
	}
	
	/**
	 * Fetches notices for an id, where szQYJG is sent as ISQY and also decides which id column
	 * each row is read from. It returns null on any failure, including a missing key in any row.
	 */
	public static List<ImsChuangNotice> GetPopMsg(String szID, String szQYJG, int nStart, int nEnd)
	{
		HttpTransportSE ht = new HttpTransportSE(GetServiceUrl());
		ht.debug = true;                        
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
		SoapObject soapObject = new SoapObject(SERVICE_NS, GetPopMsg);
		soapObject.addProperty("ID", szID);
		soapObject.addProperty("ISQY", szQYJG);
		soapObject.addProperty("SIndex", nStart);
		soapObject.addProperty("EIndex", nEnd);
		envelope.bodyOut = soapObject;
		envelope.dotNet = true;
		try
		{
			ht.call(SERVICE_NS + GetPopMsg, envelope);
			if(envelope.getResponse() != null)
			{  // 获取返回的数据
				SoapObject soapObjectResult = (SoapObject) envelope.bodyIn; 
			 	// 获取返回的结果
				String szRes = soapObjectResult.getProperty("GetPopMsgResult").toString();
				
				// Bare array wrapped under "rows" before parsing.
				if(szRes != null)
					szRes = "{\"rows\":" + szRes + "}";
			 	
				JSONArray ObjArray = new JSONObject(szRes).getJSONArray("rows");
				
				List<ImsChuangNotice> list = new ArrayList<ImsChuangNotice>();
				for(int i=0; i<ObjArray.length(); i++)
				{
					JSONObject objItem = ObjArray.getJSONObject(i);
					ImsChuangNotice ctpNotice = new ImsChuangNotice();
					ctpNotice.m_strPopInfo = objItem.getString("PopInfo");
					ctpNotice.m_strPopTitle = objItem.getString("PopTitle");
					ctpNotice.m_strMark = objItem.getString("Mark");
					// With "QY" only QYPID is read and with "JG" only SCPID is read, into
					// m_strJGPID. Any other value reads neither, so both fields stay at their
					// defaults, and a null szQYJG throws and returns null.
					if(szQYJG.equals("QY"))
						ctpNotice.m_strQYPID = objItem.getString("QYPID");
					else if(szQYJG.equals("JG"))
						ctpNotice.m_strJGPID = objItem.getString("SCPID");
					ctpNotice.m_strIsCheck = objItem.getString("IsCheck");
					ctpNotice.m_strTableKeyValue = objItem.getString("TableKeyValue");
					ctpNotice.m_strCreateTime = objItem.getString("CreateTime");
					ctpNotice.m_strIsPop = objItem.getString("IsPop");
					ctpNotice.m_strTableKey = objItem.getString("TableKey");
					ctpNotice.m_strPopURL = objItem.getString("PopURL");
					ctpNotice.m_strTableName = objItem.getString("TableName");
					ctpNotice.m_strMarkKey = objItem.getString("MarkKey");
					
					list.add(ctpNotice);
				}
				
				return list;
			}
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		}
		
		return null;
	}
	
	/**
	 * Submits an application of the given service for the phone number. It returns true only on
	 * the exact text "true", and false on anything else or on failure.
	 */
	public static boolean AddQYApplyServiceE(String szMobile, String szServiceID)
	{
		HttpTransportSE ht = new HttpTransportSE(GetServiceUrl());
		ht.debug = true;                        
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
		SoapObject soapObject = new SoapObject(SERVICE_NS, AddQY_ApplyServiceE);
		soapObject.addProperty("Phone", szMobile);
		soapObject.addProperty("ServiceId", szServiceID);
		envelope.bodyOut = soapObject;
		envelope.dotNet = true;
		try
		{
			ht.call(SERVICE_NS + AddQY_ApplyServiceE, envelope);
			if(envelope.getResponse() != null)
			{  // 获取返回的数据
				SoapObject soapObjectResult = (SoapObject) envelope.bodyIn; 
			 	// 获取返回的结果
				String szRes = soapObjectResult.getProperty("AddQY_ApplyServiceEResult").toString();
				
				if(szRes.equals("true"))
					return true;
				else
					return false;
			}
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		}
		
		return false;
	}
	
	/**
	 * Sends the login name and password and returns the raw ValidataUserResult text; how success
	 * is encoded is up to the server. "" means the call failed or the response was null.
	 */
	public static String ValidataUser(String szMobile, String szPassword)
	{
		HttpTransportSE ht = new HttpTransportSE(GetServiceUrl());
		ht.debug = true;                        
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
		SoapObject soapObject = new SoapObject(SERVICE_NS, ValidataUser);
		soapObject.addProperty("loginname", szMobile);
		soapObject.addProperty("password", szPassword);
		envelope.bodyOut = soapObject;
		envelope.dotNet = true;
		try
		{
			ht.call(SERVICE_NS + ValidataUser, envelope);
			if(envelope.getResponse() != null)
			{  // 获取返回的数据
				SoapObject soapObjectResult = (SoapObject) envelope.bodyIn; 
			 	// 获取返回的结果
				String szRes = soapObjectResult.getProperty("ValidataUserResult").toString();
			 	return szRes;
			}
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		}
		
		return "";
	}
	
	/**
	 * Registers a login name and password and returns the raw result text, or "" on failure, with
	 * the same ambiguity as ValidataUser.
	 */
	public static String RegisterUser(String szMobile, String szPassword)
	{
		HttpTransportSE ht = new HttpTransportSE(GetServiceUrl());
		ht.debug = true;                        
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
		SoapObject soapObject = new SoapObject(SERVICE_NS, RegisterUser);
		soapObject.addProperty("LoginName", szMobile);
		soapObject.addProperty("Password", szPassword);
		envelope.bodyOut = soapObject;
		envelope.dotNet = true;
		try
		{
			ht.call(SERVICE_NS + RegisterUser, envelope);
			if(envelope.getResponse() != null)
			{  // 获取返回的数据
				SoapObject soapObjectResult = (SoapObject) envelope.bodyIn; 
			 	// 获取返回的结果
				String szRes = soapObjectResult.getProperty("RegisterUserResult").toString();
			 	return szRes;
			}
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		}
		
		return "";
	}
	
	/**
	 * Creates a service record from six string values sent as loginname, Sctid, ServiceTime,
	 * ServiceAddress, Content and EBID. It returns the raw result text, or "" on failure.
	 */
	public static String InsertServiceRecord(String szLoginName, String szSCTID, String szServiceTime, 
										String szAddress, String szContent, String szEBID)
	{
		HttpTransportSE ht = new HttpTransportSE(GetServiceUrl());
		ht.debug = true;                        
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
		SoapObject soapObject = new SoapObject(SERVICE_NS, InsertServiceRecord);
		soapObject.addProperty("loginname", szLoginName);
		soapObject.addProperty("Sctid", szSCTID);
		soapObject.addProperty("ServiceTime", szServiceTime);
		soapObject.addProperty("ServiceAddress", szAddress);
		soapObject.addProperty("Content", szContent);
		soapObject.addProperty("EBID", szEBID);
		envelope.bodyOut = soapObject;
		envelope.dotNet = true;
		try
		{
			ht.call(SERVICE_NS + InsertServiceRecord, envelope);
			if(envelope.getResponse() != null)
			{  // 获取返回的数据
				SoapObject soapObjectResult = (SoapObject) envelope.bodyIn; 
			 	// 获取返回的结果
				String szRes = soapObjectResult.getProperty("InsertServiceRecordResult").toString();
			 	return szRes;
			}
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		}
		
		return "";
	}
	
	/**
	 * Updates the content of one service record. szAseid is sent as srid, so callers pass a record
	 * SRID here. It returns true only on the exact text "true".
	 */
	public static boolean UpdateServiceRecord(String szMobile, String szAseid, String szContent)
	{
		HttpTransportSE ht = new HttpTransportSE(GetServiceUrl());
		ht.debug = true;                        
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
		SoapObject soapObject = new SoapObject(SERVICE_NS, UpdateServiceRecord);
		soapObject.addProperty("loginname", szMobile);
		soapObject.addProperty("srid", szAseid);
		soapObject.addProperty("Content", szContent);
		envelope.bodyOut = soapObject;
		envelope.dotNet = true;
		
		try
		{
			ht.call(SERVICE_NS + UpdateServiceRecord, envelope);
			if(envelope.getResponse() != null)
			{  // 获取返回的数据
				SoapObject soapObjectResult = (SoapObject) envelope.bodyIn; 
			 	// 获取返回的结果
				String szRes = soapObjectResult.getProperty("UpdateServiceRecordResult").toString();
				
				if(szRes.equals("true"))
					return true;
				else
					return false;
			}
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		}
		
		return false;
	}
	
	/**
	 * Records a completion for a contract, sent as Sctid with the opinion text as shyj and the
	 * user as userid. Parameter order in Java (user first) differs from the order the properties
	 * are added, which does not matter because they are matched by name. It returns true only on
	 * the exact text "true".
	 */
	public static boolean InsertFinishRecord(String szUserID, String szSCTID, String szSHYJ)
	{
		HttpTransportSE ht = new HttpTransportSE(GetServiceUrl());
		ht.debug = true;                        
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
		SoapObject soapObject = new SoapObject(SERVICE_NS, InsertFinishRecord);
		soapObject.addProperty("Sctid", szSCTID);
		soapObject.addProperty("shyj", szSHYJ);
		soapObject.addProperty("userid", szUserID);
		envelope.bodyOut = soapObject;
		envelope.dotNet = true;
		
		try
		{
			ht.call(SERVICE_NS + InsertFinishRecord, envelope);
			if(envelope.getResponse() != null)
			{  // 获取返回的数据
				SoapObject soapObjectResult = (SoapObject) envelope.bodyIn; 
			 	// 获取返回的结果
				String szRes = soapObjectResult.getProperty("InsertFinishRecordResult").toString();
				
				if(szRes.equals("true"))
					return true;
				else
					return false;
			}
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		}
		
		return false;
	}
	
	/**
	 * Asks whether service records should be shown for a contract id. Any reply other than exactly
	 * "true", or a failed call, reads as false.
	 */
	public static boolean IsShowServiceRecord(String szSCTID)
	{
		HttpTransportSE ht = new HttpTransportSE(GetServiceUrl());
		ht.debug = true;                        
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
		SoapObject soapObject = new SoapObject(SERVICE_NS, IsShowServiceRecord);
		soapObject.addProperty("Sctid", szSCTID);
		envelope.bodyOut = soapObject;
		envelope.dotNet = true;
		
		try
		{
			ht.call(SERVICE_NS + IsShowServiceRecord, envelope);
			if(envelope.getResponse() != null)
			{  // 获取返回的数据
				SoapObject soapObjectResult = (SoapObject) envelope.bodyIn; 
			 	// 获取返回的结果
				String szRes = soapObjectResult.getProperty("IsShowServiceRecordResult").toString();
				
				if(szRes.equals("true"))
					return true;
				else
					return false;
			}
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		}
		
		return false;
	}
	
	/**
	 * Asks the service to send an SMS with the given content to szMobile. True only when the
	 * result is exactly "true"; a false does not say whether the failure was in transport or on
	 * the server.
	 */
	public static boolean SendSms(String szMobile, String szContent)
	{
		HttpTransportSE ht = new HttpTransportSE(GetServiceUrl());
		ht.debug = true;                        
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
		SoapObject soapObject = new SoapObject(SERVICE_NS, Send_Sms);
		soapObject.addProperty("Mobile", szMobile);
		soapObject.addProperty("Content", szContent);
		envelope.bodyOut = soapObject;
		envelope.dotNet = true;
		
		try
		{
			ht.call(SERVICE_NS + Send_Sms, envelope);
			if(envelope.getResponse() != null)
			{  // 获取返回的数据
				SoapObject soapObjectResult = (SoapObject) envelope.bodyIn; 
			 	// 获取返回的结果
				String szRes = soapObjectResult.getProperty("Send_SmsResult").toString();
				
				if(szRes.equals("true"))
					return true;
				else
					return false;
			}
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		}
		
		return false;
	}
	
	/**
	 * Fetches one service record by id; the value is sent as Srid although the Java parameter is
	 * named szSCTID. It returns the raw result text, left unparsed for the caller, or "" on
	 * failure.
	 */
	public static String GetServiceRecord(String szSCTID)
	{
		HttpTransportSE ht = new HttpTransportSE(GetServiceUrl());
		ht.debug = true;                        
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
		SoapObject soapObject = new SoapObject(SERVICE_NS, GetServiceRecord);
		soapObject.addProperty("Srid", szSCTID);
		envelope.bodyOut = soapObject;
		envelope.dotNet = true;
		
		try
		{
			ht.call(SERVICE_NS + GetServiceRecord, envelope);
			if(envelope.getResponse() != null)
			{  // 获取返回的数据
				SoapObject soapObjectResult = (SoapObject) envelope.bodyIn; 
			 	// 获取返回的结果
				String szRes = soapObjectResult.getProperty("GetServiceRecordResult").toString();
				
				return szRes;
			}
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		}
		
		return "";
	}
	
	/**
	 * Returns the raw timeline text for an EBID without parsing it, or "" on failure.
	 */
	public static String GetTimeLine(String szEBID)
	{
		HttpTransportSE ht = new HttpTransportSE(GetServiceUrl());
		ht.debug = true;                        
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
		SoapObject soapObject = new SoapObject(SERVICE_NS, GetTimeLine);
		soapObject.addProperty("EBID", szEBID);
		envelope.bodyOut = soapObject;
		envelope.dotNet = true;
		
		try
		{
			ht.call(SERVICE_NS + GetTimeLine, envelope);
			if(envelope.getResponse() != null)
			{  // 获取返回的数据
				SoapObject soapObjectResult = (SoapObject) envelope.bodyIn; 
			 	// 获取返回的结果
				String szRes = soapObjectResult.getProperty("GetTimeLineResult").toString();
				
				return szRes;
			}
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		}
		
		return "";
	}
	
	/**
	 * Changes a password: szPassword is sent as NewPassword and szOldPassword as OldPassword. It
	 * returns the raw result text, or "" on failure.
	 */
	public static String ResetPassword(String szMobile, String szPassword, String szOldPassword)
	{
		HttpTransportSE ht = new HttpTransportSE(GetServiceUrl());
		ht.debug = true;                        
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
		SoapObject soapObject = new SoapObject(SERVICE_NS, ResetPassword);
		soapObject.addProperty("LoginName", szMobile);
		soapObject.addProperty("NewPassword", szPassword);
		soapObject.addProperty("OldPassword", szOldPassword);
		envelope.bodyOut = soapObject;
		envelope.dotNet = true;
		
		try
		{
			ht.call(SERVICE_NS + ResetPassword, envelope);
			if(envelope.getResponse() != null)
			{  // 获取返回的数据
				SoapObject soapObjectResult = (SoapObject) envelope.bodyIn; 
			 	// 获取返回的结果
				String szRes = soapObjectResult.getProperty("ResetPasswordResult").toString();
				
				return szRes;
			}
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		}
		
		return "";
	}
	
	/**
	 * Measures text in full-width units: characters with codes 1 to 126 count half and every other
	 * char counts one, then the total is rounded half up. For example "abc" gives 1.5 and rounds
	 * to 2, "a" gives 0.5 and rounds to 1, "ab中" gives 2, and empty text gives 0.
	 */
	public static long calculateLength(CharSequence c) {  
	    double len = 0;  
	    // Iterates UTF-16 units, so a character outside the Basic Multilingual Plane, stored as a
	    // surrogate pair, counts as 2.
	    for (int i = 0; i < c.length(); i++) {  
	        int tmp = (int) c.charAt(i);  
	        // Code 0 and 127 fall outside this range and count as full units, like non-ASCII
	        // characters.
	        if (tmp > 0 && tmp < 127) {  
	            len += 0.5;  
	        } else {  
	            len += 1;  
	        }  
	    }  
	    // Math.round rounds .5 upward, so an odd number of half-width characters always adds one
	    // unit.
	    return Math.round(len);  
	}
}
