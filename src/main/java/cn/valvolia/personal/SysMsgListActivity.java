/*
 * Shows the signed-in user's stored notices, loaded from the local database, in a list whose first
 * row is a non-selectable header, and keeps that list in step with the database and with packets
 * pushed from the server. As a packet listener registered in onCreate and removed in onDestroy, it
 * puts each newly fetched notice at the top and can open a chat when a temporary friend is added.
 * The pop-up opened by the more button switches rows into checkbox mode, and its buttons delete
 * the checked notices or clear all of them, from both the database and m_data. Each row offers a
 * details link when the notice URL matches the news pattern, otherwise a chat with the sender, and
 * a forward link to a member picker.
 */
package cn.valvolia.personal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.DBMgr;
import cn.valvolia.app.IPacketNotify;
import cn.valvolia.app.MyApplication;
import cn.valvolia.contact.UserChatActivity;
import cn.valvolia.data.ImsSysMsgItem;
import cn.valvolia.data.ImsSysMsgMark;
import cn.valvolia.data.ImsUserInfo;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SysMsgListActivity extends BaseActivity implements IPacketNotify {
	/**
	 * Public static handle assigned the running activity when a row's forward link is tapped, just
	 * before the member picker starts.
	 */
	public static SysMsgListActivity m_instance = null;
	private static String m_szReg = "^(?:http://)?(www\\.portal\\.example/xwzx/zxDetail\\.aspx\\?id=)(\\d+)$";
	private MyAdapter m_adapter;
	private MyApplication m_app;
	private Button m_btnBack;
	private Button m_btnMore;

	private TextView m_editTitle;
	/**
	 * Notices backing the adapter; live arrivals are inserted at index 0. Long-click positions
	 * include the header, so list row n maps to index n - 1, while adapter positions map directly.
	 */
	private List<ImsSysMsgMark> m_data;
	private ListView m_listIndex;
	/**
	 * Null until the more button is first pressed; the adapter shows checkboxes only while this
	 * pop-up is showing.
	 */
	private PopupWindow m_popupWindow;
	/**
	 * Summary item held by the IM core; this screen zeroes its unread count on open and on each
	 * new notice.
	 */
	private ImsSysMsgItem m_sysMsgItem;
	private View m_viewHeader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sys_msg);

		m_app = (MyApplication) getApplication();
		m_app.AddPacketNotifyListener(this);

		m_sysMsgItem = m_app.m_IMCImpl.GetSysMsgItem();
		// Opening the list counts as reading every notice, so the unread count is reset.
		m_sysMsgItem.m_nMsgCount = 0;

		// Loaded once per creation; later deletions are applied to this list and to the database
		// as separate steps.
		m_data = DBMgr.GetSysMsgRecord(m_app.GetLocalUserID());

		m_editTitle = (TextView) findViewById(R.id.edit_text);
		m_viewHeader = this.getLayoutInflater().inflate(R.layout.activity_header_add, null);
		m_viewHeader.setBackgroundColor(this.getResources().getColor(R.color.gray_background));
		m_listIndex = (ListView) findViewById(R.id.msg_list);
		// Passing false makes the header non-selectable, but it still takes list position 0, which
		// the long-click handler offsets.
		m_listIndex.addHeaderView(m_viewHeader, null, false);
		m_adapter = new MyAdapter(this);
		m_listIndex.setAdapter(m_adapter);
		m_btnMore = (Button) findViewById(R.id.button_more);
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_editTitle.setText("通知公告");
		m_btnMore.setVisibility(View.VISIBLE);

		m_btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

			}
		});

		// Long-press offers deleting one notice or copying its title and intro to the clipboard.
		m_listIndex.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SysMsgListActivity.this);
				builder.setTitle("选择操作");
				builder.setCancelable(true);
				builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// position counts the header, so m_data index k sits at list position k +
						// 1; the database row is removed first, then the in-memory entry, then the
						// view is refreshed.
						DBMgr.DelSysMsg(((MyApplication) getApplication()).GetLocalUserID(), m_data.get(position - 1).m_imsSysMsg.m_ulMsgID);
						m_data.remove(position - 1);
						m_adapter.notifyDataSetChanged();

					}
				});
				builder.setNegativeButton("复制内容", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Joins title and intro with a full-width colon, so title A and intro B
						// give A：B, and trims surrounding whitespace before copying.
						String szContent = m_data.get(position - 1).m_imsSysMsg.m_szMsgTitle + "：" + m_data.get(position - 1).m_imsSysMsg.m_szMsgIntro;
						ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						cmb.setText(szContent.trim());
						Toast.makeText(SysMsgListActivity.this, "已复制至剪贴板", Toast.LENGTH_SHORT).show();
					}
				});

				builder.create();
				builder.show();

				return true;
			}

		});

		m_btnMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Showing the pop-up before the refresh lets getView see isShowing() as true and
				// reveal the checkboxes.
				InitPopWindow();
				m_adapter.notifyDataSetChanged();

			}
		});

	}

	@Override
	protected void onDestroy() {
		// Unregisters the listener added in onCreate so packets stop reaching this activity once
		// it is destroyed.
		super.onDestroy();
		MyApplication app = (MyApplication) getApplication();
		app.RemovePacketNotifyListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen with the same slide-out animation as the back button and consumes
		// the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Only XNS_IM packets are handled; FETCH_NEW_SYSMSG and ADD_TEMP_FRIEND are routed, and any
	 * other command is ignored.
	 */
	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();

		if (szXNS.equals("XNS_IM")) {
			if (szCmd.equals("FETCH_NEW_SYSMSG"))
				this.OnFetchNewSysMsg(InCmdPacket);
			else if (szCmd.equals("ADD_TEMP_FRIEND"))
				this.OnAddTempFriend(InCmdPacket);
		}
	}

	/**
	 * Fills a fresh mark from the packet and puts it at the top of the list; the unread count is
	 * zeroed because the user is already looking at the list. Only m_data is changed here.
	 */
	private void OnFetchNewSysMsg(CmdPacket inCmdPacket) {
		m_sysMsgItem = m_app.m_IMCImpl.GetSysMsgItem();
		m_sysMsgItem.m_nMsgCount = 0;
		ImsSysMsgMark msg = new ImsSysMsgMark();
		m_app.m_IMCImpl.PopCmdPacketToImsSysMsg(inCmdPacket, msg.m_imsSysMsg);
		m_data.add(0, msg);
		m_adapter.notifyDataSetChanged();

	}

	/**
	 * Reads the friendid attribute and opens a chat with that user if the application now has
	 * their info; a null lookup leaves the screen unchanged.
	 */
	private void OnAddTempFriend(CmdPacket InCmdPacket) {
		long ulFriendID = InCmdPacket.GetAttribUL("friendid");
		ImsUserInfo imsUserInfo = m_app.GetUserInfo(ulFriendID);
		if (imsUserInfo != null) {
			Intent intent = new Intent(this, UserChatActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("cn.ctpenghe.ImsUserInfo", imsUserInfo);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}

	/**
	 * Builds a new pop-up on each call, replacing m_popupWindow, and shows it at the bottom centre
	 * of the window; the adapter keys checkbox mode off this field.
	 */
	private void InitPopWindow() {
		View popView = LayoutInflater.from(this).inflate(R.layout.activity_news_list_del, null);

		final TextView m_btnCancle = (TextView) popView.findViewById(R.id.button_cancle);
		final TextView m_btnDelete = (TextView) popView.findViewById(R.id.button_delete);
		final TextView m_btnAllDelete = (TextView) popView.findViewById(R.id.button_all_delete);

		m_btnAllDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty list only gets a toast and no dialog.
				if (m_data.size() == 0) {
					Toast.makeText(SysMsgListActivity.this, "没有要清空的电子公告", Toast.LENGTH_LONG).show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(SysMsgListActivity.this);
					builder.setTitle("清空电子公告");
					builder.setMessage("清空全部电子公告？");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clears the database, the in-memory list and the view, closes the
							// pop-up, then resets the shared summary item so no last notice or
							// unread count remains.
							DBMgr.ClearSysMsg(((MyApplication) getApplication()).GetLocalUserID());
							m_data.clear();
							m_adapter.notifyDataSetChanged();
							m_popupWindow.dismiss();
							// 重置系统消息提示项
							m_app.m_IMCImpl.GetSysMsgItem().m_imsSysMsg = null;
							m_app.m_IMCImpl.GetSysMsgItem().m_nMsgCount = 0;

						}
					});
					builder.setNegativeButton("取消", null);
					builder.create();
					builder.show();
				}
			}
		});

		m_btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 判断是否选中电子公告
				int nNumber = 0;
				// Counts checked notices so an empty selection gets a toast instead of a dialog.
				for (int i = 0; i < m_data.size(); i++) {
					if (m_data.get(i).m_bSelected)
						nNumber++;
				}
				if (nNumber == 0) {
					Toast toast = Toast.makeText(SysMsgListActivity.this, "至少选择一条电子公告进行删除", Toast.LENGTH_SHORT);
					toast.show();
				} else {
					// 删除数据库里的电子公告及界面上的电子公告
					AlertDialog.Builder builder = new AlertDialog.Builder(SysMsgListActivity.this);
					builder.setTitle("删除电子公告");
					builder.setMessage("删除所选电子公告？");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Database rows are deleted in a first pass, while indices are still
							// stable.
							for (int i = 0; i < m_data.size(); i++) {
								if (m_data.get(i).m_bSelected)
									DBMgr.DelSysMsg(((MyApplication) getApplication()).GetLocalUserID(), m_data.get(i).m_imsSysMsg.m_ulMsgID);
							}

							// Removing shifts later entries left, so i steps back to recheck the
							// entry that moved into slot i; with selections at 1 and 2, removing 1
							// moves the old 2 to index 1, which i-- visits again.
							for (int i = 0; i < m_data.size(); i++) {
								if (m_data.get(i).m_bSelected) {
									m_data.remove(i);
									i--;
								}
							}
							m_adapter.notifyDataSetChanged();
							m_popupWindow.dismiss();

						}

					});
					builder.setNegativeButton("取消", null);
					builder.create();
					builder.show();
				}
			}
		});

		m_btnCancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaves selection mode without deleting anything.
				m_adapter.notifyDataSetChanged();
				m_popupWindow.dismiss();

			}
		});

		// Full-width, content-height pop-up with a transparent background and the AnimBottom
		// animation style.
		m_popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		m_popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		m_popupWindow.setAnimationStyle(R.style.AnimBottom);
		m_popupWindow.showAtLocation((View) findViewById(R.id.button_back), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

		m_popupWindow.update();

	}

	/**
	 * Builds rows straight from m_data by position; getItem and getItemId return null and 0
	 * instead of real values.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return m_data.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Rows are recycled: a new row is inflated and its views cached in a ViewHolder tag, and a
		 * reused row reads the holder back.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.sys_msg_list, null);
				holder.m_textTitle = (TextView) convertView.findViewById(R.id.text_title);
				holder.m_textIntro = (TextView) convertView.findViewById(R.id.text_intro);
				holder.m_textTime = (TextView) convertView.findViewById(R.id.text_time);
				holder.m_textSender = (TextView) convertView.findViewById(R.id.text_sender);
				holder.m_textForward = (TextView) convertView.findViewById(R.id.text_forward);
				holder.m_textMore = (TextView) convertView.findViewById(R.id.text_more);
				holder.m_cbDelete = (CheckBox) convertView.findViewById(R.id.cb_delete);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final int index = position;
			// The listener is replaced before setChecked below, so any change it reports is
			// written to this row's own index rather than the index the recycled row held before.
			holder.m_cbDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						m_data.get(index).m_bSelected = true;
					else
						m_data.get(index).m_bSelected = false;

				}
			});

			// Checkboxes appear only while the delete pop-up is showing and mirror m_bSelected;
			// otherwise they are unchecked and hidden.
			if (m_popupWindow != null && m_popupWindow.isShowing()) {
				holder.m_cbDelete.setVisibility(View.VISIBLE);
				holder.m_cbDelete.setChecked(m_data.get(position).m_bSelected);
			} else {
				holder.m_cbDelete.setChecked(false);
				holder.m_cbDelete.setVisibility(View.GONE);
			}

			ImsSysMsgMark msg = m_data.get(position);
			holder.m_textTitle.setText(msg.m_imsSysMsg.m_szMsgTitle);
			holder.m_textIntro.setText(msg.m_imsSysMsg.m_szMsgIntro);
			holder.m_textTime.setText(CMTool.getFormatedTime(msg.m_imsSysMsg.m_ulMsgTime));
			holder.m_textSender.setText("来源：" + msg.m_imsSysMsg.m_szSendUser);
			holder.m_textMore.setVisibility(View.VISIBLE);
			
			// A URL matching the news pattern gets a details link; any other URL gets the forward
			// link plus a chat link, which is hidden when the local user sent the notice.
			Pattern p = Pattern.compile(m_szReg);
			Matcher m = p.matcher(msg.m_imsSysMsg.m_szMsgURL);
			if (m.matches()) {
				holder.m_textMore.setText("  查看详情  ");
			} else {
				holder.m_textForward.setVisibility(View.VISIBLE);
				if (msg.m_imsSysMsg.m_ulSendUserID != m_app.GetLocalUserID()) {
					holder.m_textMore.setText("  点击聊天  ");
				} else {
					holder.m_textMore.setVisibility(View.GONE);
				}
			}

			holder.m_textForward.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Publishes this activity through the static field before the member picker
					// opens.
					m_instance = SysMsgListActivity.this;
					Intent intent = new Intent(SysMsgListActivity.this, SelectMemberActivity.class);
					ImsSysMsgMark msg = m_data.get(index);
					String szUrl = msg.m_imsSysMsg.m_szMsgURL;

					// 判断Url是否合法（转发的有效性）
					Pattern p = Pattern.compile(m_szReg);
					Matcher m = p.matcher(szUrl);
					// A news URL is passed only when it matches; title and intro are always sent.
					if (m.matches()) {
						intent.putExtra("url", szUrl);
					}
					intent.putExtra("msgtitle", m_data.get(index).m_imsSysMsg.m_szMsgTitle);
					intent.putExtra("msgintro", m_data.get(index).m_imsSysMsg.m_szMsgIntro);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			});

			holder.m_textMore.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ImsSysMsgMark msg = m_data.get(index);
					// 判断Url是否为系统新闻链接
					Pattern p = Pattern.compile(m_szReg);
					Matcher m = p.matcher(msg.m_imsSysMsg.m_szMsgURL);
					if (m.matches()) {
						// 系统新闻
						long ulWebNewsID;
						// Group 2 holds only digits; an id beyond the long range would make
						// parseLong throw.
						ulWebNewsID = Long.parseLong(m.group(2));

						Intent intent = new Intent(SysMsgListActivity.this, NewsSysmsgViewActivity.class);
						intent.putExtra("web_newsid", ulWebNewsID);
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

					} else {
						// A notice sent by the local user gets a toast instead of a chat.
						if (msg.m_imsSysMsg.m_ulSendUserID == m_app.GetLocalUserID()) {
							Toast.makeText(SysMsgListActivity.this, "不能与自己聊天", Toast.LENGTH_SHORT).show();
						} else {
							ImsUserInfo imsUserInfo = m_app.GetUserInfo(msg.m_imsSysMsg.m_ulSendUserID);
							if (imsUserInfo != null) {
								Intent intent = new Intent(SysMsgListActivity.this, UserChatActivity.class);
								Bundle bundle = new Bundle();
								bundle.putParcelable("cn.ctpenghe.ImsUserInfo", imsUserInfo);
								intent.putExtras(bundle);
								startActivity(intent);
								overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
							} else {
								// Unknown sender: asks the IM core to add a temporary friend;
								// OnAddTempFriend opens the chat if an ADD_TEMP_FRIEND packet then
								// arrives with known user info.
								m_app.m_IMCImpl.AddTempFriend(msg.m_imsSysMsg.m_ulSendUserID);
							}
						}

					}

				}
			});

			return convertView;
		}

		/**
		 * Caches a row's views in its tag so recycled rows skip findViewById.
		 */
		public final class ViewHolder {
			public TextView m_textTitle;
			public TextView m_textIntro;
			public TextView m_textTime;
			public TextView m_textSender;
			public TextView m_textForward;
			public TextView m_textMore;
			public CheckBox m_cbDelete;
		}
	}

}
