/*
 * Shows the progress of one record, chosen by the "ebid" intent extra, as a column of step texts,
 * a time range and a list of service rows. onCreate binds the views and then starts
 * GetTimeLineTask. The task fetches a JSON string through ChuangMgr.GetTimeLine on a background
 * thread. onPostExecute then fills each non-empty step with HTML from appendString, whose inline
 * icon is drawn by getImageGetterInstance. STEPS6 is itself a JSON object string holding the start
 * and end times and a CONTENT array. ParseContentJson turns that array into ImsServiceRecord rows
 * for TimeLineAdapter.
 */
package cn.valvolia.chuang;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.data.ImsServiceRecord;
import cn.valvolia.view.ListViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeLineActivity extends BaseActivity {
	
	private Button					m_btnBack;
	private TextView		        m_textTitle;
	
	private TextView		        m_textRecord;
	private TextView        		m_textStep1;
	private TextView        		m_textStep2;
	private TextView        		m_textStep3;
	private TextView        		m_textStep4;
	private TextView        		m_textStep5;
	private TextView        		m_textStep7;
	private TextView        		m_textStep8;
	private TextView        		m_textStep9;
	private TextView                m_textStartTime;
	private TextView                m_textEndTime;
	private ListView                m_listRecord;
	
	/**
	 * Read from the "ebid" intent extra in onCreate and passed unchanged as the only argument to
	 * GetTimeLineTask; a missing extra leaves it null.
	 */
	private String              	m_strEBID;
	
	/**
	 * Backing list given to the adapter once at creation; fetched rows reach the adapter later
	 * through NotifyData in ParseContentJson, not by adding to this list here.
	 */
	private List<ImsServiceRecord>     m_data;
	private TimeLineAdapter                m_adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_line);
		
		m_textTitle     = (TextView)findViewById(R.id.edit_text); 
		m_textStep1     = (TextView)findViewById(R.id.text_step1); 
		m_textStep2     = (TextView)findViewById(R.id.text_step2); 
		m_textStep3     = (TextView)findViewById(R.id.text_step3); 
		m_textStep4     = (TextView)findViewById(R.id.text_step4); 
		m_textStep5     = (TextView)findViewById(R.id.text_step5); 
		m_textStep7     = (TextView)findViewById(R.id.text_step7); 
		m_textStep8     = (TextView)findViewById(R.id.text_step8); 
		m_textStep9     = (TextView)findViewById(R.id.text_step9); 
		m_textRecord    = (TextView)findViewById(R.id.text_record);
		m_btnBack  		= (Button)findViewById(R.id.button_back);
		m_textStartTime = (TextView)findViewById(R.id.text_start_time);
		m_textEndTime   = (TextView)findViewById(R.id.text_end_time);
		m_listRecord    = (ListView)findViewById(R.id.list_record);
		
		m_textTitle.setText("创通票进程");
		
		m_strEBID = getIntent().getStringExtra("ebid");

		m_data              = new ArrayList<ImsServiceRecord>();
		m_adapter 			= new TimeLineAdapter(this, m_data);
		m_listRecord.setAdapter(m_adapter);
		
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		// Started last so every view field is already bound before onPostExecute writes to them on
		// the UI thread.
		new GetTimeLineTask().execute(m_strEBID);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
    		finish();
    		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Returns a new getter on each call. The src it receives must be a decimal resource id as
     * written by appendString; any other value makes parseInt throw NumberFormatException.
     */
    public Html.ImageGetter getImageGetterInstance() {
        Html.ImageGetter imgGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
            	int fontH = CMTool.dip2px(TimeLineActivity.this, 14.0F);
            	int id = Integer.parseInt(source);
                //根据id从资源文件中获取图片对象
            	Drawable d = getResources().getDrawable(id);
            	int height = fontH;
            	// Height is fixed to 14dp in pixels and width keeps the drawable's aspect ratio: a
            	// 40x20 icon with fontH 42 gives 40/20*42 = 84 px wide; if the scaled width
            	// truncates to 0 the intrinsic width is used instead.
            	int width = (int)((float)d.getIntrinsicWidth() / (float)d.getIntrinsicHeight() * fontH);
            	if(width == 0)
            		width = d.getIntrinsicWidth();
                d.setBounds(0, 0, width, height);
                return d;
            }
        };
        return imgGetter;
    }
	
	/**
	 * Any item lacking Time, Address, Feedback or AgencyService throws JSONException. The catch
	 * then drops the whole batch, because the adapter is only handed the list after the loop
	 * finishes.
	 */
	private void ParseContentJson(final String strContent) {
		try {           
	        // CONTENT holds a bare JSON array, so it is wrapped as the "rows" member of an object
	        // just to parse it and read the array back.
	        String s = "{\"rows\":" + strContent + "}";
	        JSONObject JObj = new JSONObject(s);
            JSONArray ObjArray = JObj.getJSONArray("rows");
            List<ImsServiceRecord> listService = new ArrayList<ImsServiceRecord>();
            for (int i=0; i<ObjArray.length(); i++) {
            	JSONObject objItem = ObjArray.getJSONObject(i);
            	ImsServiceRecord service = new ImsServiceRecord();
            	service.m_strFeedBackTime = objItem.getString("Time");
            	service.m_strServiceAddress = objItem.getString("Address");
            	service.m_strFeedBack = objItem.getString("Feedback");
            	service.m_strServiceContent = objItem.getString("AgencyService");               
                listService.add(service);	
            }
            
            // An array that parses but has no items hides the record header, matching the case in
            // onPostExecute where CONTENT is too short to parse.
            if(listService.size() == 0)
            	m_textRecord.setVisibility(View.GONE);
            	
            m_adapter.NotifyData(listService);
            // Called only after the adapter has the new rows, so the resize works on them.
            ListViewUtil.setListViewHeightBasedOnChildren(m_listRecord);
	    } 
	    catch (JSONException e) {
	       e.printStackTrace();
	    }
	}
	
	/**
	 * Turns a step into HTML with the finish icon in front, e.g. "X" becomes an img tag whose src
	 * is the numeric id of R.drawable.chuang_finish, then three spaces, then "X". An empty step
	 * stays empty so no icon is shown for it.
	 */
	private String appendString(String strStep) {
		if(strStep.equals(""))
			return "";
		else
			return "<img src='" + R.drawable.chuang_finish + "'/>   " + strStep;
	}
	
	private class GetTimeLineTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... arg0) {
			// Runs off the UI thread; only the returned string crosses to onPostExecute.
			String strResult = ChuangMgr.GetTimeLine(arg0[0]);
			return strResult;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Catches every Exception, not just JSONException, so a null result or a missing STEPS
			// key ends the whole update and leaves the views as the layout set them.
			try {  
				JSONObject jsonObject = new JSONObject(result);
		        
				String strStep1 = jsonObject.getString("STEPS1");
				String strStep2 = jsonObject.getString("STEPS2");
				String strStep3 = jsonObject.getString("STEPS3");
				String strStep4 = jsonObject.getString("STEPS4");
				String strStep5 = jsonObject.getString("STEPS5");
				String strSetp6 = jsonObject.getString("STEPS6");
				String strStep7 = jsonObject.getString("STEPS7");
				String strStep8 = jsonObject.getString("STEPS8");
				
				// Step 6 is not shown as a step line; its value is parsed again as an object for
				// STIME, ETIME and CONTENT.
				JSONObject jsonObject6 = new JSONObject(strSetp6);
		        String strSTIME = jsonObject6.getString("STIME");
		        String strETIME = jsonObject6.getString("ETIME");
		        String strContent = jsonObject6.getString("CONTENT");
		        
		        // CONTENT must be longer than 2 characters to be parsed, so an empty array "[]"
		        // (length 2) skips parsing and hides the record header.
		        if(strContent != null && strContent.length() > 2) {
			        String s= strContent;
			        ParseContentJson(s);
		        }
		        else
		        	m_textRecord.setVisibility(View.GONE);
		        
				if(strStep1 != null && !strStep1.equals("")) {
	                strStep1 = appendString(strStep1);
				}
				if(strStep2 != null && !strStep2.equals("")) {
					strStep2 = appendString(strStep2);
				}
				if(strStep3 != null && !strStep3.equals("")) {
					strStep3 = appendString(strStep3);
				}
				if(strStep4 != null && !strStep4.equals("")) {
					strStep4 = appendString(strStep4);
				}
				if(strStep5 != null && !strStep5.equals("")) {
					strStep5 = appendString(strStep5);
				}
				if(strStep7 != null && !strStep7.equals("")) {
					strStep7 = appendString(strStep7);
				}
				// Step 9 has no field in the response; its fixed text is shown only when step 8 is
				// non-empty.
				if(strStep8 != null && !strStep8.equals("")) {
					strStep8 = appendString(strStep8);
					
					if(!strStep8.equals("")) {
						String strStep9 = appendString("恭喜 示例企业 成功兑现创通票");
						m_textStep9.setText(Html.fromHtml(strStep9, getImageGetterInstance(), null));
					}
				}
				
				// getString returns "null" for a JSON null, so that text is treated like an empty
				// value and replaced by the label alone.
				if(strSTIME == null || strSTIME.equals("") || strSTIME.equals("null"))
					strSTIME = "服务开始时间：";
				if(strETIME == null || strETIME.equals("") || strETIME.equals("null"))
					strETIME = "服务结束时间：";
				m_textStep1.setText(Html.fromHtml(strStep1, getImageGetterInstance(), null));
				m_textStep2.setText(Html.fromHtml(strStep2, getImageGetterInstance(), null));
				m_textStep3.setText(Html.fromHtml(strStep3, getImageGetterInstance(), null));
				m_textStep4.setText(Html.fromHtml(strStep4, getImageGetterInstance(), null));
				m_textStep5.setText(Html.fromHtml(strStep5, getImageGetterInstance(), null));
				m_textStep7.setText(Html.fromHtml(strStep7, getImageGetterInstance(), null));
				m_textStep8.setText(Html.fromHtml(strStep8, getImageGetterInstance(), null));
				m_textStartTime.setText(strSTIME);
				m_textEndTime.setText(strETIME);
		    }  
		    catch (Exception e) {
		    	    e.printStackTrace();
		    }
		}
	}
}
