/*
 * Shows one group's name, creator, creation date, type, theme, bulletin and icon, and lets the
 * user ask to join it. With no non-zero "groupid" extra the group comes ready-made as a Parcelable
 * extra; otherwise onCreate asks m_GroupMgrImpl to fetch it, and the reply arrives through
 * OnC2SReceivedPacket, which rebuilds m_groupInfo and redraws. The activity is registered for
 * packets in onCreate and removed in onDestroy. Until a group is loaded, m_groupInfo is null and
 * the add button only reports that the group does not exist and closes.
 */
package cn.valvolia.contact;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IPacketNotify;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsGroupInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SearchGroupInfoActivity extends BaseActivity implements IPacketNotify{
	
	private ImsGroupInfo m_groupInfo;
	/**
	 * 0 means no id was passed and the group object itself is expected in the intent.
	 */
	private long m_groupID;
	
	private MyApplication m_app;
	//控件
	private TextView m_textGroupName;
	private TextView m_textCreatorName;
	private TextView m_textCreateTime;
	private TextView m_textType;
	private TextView m_textTheme;
	private TextView m_textBulletin;
	private TextView m_textHeaderTitle;
	private ImageView m_imageIcon;
	private Button m_btnBack;
	private Button m_btnAdd;
	
	//头像
	private Bitmap m_bitmapSource;
	/**
	 * Rounded-corner copy of m_bitmapSource, which is the one actually shown.
	 */
	private Bitmap m_bitmapDes;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_group_info);
		
		m_textGroupName = (TextView) findViewById(R.id.text_groupname);
	    m_textCreatorName = (TextView) findViewById(R.id.text_creatorname);
		m_textCreateTime = (TextView) findViewById(R.id.text_creatortime);
		m_textType = (TextView) findViewById(R.id.text_type);
		m_textTheme = (TextView) findViewById(R.id.text_theme);
		m_textBulletin = (TextView) findViewById(R.id.text_bulletin);
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_btnAdd = (Button) findViewById(R.id.button_add);
		m_imageIcon = (ImageView) findViewById(R.id.image_icon);

		m_textHeaderTitle = (TextView) findViewById(R.id.edit_text);
		m_textHeaderTitle.setText("群信息");
		
		m_app = (MyApplication) getApplication();
		// Registering before the fetch request below puts the listener in place before its reply
		// can arrive.
		m_app.AddPacketNotifyListener(this);
		
		//取得群ID
		m_groupID = getIntent().getLongExtra("groupid", 0);
		
		if (m_groupID == 0){
			m_groupInfo =  getIntent().getParcelableExtra("cn.ctpenghe.ImsGroupInfo");
			if (m_groupInfo != null)
				ShowGroupInfo();
		} else {
			// Nothing is shown until the FETCH_GROUP_BASEINFO reply is handled.
			m_app.m_GroupMgrImpl.FetchGroupInfo(m_groupID);
		}
		
		
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		//申请加入群
		m_btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApplication app = (MyApplication) getApplication();
				if (m_groupInfo != null){
					// A non-null local lookup means the group is already among the user's groups,
					// so no join request is sent.
					if (app.m_GroupMgrImpl.GetGroupInfo(m_groupInfo.m_ulGroupID) != null){
						AlertDialog.Builder builder = new AlertDialog.Builder(SearchGroupInfoActivity.this);
						builder.setMessage("您已经加入了该群");
						builder.setPositiveButton("确认", null);
						builder.create();
						builder.show();
					} else {
						// The request carries both the group ID and its creator's ID; the dialog
						// only confirms it was sent, not accepted.
						app.m_GroupMgrImpl.JoinGroup(m_groupInfo.m_ulGroupID,m_groupInfo.m_ulCreatorID);
						AlertDialog.Builder builder = new AlertDialog.Builder(SearchGroupInfoActivity.this);
						builder.setMessage("已发送请求");
						builder.setPositiveButton("确认", null);
						builder.create();
						builder.show();
					}
				} else {
					Toast.makeText(SearchGroupInfoActivity.this, "该群不存在", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
	}
	
	private void getGroupInfo(CmdPacket InCmdPacket) {
		// A new object replaces any earlier one; m_ulGroupHeader is not read from the packet, so
		// the icon uses whatever value ImsGroupInfo starts with.
		m_groupInfo = new ImsGroupInfo();
		m_groupInfo.m_ulGroupID = InCmdPacket.GetAttribUL("groupid");
		m_groupInfo.m_szGroupName = InCmdPacket.GetAttrib("groupname");
		m_groupInfo.m_ulCreatorID = InCmdPacket.GetAttribUL("groupcreator");
		m_groupInfo.m_szUserName = InCmdPacket.GetAttrib("groupusername");
		m_groupInfo.m_ulCreateTime = InCmdPacket.GetAttribUL("grouptime");
		m_groupInfo.m_ulGroupType = InCmdPacket.GetAttribUL("grouptype");
		m_groupInfo.m_szBulletin = InCmdPacket.GetAttrib("groupbulletin");
		m_groupInfo.m_szTheme = InCmdPacket.GetAttrib("grouptheme");
		m_groupInfo.m_ucGroupMode = InCmdPacket.GetAttribUC("groupmode");
		m_groupInfo.m_ulGroupFileSpace = InCmdPacket.GetAttribUL("groupfilespace");
		m_groupInfo.m_ulGroupFileUsed = InCmdPacket.GetAttribUL("groupfileused");
		ShowGroupInfo();
	}
	
	private void ShowGroupInfo() {
		m_textGroupName.setText(m_groupInfo.m_szGroupName);
		m_textCreatorName.setText(m_groupInfo.m_szUserName);
		// The creation time is in seconds, hence the multiply by 1000L in long arithmetic; the
		// pattern leaves month and day unpadded.
		m_textCreateTime.setText(new SimpleDateFormat("yyyy年M月d日",Locale.ENGLISH).format(new Date(m_groupInfo.m_ulCreateTime*1000L)));
		m_textType.setText(CMTool.getGroupType(m_groupInfo.m_ulGroupType));
		m_textTheme.setText(m_groupInfo.m_szTheme);
	    m_textBulletin.setText(m_groupInfo.m_szBulletin);
	    String imageID;
		// Pads the icon number to two digits: 5 gives "group05", 12 gives "group12".
		if (m_groupInfo.m_ulGroupHeader > 9){
		    imageID = "group" + m_groupInfo.m_ulGroupHeader;
		}else {
			imageID = "group0" + m_groupInfo.m_ulGroupHeader;
		}
		// The drawable is looked up by name in package "cn.valvolia"; a missing name makes
		// decodeResource return null and the next line throw.
		int nImageID = getResources().getIdentifier(imageID, "drawable", "cn.valvolia");
		m_bitmapSource = BitmapFactory.decodeResource(getResources(), nImageID);
		// The bitmap's own width is passed as the size for the rounded copy.
		m_bitmapDes = UserHeaderView.createRoundConerImage(m_bitmapSource, m_bitmapSource.getWidth());
		m_imageIcon.setImageBitmap(m_bitmapDes);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_app.RemovePacketNotifyListener(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			// Returning true consumes the key, so the superclass does not handle back a second
			// time.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		// Other namespaces and commands reaching this listener are ignored.
		if (szXNS.equals("XNS_GROUP")){
			if (szCmd.equals("FETCH_GROUP_BASEINFO")){
				getGroupInfo(InCmdPacket);
			}
		}
	}

}
