/*
 * Builds Volley JsonArrayRequest objects for a REST service and passes each successful JSON array
 * response on to registered listeners. Each builder gets the base address from GetHttpUrl and
 * appends an endpoint path. It puts its query parameters in a HashMap, and GetUrl turns them into
 * a query string. It then wraps the URL in a request whose success listener is a new
 * IResponseSuccess and whose error listener is a new IResponseError. Free-text values are changed
 * from null to an empty string and URL-encoded in UTF-8 before they enter the map, because GetUrl
 * appends values as they are. When Volley reports success, onResponse hands the array to every
 * IHttpRequest in the list this instance took from RequestInstance.getInstance(); none of the
 * builders queues its request, they only return it.
 */
package cn.valvolia.app;

import cn.valvolia.personal.SetMgr;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

/**
 * Serves two roles: Volley calls it as the success listener for each request built here, and it is
 * also the factory for those requests. The builders read no instance field, only the static
 * HTTPURL through GetHttpUrl, so any instance can build any request.
 */
public class IResponseSuccess implements Response.Listener<JSONArray>{
	
	/**
	 * Every builder passes this base address to GetHttpUrl. While it is empty, each build resolves
	 * the host again and rewrites the stored ipaddress setting. A non-empty value is used exactly
	 * as stored, so it must end with a slash, because paths such as news/topnews are appended
	 * directly after it.
	 */
	public static String HTTPURL = "";
	/**
	 * Filled from RequestInstance.getInstance() when the instance is created. onResponse walks
	 * this list, so a listener hears about a response only if it is in the list of the
	 * IResponseSuccess that Volley was given for that request.
	 */
	public List<IHttpRequest> m_listener = RequestInstance.getInstance();
    /**
     * The duplicate check compares references, not equals. Registering the same object twice keeps
     * one entry, while two distinct but equal listeners are both added and both notified.
     */
    public void  AddPacketNotifyListener(IHttpRequest notify){
        for(IHttpRequest httpRequest : m_listener){
        	if(httpRequest == notify){
        		return;
        	}
        }
        
        m_listener.add(notify);
    }
    
    /**
     * List.remove(Object) drops only the first element that equals the argument, and does nothing
     * when the listener is not registered.
     */
    public void  RemovePacketNotifyListener(IHttpRequest notify){
        m_listener.remove(notify);
    }
	
	/**
	 * Every registered listener receives the same JSONArray instance, in list order.
	 * OnHttpRequestSuccess gets only the array, so a listener cannot tell from this call which
	 * request produced it.
	 */
	@Override
	public void onResponse(JSONArray response) {
		for(IHttpRequest httpRequest : m_listener){
			httpRequest.OnHttpRequestSuccess(response);
 		}
	}
	
	/**
	 * A non-empty argument is returned unchanged. Only an empty string triggers host resolution,
	 * and a null argument throws on the equals call, so callers must pass a non-null string. On
	 * success the built address is saved under the ipaddress setting before it is returned.
	 */
	public String GetHttpUrl(String httpUrl){
		if(httpUrl.equals("")){
	   		try {
	   			httpUrl ="http"+":"+"//"+GetInetAddress.GetInetAddress("api.service.example")+":8060/CTPRESTful/app/v1/";
				if(httpUrl != null && !httpUrl.equals("")){
					SetMgr.PutString("ipaddress",httpUrl);
				}
			} catch (Exception e) {
				// fall back to the last address that was resolved successfully
				e.printStackTrace();
				// If resolution threw before the assignment and nothing is stored, httpUrl is
				// still empty. Builders then get a bare relative URL such as
				// meeting?startrow=0&rowcount=20. If the save threw after the assignment, a stored
				// non-empty value replaces the newly built one.
				if( SetMgr.GetString("ipaddress","") != null && ! SetMgr.GetString("ipaddress","").equals("")){
					httpUrl =  SetMgr.GetString("ipaddress","");
				}
			}
		}
		return httpUrl;
	}
	
