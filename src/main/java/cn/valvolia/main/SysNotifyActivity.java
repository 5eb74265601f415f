/*
 * Shows the user's pending system notifications (friend and group requests) as a list with per-row
 * action buttons. It also listens for application packets so the list redraws when bulletin data
 * arrives. The adapter takes its rows from the list returned by
 * m_application.m_IMCImpl.GetSysNotifyList() when it is built. Each button click passes the row's
 * ImsSysNotify to the friend or group manager and then calls updateUI. updateUI closes the screen
 * once the list is empty and otherwise redraws it. Listener registration in onCreate is undone in
 * onDestroy.
 */
package cn.valvolia.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IPacketNotify;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsSysNotify;

import java.util.List;

public class SysNotifyActivity extends BaseActivity implements IPacketNotify
{	
	private MyApplication	  m_application = null;
	private ListView  m_listSysNotify = null;
	private Button 	  m_btnBack;
	private TextView  m_editTitle;
	private View m_viewHeader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sys_notify);
		m_listSysNotify = (ListView)findViewById(R.id.list_sys_notify);
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_editTitle =(TextView) findViewById(R.id.edit_text);
		// The header is inflated with a null parent, so it gets no layout params from a container;
		// it only serves as a gray strip above the rows.
		m_viewHeader = getLayoutInflater().inflate(R.layout.activity_header_add,null);
		m_viewHeader.setBackgroundColor(getResources().getColor(R.color.gray_background));
		m_editTitle.setText("验证消息");
		m_application = (MyApplication)getApplication();
		// This registration is undone in onDestroy; the two calls must stay paired so callbacks
		// stop once the screen is gone.
		m_application.AddPacketNotifyListener(this);
		// Passing false makes the header non-selectable. It is added before setAdapter, which
		// older ListView versions require.
		m_listSysNotify.addHeaderView(m_viewHeader,null,false);
		m_adapter = new SysNotifyAdapter(this);
		m_listSysNotify.setAdapter(m_adapter);
		
		m_btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rows are redrawn from the adapter's list each time the screen comes back to the
		// foreground.
		m_adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication application = (MyApplication)getApplication();
		application.RemovePacketNotifyListener(this);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean Result;
		// The hardware back key behaves like the on-screen back button, including the reverse
		// slide animation; returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			Result = true;
		} else {
			Result = super.onKeyDown(keyCode, event);
		}
		return Result;
	}
	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
	{
        String szXNS = InCmdPacket.GetXns();
        String szCmd = InCmdPacket.GetCmd();
        // Two packet kinds trigger a redraw: a FETCH_BULLETIN reply in XNS_IM and a BULLETIN_ITEM
        // in XNS_GROUP. Every other packet is ignored.
        if (szXNS.equals("XNS_IM") && szCmd.equals("FETCH_BULLETIN"))
        	OnFetchBulletin();
        else if (szXNS.equals("XNS_GROUP") && szCmd.equals("BULLETIN_ITEM"))
        	OnFetchBulletin();
	}

	private void OnFetchBulletin()
	{
		// Invalidated, rather than changed, tells the list that its current data is no longer
		// valid, so visible rows are rebuilt.
		m_adapter.notifyDataSetInvalidated();
	}
	private SysNotifyAdapter m_adapter;
	
	/**
	 * Positions here count only notifications; the non-selectable header is handled by ListView
	 * and is not part of this adapter's data.
	 */
	private class SysNotifyAdapter extends BaseAdapter
	{
		private LayoutInflater m_Inflater;
		private List<ImsSysNotify> m_listNotify;
		public SysNotifyAdapter(Activity context)
		{
			m_Inflater = LayoutInflater.from(context);
			// This reads m_application, so the adapter must be built after onCreate assigns that
			// field, as it is above.
			m_listNotify = m_application.m_IMCImpl.GetSysNotifyList();
		}
		
		/**
		 * Called after every accept, reject or confirm click. If the list has become empty the
		 * screen closes with the back animation; otherwise the rows are redrawn.
		 */
		private void updateUI() {
			if (m_listNotify.size() == 0) {
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			} else {
				this.notifyDataSetChanged();
			}
		}
		
		@Override
		public int getCount() {
			return m_listNotify.size();
		}
		@Override
		public Object getItem(int position) {
			return m_listNotify.get(position);
		}
		@Override
		public long getItemId(int position) {
			// The row position doubles as its id; no stable ids are kept.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row inflates its layout and caches its six views in a tagged holder. A
			// recycled row just reads that holder back.
			if (convertView == null) {
				convertView = m_Inflater.inflate(R.layout.sys_notify_list, null);
				holder = new ViewHolder();
				holder.m_textType = (TextView) convertView.findViewById(R.id.text_notify_type);
				holder.m_textTime = (TextView) convertView.findViewById(R.id.text_time);
				holder.m_textMain = (TextView) convertView.findViewById(R.id.text_notify_main);
				holder.m_textMsg = (TextView) convertView.findViewById(R.id.text_notify_msg);
				holder.m_btnPosi = (Button) convertView.findViewById(R.id.btn_positive);
				holder.m_btnNega = (Button) convertView.findViewById(R.id.btn_negative);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Declared final so the click listeners created below act on this row's notification,
			// not on whatever the recycled view showed before.
			final ImsSysNotify imsSysNotify = m_listNotify.get(position);
			holder.m_textTime.setText(CMTool.getFormatedTime(imsSysNotify.m_ulTime));
			holder.m_textMain.setText(imsSysNotify.m_szNotifyText);
			// An empty message hides the message line. Both visibilities are set because a
			// recycled row may carry the other state.
			if (imsSysNotify.m_szMsg.equals("")) {
				holder.m_textMsg.setVisibility(View.GONE);
			} else {
				holder.m_textMsg.setVisibility(View.VISIBLE);
				holder.m_textMsg.setText(imsSysNotify.m_szMsg);
			}
			
			// Types 1, 4 and 5 show accept and reject; types 2, 3, 6 and 7 show only a confirm
			// button. Listeners are reassigned on every bind so a recycled row acts on its current
			// notification.
			if(imsSysNotify.m_usType == 1) { // 好友请求需要我同意
				holder.m_textType.setText("好友请求");
				holder.m_btnPosi.setVisibility(View.VISIBLE);
				holder.m_btnNega.setVisibility(View.VISIBLE);
				holder.m_btnPosi.setText("接受");
				holder.m_btnNega.setText("拒绝");
				holder.m_btnPosi.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Friend decisions go through m_IMCImpl, while the type 4 and 5 group
						// decisions go through m_GroupMgrImpl.
						m_application.m_IMCImpl.AcceptFriend(imsSysNotify);
						updateUI();
					}
				});
				holder.m_btnNega.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						m_application.m_IMCImpl.RejectFriend(imsSysNotify);
						updateUI();
					}
				});
			} else if(imsSysNotify.m_usType == 2 || imsSysNotify.m_usType == 3) { // 好友通知，仅需确认
				holder.m_textType.setText("好友请求");
				// The positive button is hidden, and the negative button is relabeled to act as
				// the single confirm action.
				holder.m_btnPosi.setVisibility(View.GONE);
				holder.m_btnNega.setVisibility(View.VISIBLE);
				holder.m_btnNega.setText("确认");
				holder.m_btnNega.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						m_application.m_IMCImpl.ConfirmSysNotify(imsSysNotify);
						updateUI();
					}
				});
			} else if(imsSysNotify.m_usType == 6 || imsSysNotify.m_usType == 7) { // 群组信息确认用的
				holder.m_textType.setText("群组请求");
				// Same confirm-only layout as types 2 and 3, also handled by ConfirmSysNotify, but
				// labeled as a group request.
				holder.m_btnPosi.setVisibility(View.GONE);
				holder.m_btnNega.setVisibility(View.VISIBLE);
				holder.m_btnNega.setText("确认");
				holder.m_btnNega.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						m_application.m_IMCImpl.ConfirmSysNotify(imsSysNotify);
						updateUI();
					}
				});
			} else if (imsSysNotify.m_usType == 4) { // 群申请通知群主
				holder.m_textType.setText("群组请求");
				holder.m_btnPosi.setVisibility(View.VISIBLE);
				holder.m_btnNega.setVisibility(View.VISIBLE);
				holder.m_btnPosi.setText("接受");
				holder.m_btnNega.setText("拒绝");
				holder.m_btnPosi.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Type 4 is an application to join a group, and the decision is sent
						// through the group manager.
						m_application.m_GroupMgrImpl.AcceptJoinGroup(imsSysNotify);
						updateUI();
					}
				});
				holder.m_btnNega.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						m_application.m_GroupMgrImpl.RejectJoinGroup(imsSysNotify);
						updateUI();
					}
				});
			} else if (imsSysNotify.m_usType == 5) { // 群邀请通知接受人
				holder.m_textType.setText("群组请求");
				holder.m_btnPosi.setVisibility(View.VISIBLE);
				holder.m_btnNega.setVisibility(View.VISIBLE);
				holder.m_btnPosi.setText("接受");
				holder.m_btnNega.setText("拒绝");
				holder.m_btnPosi.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Type 5 is an invitation to this user, accepted or rejected through the
						// group manager's invite calls.
						m_application.m_GroupMgrImpl.AcceptInviteGroup(imsSysNotify);
						updateUI();
					}
				});
				holder.m_btnNega.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						m_application.m_GroupMgrImpl.RejectInviteGroup(imsSysNotify);
						updateUI();
					}
				});
			}
			
			return convertView;
		}
		
		/**
		 * Holds the row's views so getView avoids repeated findViewById lookups on recycled rows.
		 */
		private final class ViewHolder {
			public TextView m_textType;
			public TextView m_textTime;
			public TextView m_textMain;
			public TextView m_textMsg;
			public Button m_btnPosi;
			public Button m_btnNega;
		}
	}
}
