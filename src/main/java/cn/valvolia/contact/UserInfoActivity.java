/*
 * Displays one IM user's profile, received as an ImsUserInfo parcelable, and offers actions on it:
 * editing the friend group, opening the company card, clearing chat history, copying details,
 * importing them into the phone's contacts, sending a friend request, starting a chat and showing
 * a QR card. onCreate fills the views from the intent's copy and asks the server for fresh base
 * info. The activity is a packet listener, so OnC2SReceivedPacket routes FETCH_USER_BASEINFO
 * replies to refresh the views and ADD_TEMP_FRIEND replies to open a chat. m_imsUserInfo is shared
 * by every click handler and is overwritten in place when the fetch reply arrives.
 */
package cn.valvolia.contact;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.DBMgr;
import cn.valvolia.app.IPacketNotify;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsUserInfo;

import com.google.zxing.WriterException;

import java.io.File;

public class UserInfoActivity extends BaseActivity implements IPacketNotify {

	private Button m_btnBack;
	private ImageView m_imageScan;
	private TextView m_textNickName;
	private TextView m_textRealName;
	private TextView m_textGender;
	private TextView m_textLocation;	
	private TextView m_textAddress;
	private TextView m_textMobile;
	private TextView m_textTelephone;	
	private TextView m_textEmail;	
	private TextView m_textCompany;
	private UserHeaderView m_userHeader;
	
	private RelativeLayout m_layoutUpdateFriendGroup;
	private LinearLayout m_layoutFriendMore;
	private LinearLayout m_layoutNoFriendMore;
	private LinearLayout m_layoutImportUserInfo;
	private LinearLayout m_layoutChatLog;
    
	private Button m_btnSaveToClipboard;
	private Button m_btnImportToContact;
	private Button m_btnChat;
	private Button m_btnAdd;
	
	private MyApplication m_app;
	
