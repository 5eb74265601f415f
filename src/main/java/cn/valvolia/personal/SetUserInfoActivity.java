/*
 * Shows the signed-in user's profile and lets them change each field, re-reading the application's
 * cached user info on every resume. Text fields and gender open separate editing screens, and the
 * header opens a chooser whose default, gallery and camera paths all return through
 * onActivityResult. There, picked or captured images go to a crop screen, and the cropped file is
 * read and uploaded. The activity is registered as a packet listener from onCreate to onDestroy,
 * so server replies reach OnC2SReceivedPacket only in that window. A received header photo is
 * saved and shown only once m_flag is set, which happens when a crop result arrives.
 */
package cn.valvolia.personal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IPacketNotify;
import cn.valvolia.app.MyApplication;
import cn.valvolia.contact.SetGenderActivity;
import cn.valvolia.contact.SetTextActivity;
import cn.valvolia.contact.UserHeaderView;
import cn.valvolia.data.ImsCTPUserInfo;
import cn.valvolia.data.ImsUserInfo;
import cn.valvolia.dealhead.CropImageActivity;
import cn.valvolia.main.Login;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SetUserInfoActivity extends BaseActivity implements IPacketNotify{
	private MyApplication m_application;
	
	private TextView m_TextHeaderTitle;
	private Button m_btnBack;
	
	private RelativeLayout m_layoutHeaderViewSet;
	private RelativeLayout m_layoutNicknameSet;
	private RelativeLayout m_layoutRealnameSet;
	private RelativeLayout m_layoutGenderSet;
	private RelativeLayout m_layoutTelephoneSet;
	private RelativeLayout m_layoutCellphoneSet;
	private RelativeLayout m_layoutEmailSet;
	private RelativeLayout m_layoutRegionSet;
	
	private TextView m_TextNickname;
	private TextView m_TextCompanyname;
	private TextView m_TextGender;
	private TextView m_TextTelephone;
	private TextView m_TextCellphone;
	private TextView m_TextEmail;
	
	private UserHeaderView m_headerView;
	private float ulDp;
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult matches on them to tell the
	 * chooser paths and the crop step apart.
	 */
	private static final int FLAG_CHOOSE_DEFAULT = 4;
	private static final int FLAG_CHOOSE_IMG = 5;
	private static final int FLAG_CHOOSE_PHONE = 6;
	private static final int FLAG_MODIFY_FINISH = 7;
	public static final String IMAGE_PATH = CMTool.PIC_DIR;
	/**
	 * Static, so it is shared by every instance and survives the activity being recreated within
	 * the same process. It must hold the camera file's name between launching the capture and
	 * handling its result.
	 */
	private static  String m_szLocalTempImageFileName = "";
	
	public static final File FILE_SDCARD = Environment.getExternalStorageDirectory();
	public static final File FILE_LOCAL = new File(FILE_SDCARD,IMAGE_PATH);
	/**
	 * Folder that the camera writes into; OnShowChooseDialog creates it before each capture.
	 */
	public static final File FILE_PIC_SCREENSHOT = new File(FILE_LOCAL,"images/screenshots");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_personal);
		m_application = (MyApplication)this.getApplication();
		// Paired with the removal in onDestroy, so packets stop reaching this activity once it is
		// destroyed.
		m_application.AddPacketNotifyListener(this);
		ulDp = this.getResources().getDisplayMetrics().density;
		
		//获取控件
		m_layoutNicknameSet = (RelativeLayout) findViewById(R.id.userset_nickname_layout);//昵称信息设置
		m_layoutRealnameSet = (RelativeLayout) findViewById(R.id.userset_realname_layout);//真实姓名信息设置
		m_layoutGenderSet = (RelativeLayout) findViewById(R.id.userset_gender_layout);//性别信息设置
		m_layoutTelephoneSet = (RelativeLayout) findViewById(R.id.userset_telephone_layout);//工作电话信息设置
		m_layoutCellphoneSet = (RelativeLayout) findViewById(R.id.userset_cellphone_layout);//手机信息设置
		m_layoutEmailSet = (RelativeLayout) findViewById(R.id.userset_email_layout);//邮箱信息设置
		m_layoutHeaderViewSet = (RelativeLayout) findViewById(R.id.userset_headview_layout);//头像信息设置
		m_layoutRegionSet = (RelativeLayout) findViewById(R.id.layout_region);//地区信息设置
		
		m_headerView = (UserHeaderView)findViewById(R.id.view_header);//用户头像
		m_TextNickname = (TextView)findViewById(R.id.set_nickname_text);
		m_TextCompanyname = (TextView)findViewById(R.id.set_companyname_text);
		m_TextGender = (TextView)findViewById(R.id.set_gender_text);
		m_TextTelephone = (TextView)findViewById(R.id.set_telephone_text);
		m_TextCellphone = (TextView)findViewById(R.id.set_cellphone_text);
		m_TextEmail = (TextView)findViewById(R.id.set_email_text);
		m_TextHeaderTitle = (TextView) findViewById(R.id.edit_text);
		m_TextHeaderTitle.setText("个人信息");
		m_btnBack = (Button) findViewById(R.id.button_back);
		
		InitListeners();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here, not only in onCreate, makes edits saved in SetTextActivity or
		// SetGenderActivity visible on return.
		UpdateUserInfo();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_application.RemovePacketNotifyListener(this);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bFlag = false;
		// Back is consumed by returning true, so the default handling does not run in addition to
		// the slide-out animation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			SetUserInfoActivity.this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			bFlag = true;
		}else{
			bFlag = super.onKeyDown(keyCode, event);
		}
		
		return bFlag;
	}
	
	/**
	 * RecvData builds its folder from this object's user id, so it relies on UpdateUserInfo having
	 * filled it.
	 */
	private ImsUserInfo m_userInfo = null;
	private void UpdateUserInfo(){
		m_userInfo = m_application.GetLocalUserInfo();
		// With no cached user info, the fields keep whatever they already show.
		if (m_userInfo != null) {
			m_TextNickname.setText(m_userInfo.m_szNickName);
			// Gender 0 shows as male and any other value as female.
			m_TextGender.setText(m_userInfo.m_usGender == 0 ? "男" : "女");
			String szTelephone;
			szTelephone = m_userInfo.m_szTelephone;
			m_TextTelephone.setText(szTelephone);
			String szMobile;
			szMobile = m_userInfo.m_szMobile;
			m_TextCellphone.setText(szMobile);
			String szEmail;
			szEmail = m_userInfo.m_szEmail;
			m_TextEmail.setText(szEmail);
			
			m_headerView.setHeader(m_userInfo.m_ulUserHeader);
			
			//更新企业信息
			ImsCTPUserInfo imsCTPInfo = m_application.m_IMCImpl.GetCTPUserInfo();
			// Without enterprise info, the company name text is left unchanged.
			if (imsCTPInfo != null) {
				m_TextCompanyname.setText(imsCTPInfo.m_strCompanyName);
			}
		}
	}
	
	private void OnShowSetTextActivity(short sType){
		Intent set_text = new Intent(this,SetTextActivity.class);
		// SET_TYPE tells SetTextActivity which field to edit. The codes used here are 1, 2, 4, 5
		// and 6.
		set_text.putExtra("SET_TYPE", sType);
		startActivity(set_text);
		SetUserInfoActivity.this.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
	}
	
	private void OnShowSetGenderActivity(){
		Intent set_gender = new Intent(this,SetGenderActivity.class);
		startActivity(set_gender);
		SetUserInfoActivity.this.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
	}
	
	/**
	 * The header chooser: a default image (FLAG_CHOOSE_DEFAULT), a picture from the gallery
	 * (FLAG_CHOOSE_IMG) or one taken by the camera into the temporary file (FLAG_CHOOSE_PHONE).
	 */
	private void OnShowChooseDialog(){
		View viewChoose = getLayoutInflater().inflate(R.layout.gl_modify_avatar_choose_dialog, null);
		final Dialog chooseDLG = new AlertDialog.Builder(this).create();
		chooseDLG.show();
		chooseDLG.getWindow().setContentView(viewChoose);
		View.OnClickListener listener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Dismissing before the switch is what makes the cancel button work: its id
				// matches no case, so it only closes the dialog.
				chooseDLG.dismiss();
				switch (v.getId()) {
				case R.id.gl_choose_default:
					startActivityForResult(new Intent(SetUserInfoActivity.this,DefaultImageActivity.class), FLAG_CHOOSE_DEFAULT);
					break;
				case R.id.gl_choose_img:
					startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), FLAG_CHOOSE_IMG);
					break;
				case R.id.gl_choose_phone:
					FILE_PIC_SCREENSHOT.mkdirs();
					// The name comes from the current time and is kept in the static field so that
					// onActivityResult can rebuild the same path.
					m_szLocalTempImageFileName = CMTool.getCurrentTime() + ".jpg";
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// With EXTRA_OUTPUT set, the camera writes into this file. The
					// FLAG_CHOOSE_PHONE branch reads that file and never looks at the returned
					// Intent.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FILE_PIC_SCREENSHOT, m_szLocalTempImageFileName)));
					startActivityForResult(intent, FLAG_CHOOSE_PHONE);
					break;
				}
			}
		};
		viewChoose.findViewById(R.id.gl_choose_default).setOnClickListener(listener);
		viewChoose.findViewById(R.id.gl_choose_img).setOnClickListener(listener);
		viewChoose.findViewById(R.id.gl_choose_phone).setOnClickListener(listener);
		viewChoose.findViewById(R.id.gl_choose_cancel).setOnClickListener(listener);
	}
	
	private void InitListeners(){
		m_btnBack.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				SetUserInfoActivity.this.finish();
				SetUserInfoActivity.this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			}
			
		});
		
		m_layoutNicknameSet.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				OnShowSetTextActivity((short) 1);
			}
		});
		
		m_layoutHeaderViewSet.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				OnShowChooseDialog();
			}
		});
		
		m_layoutRegionSet.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SetUserInfoActivity.this,SetRegionActivity.class));
				SetUserInfoActivity.this.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
		});
		
		m_layoutRealnameSet.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				OnShowSetTextActivity((short) 2);
			}
		});
		
		m_layoutTelephoneSet.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				OnShowSetTextActivity((short) 4);
			}
		});
		
		m_layoutCellphoneSet.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				OnShowSetTextActivity((short) 5);
			}
		});
		
		m_layoutEmailSet.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				OnShowSetTextActivity((short) 6);
			}
		});
		
		m_layoutGenderSet.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				OnShowSetGenderActivity();
			}
			
		});
	}
	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		// Packets from any other namespace, and any other command, are ignored.
		if (szXNS.equals("XNS_IM")) {
			if (szCmd.equals("GET_HEADER_PHOTO")) {
				onGetHeaderPhoto(InCmdPacket);
			}else if (szCmd.equals("SET_USERINFO")) {
				OnSetUserInfo(InCmdPacket);
			}else if (szCmd.equals("SET_PICTURE")) {
				// A changed picture carries its header id in the "userheader" attribute, which is
				// applied directly without reloading user info.
				m_headerView.setHeader(InCmdPacket.GetAttribUL("userheader"));
			}
		}
	}
	
	private void onGetHeaderPhoto(CmdPacket inCmdPacket) {
		long ulUserId = inCmdPacket.GetFromUID();//用户ID
		long ulHeaderPhoto = inCmdPacket.GetAttribUL("headerphoto");//头像 
    	ByteBuffer bb = inCmdPacket.GetAttribDT();
		// The photo is written and shown only once this screen has received a crop result, and
		// only if the packet carries data.
		if(m_flag && bb!=null){
			 RecvData(bb,ulHeaderPhoto,ulUserId);
		}
	}
	
	public void RecvData(ByteBuffer bb,long ulHeaderPhoto,long ulUserId){
		// array() returns the whole backing array whatever the position and limit are, so data
		// always spans the buffer's full capacity.
		bb.flip(); // 需要掉用filp
	    bb.limit(bb.capacity());
 		bb.order(ByteOrder.LITTLE_ENDIAN);
	    byte[] data = bb.array();//取出缓冲区的底层数组
	    //判断用户文件夹是否存在
        File files = new File(CMTool.PIC_DIR, String.valueOf(m_userInfo.m_ulUserID));
        if (!files.exists()) {
			files.mkdirs();
		}
        //判断这个接收的图片是否存在
        File file = new File(files, ulUserId+"-"+ulHeaderPhoto+".bmp");
        if (!file.exists()) {
	        FileOutputStream outputStream = null;
	        BufferedOutputStream bufferedOS = null;
	        try {
	            // Append mode only matters if the file exists, and this branch runs only when it
	            // does not, so the write creates the file.
	            outputStream = new FileOutputStream(file, true);
	            bufferedOS = new BufferedOutputStream(outputStream);
	            bufferedOS.write(data);
	            bufferedOS.close();
	            // Photos of other users are only stored; only the signed-in user's photo is
	            // decoded into the header view.
	            if(m_application.GetLocalUserID() == ulUserId){
	            	Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
	    			m_headerView.setBitmap(b,1.1f);
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
        }else{
        	if(m_application.GetLocalUserID() == ulUserId){
        		Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
    			m_headerView.setBitmap(b,1.1f);
            }
        }
	}
	
	private void OnSetUserInfo(CmdPacket InCmdPacket){
		// 设置个人信息
		ImsUserInfo imsUserInfo = new ImsUserInfo();
		// The packet is unpacked into a fresh object, and only its user id is checked; the screen
		// itself reloads from the application's cache.
		m_application.m_IMCImpl.PopCmdPacketToUserInfo(InCmdPacket, imsUserInfo);
		// 本人信息变更时刷新界面
		if (imsUserInfo.m_ulUserID == m_application.GetLocalUserID()) {
			UpdateUserInfo();
		}
	}
	
	/**
	 * Set in the FLAG_MODIFY_FINISH branch when crop data arrives. No shown code clears it, so it
	 * stays true for the rest of this instance's life.
	 */
	private boolean m_flag;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == FLAG_CHOOSE_DEFAULT && resultCode == Activity.RESULT_OK){
			if(data !=null){
				// A result without the extra sends 0 as the picture.
				int headerphoto = data.getIntExtra("headerphoto", 0);
				m_application.m_IMCImpl.SetPicture(headerphoto);
			} 
		} else if (requestCode == FLAG_CHOOSE_IMG && resultCode == Activity.RESULT_OK){
			if (data != null) {
				// 得到图片的全路径
				Uri uri = data.getData();
				// A URI with an authority, as from a content provider, is resolved to a file path
				// through the DATA column. One without an authority, such as a file URI, has its
				// path used as is.
				if (!TextUtils.isEmpty(uri.getAuthority())) {
					Cursor cursor = getContentResolver().query(uri,new String[] { MediaStore.Images.Media.DATA },null,null,null);
					if (null == cursor) {
						Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
						return;
					}
					// The first row is assumed to hold the path. An empty cursor is treated like a
					// missing image.
					if (!cursor.moveToFirst()) {
						cursor.close();
						Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
						return;
					}
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					cursor.close();
					Intent intent = new Intent(this,CropImageActivity.class);
					intent.putExtra("path",path);//裁剪图片
					startActivityForResult(intent, FLAG_MODIFY_FINISH);
					// Returning here keeps the fallback below from launching a second crop screen.
					return;
				}
				Intent intent = new Intent(this,CropImageActivity.class);
				intent.putExtra("path",uri.getPath());//裁剪图片
				startActivityForResult(intent, FLAG_MODIFY_FINISH);
			}
		} else if (requestCode == FLAG_CHOOSE_PHONE && resultCode == Activity.RESULT_OK){
			// Rebuilds the capture path from the static name set when the camera was launched.
			File f = new File(FILE_PIC_SCREENSHOT, m_szLocalTempImageFileName);
			Intent intent = new Intent(this,CropImageActivity.class);
			intent.putExtra("path",f.getAbsolutePath());//裁剪图片
			startActivityForResult(intent, FLAG_MODIFY_FINISH);
		} else if (requestCode == FLAG_MODIFY_FINISH && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				// Set before the file is read, so later header packets are accepted even if this
				// upload fails.
				m_flag = true;
				String path = data.getStringExtra("path");
				try {
					File file = new File(path);
					FileInputStream fis = new FileInputStream(file);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					try{
						// Reads in 1024-byte chunks until read returns -1. An IOException ends the
						// loop quietly, and the bytes read so far are still sent.
						for(int readNum; (readNum = fis.read(buf)) != -1;){
							bos.write(buf, 0, readNum);
						}
					} catch (IOException ex){
						
					}
					byte[] bytes = bos.toByteArray();
					ByteBuffer bbToSend = ByteBuffer.allocate(bytes.length);
					bbToSend.order(ByteOrder.LITTLE_ENDIAN);
					bbToSend.put(bytes);
					// The current time serves as the new header photo's id in the upload.
					long ulHeaderPhoto = CMTool.getCurrentTime();
					this.m_application.m_IMCImpl.SetHeaderPhoto(bbToSend, ulHeaderPhoto);
				} catch (Exception e) {
					// Any failure, such as a missing or unopenable file, is only printed and
					// nothing is uploaded.
					System.out.println(e);
				}
			}
				
		} else if(resultCode == 100){
			startActivity(new Intent(this,Login.class));
	    	this.finish();
		}
	}
}