	/**
	 * Appends params as a query string: the first pair gets a question mark and each later pair an
	 * ampersand. Values are written as they are, so anything that may hold an ampersand, an equals
	 * sign, spaces or non-ASCII text must be URL-encoded by the caller first. A null map returns
	 * szUrl unchanged.
	 */
	public String GetUrl(String szUrl, HashMap<String, String> params){
		if(params != null) {
			String key;
			String value;
			StringBuffer stringBuffer = null;
			// HashMap iteration order is unspecified, so the URL's parameter order can differ from
			// the order of the put calls. For example, startrow=0 and rowcount=20 may come out as
			// ?rowcount=20&startrow=0.
			Iterator<String> iter = params.keySet().iterator();
			while (iter.hasNext()) {
				key = iter.next();
				value = params.get(key);
				if (stringBuffer == null) {
					stringBuffer = new StringBuffer();
					stringBuffer.append("?");
				} else {
					stringBuffer.append("&");
				}
				// StringBuffer.append writes a null value as the text null, giving pairs like
				// ssid=null. JoinMeeting and AddEncashmentInfo avoid that for ssid by leaving the
				// key out.
				stringBuffer.append(key).append("=").append(value);
			
				
			}
			
			 szUrl +=  stringBuffer.toString();
		}
		return szUrl;
	}
	
	
	/**
	 * 获取新闻列表
	 * @param nStartRow
	 * @param nRowCount
	 * @param szPlace
	 * @param szIndustry
	 * @param szField
	 * @param szScale
	 * @return
	 */
	public JsonArrayRequest GetNewsList(long nStartRow,
			long nRowCount, String szType,
			String szPlace,String szDepartment, String szProvince, String szCity, String szDistrict, String szIndustry, 
			String szField, String szScale,String szTopNews){
		// Sends twelve query parameters: two paging counters and ten text filters, each encoded
		// the same way.
		String szUrl = GetHttpUrl(HTTPURL) + "news/topnews";
		
		// Each text filter is first changed from null to an empty string, because
		// URLEncoder.encode throws on null, and is then encoded in UTF-8. So a&b becomes a%26b and
		// a b becomes a+b, neither of which can split the query. Every Java platform must support
		// UTF-8, so the catch is not expected to run.
		try {
			szType = szType == null ? "" : szType;
			String vegetarianFood = URLEncoder.encode(szType, "UTF-8");
			szType = vegetarianFood;
			
			szPlace = szPlace == null ? "" : szPlace;
			String szPlace1 = URLEncoder.encode(szPlace, "UTF-8");
			szPlace =szPlace1;
			
			szDepartment = szDepartment == null ? "" : szDepartment;
			String szDepartment1 = URLEncoder.encode(szDepartment, "UTF-8");
			szDepartment =szDepartment1;
			
			szProvince = szProvince == null ? "" : szProvince;
			String szProvince1 = URLEncoder.encode(szProvince, "UTF-8");
			szProvince =szProvince1;
			
			szCity = szCity == null ? "" : szCity;
			String szCity1 = URLEncoder.encode(szCity, "UTF-8");
			szCity =szCity1;
			
			szDistrict = szDistrict == null ? "" : szDistrict;
			String szDistrict1 = URLEncoder.encode(szDistrict, "UTF-8");
			szDistrict =szDistrict1;
			
			szIndustry = szIndustry == null ? "" : szIndustry;
			String szIndustry1 = URLEncoder.encode(szIndustry, "UTF-8");
			szIndustry=szIndustry1;
			
			szField = szField == null ? "" : szField;
			String szField1 = URLEncoder.encode(szField, "UTF-8");
			szField =szField1;
			
			szScale = szScale == null ? "" : szScale;
			String szScale1 = URLEncoder.encode(szScale, "UTF-8");
			szScale = szScale1;
			
			szTopNews = szTopNews == null ? "" : szTopNews;
			String szTopNews1 = URLEncoder.encode(szTopNews, "UTF-8");
			szTopNews = szTopNews1;
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		

		HashMap<String, String> maps = new HashMap<String, String>();
		// The row counters go in as plain decimal text and need no encoding, e.g. nStartRow 20
		// gives startrow=20 and nRowCount 10 gives rowcount=10.
		maps.put("startrow", nStartRow +"");
		maps.put("rowcount", nRowCount +"");
		maps.put("type", szType);
		maps.put("place", szPlace);
		maps.put("department", szDepartment);
		maps.put("province", szProvince);
		maps.put("city", szCity);
		maps.put("district", szDistrict);
		maps.put("industry", szIndustry);
		maps.put("field", szField);
		maps.put("scale", szScale);
		maps.put("topnews", szTopNews);
		
		
		szUrl = GetUrl(szUrl, maps);
		// The three-argument constructor makes a GET request. Its success listener is a new
		// IResponseSuccess, so the response reaches the list that instance obtains from
		// RequestInstance.getInstance().
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());
		return jsonObjectRequest;
	}
	
	public JsonArrayRequest GetTypeNewsList(long nStartRow,
			long nRowCount, String szNewsType,String szType,
			String szPlace,String szDepartment, String szProvince, String szCity, String szDistrict){
		// Built like GetNewsList but sent to news/typenews with nine parameters. It adds newstype
		// and drops the industry, field, scale and topnews filters.
		String szUrl = GetHttpUrl(HTTPURL) + "news/typenews";
		try {
			
			szNewsType = szNewsType == null ? "" : szNewsType;
			String szNewsType1 = URLEncoder.encode(szNewsType, "UTF-8");
			szNewsType = szNewsType1;
			
			szType = szType == null ? "" : szType;
			String szType1 = URLEncoder.encode(szType, "UTF-8");
			szType = szType1;
			
			szPlace = szPlace == null ? "" : szPlace;
			String szPlace1 = URLEncoder.encode(szPlace, "UTF-8");
			szPlace =szPlace1;
			
			szDepartment = szDepartment == null ? "" : szDepartment;
			String szDepartment1 = URLEncoder.encode(szDepartment, "UTF-8");
			szDepartment =szDepartment1;
			
			szProvince = szProvince == null ? "" : szProvince;
			String szProvince1 = URLEncoder.encode(szProvince, "UTF-8");
			szProvince =szProvince1;
			
			szCity = szCity == null ? "" : szCity;
			String szCity1 = URLEncoder.encode(szCity, "UTF-8");
			szCity =szCity1;
			
			szDistrict = szDistrict == null ? "" : szDistrict;
			String szDistrict1 = URLEncoder.encode(szDistrict, "UTF-8");
			szDistrict =szDistrict1;
			
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		
		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("startrow", nStartRow +"");
		maps.put("rowcount", nRowCount +"");
		maps.put("newstype", szNewsType);
		maps.put("type", szType);
		maps.put("place", szPlace);
		maps.put("department", szDepartment);
		maps.put("province", szProvince);
		maps.put("city", szCity);
		maps.put("district", szDistrict);
		
		szUrl = GetUrl(szUrl, maps);
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());
		return jsonObjectRequest;
	}
	
	/*
	 * 获取技术文档列表 
	 */
	public JsonArrayRequest  GetTechnologyList(long nStartRow,long nRowCount,String szType,String szIndustry){
		
		// Only the industry value is URL-encoded. type is only changed from null to an empty
		// string when inserted, so the caller must pass a value that is already safe in a query.
		String szUrl = GetHttpUrl(HTTPURL) + "technology";
		
		try {
			
			// The null check sits inside the encode call, so a null industry is encoded as an
			// empty string instead of throwing.
			String vegetarianFood = URLEncoder.encode(szIndustry == null ? "" : szIndustry, "UTF-8");
			szIndustry = vegetarianFood;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
                
		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("startrow",nStartRow+"");
		maps.put("rowcount",nRowCount+"");
		maps.put("industry", szIndustry == null ? "" : szIndustry);
		maps.put("type", szType == null ? "" : szType);
		szUrl = GetUrl(szUrl, maps);
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());
		return jsonObjectRequest;
	}
	
