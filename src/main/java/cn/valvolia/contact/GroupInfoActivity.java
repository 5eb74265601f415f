/*
 * Shows the details of one group, chosen by the "groupid" intent extra, and offers actions on it:
 * viewing or inviting members, clearing the chat history, leaving or dissolving the group, editing
 * the member card and showing the group's QR code. onCreate looks up the group and the local
 * user's membership in it once, and wires the action handlers only when both are found.
 * ShowGroupInfo fills the views from those same two objects on each resume and on each matching
 * packet. The activity is a packet listener from onCreate until onDestroy, and group packets about
 * this group either refresh the page or close it.
 */
package cn.valvolia.contact;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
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
import cn.valvolia.data.ImsGroupInfo;
import cn.valvolia.data.ImsGroupMemberItem;

import com.google.zxing.WriterException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GroupInfoActivity extends BaseActivity implements IPacketNotify {
	private TextView m_textGroupName;
	private TextView m_textCreatorName;
	private TextView m_textCreateTime;
	private TextView m_textType;
	private TextView m_textTheme;
	private TextView m_textBulletin;
	private TextView m_textHeaderTitle;
	private TextView m_textMemberCount;
	private Button	m_btnBack;
	private ImageView m_imageScan;
	private ImageView m_imageIcon;
	
	private RelativeLayout m_layoutMember;
	private RelativeLayout m_layoutAddGroupMember;
	private RelativeLayout m_layoutChatlog;
	private RelativeLayout m_layoutCard;
	private RelativeLayout m_layoutExitGroup;
	private MyApplication   m_app;
	/**
	 * Set once in onCreate and never replaced, so every handler and refresh works on the objects
	 * found at creation.
	 */
	private ImsGroupInfo 	m_groupInfo;
	private ImsGroupMemberItem m_groupMemberItem;
	private Handler 		m_handler;
	/**
	 * Shared by the header icon and the scan dialog; each header render overwrites both bitmaps.
	 */
	private Bitmap 			m_bitmapSource,m_bitmapDes;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_info);
		m_textGroupName = (TextView) findViewById(R.id.text_groupname);
		m_textCreatorName = (TextView) findViewById(R.id.text_creatorname);
		m_textCreateTime = (TextView) findViewById(R.id.text_creatortime);
		m_textType = (TextView) findViewById(R.id.text_type);
		m_textTheme = (TextView) findViewById(R.id.text_theme);
		m_textBulletin = (TextView) findViewById(R.id.text_bulletin);
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_layoutMember = (RelativeLayout) findViewById(R.id.group_member_layout);
		m_layoutAddGroupMember = (RelativeLayout) findViewById(R.id.add_group_member_layout);
		m_layoutChatlog = (RelativeLayout) findViewById(R.id.layout_chatlog);
		m_textMemberCount = (TextView) findViewById(R.id.messages_count);
		m_layoutCard = (RelativeLayout) findViewById(R.id.group_card_layout);
		m_layoutExitGroup = (RelativeLayout) findViewById(R.id.group_exit_layout);
		m_textHeaderTitle = (TextView) findViewById(R.id.edit_text);
		m_imageIcon = (ImageView) findViewById(R.id.image_icon);
		m_textHeaderTitle.setText("群信息");
		m_imageScan     = (ImageView) findViewById(R.id.image_scan);
		
		m_app = (MyApplication)getApplication();
		m_app.AddPacketNotifyListener(this);
		
		// -1 is used when the extra is absent. A null lookup leaves every action row unwired and
		// shows the failure toast.
		m_groupInfo = m_app.GetGroupInfo(getIntent().getLongExtra("groupid",-1));
		if(m_groupInfo != null)
			m_groupMemberItem = m_app.GetGroupMemberItem(m_groupInfo.m_ulGroupID, m_app.GetLocalUserID());
		if(m_groupInfo != null && m_groupMemberItem != null) {
			m_layoutMember.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent=new Intent(GroupInfoActivity.this,GroupMemberActivity.class);
					intent.putExtra("groupid", m_groupInfo.m_ulGroupID);
					// Request code 10 marks the return from the member list.
					GroupInfoActivity.this.startActivityForResult(intent, 10);
					GroupInfoActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			});
			
			m_layoutAddGroupMember.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {	
					Intent addGroupMemberIntent = new Intent(GroupInfoActivity.this, InviteGroupMemberActivity.class);
					// The invite page receives both the ID and the display name, and returns under
					// request code 20.
					addGroupMemberIntent.putExtra("groupid", m_groupInfo.m_ulGroupID);
					addGroupMemberIntent.putExtra("groupname", m_groupInfo.m_szGroupName);
					GroupInfoActivity.this.startActivityForResult(addGroupMemberIntent, 20);
					GroupInfoActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			});
			
			m_layoutChatlog.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(GroupInfoActivity.this);
					builder.setTitle("清空聊天记录");
					builder.setMessage("清空所有聊天记录？");
					builder.setPositiveButton("确认", new Dialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Clears the history held by the group manager first, then the stored
							// messages for this user and group. The result code reaches the caller
							// only when this page finishes.
							m_app.m_GroupMgrImpl.DeleteAllHistoryWord(m_groupInfo.m_ulGroupID);
							// 删除聊天记录
							DBMgr.ClearGroupMsg(m_app.GetLocalUserID(), m_groupInfo.m_ulGroupID);								    								    								
							// GroupChatActivity reloads its emptied log on this result.
							setResult(100);
						}
					});
					builder.setNegativeButton("取消", null);
					builder.create();
					builder.show();
				}
			});
			
			m_layoutExitGroup.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String m_szTitle="";
					// The dialog text is chosen by member type, while the confirmed action below
					// compares the creator ID with the local user ID.
					if(m_groupMemberItem.m_szMemberType.equals("creator"))
					{
						m_szTitle = "您为群主，是否确定解散该群?";
					}
					else
					{
						m_szTitle = "是否退出该群？";
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(GroupInfoActivity.this);
					builder.setTitle("退出群");
					builder.setMessage(m_szTitle);
					builder.setPositiveButton("确认", new Dialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Neither branch closes the page here; it closes when the matching
							// DELETE_GROUP or EXIT_GROUP packet reaches OnC2SReceivedPacket.
							if(m_groupInfo.m_ulCreatorID == m_app.GetLocalUserID())
							{
								m_app.m_GroupMgrImpl.DeleteGroup(m_groupInfo.m_ulGroupID);
							}
							else
							{
								m_app.m_GroupMgrImpl.ExitGroup(m_groupInfo.m_ulGroupID);
							}
						}
					});
					builder.setNegativeButton("取消", null);
					builder.create();
					builder.show();	
				}
			});
			
			m_layoutCard.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent GroupMemberSettingIntent = new Intent(GroupInfoActivity.this, GroupMemberSettingActivity.class);
					GroupMemberSettingIntent.putExtra("groupid", m_groupInfo.m_ulGroupID);
					GroupInfoActivity.this.startActivity(GroupMemberSettingIntent);
					GroupInfoActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			});
			
			m_imageScan.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					LayoutInflater inflater = LayoutInflater.from(GroupInfoActivity.this);
					View viewScan = inflater.inflate(R.layout.scan_group_dialog, null);
					final ImageView imageView = (ImageView) viewScan.findViewById(R.id.image_scan);
					final ImageView m_groupImage = (ImageView) viewScan.findViewById(R.id.view_header);
					final TextView m_textGroupName = (TextView) viewScan.findViewById(R.id.group_name);
					if(m_groupInfo != null) {
						m_textGroupName.setText(m_groupInfo.m_szGroupName);
						String imageID;
						// Header numbers are zero-padded to two digits: header 7 gives "group07",
						// header 12 gives "group12".
						if(m_groupInfo.m_ulGroupHeader > 9)
							imageID = "group"+m_groupInfo.m_ulGroupHeader;
						else
							imageID = "group0"+m_groupInfo.m_ulGroupHeader;
						// Resolves the drawable by its name within the app package rather than by
						// a compiled resource ID.
						int resId = getResources().getIdentifier(imageID, "drawable", "cn.valvolia");
						m_bitmapSource = BitmapFactory.decodeResource(getResources(), resId);
						m_bitmapDes = UserHeaderView.createRoundConerImage(m_bitmapSource, m_bitmapSource.getWidth());
						m_groupImage.setImageBitmap(m_bitmapDes);
					}		    
					// For group 42 this gives PIC_DIR + "/group/42-scan.bmp", the same file
					// ShowGroupInfo writes.
					String path = String.format(CMTool.PIC_DIR+"/%s/%s-%s.bmp", "group", m_groupInfo.m_ulGroupID, "scan");
			        File file = new File(path);
			        // Only an already cached QR image is shown. If ShowGroupInfo's delayed task
			        // has not yet written the file, the dialog's image keeps its layout default.
			        if (file.exists()) { //检测文件是否存在
			        	Bitmap	bitmap = BitmapFactory.decodeFile(path);
			        	imageView.setImageBitmap(bitmap);
			        }
					Dialog cardDLG = new AlertDialog.Builder(GroupInfoActivity.this).create();
					cardDLG.show();
					// The custom view is set after show(), because an AlertDialog builds its own
					// content when it is first shown and would replace a view set earlier.
					cardDLG.getWindow().setContentView(viewScan);
				}
			});
		} else {
			Toast toast = Toast.makeText(GroupInfoActivity.this, "获取群信息失败", Toast.LENGTH_SHORT);
			toast.show();
		}
		// Wired outside the lookup check so the page can always be left, even after the failure
		// toast.
		m_btnBack.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				GroupInfoActivity.this.finish();
				GroupInfoActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on every resume lets changes made in the child pages show when the user comes
		// back.
		ShowGroupInfo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so packets stop reaching a destroyed activity.
		m_app.RemovePacketNotifyListener(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key behaves like the back button, including the reverse slide animation.
		// Returning true consumes the key so the default handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 关闭
			GroupInfoActivity.this.finish();
			GroupInfoActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void ShowGroupInfo() {
		if(m_groupInfo != null && m_groupMemberItem != null) {
			m_textGroupName.setText(m_groupInfo.m_szGroupName);
			m_textCreatorName.setText(m_groupInfo.m_szUserName);
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年M月d日",Locale.ENGLISH);
			// The stored time is in seconds and Date expects milliseconds, so 1,000,000,000 s
			// becomes 1,000,000,000,000 ms.
			Date timeCreate = new Date(m_groupInfo.m_ulCreateTime * 1000);
			m_textCreateTime.setText(dateFormat.format(timeCreate));
	
			m_textType.setText(CMTool.getGroupType(m_groupInfo.m_ulGroupType));
			m_textTheme.setText(m_groupInfo.m_szTheme);
			m_textBulletin.setText(m_groupInfo.m_szBulletin);
			
			// The member list is looked up by the group ID as a string, and a null list counts as
			// zero members.
			List<ImsGroupMemberItem> listMember = m_app.GetGroupMemberList(String.valueOf(m_groupInfo.m_ulGroupID));
			if(listMember == null)
				m_textMemberCount.setText("共0人");
			else
				m_textMemberCount.setText("共"+listMember.size()+"人");
			
			// Only a creator or a manager sees the invite row. Any other member type hides it
			// entirely, using GONE rather than INVISIBLE.
			if(m_groupMemberItem.m_szMemberType.equals("creator")||
				m_groupMemberItem.m_szMemberType.equals("manager")) {
				m_layoutAddGroupMember.setVisibility(View.VISIBLE);
			}else
				m_layoutAddGroupMember.setVisibility(View.GONE);
				
	        String imageID;
			if(m_groupInfo.m_ulGroupHeader > 9)
				imageID = "group"+m_groupInfo.m_ulGroupHeader;
			else
				imageID = "group0"+m_groupInfo.m_ulGroupHeader;
			int resId = getResources().getIdentifier(imageID, "drawable", "cn.valvolia");
			m_bitmapSource = BitmapFactory.decodeResource(getResources(), resId);
			m_bitmapDes = UserHeaderView.createRoundConerImage(m_bitmapSource, m_bitmapSource.getWidth());
			m_imageIcon.setImageBitmap(m_bitmapDes);
			
			// Each call creates a new Handler on the calling thread's looper and schedules another
			// delayed task, so repeated refreshes each run the QR step about one second later.
			m_handler = new Handler();
		    // 延遲刷新
		    m_handler.postDelayed(new Runnable() {
		    	@Override
	            public void run() {
		        // A cached file is shown if present. Otherwise a QR code is generated from a link
		        // carrying the group ID and saved, so later refreshes and the scan dialog load it
		        // from disk.
		        String path = String.format(CMTool.PIC_DIR+"/%s/%s-%s.bmp", "group", m_groupInfo.m_ulGroupID, "scan");
            	    File file = new File(path);
            	    if (file.exists()) { //檢測文件是否存在
            		     Bitmap bitmap = BitmapFactory.decodeFile(path);
            		     m_imageScan.setImageBitmap(bitmap);
            	    }
            	    else {
            		     try {
                             Bitmap bitmap = CMTool.Create2DCode(GroupInfoActivity.this, "http://qr.example/site_app/edm.aspx?id=41&groupid=" + m_groupInfo.m_ulGroupID);
                        	 CMTool.saveGroupBitmap(bitmap, m_groupInfo.m_ulGroupID);
                       	     m_imageScan.setImageBitmap(bitmap);
            		     } catch (WriterException e) {
                                  e.printStackTrace();
                         }
            	    }
		    }
		}, 1000);
		}	
	}
	
	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		// Only packets in the XNS_GROUP namespace are handled. Every branch first checks that the
		// packet's group ID matches this page's group.
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		
		if (szXNS.equals("XNS_GROUP")) {
			if(szCmd.equals("DELETE_GROUP_MEMBER")) {
				// For a member removal the affected member comes from the "memberid" attribute.
				// Losing the local user closes the page, and any other removal refreshes the
				// count.
				long ulGroupID = InCmdPacket.GetAttribUL("groupid");
				long ulMemberID = InCmdPacket.GetAttribUL("memberid");
				if( m_groupInfo != null && m_groupInfo.m_ulGroupID == ulGroupID) {
					if(m_app.GetLocalUserID() == ulMemberID)
						FinishPage();
					else
						ShowGroupInfo();
				}
			}
			else if(szCmd.equals("EXIT_GROUP")) {
				// For a voluntary exit the leaving member is the packet's sender rather than an
				// attribute.
				long ulMemberID = InCmdPacket.GetFromUID();
				long ulGroupID = InCmdPacket.GetAttribUL("groupid");	
				if( m_groupInfo != null && m_groupInfo.m_ulGroupID == ulGroupID) {
					if(m_app.GetLocalUserID() == ulMemberID)
						FinishPage();
					else
						ShowGroupInfo();
				}
			}		
			else if(szCmd.equals("DELETE_GROUP")) {
				// A dissolved group always closes the page, whoever dissolved it.
				long ulGroupID = InCmdPacket.GetAttribUL("groupid");
				if(m_groupInfo != null && m_groupInfo.m_ulGroupID == ulGroupID) 
					FinishPage();
			} else if(szCmd.equals("GROUP_ITEM")) {
				// A refresh re-reads only the member list from the application. The group and
				// membership objects kept from onCreate are shown unchanged.
				long ulGroupID = InCmdPacket.GetAttribUL("groupid");
				if(m_groupInfo != null && m_groupInfo.m_ulGroupID == ulGroupID) 
					ShowGroupInfo();
			} else if(szCmd.equals("GROUP_MEMBER_ITEM")) {
				long ulGroupID = InCmdPacket.GetAttribUL("groupid");
				if(m_groupInfo != null && m_groupInfo.m_ulGroupID == ulGroupID) 
					ShowGroupInfo();
			}
		}
	}
	
	/**
	 * Shared close path with the same slide-back animation as the back button and the back key.
	 */
	private void FinishPage() {
		GroupInfoActivity.this.finish();
		GroupInfoActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