	/**
	 * Profile being shown; when the intent lacks this extra it stays null and only the QR image
	 * and back button get listeners.
	 */
	private ImsUserInfo m_imsUserInfo;
	/**
	 * Raw "stranger" intent extra; only the exact value "stranger" changes the non-friend layout
	 * below.
	 */
	private String stranger;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info);

		m_btnBack = (Button)findViewById(R.id.button_back);
		m_textNickName = (TextView)findViewById(R.id.text_nickname);
		m_textRealName = (TextView)findViewById(R.id.text_realname);
		m_imageScan = (ImageView)findViewById(R.id.image_scan);
		m_textGender = (TextView)findViewById(R.id.text_gender);
		m_textLocation = (TextView)findViewById(R.id.text_location);		
		m_textAddress = (TextView)findViewById(R.id.text_address);
		m_textMobile = (TextView)findViewById(R.id.text_mobile);
		m_textTelephone = (TextView)findViewById(R.id.text_telephone);		
		m_textEmail = (TextView)findViewById(R.id.text_email);
		m_textCompany = (TextView)findViewById(R.id.text_company);
		m_userHeader = (UserHeaderView)findViewById(R.id.view_header);
		m_layoutChatLog = (LinearLayout)findViewById(R.id.layout_chatlog);
		m_btnSaveToClipboard = (Button)findViewById(R.id.btn_save);
		m_btnImportToContact = (Button)findViewById(R.id.btn_import);
		m_layoutUpdateFriendGroup = (RelativeLayout)findViewById(R.id.layout_update_friend_group);
		m_layoutFriendMore = (LinearLayout)findViewById(R.id.layout_friend_more);
		m_layoutNoFriendMore = (LinearLayout)findViewById(R.id.layout_nofriend_more);	
		m_layoutImportUserInfo = (LinearLayout)findViewById(R.id.btn_getuserinfo);
		m_btnAdd = (Button)findViewById(R.id.button_add);
		m_btnChat = (Button)findViewById(R.id.button_chat);
		
		
		m_app = (MyApplication)getApplication();
		// Registered before FetchUserBaseInfo is sent so the reply can be routed back through
		// OnC2SReceivedPacket; the matching removal is in onDestroy.
		m_app.AddPacketNotifyListener(this);

		// The same key is used when handing a user to UserChatActivity in the chat handlers below.
		m_imsUserInfo = getIntent().getParcelableExtra("cn.ctpenghe.ImsUserInfo");
		if(m_imsUserInfo != null){	
			// The reply comes back through OnC2SReceivedPacket; until then the intent's values set
			// below are what is shown.
			m_app.m_IMCImpl.FetchUserBaseInfo(m_imsUserInfo.m_ulUserID);
			
			// Nickname then user name in parentheses, e.g. nickname Tom and user name tom01 give
			// "Tom (tom01)".
			m_textNickName.setText(m_imsUserInfo.m_szNickName+" ("+m_imsUserInfo.m_szUserName+")");			  	
			// Gender 0 selects the first label; any other value selects the second.
			m_textGender.setText(m_imsUserInfo.m_usGender==0?"男":"女");
			m_textMobile.setText(m_imsUserInfo.m_szMobile);
			m_textTelephone.setText(m_imsUserInfo.m_szTelephone);		
			m_textEmail.setText(m_imsUserInfo.m_szEmail);
			m_textCompany.setText(m_imsUserInfo.m_szCompany);
			m_userHeader.setHeader(m_imsUserInfo.m_ulUserHeader);	
			stranger=getIntent().getExtras().getString("stranger");
			// Three layouts: friends get group editing and the friend section with the stranger
			// section hidden; non-friends flagged as stranger get only the stranger section; other
			// non-friends get both sections but without the import-info button.
			if (m_app.m_IMCImpl.IsMyFriend(m_imsUserInfo.m_ulUserID)){
				m_layoutUpdateFriendGroup.setVisibility(View.VISIBLE);
				m_layoutFriendMore.setVisibility(View.VISIBLE);
				m_layoutNoFriendMore.setVisibility(View.GONE);
			}
			else{
				// The null check comes first because the extra may be absent, in which case the
				// else branch below applies.
				if(stranger!=null&&stranger.equals("stranger")){
					m_layoutNoFriendMore.setVisibility(View.VISIBLE);
					m_layoutFriendMore.setVisibility(View.GONE);
				}
				else{
					m_layoutNoFriendMore.setVisibility(View.VISIBLE);
					m_layoutFriendMore.setVisibility(View.VISIBLE);
					m_layoutImportUserInfo.setVisibility(View.GONE);
				}
			}
			
			m_layoutUpdateFriendGroup.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(UserInfoActivity.this, UpdateFriendGroupActivity.class);
					// Group editing and the company card both receive only the user ID, under the
					// key "userid".
					intent.putExtra("userid", m_imsUserInfo.m_ulUserID);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);		
				}		
			});
			
			// The user's company row opens the company's card.
			findViewById(R.id.layout_company).setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(UserInfoActivity.this, CorporationViewActivity.class);
					intent.putExtra("userid", m_imsUserInfo.m_ulUserID);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			});
			
			m_layoutChatLog.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(UserInfoActivity.this);   
					builder.setTitle("清空聊天记录");   
				     
					builder.setMessage("清空与该联系人的所有聊天记录？").setPositiveButton("确认", new DialogInterface.OnClickListener() {   
						public void onClick(DialogInterface dialog, int which) { 
							// History is cleared in the IM core and then in the local database for
							// this local/remote user pair, so neither store keeps old messages.
							m_app.m_IMCImpl.DeleteAllHistoryWord(m_imsUserInfo.m_ulUserID);
							DBMgr.ClearImsMsg(m_app.GetLocalUserID(), m_imsUserInfo.m_ulUserID);
						}   
					});
					builder.setNegativeButton("取消", null);
					builder.create();          
					builder.show();				
				}
			});
			
			m_btnSaveToClipboard.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view)  {
					// Reads the displayed views rather than m_imsUserInfo, so what is copied is
					// exactly what is shown, including contact fields blanked for non-friends.
					String szInfo = String.format("姓名:%s\n性别:%s\n所在地:%s\n联系地址:%s\n联系电话:%s\n手机:%s\n电子邮箱:%s", 
							 m_textRealName.getText().toString(),				  
							 m_textGender.getText().toString(),	
			                 m_textLocation.getText().toString(),
			                 m_textAddress.getText().toString(),
			                 m_textTelephone.getText().toString(),
			                 m_textMobile.getText().toString(),
			                 m_textEmail.getText().toString());
					
					ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(szInfo);
					
					Toast toast = Toast.makeText(UserInfoActivity.this, "已复制至剪贴板", Toast.LENGTH_SHORT);
					toast.show();					
				}
			});
			
			m_btnImportToContact.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view)  {				
					AddNewContact();					
				}
			});
			
			m_btnAdd.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view)  {
					// The request is only sent here; the confirmation dialog appears at once
					// without waiting for any server answer.
					m_app.m_IMCImpl.AddFriend(m_imsUserInfo.m_ulUserID);		
					
					AlertDialog.Builder builder = new AlertDialog.Builder(UserInfoActivity.this);   
					builder.setMessage("已发送好友请求");   
					builder.setPositiveButton("确认", null);
					builder.create();          
					builder.show();					
				}
			});	
			
			m_btnChat.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view)  {
					// Uses the app's own stored record for this ID rather than m_imsUserInfo, so
					// the chat screen gets the app's copy of the user.
					ImsUserInfo imsUserInfo = m_app.GetUserInfo(m_imsUserInfo.m_ulUserID);
					if(imsUserInfo != null){
						Intent intent = new Intent(UserInfoActivity.this, UserChatActivity.class);
						Bundle bundle = new Bundle();
						bundle.putParcelable("cn.ctpenghe.ImsUserInfo", imsUserInfo);
						intent.putExtras(bundle);
						
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}else{
						// not in the local list yet; chat opens once ADD_TEMP_FRIEND comes back
						m_app.m_IMCImpl.AddTempFriend(m_imsUserInfo.m_ulUserID);
					}
				}
			});				
		}
			
		m_imageScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View viewScan = LayoutInflater.from(UserInfoActivity.this).inflate(R.layout.scan_dialog, null);
				ImageView imageView = (ImageView)viewScan.findViewById(R.id.image_scan);
				UserHeaderView userHeaderView = (UserHeaderView)viewScan.findViewById(R.id.view_header);
				TextView textNickName = (TextView)viewScan.findViewById(R.id.text_username);
								
				// Reads the current m_imsUserInfo, so after a fetch reply the card shows the
				// refreshed header and nickname.
				userHeaderView.setHeader(m_imsUserInfo.m_ulUserHeader);
				textNickName.setText(m_imsUserInfo.m_szNickName);	
				
				// QR code is cached on disk and generated on first use
				String path = String.format(CMTool.PIC_DIR+"/%s/%s-%s.bmp", "user", m_imsUserInfo.m_ulUserID, "scan");
	        		File file = new File(path);
	        		
	        		if (file.exists()){
	        			Bitmap bitmap = BitmapFactory.decodeFile(path);
		        		imageView.setImageBitmap(bitmap);
	        		}
	        		else{
					try {
						// The encoded text ends with the user ID; saving the bitmap means the next
						// open takes the cached branch above.
						Bitmap bitmap = CMTool.Create2DCode(UserInfoActivity.this, "http://qrcode.example/site_app/edm.aspx?id=41&userid="+m_imsUserInfo.m_ulUserID);
						CMTool.saveUserBitmap(bitmap, m_imsUserInfo.m_ulUserID);
						imageView.setImageBitmap(bitmap);
					} catch (WriterException e) {
						e.printStackTrace();
					}    			
	        		}
				Dialog cardDLG = new AlertDialog.Builder(UserInfoActivity.this).create();
				cardDLG.show();
				// Content is replaced after show(), once the dialog window exists, so the card
				// view takes the place of the builder's own layout.
				cardDLG.getWindow().setContentView(viewScan);
			}			
		});
		
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
				// Reverse slide, mirroring the in-from-right animation used when screens are
				// opened from here.
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);	
			}
		});
	}

	@Override
	protected void onDestroy() {		
		super.onDestroy();
		// Unregistering stops the application from delivering packets to this activity after it is
		// destroyed.
		m_app.RemovePacketNotifyListener(this);
	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {

	    // The hardware back key behaves like the back button with the same exit animation;
	    // returning true consumes the event so default back handling does not also run.
	    if(keyCode == KeyEvent.KEYCODE_BACK) {
		    finish();
		    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);	
		    return true;
	    }
	    else {
	        return super.onKeyDown(keyCode, event);
	    }
	}
	
	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		// Only two commands in the XNS_IM namespace are handled; every other packet is ignored.
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		
		if(szXNS.equals("XNS_IM")){
			if(szCmd.equals("FETCH_USER_BASEINFO")){
				OnFetchUserBaseInfo(InCmdPacket);				
			}else if(szCmd.equals("ADD_TEMP_FRIEND")){
				OnAddTempFriend(InCmdPacket);
			}
		}		
	}
	
	private void OnFetchUserBaseInfo(CmdPacket inCmdPacket){		
		// Packets for any user reach this listener, so the sender ID restricts the update to
		// replies about this profile.
		if(m_imsUserInfo != null && m_imsUserInfo.m_ulUserID == inCmdPacket.GetFromUID()){
			// Fills the shared m_imsUserInfo in place, so click handlers attached in onCreate see
			// the refreshed values.
			m_app.m_IMCImpl.PopCmdPacketToUserInfo(inCmdPacket, m_imsUserInfo);
			
			// contact details are only shown for friends
			if(!m_app.m_IMCImpl.IsMyFriend(m_imsUserInfo.m_ulUserID)){
				m_imsUserInfo.m_szMobile = "";
				m_imsUserInfo.m_szTelephone = "";
				m_imsUserInfo.m_szEmail = "";
			}
			
			// Same rendering as in onCreate, repeated so the refreshed and possibly blanked values
			// replace the intent's copy.
			m_textNickName.setText(m_imsUserInfo.m_szNickName+" ("+m_imsUserInfo.m_szUserName+")");			  	
			m_textGender.setText(m_imsUserInfo.m_usGender==0?"男":"女");
			m_textMobile.setText(m_imsUserInfo.m_szMobile);
			m_textTelephone.setText(m_imsUserInfo.m_szTelephone);		
			m_textEmail.setText(m_imsUserInfo.m_szEmail);
			m_textCompany.setText(m_imsUserInfo.m_szCompany);
			m_userHeader.setHeader(m_imsUserInfo.m_ulUserHeader);	
		}
	}

	private void OnAddTempFriend(CmdPacket InCmdPacket){
		// The friend ID is not compared with this profile, so any ADD_TEMP_FRIEND reply opens a
		// chat for the ID it carries.
		long ulFriendID = InCmdPacket.GetAttribUL("friendid");
		
		ImsUserInfo imsUserInfo = m_app.GetUserInfo(ulFriendID);
		// If the app still has no record for that ID, no chat is opened and nothing is shown.
		if(imsUserInfo != null){
			Intent intent = new Intent(UserInfoActivity.this, UserChatActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("cn.ctpenghe.ImsUserInfo", imsUserInfo);
			intent.putExtras(bundle);
			
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}
	
	/**
	 * Creates one raw contact, then adds one data row per non-empty field, each linked by the raw
	 * contact ID; one ContentValues is reused and cleared before each row. Any exception, such as
	 * a SecurityException without contacts write permission, is printed and the success toast is
	 * skipped.
	 */
	private void AddNewContact(){		
		try{  
			ContentValues values = new ContentValues();            
            Uri rawContactUri = getContentResolver().insert(RawContacts.CONTENT_URI, values);// insert是插入空值来产生id为插入数据做准备
            // parseId reads the numeric last path segment of the URI returned by the insert.
            long rawContactId = ContentUris.parseId(rawContactUri);
            String szName = "";
            	
            if(!"".equals(m_imsUserInfo.m_szNickName)) {
            	szName=m_imsUserInfo.m_szNickName;
            }else if(!"".equals(m_imsUserInfo.m_szNickName)) {
                szName=m_imsUserInfo.m_szNickName;
            }            
            // 往data表入姓名数据
            if(!"".equals(szName)){
            	values.clear(); // 先清除上一次的数据
	            values.put(Data.RAW_CONTACT_ID, rawContactId);  
	            values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE); 
	            // The whole display name goes into the given-name column only.
	            values.put(StructuredName.GIVEN_NAME, szName);  
	            getContentResolver().insert(Data.CONTENT_URI, values);  
            }
            
            // 往data表入电话数据
            if(!"".equals(m_imsUserInfo.m_szMobile)){
	            values.clear();  
	            values.put(Data.RAW_CONTACT_ID, rawContactId);  
	            values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);  
	            values.put(Phone.NUMBER, m_imsUserInfo.m_szMobile);  
	            // Mobile and telephone become two phone rows on the same contact, told apart by
	            // TYPE_MOBILE and TYPE_WORK.
	            values.put(Phone.TYPE, Phone.TYPE_MOBILE);  
	            getContentResolver().insert(Data.CONTENT_URI, values);            
            }   
            
            if(!"".equals(m_imsUserInfo.m_szTelephone)){
	            values.clear();  
	            values.put(Data.RAW_CONTACT_ID, rawContactId);  
	            values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);  
	            values.put(Phone.NUMBER, m_imsUserInfo.m_szTelephone);  
	            values.put(Phone.TYPE, Phone.TYPE_WORK);  
	            getContentResolver().insert(Data.CONTENT_URI, values);            
            }             
            
            // 往data表入Email数据
            if(!"".equals(m_imsUserInfo.m_szEmail)){            
	            values.clear();  
	            values.put(Data.RAW_CONTACT_ID, rawContactId);  
	            values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);  
	            // Email.DATA holds the address itself; the type marks it as a work address.
	            values.put(Email.DATA, m_imsUserInfo.m_szEmail);  
	            values.put(Email.TYPE, Email.TYPE_WORK);  
	            getContentResolver().insert(Data.CONTENT_URI, values);
            }
            
            // Reached only when every insert returned without throwing.
            Toast toast = Toast.makeText(UserInfoActivity.this, "联系人已导入成功到您的手机通讯录", Toast.LENGTH_SHORT);
			toast.show();
        }catch(Exception e){  
            e.printStackTrace(); 
        } 
	}
}