	/*
	 * 获取会议提醒列表
	 * nStartRow（起始行，从0开始）; nRowCount(请求的行数)
	 */
	public JsonArrayRequest GetMeetingList(long nStartRow,long nRowCount)
	{
		// Paging only. String.valueOf gives the same decimal text as the + "" form the other
		// builders use.
		String szUrl = GetHttpUrl(HTTPURL) + "meeting";
		
		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("startrow", String.valueOf(nStartRow));
		maps.put("rowcount", String.valueOf(nRowCount));
		szUrl = GetUrl(szUrl, maps);
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());
		return jsonObjectRequest;
	}
	
	/*
	 * 获取新闻详情
	 */
	public JsonArrayRequest GetNews(long ulNewsID)
	{
		
  
		// The id goes into the path, not the query, so GetUrl is not used; id 15 gives
		// <base>news/15.
		String szUrl = GetHttpUrl(HTTPURL) + "news/"+ ulNewsID;
		
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());
		return jsonObjectRequest;
	}
	
	/*
	 * 获取新闻评论
	 */
	public JsonArrayRequest GetNewsComment(long ulWebNewsID,long ulStartRow,long ulRowCount){
		// Comment paging for one article. The article id travels as webnewsid here, while
		// AddNewsComment sends it under the key web_newsid.
		String szUrl = GetHttpUrl(HTTPURL)+"newscomment";

		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("startrow",ulStartRow+"");
		maps.put("rowcount",ulRowCount+"");
		maps.put("webnewsid",ulWebNewsID+"");
		
		szUrl = GetUrl(szUrl, maps);
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());
		return jsonObjectRequest;
	}
	
	/**
	 * 点赞
	 */
	public JsonArrayRequest AgreeNewsComment(long ulNewsID )
	{
		// A GET that carries the id in the path and sends no ssid, e.g. <base>newscomment/agree/7.
		String szUrl = GetHttpUrl(HTTPURL) + "newscomment/agree/" + ulNewsID;
		
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());
		return jsonObjectRequest;
	}
	
	
	/*
	 * 取消点赞
	 */
	
	public JsonArrayRequest DisAgreeNewsComment(long ulNewsID )
	{
		
		// Same shape as AgreeNewsComment but ends in disagree, e.g. <base>newscomment/disagree/7.
		String szUrl = GetHttpUrl(HTTPURL) + "newscomment/disagree/"+ulNewsID;
		
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());
		return jsonObjectRequest;
	}
	
	/*
	 * 获取技术文档详情
	 * szTechnologyId 技术文档ID
	 */
	public JsonArrayRequest GetTechnology(String szTechnologyId){
		
		// The string id is appended to the path without encoding, so it must not contain a slash,
		// question mark, hash or space.
		String szUrl = GetHttpUrl(HTTPURL) + "technology/"+szTechnologyId;

		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());
		return jsonObjectRequest;
	}
	
	/*
	 * 搜索新闻
	 */
	public JsonArrayRequest GetSearchNews(long ulStartRow, long ulRowCount, String szKey)
	{
		
		// Searches by keyword with paging; only the keyword needs encoding.
		String szUrl = GetHttpUrl(HTTPURL) + "news/search";
        
		try {
			
			// szKey has no null guard, so a null key makes URLEncoder.encode throw before any
			// request is built. Callers must pass at least an empty string.
			String vegetarianFood = URLEncoder.encode(szKey, "UTF-8");
			szKey = vegetarianFood;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("startrow", ulStartRow + "");
		maps.put("rowcount", ulRowCount + "");
		maps.put("key", szKey);
		szUrl = GetUrl(szUrl, maps);
		
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());
		return jsonObjectRequest;
	}
	
	/*
	 * 获取会议详情
	 * @param ulMeetingId 会议ID
	 */
	public JsonArrayRequest GetMeetingDetail(long ulMeetingId){
		
		// The meeting id is placed in the path as decimal text; the request has no query string.
		String szUrl = GetHttpUrl(HTTPURL) + "meeting/"+ulMeetingId;

		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());
		return jsonObjectRequest;
	}
	
	/*
	 * 会议群信息
	 */
	
	public JsonArrayRequest GetMeetingGroup(String szGroupList)
	{
		// grouplist is inserted without encoding, so the caller's list text must already be safe
		// in a query. A null list is sent as the text null.
		String szUrl = GetHttpUrl(HTTPURL)+ "meeting/group";
		
		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("grouplist", szGroupList);
		szUrl = GetUrl(szUrl, maps);
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());
	       return jsonObjectRequest;
	}
	
	/*
	 * 摇一摇显示内容
	 */
	
	public JsonArrayRequest GetShakeNews(String szProvince,String szCity){
		
		String szUrl =GetHttpUrl(HTTPURL)+"news/shake";
		
		// Null values are changed before the try block, so both values are non-null strings even
		// if encoding were skipped.
		szProvince = (szProvince == null) ? "" : szProvince;
		szCity = (szCity == null) ? "" : szCity;
		
		try {
			
			String szProvince1 = URLEncoder.encode(szProvince, "UTF-8");
			szProvince = szProvince1;
			
			
			String szCity1 = URLEncoder.encode(szCity, "UTF-8");
			szCity = szCity1;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
				
		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("city", szCity);
		maps.put("province", szProvince);
		
		szUrl = GetUrl(szUrl, maps);
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());
		return jsonObjectRequest;
	}
	
	
	public JsonArrayRequest GetNewsRecommend()
	{
		// A GET with no parameters; the URL is just the base plus newsalert/recommend.
		String szUrl = GetHttpUrl(HTTPURL)+ "newsalert/recommend";
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());
	       return jsonObjectRequest;
	}
	
	public JsonArrayRequest GetMyNewsAlert(String szSSID)
	{
		// ssid is the only parameter and is sent without encoding.
		String szUrl = GetHttpUrl(HTTPURL)+  "newsalert";
		
		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("ssid", szSSID);
		szUrl = GetUrl(szUrl, maps);
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());
	       return jsonObjectRequest;
	}
	
	public JsonArrayRequest GetMyNewsAlertList(int nStartRow, int nRowCount, String szSSID, long ulAlertID)
	{
		// The alert id selects the resource in the path, while ssid and paging travel in the
		// query. For example: <base>newsalert/3?ssid=...&startrow=0&rowcount=10, with the pairs in
		// whatever order the map gives.
		String szUrl = GetHttpUrl(HTTPURL)+ "newsalert/" + ulAlertID;
		
		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("ssid", szSSID);
		maps.put("startrow", nStartRow+"");
		maps.put("rowcount", nRowCount+"");
		szUrl = GetUrl(szUrl, maps);
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());
	       return jsonObjectRequest;
	}
	public JsonArrayRequest DeleteNewsAlert(long szAlertID, String szSSID)
	{
		String szUrl = GetHttpUrl(HTTPURL)+ "newsalert/" + szAlertID;
		
		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("ssid", szSSID);
		szUrl = GetUrl(szUrl, maps);
		
		// Uses the constructor that takes a method and a null JSON body, so this is an HTTP DELETE
		// that carries only the query string. The long id goes into the path as decimal text.
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(Request.Method.DELETE,
                szUrl, null, new IResponseSuccess(), new IResponseError());
	    return jsonObjectRequest;
	}
	
	public JsonArrayRequest DeletePolicyAlert(long szAlertID, String szSSID)
	{
		// Mirrors DeleteNewsAlert against policyalert/<id>, again as a DELETE with ssid in the
		// query.
		String szUrl = GetHttpUrl(HTTPURL)+ "policyalert/" + szAlertID;
		
		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("ssid", szSSID);
		szUrl = GetUrl(szUrl, maps);
		
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(Request.Method.DELETE,
                szUrl, null, new IResponseSuccess(), new IResponseError());
	    return jsonObjectRequest;
	}
	
	public JsonArrayRequest GetProjectRecommend()
	{
		// A GET with no parameters, the policy counterpart of GetNewsRecommend.
		String szUrl = GetHttpUrl(HTTPURL)+  "policyalert/recommend";
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());
	       return jsonObjectRequest;
	}
	
	public JsonArrayRequest GetMyProjectAlert(String szSSID)
	{
		// Same path as AddPolicyAlert. The GET method here, not the POST used there, is what
		// separates reading the alerts from adding one.
		String szUrl = GetHttpUrl(HTTPURL)+ "policyalert";
		
		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("ssid", szSSID);
		szUrl = GetUrl(szUrl, maps);
		
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());
	       return jsonObjectRequest;
	}

	public JsonArrayRequest getPolicyType(String szSSID){
		// Fetches policy types for the user identified by ssid, sent as given.
		String szUrl = GetHttpUrl(HTTPURL)+ "policyalert/type";
		
		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("ssid", szSSID);
		szUrl = GetUrl(szUrl, maps);
		
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());
	       return jsonObjectRequest;
	}
	
	public JsonArrayRequest GetPolicyList(String szSSID,String  strCentralID,String  strLocalID){
		// centralid and localid are sent as given, without encoding. A null id appears in the URL
		// as the text null.
		String szUrl = GetHttpUrl(HTTPURL)+ "policyalert/type/list";
		
		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("ssid", szSSID);
		maps.put("centralid", strCentralID);
		maps.put("localid", strLocalID);
		
		szUrl = GetUrl(szUrl, maps);
		
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());
	       return jsonObjectRequest;
	}
	
	
	public JsonArrayRequest GetPolicyNewsList(String szSSID ,long ulStartRow, long ulRowCount,long ulPolicyID ){
		// The policy id is sent twice, as the last path segment and again as the policy query
		// parameter. Both copies come from the same long, so they always agree.
		String szUrl = GetHttpUrl(HTTPURL)+ "policyalert/policy/" + ulPolicyID;
		
		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("ssid", szSSID);
		maps.put("startrow", ulStartRow+"");
		maps.put("rowcount", ulRowCount+"");
		maps.put("policy", ulPolicyID+"");
		
		szUrl = GetUrl(szUrl, maps);
		
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());
	       return jsonObjectRequest;
	}
	
	/**
	 * 显示政策日历
	 * @param ulStartTime
	 * @param ulEndTime
	 * @return
	 */
	
	public JsonArrayRequest GetCalendarData(long ulStartTime, long ulEndTime){
		
		// Both bounds are sent as the decimal text of the longs the caller passes. This method
		// checks neither range nor order, so a start after the end is passed through unchanged.
		String szUrl =  GetHttpUrl(HTTPURL)+ "policy";
		
		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("starttime", ulStartTime + "");
		maps.put("endtime", ulEndTime + "");
		
		szUrl = GetUrl(szUrl, maps);
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());
		       return jsonObjectRequest;
	}
	
	/**
	 * 添加收藏
	 * @param szSSID
	 * @param ulNewsID
	 */
	public JsonArrayRequest AddFavorite(String szSSID, long ulNewsID){
		
		String szUrl =  GetHttpUrl(HTTPURL)+ "favorite";
		
		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("ssid", szSSID );
		maps.put("newsid", String.valueOf(ulNewsID));
		szUrl = GetUrl(szUrl, maps);
		
		// A POST with a null body: all data, including newsid, travels in the query string.
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(Request.Method.POST,
                szUrl, null, new IResponseSuccess(), new IResponseError());
	    return jsonObjectRequest;
	}
	
	public JsonArrayRequest GetFavoriteNewsList(long ulStartRow, long ulRowCount, String szSSID)
	{
		
		// Uses the same favorite path as AddFavorite; the GET method is what marks this as listing
		// rather than adding.
		String szUrl =  GetHttpUrl(HTTPURL)+ "favorite";
		
		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("startrow", ulStartRow+"");
		maps.put("rowcount", ulRowCount + "");
		maps.put("ssid", szSSID);
		
		szUrl = GetUrl(szUrl, maps);
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());
		return jsonObjectRequest;
	}
	
	public JsonArrayRequest AddNewsAlert(String szSSID,String szType,String szPlace,
			String szDepartment,String szProvince,String szCity,String szDistrict)
	{
		String szUrl = GetHttpUrl(HTTPURL)+ "newsalert";
		
		// The six text filters are encoded the same way as in GetNewsList; ssid is left unencoded.
		try {
			szType = (szType == null) ? "" : szType;
			String szType1 = URLEncoder.encode(szType, "UTF-8");
			szType =szType1;
			
			szPlace = (szPlace == null) ? "" : szPlace;
			String szPlace1 = URLEncoder.encode(szPlace, "UTF-8");
			szPlace=szPlace1;
			
			szDepartment = (szDepartment == null) ? "" : szDepartment;
			String szDepartment1 = URLEncoder.encode(szDepartment, "UTF-8");
			szDepartment = szDepartment1;
			
			szProvince = (szProvince == null) ? "" : szProvince;
			String szProvince1 = URLEncoder.encode(szProvince, "UTF-8");
			szProvince=szProvince1;
			
			szCity = (szCity == null) ? "" : szCity;
			String szCity1 = URLEncoder.encode(szCity, "UTF-8");
			szCity = szCity1;			
			
			szDistrict = szDistrict == null ? "" : szDistrict;
			String szDistrict1 = URLEncoder.encode(szDistrict, "UTF-8");
			szDistrict = szDistrict1;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("ssid", szSSID);
		maps.put("type", szType);
		maps.put("place", szPlace);
		maps.put("department", szDepartment);
		maps.put("province", szProvince);
		maps.put("city", szCity);
		maps.put("district", szDistrict);
		szUrl = GetUrl(szUrl, maps);
		
		// A POST with no body, so the server receives the alert settings only through the query
		// string.
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(Request.Method.POST,
                szUrl, null, new IResponseSuccess(), new IResponseError());
	    return jsonObjectRequest;
	}
	
	
	public JsonArrayRequest AddNewsAlertHome(String szSSID,String szType,String szPlace,
			String szDepartment,String szProvince,String szCity,String szDistrict)
	{
		// Takes the same parameters and encoding as AddNewsAlert; only the path differs,
		// newsalert/add instead of newsalert.
		String szUrl = GetHttpUrl(HTTPURL)+ "newsalert/add";
		
		try {
			szType = (szType == null) ? "" : szType;
			String szType1 = URLEncoder.encode(szType, "UTF-8");
			szType =szType1;
			
			szPlace = (szPlace == null) ? "" : szPlace;
			String szPlace1 = URLEncoder.encode(szPlace, "UTF-8");
			szPlace=szPlace1;
			
			szDepartment = (szDepartment == null) ? "" : szDepartment;
			String szDepartment1 = URLEncoder.encode(szDepartment, "UTF-8");
			szDepartment = szDepartment1;
			
			szProvince = (szProvince == null) ? "" : szProvince;
			String szProvince1 = URLEncoder.encode(szProvince, "UTF-8");
			szProvince=szProvince1;
			
			szCity = (szCity == null) ? "" : szCity;
			String szCity1 = URLEncoder.encode(szCity, "UTF-8");
			szCity = szCity1;			
			
			szDistrict = szDistrict == null ? "" : szDistrict;
			String szDistrict1 = URLEncoder.encode(szDistrict, "UTF-8");
			szDistrict = szDistrict1;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("ssid", szSSID);
		maps.put("type", szType);
		maps.put("place", szPlace);
		maps.put("department", szDepartment);
		maps.put("province", szProvince);
		maps.put("city", szCity);
		maps.put("district", szDistrict);
		szUrl = GetUrl(szUrl, maps);
		
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(Request.Method.POST,
                szUrl, null, new IResponseSuccess(), new IResponseError());
	    return jsonObjectRequest;
	}
	
	public JsonArrayRequest GetNewsRecommendList(int nStartRow, int nRowCount,String szType,
			String szPlace,String szDepartment,String szProvince,String szCity,String szDistrict) {
		// A GET against newsalert/list with the same six filters as AddNewsAlert plus paging. The
		// int counters become text through "" + n, so 0 gives startrow=0.
		String szUrl = GetHttpUrl(HTTPURL)+ "newsalert/list";
		
		
		try {
			
			szType = (szType == null) ? "" : szType;
			String szType1 = URLEncoder.encode(szType, "UTF-8");
			szType =szType1;
			
			szPlace = (szPlace == null) ? "" : szPlace;
			String szPlace1 = URLEncoder.encode(szPlace, "UTF-8");
			szPlace=szPlace1;
			
			szDepartment = (szDepartment == null) ? "" : szDepartment;
			String szDepartment1 = URLEncoder.encode(szDepartment, "UTF-8");
			szDepartment = szDepartment1;
			
			szProvince = (szProvince == null) ? "" : szProvince;
			String szProvince1 = URLEncoder.encode(szProvince, "UTF-8");
			szProvince=szProvince1;
			
			szCity = (szCity == null) ? "" : szCity;
			String szCity1 = URLEncoder.encode(szCity, "UTF-8");
			szCity = szCity1;			
			
			szDistrict = szDistrict == null ? "" : szDistrict;
			String szDistrict1 = URLEncoder.encode(szDistrict, "UTF-8");
			szDistrict = szDistrict1;
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("startrow", "" + nStartRow);
		maps.put("rowcount", "" + nRowCount);
		maps.put("type", szType);
		maps.put("place", szPlace);
		maps.put("department", szDepartment);
		maps.put("province", szProvince);
		maps.put("city", szCity);
		maps.put("district", szDistrict);
		szUrl = GetUrl(szUrl, maps);
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());	
		return jsonObjectRequest;
	}
	public JsonArrayRequest AddPolicyAlert(String szSSID,String szTitle,String szPoliceID){
		
   // Only title is encoded. policyid and ssid are put as given, so they must already be safe in a
   // query.
   String szUrl = GetHttpUrl(HTTPURL)+ "policyalert";
		
		try {
			szTitle = (szTitle == null) ? "" : szTitle;
			String szTitle1 = URLEncoder.encode(szTitle, "UTF-8");
			szTitle =szTitle1;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("ssid", szSSID);
		maps.put("title", szTitle);
		maps.put("policyid", szPoliceID );
		szUrl = GetUrl(szUrl, maps);
		
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(Request.Method.POST,
                szUrl, null, new IResponseSuccess(), new IResponseError());
	    return jsonObjectRequest;
	}
	
	//参加会议
	public JsonArrayRequest JoinMeeting(String szSSID,String szName,String szMobile,
			String szEmail,String szOther,long ulMeetingID,long ulMajorTicketID){
		
		// name and other are the only free-text fields encoded. mobile and email go in as given,
		// so an address holding a plus sign or an ampersand must be encoded by the caller.
		String szUrl = GetHttpUrl(HTTPURL)+ "meeting/ticket";
		
		try {
			szName = (szName == null) ? "" : szName;
			String szName1 = URLEncoder.encode(szName, "UTF-8");
			szName =szName1;

            szOther = (szOther == null) ? "" : szOther;
            
			String szOther1 = URLEncoder.encode(szOther, "UTF-8");
			szOther =szOther1;
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		HashMap<String, String> maps = new HashMap<String, String>();
		// A null ssid leaves the key out entirely instead of sending ssid=null. All other keys are
		// always present.
		if(szSSID != null)
		maps.put("ssid", szSSID);
		maps.put("name", szName);
		maps.put("mobile", szMobile);
		maps.put("email", szEmail );
		
		maps.put("other", szOther );
		maps.put("meetingid", String.valueOf(ulMeetingID));
		maps.put("majorticketid", String.valueOf(ulMajorTicketID));
		
		szUrl = GetUrl(szUrl, maps);
		
		// A POST whose data travels entirely in the query string, including meetingid and
		// majorticketid as decimal text.
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(Request.Method.POST,
                szUrl, null, new IResponseSuccess(), new IResponseError());
	    return jsonObjectRequest;
	}
	
	
	/*
	 * 取消参会
	 */
	public JsonArrayRequest RejoinMeeting(String szSSID,String szName,String szMobile,
			String szEmail,String szOther,long ulMeetingID){
		// Targets the same meeting/ticket path as JoinMeeting but as a PUT, without majorticketid,
		// and always puts ssid even when it is null.
		String szUrl = GetHttpUrl(HTTPURL)+ "meeting/ticket";
		
		try {
			szName = (szName == null) ? "" : szName;
			String szName1 = URLEncoder.encode(szName, "UTF-8");
			szName =szName1;

            szOther = (szOther == null) ? "" : szOther;
            
			String szOther1 = URLEncoder.encode(szOther, "UTF-8");
			szOther =szOther1;
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("ssid", szSSID);
		maps.put("name", szName);
		maps.put("mobile", szMobile);
		maps.put("email", szEmail );
		
		maps.put("other", szOther );
		maps.put("meetingid", String.valueOf(ulMeetingID));
		
		
		szUrl = GetUrl(szUrl, maps);
		
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(Request.Method.PUT,
                szUrl, null, new IResponseSuccess(), new IResponseError());
	    return jsonObjectRequest;
	}
	
	
	public JsonArrayRequest GetMeetingTicketList(String szSSID){

		// Lists the user's meeting tickets; ssid is the only parameter.
		String szUrl = GetHttpUrl(HTTPURL)+ "meeting/ticket/list";
		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("ssid", szSSID);	
		szUrl = GetUrl(szUrl, maps);	
		
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());	
		return jsonObjectRequest;
		
	}
	

	public JsonArrayRequest GetServicerList(long ulStartRow, long ulRowCount, String szSSID,
			String szServname, String szServtype, String szProvince, String szCity){
		
		// The service name, type, province and city are encoded; ssid is put as given.
		String szUrl = GetHttpUrl(HTTPURL)+ "servicer";
		
		try {
			szServname = szServname == null ? "" : szServname;
			String szServname1 = URLEncoder.encode(szServname, "UTF-8");
			szServname = szServname1;

			szServtype = szServtype == null ? "" : szServtype;
			String szServtype1 = URLEncoder.encode(szServtype, "UTF-8");
			szServtype = szServtype1;
			
			
			szProvince = szProvince == null ? "" : szProvince;
			String szProvince1 = URLEncoder.encode(szProvince, "UTF-8");
			szProvince = szProvince1;
			
			
			szCity = szCity == null ? "" : szCity;
			String szCity1 = URLEncoder.encode(szCity, "UTF-8");
			szCity = szCity1;
			

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		HashMap<String, String> maps = new HashMap<String, String>();
		
		maps.put("startrow", ulStartRow+"");
		maps.put("rowcount", ulRowCount + "");
		maps.put("ssid", szSSID);	
		maps.put("servname", szServname);
		maps.put("servtype", szServtype);
		maps.put("province", szProvince);
		maps.put("city", szCity);
		
		szUrl = GetUrl(szUrl, maps);		
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());
		return jsonObjectRequest;
	}
	
	public JsonArrayRequest GetServicerInfo(long ulUserID, String szSSID)
	{
		
		String szUrl = GetHttpUrl(HTTPURL)+ "servicer/"+ulUserID;
		HashMap<String, String> maps = new HashMap<String, String>();		
		maps.put("ssid", szSSID);	
		szUrl = GetUrl(szUrl, maps);		
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());	
		return jsonObjectRequest;
	}
	
	public JsonArrayRequest GetExpertList(long ulStartRow, long ulRowCount,String szField,String szExpertName,String szProfessionalTilte){
		// Only field and expertname are encoded, after the same null-to-empty step used elsewhere.
		String szUrl = GetHttpUrl(HTTPURL)+ "expert";
		try {
			
			szField = szField == null ? "" : szField;
			String szField1 = URLEncoder.encode(szField, "UTF-8");
			szField = szField1;
			
			szExpertName = szExpertName == null ? "" : szExpertName;
			String szExpertName1 = URLEncoder.encode(szExpertName, "UTF-8");
			szExpertName = szExpertName1;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("startrow", ulStartRow+"");
		maps.put("rowcount", ulRowCount+"");
		maps.put("field", szField);
		maps.put("expertname", szExpertName);
		maps.put("professionaltitle", "");
		szUrl = GetUrl(szUrl, maps);
		
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());	
		return jsonObjectRequest;
	}	

	
	/**
	 * 获取专家详情
	 * @param ulUserID
	 * @param szSSID
	 * @return
	 */
	public JsonArrayRequest GetExpertInfo(long ulUserID, String szSSID){
		// The expert id is placed in the path and ssid in the query.
		String szUrl = GetHttpUrl(HTTPURL)+ "expert/"+ulUserID;
		HashMap<String, String> maps = new HashMap<String, String>();		
		maps.put("ssid", szSSID);	
		szUrl = GetUrl(szUrl, maps);		
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());	
		return jsonObjectRequest;
	}


	/**
	 * Returns a plain URL string instead of a request, and builds it with String.format rather
	 * than GetUrl. With base B, width 100, height 80 and url u it yields
	 * Bimage?width=100&&height=80&&url=u. szUrl is not encoded here, so an image address that
	 * holds a question mark or an ampersand must be encoded by the caller.
	 */
	public String GetImageUrl(String szUrl,int nWidth, int nHeight) {
		String strImageUrlString = String.format("%s%s?width=%d&&height=%d&&url=%s", GetHttpUrl(HTTPURL),"image",
				nWidth, nHeight, szUrl);
				return strImageUrlString;
	}
	
	/**
	 * 我的会议报名计数
	 * @param szSSID
	 * @return
	 */
	public JsonArrayRequest GetMeetingCount(String szSSID)
	{
		// A GET returning the user's meeting sign-up count, keyed only by ssid.
		String szUrl = GetHttpUrl(HTTPURL)+ "meeting/ticket/count";
		HashMap<String, String> maps = new HashMap<String, String>();		
		maps.put("ssid", szSSID);	
		szUrl = GetUrl(szUrl, maps);		
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());	
		return jsonObjectRequest;
	}
	
	
	/**
	 * 我的收藏页面计数
	 * @param szSSID
	 * @return
	 */
	
	public JsonArrayRequest GetFavouriteCount(String szSSID)
	{
		// Same shape as GetMeetingCount against favorite/count.
		String szUrl = GetHttpUrl(HTTPURL) + "favorite/count";
		HashMap<String, String> maps = new HashMap<String, String>();		
		maps.put("ssid", szSSID);	
		szUrl = GetUrl(szUrl, maps);		
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());	
		return jsonObjectRequest;
	}
	
	
	/**
	 * 获取当前用户信息
	 * @param szSSID
	 * @return
	 */
	public JsonArrayRequest GetLoginUser(String szSSID)
	{
		// Fetches the current user's details by ssid from the login path with a GET.
		String szUrl = GetHttpUrl(HTTPURL)+ "login";
		HashMap<String, String> maps = new HashMap<String, String>();		
		maps.put("ssid", szSSID);	
		szUrl = GetUrl(szUrl, maps);
		
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());	
		return jsonObjectRequest;
	}
	
	/**
	 * 删除收藏页面 删除收藏
	 * @param ulFavouriteID 为零：删除全部收藏   不为零：删除单个收藏
	 * @param szSSID
	 * @return
	 */
	public JsonArrayRequest DeleteMyFavourite(long ulFavouriteID, String szSSID)
	{
		// Zero selects the collection path and any other value the single-item path, negative
		// values included. So 0 gives <base>favorite?ssid=... and 42 gives
		// <base>favorite/42?ssid=....
		String szUrl ="";
		if(ulFavouriteID == 0)
		{
			szUrl = GetHttpUrl(HTTPURL) + "favorite";
		}else{
			szUrl = GetHttpUrl(HTTPURL)   + "favorite" + "/" + ulFavouriteID;
		}
		
		HashMap<String, String> maps = new HashMap<String, String>();		
		maps.put("ssid", szSSID);
		
		szUrl = GetUrl(szUrl, maps);
		
		// A DELETE with a null body; ssid travels in the query for both path forms.
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(Request.Method.DELETE,
                szUrl, null, new IResponseSuccess(), new IResponseError());
	    return jsonObjectRequest;
	}
	
    /*
     * 添加评论
     */
    public JsonArrayRequest AddNewsComment(String szSSID,long ulWebNesID,String szUserName,String szNickName,String szComment){
         // username, nickname and comment are encoded, because comment text can hold spaces,
         // ampersands or non-ASCII characters. The whole comment travels in the query string of a
         // POST with no body.
         String szUrl = GetHttpUrl(HTTPURL)+ "newscomment";	
		
		try {
			szUserName = szUserName == null ? "" : szUserName;
			String szUserName1 = URLEncoder.encode(szUserName, "UTF-8");
			szUserName =szUserName1;
			
			szNickName = szNickName == null ? "" : szNickName;
			String szNickName1 = URLEncoder.encode(szNickName, "UTF-8");
			szNickName = szNickName1;
			
			szComment = szComment == null ? "" : szComment;
			String szComment1 = URLEncoder.encode(szComment, "UTF-8");
			szComment = szComment1;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("ssid", szSSID);
		maps.put("web_newsid",ulWebNesID + "");
		maps.put("username", szUserName);
		maps.put("nickname", szNickName);
		maps.put("comment", szComment );
		
		szUrl = GetUrl(szUrl, maps);
		
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(Request.Method.POST,
                szUrl, null, new IResponseSuccess(), new IResponseError());
	    return jsonObjectRequest;
    }
    
    /** 
     *  我的红包页面
     * @param szSSID
     * @return
     */
    public JsonArrayRequest GetMyMoney(String szSSID){
    	// Reads the user's balance page data with a GET; ssid is the only parameter.
    	String szUrl = GetHttpUrl(HTTPURL)+ "money";	
    	
    	HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("ssid", szSSID);
		
		szUrl = GetUrl(szUrl, maps);
		
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());
	    return jsonObjectRequest;
    }
    
    /**
     * 提现
     * @return
     */
    public JsonArrayRequest AddEncashmentInfo(String szSSID,double nGetMoney,String strBankAccountHolder,
    		String strBankNumber,String strBankName, String strMobile, double dAmount,  String strRemark){
    	// Both amounts are doubles turned into text by concatenation. So 12.5 becomes 12.5, 100
    	// becomes 100.0, and 12345678.0 becomes 1.2345678E7, and the server receives that exact
    	// text.
    	String szUrl = GetHttpUrl(HTTPURL)+ "redenvelope/getmoney";	
    	
		// The bank holder, bank number, bank name, mobile and remark are encoded; ssid is not.
		try {
			strBankAccountHolder = strBankAccountHolder == null ? "" : strBankAccountHolder;
			String strBankAccountHolder1 = URLEncoder.encode(strBankAccountHolder, "UTF-8");
			strBankAccountHolder =strBankAccountHolder1;
			
			strBankNumber = strBankNumber == null ? "" : strBankNumber;
			String strBankNumber1 = URLEncoder.encode(strBankNumber, "UTF-8");
			strBankNumber = strBankNumber1;
			
			strBankName = strBankName == null ? "" : strBankName;
			String strBankName1 = URLEncoder.encode(strBankName, "UTF-8");
			strBankName = strBankName1;
			
			strMobile = strMobile == null ? "" : strMobile;
			String strMobile1 = URLEncoder.encode(strMobile, "UTF-8");
			strMobile = strMobile1;
			
			strRemark = strRemark == null ? "" : strRemark;
			String strRemark1 = URLEncoder.encode(strRemark, "UTF-8");
			strRemark = strRemark1;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		HashMap<String, String> maps = new HashMap<String, String>();
		// Uses the same rule as JoinMeeting: a null ssid is omitted rather than sent as the text
		// null.
		if(szSSID != null)
		maps.put("ssid", szSSID);
		maps.put("getmoney", nGetMoney+"");
		
		// dAmount is sent as getAllmoney and nGetMoney as getmoney. This method does not compare
		// the two or check either for sign or size.
		maps.put("getAllmoney", dAmount+"" );
		maps.put("remark", strRemark);
		maps.put("bankaccountholder", strBankAccountHolder);
		maps.put("banknumber", strBankNumber);
		maps.put("bankname", strBankName);
		maps.put("mobile", strMobile);
		
		szUrl = GetUrl(szUrl, maps);
		
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(Request.Method.POST,
                szUrl, null, new IResponseSuccess(), new IResponseError());
	    return jsonObjectRequest;
    	
    }
    
    /**
     * 获取提现记录列表
     * @param nStartRow
     * @param nRowCount
     * @param szSSID
     * @return
     */
    public JsonArrayRequest GetEncashmentInfoList(int nStartRow, int nRowCount,String szSSID){
    	
    	// Uses the same redenvelope/getmoney path as AddEncashmentInfo; a GET here and a POST
    	// there separates listing records from creating one.
    	String szUrl = GetHttpUrl(HTTPURL)+ "redenvelope/getmoney";	
		
		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("ssid", szSSID);
		maps.put("startrow", nStartRow + "");
		maps.put("rowcount", nRowCount + "");
		
		
		szUrl = GetUrl(szUrl, maps);
		
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());
	    return jsonObjectRequest;   	
    }
    /**
     * 获取提现记录详情
     * @param ulGetMoneyID
     * @return
     */
    public JsonArrayRequest GetEncashmentInfoView(long ulGetMoneyID){
    	
    	// The record id is appended to the path after a slash; no ssid or query string is sent.
    	String szUrl = GetHttpUrl(HTTPURL)+ "redenvelope/getmoney"+"/"+ulGetMoneyID;	
		
		
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());
	    return jsonObjectRequest;   	
    }
    
    /**
     * 获取天天听列表
     * @param ulStartRow
     * @param ulRowCount
     * @return
     */
    public JsonArrayRequest GetEveryDayListenList(long ulStartRow, long ulRowCount){
    	
    	// A paging-only GET against everyDayListen, built the same way as GetMeetingList.
    	String szUrl = GetHttpUrl(HTTPURL)+ "everyDayListen";	
		
		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("startrow", ulStartRow + "");
		maps.put("rowcount", ulRowCount + "");
		
		
		szUrl = GetUrl(szUrl, maps);
		
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(szUrl, new IResponseSuccess(), new IResponseError());
	    return jsonObjectRequest;   	
    }
}
