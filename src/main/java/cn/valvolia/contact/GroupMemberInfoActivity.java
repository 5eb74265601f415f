/*
 * Shows one group member's profile and, when the local user is the group creator or is a manager
 * viewing a normal member, offers a pop-up menu to change that member's role or remove them from
 * the group. onCreate reads the member's fields from the intent extras and a parcelable
 * ImsUserInfo, registers for server packets and builds the pop-up. Packet callbacks then keep the
 * screen in step with the server. A role change relabels the menu, removing this member or
 * deleting this group closes the screen, and header-photo or temp-friend replies update the avatar
 * or open a chat. The listener added in onCreate is removed in onDestroy.
 */
package cn.valvolia.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IPacketNotify;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsUserInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GroupMemberInfoActivity extends BaseActivity implements
		IPacketNotify {

	private MyApplication m_application;
	private Button m_btnBack;
	private Button m_sendMessage;
	private Button m_detail;
	private TextView m_textSetManager;
	private TextView m_textDelete;
	private TextView m_textRight;
	private TextView m_textTitle;
	private PopupWindow m_popUpwindow;
	private TextView m_textNickName;
	private TextView m_textUserName;
	private TextView m_textRemark;
	private TextView m_textMobile;
	private TextView m_textEmail;
	private TextView m_textGroupNickName;
	private UserHeaderView m_userHeader;
	private ImsUserInfo m_toUserInfo;

	/**
	 * Role to request when the manager item is tapped, set by UpdatePopTextView; an empty value
	 * means the tap sends nothing.
	 */
	private String m_szSetManager = "";

	private String m_szMemberName;
	private String m_szMemberEmail;
	private String m_szMemberMobile;
	private String m_szMemberRemark;
	/**
	 * Role of the member being viewed, compared against "creator", "manager" and "normal";
	 * SetMemberType replaces it when the server reports a change.
	 */
	private String m_szMemberType;
	private String m_szLocalMemberType;
	/**
	 * Group and member IDs are matched against incoming packets; both stay 0 if the intent carries
	 * no extras bundle.
	 */
	private long m_ulGroupID;
	private long m_ulMemberID;

	/**
	 * Whether the delete item opens the confirmation dialog; UpdatePopTextView sets it from the
	 * two roles.
	 */
	private boolean m_bDelete = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_user_info);

		m_sendMessage = (Button) findViewById(R.id.btn_sendmessage);
		m_detail = (Button) findViewById(R.id.btn_detail);
		m_textNickName = (TextView) findViewById(R.id.text_nickname);
		m_textUserName = (TextView) findViewById(R.id.text_username);
		m_textRemark = (TextView) findViewById(R.id.text_remark);
		m_textMobile = (TextView) findViewById(R.id.text_mobile);
		m_textEmail = (TextView) findViewById(R.id.text_email);
		m_textGroupNickName = (TextView) findViewById(R.id.text_groupnickname);
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_textTitle = (TextView) findViewById(R.id.edit_text);
		m_userHeader = (UserHeaderView) findViewById(R.id.view_header);
		m_textRight = (TextView) findViewById(R.id.text_right);
		m_textTitle.setText("联系人信息");

		m_application = (MyApplication) getApplication();
		// Once registered, every packet the application dispatches reaches OnC2SReceivedPacket
		// until onDestroy removes this listener.
		m_application.AddPacketNotifyListener(this);
		// m_toUserInfo is dereferenced below without a null check, so the caller must always
		// supply this extra.
		m_toUserInfo = getIntent().getParcelableExtra(
				"cn.ctpenghe.ImsUserInfo");
		Bundle mbundle = getIntent().getExtras();
		if (mbundle != null) {
			m_szMemberName = mbundle.getString("membername");
			m_szMemberEmail = mbundle.getString("memberemail");
			m_szMemberMobile = mbundle.getString("membermobile");
			m_szMemberRemark = mbundle.getString("memberremark");
			m_szMemberType = mbundle.getString("membertype");
			m_szLocalMemberType = mbundle.getString("localmembertype");
			m_ulGroupID = mbundle.getLong("groupid");
			m_ulMemberID = mbundle.getLong("memberid");
		}

		// The settings entry is made visible only for a creator, or for a manager viewing a normal
		// member; otherwise its visibility is whatever the layout defines.
		if (m_szLocalMemberType != null && m_szMemberType != null
				&& (m_szLocalMemberType.equals("creator")
						|| (m_szLocalMemberType.equals("manager") && m_szMemberType
								.equals("normal")))) {
			m_textRight.setVisibility(View.VISIBLE);
			m_textRight.setText("设置");
		}

		m_textNickName.setText(m_toUserInfo.m_szNickName);
		m_textUserName.setText(m_toUserInfo.m_szUserName);
		m_textRemark.setText(m_szMemberRemark);
		m_textMobile.setText(m_szMemberMobile);
		m_textEmail.setText(m_szMemberEmail);
		m_textGroupNickName.setText(m_szMemberName);
		m_userHeader.setHeader(m_toUserInfo.m_ulUserHeader);

		m_sendMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the application already knows this user, chat opens at once; otherwise an
				// ADD_TEMP_FRIEND request is sent and the chat opens later in OnAddTempFriend when
				// the reply arrives.
				ImsUserInfo imsUserInfo = m_application
						.GetUserInfo(m_toUserInfo.m_ulUserID);
				if (imsUserInfo != null) {
					Intent intent = new Intent(GroupMemberInfoActivity.this,
							UserChatActivity.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("cn.ctpenghe.ImsUserInfo",
							m_toUserInfo);
					intent.putExtras(bundle);
					intent.putExtra("flag", "1");
					GroupMemberInfoActivity.this.startActivity(intent);
					overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				} else {
					CmdPacket OutCmdPacket = new CmdPacket("XNS_IM",
							"ADD_TEMP_FRIEND", m_application.GetLocalUserID(),
							m_application.GetLocalUserID());
					// The friendid attribute is the value OnAddTempFriend reads back from the
					// reply to find the user to chat with.
					OutCmdPacket.PutAttribUL("friendid",
							m_toUserInfo.m_ulUserID);
					m_application.SendCmdPacket(OutCmdPacket);
				}
			}
		});
		m_detail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GroupMemberInfoActivity.this,
						UserInfoActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("cn.ctpenghe.ImsUserInfo", m_toUserInfo);
				intent.putExtras(bundle);
				GroupMemberInfoActivity.this.startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				GroupMemberInfoActivity.this.finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});
		m_textRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// m_popUpwindow is created by ShowPopWindow at the end of onCreate; the offsets
				// shift the menu 160 pixels left and 15 down from the anchor.
				m_popUpwindow.showAsDropDown(v, -160, 15);
			}
		});

		// Besides building the pop-up, this creates m_textSetManager and m_textDelete, which
		// UpdatePopTextView writes to.
		ShowPopWindow();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the reverse slide animation and consumes the key so the default
		// handling does not run as well.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the listener stops packets from reaching this activity after it is destroyed.
		m_application.RemovePacketNotifyListener(this);
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		// Packets are routed by namespace and command; any other pair is ignored.
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		if (szXNS.equals("XNS_IM")) {
			if (szCmd.equals("GET_HEADER_PHOTO")) {
				onGetHeaderPhoto(InCmdPacket);
			} else if (szCmd.equals("ADD_TEMP_FRIEND")) {
				OnAddTempFriend(InCmdPacket);
			}
		} else if (szXNS.equals("XNS_GROUP")) {
			if (szCmd.equals("SET_MEMBER_TYPE")) {
				SetMemberType(InCmdPacket);
			} else if (szCmd.equals("DELETE_GROUP_MEMBER")) {
				onDelete(InCmdPacket);
			} else if (szCmd.equals("DELETE_GROUP")) {
				OnDeleteGroup(InCmdPacket);
			} else if (szCmd.equals("EXIT_GROUP")) {
				OnExitGroup(InCmdPacket);
			}
		}
	}

	/**
	 * Closes the screen when the group being shown is deleted.
	 */
	private void OnDeleteGroup(CmdPacket inCmdPacket) {
		long groupid = inCmdPacket.GetAttribUL("groupid");
		if (groupid == m_ulGroupID) {
			this.finish();
		}
	}
	/**
	 * Matches on member ID alone and closes the screen once this member is removed, which is how a
	 * confirmed delete ends up closing it.
	 */
	private void onDelete(CmdPacket inCmdPacket) {
		long memberiD = inCmdPacket.GetAttribUL("memberid");
		if (memberiD == m_ulMemberID) {
			this.finish();
		}
	}

	/**
	 * EXIT_GROUP identifies the leaving user by the packet's sender rather than by an attribute.
	 */
	private void OnExitGroup(CmdPacket InCmdPacket) {
		long fromuserid = InCmdPacket.GetFromUID();
		if (fromuserid == m_ulMemberID) {
			this.finish();
		}
	}

	/**
	 * Only a change for this member is applied. The stored role is replaced and the menu
	 * relabelled, so the next tap requests the opposite role.
	 */
	private void SetMemberType(CmdPacket InCmdPacket) {
		long ulMemberID = InCmdPacket.GetAttribUL("memberid");
		String membertype = InCmdPacket.GetAttrib("membertype");
		if (m_ulMemberID == ulMemberID) {
			m_szMemberType = membertype;
			UpdatePopTextView();
		}
	}

	/**
	 * Inflates the member menu, wires its two actions and wraps it in a focusable PopupWindow.
	 * Because it is focusable and touchable outside, the back key or a tap outside closes the
	 * menu.
	 */
	private void ShowPopWindow() {
		LayoutInflater inflater = this.getLayoutInflater();
		View popupView = inflater.inflate(R.layout.pop_group_member_set, null);
		m_textSetManager = (TextView) popupView
				.findViewById(R.id.text_set_manager);
		m_textDelete = (TextView) popupView.findViewById(R.id.text_delete);
		UpdatePopTextView();

		m_textSetManager.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_popUpwindow.dismiss();
				// An empty request, as for a manager viewing a normal member, means the tap only
				// dismisses the menu.
				if (!m_szSetManager.equals("")) {
					m_application.m_GroupMgrImpl.SetMemberType(m_ulGroupID,
							m_ulMemberID, m_szSetManager);
				}
			}
		});

		m_textDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_popUpwindow.dismiss();
				// When m_bDelete is false, for example when a creator views a manager, the delete
				// item only dismisses the menu.
				if (m_bDelete) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							GroupMemberInfoActivity.this);
					builder.setMessage("确定将该联系人从群中删除？");
					builder.setTitle("提示");

					builder.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The screen does not close here; it closes when a
									// DELETE_GROUP_MEMBER packet naming this member reaches
									// onDelete.
									m_application.m_GroupMgrImpl
											.DeleteGroupMember(m_ulGroupID,
													m_ulMemberID);
								}
							});

					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					// Not cancelable, so the user must choose one of the two buttons; the back key
					// does not dismiss the dialog.
					builder.setCancelable(false);
					builder.create().show();
				}
			}
		});
		m_popUpwindow = new PopupWindow(popupView,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, true);
		m_popUpwindow.setTouchable(true);
		m_popUpwindow.setOutsideTouchable(true);
		m_popUpwindow.setAnimationStyle(R.style.popup_style);
		m_popUpwindow.setBackgroundDrawable(new BitmapDrawable(this
				.getResources(), (Bitmap) null));
	}

	/**
	 * Sets the menu from the two roles. A creator viewing a manager gets the revoke label, a
	 * request of "normal" and a greyed, disabled delete. A creator viewing anyone else gets the
	 * promote label, a request of "manager" and an enabled delete. A manager viewing a normal
	 * member gets a greyed promote item with an empty request and an enabled delete. Every other
	 * combination leaves the earlier text, colours and flags as they were.
	 */
	private void UpdatePopTextView() {
		if (m_szLocalMemberType != null && m_szMemberType != null) {
			if (m_szLocalMemberType.equals("creator")) {
				if (m_szMemberType.equals("manager")) {
					m_textSetManager.setText("取消管理员资格");
					m_textSetManager.setTextColor(getResources().getColor(
							R.color.selector_header_title_color));
					m_textDelete.setTextColor(getResources().getColor(
							R.color.border_color));
					m_bDelete = false;
					m_szSetManager = "normal";
				} else {
					m_textSetManager.setText("设置为管理员");
					m_textSetManager.setTextColor(getResources().getColor(
							R.color.selector_header_title_color));
					m_textDelete.setTextColor(getResources().getColor(
							R.color.selector_header_title_color));
					m_bDelete = true;
					m_szSetManager = "manager";
				}
			} else if (m_szLocalMemberType.equals("manager")) {
				if (m_szMemberType.equals("normal")) {
					m_textSetManager.setText("设置为管理员");
					m_textSetManager.setTextColor(getResources().getColor(
							R.color.border_color));
					m_textDelete.setTextColor(getResources().getColor(
							R.color.selector_header_title_color));
					m_bDelete = true;
					m_szSetManager = "";
				}
			}
		}
	}

	/**
	 * Reply to ADD_TEMP_FRIEND: opens a chat with the user info the application now holds for
	 * friendid; if that user is still unknown, nothing happens.
	 */
	private void OnAddTempFriend(CmdPacket inCmdPacket) {
		long ulFriendID = inCmdPacket.GetAttribUL("friendid");
		ImsUserInfo imsUserInfo = m_application.GetUserInfo(ulFriendID);
		if (imsUserInfo != null) {
			Intent intent = new Intent(GroupMemberInfoActivity.this,
					UserChatActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("cn.ctpenghe.ImsUserInfo", imsUserInfo);
			intent.putExtras(bundle);
			intent.putExtra("flag", "1");
			GroupMemberInfoActivity.this.startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}

	/**
	 * Ignores photos not sent by the displayed user. The bytes are written to
	 * PIC_DIR/<userID>/<userID>-<headerphoto>.bmp, decoded back from that file into a Bitmap and
	 * passed to the header view with a display scale.
	 */
	private void onGetHeaderPhoto(CmdPacket inCmdPacket) {
		long ulHeaderPhoto = inCmdPacket.GetAttribUL("headerphoto");
		if (inCmdPacket.GetFromUID() != m_toUserInfo.m_ulUserID) {
			return;
		}
		ByteBuffer bb = inCmdPacket.GetAttribDT();
		if (bb != null) {
			((Buffer) bb).flip(); // 写模式到读模式
			((Buffer) bb).limit(bb.capacity());
			bb.order(ByteOrder.LITTLE_ENDIAN);
			byte[] data = bb.array();
			File userDir = new File(CMTool.PIC_DIR, m_toUserInfo.m_ulUserID
					+ "");
			// mkdirs also creates PIC_DIR itself if it is missing.
			if (!userDir.exists()) {
				userDir.mkdirs();
			}
			File headerFile = new File(userDir, new StringBuilder()
					.append(m_toUserInfo.m_ulUserID).append("-")
					.append(ulHeaderPhoto).append(".bmp").toString());
			try {
				// Append mode false truncates any earlier file with the same user and photo ID.
				BufferedOutputStream m_bufferedOS = new BufferedOutputStream(
						new FileOutputStream(headerFile, false));
				m_bufferedOS.write(data);
				m_bufferedOS.close();
				Bitmap bitmap = BitmapFactory.decodeFile(headerFile
						.getAbsolutePath());
				float dp = this.getResources().getDisplayMetrics().density;
				// Density 2.0 is special-cased because the general formula would give
				// (int)(2.0/1.5) = 1, a scale of 1.5. For 3.0 it gives (int)2.0 = 2, a scale of
				// 3.0; for 1.5 it gives a scale of 1.5.
				if (dp == 2.0f) {
					m_userHeader.setBitmap(bitmap, 2.0f);
				} else {
					int times = (int) (dp / 1.5);
					m_userHeader.setBitmap(bitmap, 1.5f * times);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
