/*
 * Checks a remote JSON file for a newer app build and, if the user agrees, downloads the package
 * and opens the installer. CheckUpdateImmediately fetches and parses the version data, compares
 * its code with the installed versionCode and sets the static m_bNewVersion flag. ShowUpdate shows
 * a popup with the change log, and its confirm button starts DownFile. DownFile shows a spinner
 * and downloads on a worker thread, then hands back to the Handler's thread to dismiss the spinner
 * and either open the installer or stop. A single instance is shared through GetInstance.
 */
package cn.valvolia.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.valvolia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppUpdate
{
	// 变量
	private Context m_context;
	/**
	 * Created in the constructor, so posted runnables run on the looper of the thread that first
	 * calls GetInstance.
	 */
	private Handler m_handler;
	private ProgressDialog m_progressDialog;
	//获取更新信息
	private String m_szVerFie = "http://updates.example/ctp/android/ver.json";
	private int m_nNewVerCode;
	private String m_szNewVersion;
	private String m_szNewFile;
	private String m_szChangeLog;
	//更新
	public static boolean m_bNewVersion = false;
	private PopupWindow m_popupUpdate;
	private View m_viewUpdate;
	
	//单例模式
	private static AppUpdate m_AppUpdate = null;
	
	//私有构造函数
	private AppUpdate(Context context)
	{
		m_context = context;
		m_handler = new Handler();
	}
	
	public static AppUpdate GetInstance(Context context)
	{
		// Only the first caller's context is kept here; ShowUpdate later replaces it with its own
		// argument.
		if(m_AppUpdate == null)
		{
			m_AppUpdate = new AppUpdate(context);
		}
		return m_AppUpdate;
	}
	
	//立刻检测更新
	public boolean CheckUpdateImmediately(){
		// For example, installed code 12 and remote vercode "13" give true. A failed fetch returns
		// false before the comparison, and GetVerCode yields -1 when the package lookup fails.
		if (this.GetNewVerion() && (m_nNewVerCode > this.GetVerCode()))
		{
			m_bNewVersion = true;
			return true;
		}
		return false;
	}
	
	//更新
	public void ShowUpdate(View view, Context context){
		m_context = context;
		// The popup and its change-log text are built once, from the version fields present on the
		// first call.
		if (m_popupUpdate == null){
			LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			m_viewUpdate = inflater.inflate(R.layout.popup_update, null);
			m_popupUpdate = new PopupWindow(m_viewUpdate, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			m_popupUpdate.setBackgroundDrawable(new BitmapDrawable());
			m_popupUpdate.setAnimationStyle(R.style.popup_style);
			
			TextView textChangelog = (TextView) m_viewUpdate.findViewById(R.id.text_update);
			Button btnUpdate = (Button) m_viewUpdate.findViewById(R.id.btn_ok);
			Button btnCancel = (Button) m_viewUpdate.findViewById(R.id.btn_cancel);
			
			textChangelog.setText( String.format("创通票v%s新版发布啦!\n%s", m_szNewVersion, m_szChangeLog));
			
			btnUpdate.setOnClickListener( new Button.OnClickListener() {
				public void onClick(View v) {
					// Dismisses the popup, then downloads from m_szNewFile, the "apkname" value,
					// which DownFile uses as the URL.
					m_popupUpdate.dismiss();
					//开始更新
					DownFile(m_szNewFile);
				}
			});
			btnCancel.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					m_popupUpdate.dismiss();
				}
			});
		}
		if(!m_popupUpdate.isShowing())
		{
			m_popupUpdate.setFocusable(true);
			m_popupUpdate.showAtLocation(view, Gravity.CENTER, 0, 0);
		}
	}
	
	//获取当前的版本号
	public String GetVerName()
	{
		String szVerName = "";
		try
		{
			PackageInfo packInfo = m_context.getPackageManager().getPackageInfo("cn.valvolia", 0);
			szVerName = packInfo.versionName;
		}
		catch (NameNotFoundException e){}
		
		return szVerName;
	}
	
	public static String GetVerName(Context context)
	{
		String szVerName = "";
		try
		{
			PackageInfo packInfo = context.getPackageManager().getPackageInfo("cn.valvolia", 0);
			szVerName = packInfo.versionName;
		}
		catch (NameNotFoundException e){}
		
		return szVerName;
	}
	
	//获取版本号
	public int GetVerCode()
	{
		// -1 means the package lookup failed, so any remote code of 0 or more counts as newer.
		int nVerCode = -1;
		try
		{
			PackageInfo packInfo = m_context.getPackageManager().getPackageInfo("cn.valvolia", 0);
			nVerCode = packInfo.versionCode;
		}
		catch(NameNotFoundException e){}
		
		return nVerCode;
	}
	
	//获取版本信息
	private boolean GetNewVerion()
	{
		boolean bRet = false;
		try
		{
			String verjson = NetworkTool.getContent(m_szVerFie);
			JSONArray array = new JSONArray(verjson);
			// An empty array skips parsing but still returns true and keeps the previous fields. A
			// missing or non-numeric field clears all four and returns false.
			if (array.length() > 0)
			{
				JSONObject obj = array.getJSONObject(0);
				try
				{
					m_nNewVerCode = Integer.parseInt(obj.getString("vercode"));
					m_szNewVersion = obj.getString("vername");
					m_szNewFile = obj.getString("apkname");
					m_szChangeLog = obj.getString("changelog");
				}
				catch (Exception e)
				{
					m_nNewVerCode = -1;
					m_szNewVersion = "";
					m_szNewFile = "";
					m_szChangeLog = "";
					return bRet;
				}
			}
			bRet = true;
		}
		catch (Exception e){}
		
		return bRet;
	}
	
	//下载更新文件
	private void DownFile(final String url)
	{
		m_progressDialog = new ProgressDialog(m_context);
		m_progressDialog.setMessage("正在下载，请稍等...");
		m_progressDialog.setCancelable(false);
		m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_progressDialog.show();

		// Network I/O runs off the calling thread, and results come back only through StartUpdate
		// or UpdateError, which post to m_handler.
		new Thread()
		{
			public void run()
			{
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try
				{
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null)
					{
						// The package is always written to the same file name, overwriting any
						// earlier download.
						File file = new File(CMTool.MY_ROOT_DIR, "chuang.apk");
						fileOutputStream = new FileOutputStream(file);

						byte[] buf = new byte[1024];
						int ch = -1;
						int count = 0;
						while ((ch = is.read(buf)) != -1)
						{
							fileOutputStream.write(buf, 0, ch);
							count += ch;
						}
					}
					fileOutputStream.flush();
					if (fileOutputStream != null){
						fileOutputStream.close();
					}
					StartUpdate();
				}
				catch (Exception e){
					UpdateError();
				}
			}
		}.start();
	}
	
	//开始安装文件
	private void StartUpdate()
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				m_progressDialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The package-archive MIME type makes the system open its installer for the saved
				// file.
				intent.setDataAndType(Uri.fromFile(new File(CMTool.MY_ROOT_DIR, "chuang.apk")),"application/vnd.android.package-archive");
				m_context.startActivity(intent);
			}
		});
	}

	private void UpdateError()
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				// On failure only the spinner is removed; no message is shown.
				m_progressDialog.dismiss();
			}
		});
	}

}
