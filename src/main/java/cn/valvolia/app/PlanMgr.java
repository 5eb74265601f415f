package cn.valvolia.app;

import android.content.Context;

import cn.valvolia.chuang.ChuangMgr;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * 外勤日志. Same WS_CTP service and conventions as ChuangMgr (SOAP 1.2, dotNet, ns http://tempuri.org/):
 * web method AddOutPlanLog(loginname = CTP LoginName of the signed-in user, Summary = work description,
 * TodayLoad = hours put in today, as typed); the result AddOutPlanLogResult is "true" when saved.
 */
public class PlanMgr {
	private static final String SERVICE_NS = "http://tempuri.org/";
	private static final String AddOutPlanLog = "AddOutPlanLog";

	public static boolean AddOutPlanLog(String szSummary, String szTodayLoad, Context context)
	{
		MyApplication application = (MyApplication) context.getApplicationContext();
		// Uses the same service URL as ChuangMgr.
		HttpTransportSE ht = new HttpTransportSE(ChuangMgr.GetServiceUrl());
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
		SoapObject soapObject = new SoapObject(SERVICE_NS, AddOutPlanLog);
		// Needs a signed-in CTP user; its LoginName is sent as loginname.
		soapObject.addProperty("loginname", application.m_IMCImpl.GetCTPUserInfo().m_strLoginName);
		soapObject.addProperty("Summary", szSummary);
		soapObject.addProperty("TodayLoad", szTodayLoad);
		envelope.bodyOut = soapObject;
		envelope.dotNet = true;
		try
		{
			ht.call(SERVICE_NS + AddOutPlanLog, envelope);
			// Only the exact text "true" means saved. A failed call, an exception or a null
			// response all return false, so callers cannot tell them apart.
			if(envelope.getResponse() != null)
			{
				SoapObject soapObjectResult = (SoapObject) envelope.bodyIn;
				return soapObjectResult.getProperty("AddOutPlanLogResult").toString().equals("true");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
}
