/*
 * Shows the local user's sent group notices, loaded through DBMgr.GetSendMsgRecord, in a list with
 * a non-selectable header row. Each notice can be deleted, copied, forwarded or resent. The m_data
 * list is the one store all parts share: MyAdapter reads it by index, and the long-press, delete
 * and clear handlers change the database first, then the list, and then call notifyDataSetChanged.
 * Pressing the more button opens a bottom popup, and while it shows, getView displays a delete
 * checkbox on every row. onResume reloads the list from the database each time the activity
 * returns to the foreground.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.DBMgr;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsSysMsgMark;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendMsgListActivity extends BaseActivity {
	/**
	 * Records in display order, shared by the adapter and every handler. onResume replaces it with
	 * a fresh query result, and handlers read it at click time, so they see the current list.
	 */
	private List<ImsSysMsgMark> m_data;
	private MyAdapter m_adapter;

	private TextView m_editTitle;
	private Button m_btnMore;
	private Button m_btnCreate;
	private Button m_btnBack;
	private ListView m_listIndex;
	private View m_viewHeader;

	private MyApplication m_app;
	/**
	 * Created anew on each press of the more button and null until then. getView reads its showing
	 * state to decide whether rows show checkboxes.
	 */
	private PopupWindow m_popupWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_msg_list);
		m_app = (MyApplication) getApplication();
		// Loaded before the adapter is created, because getCount dereferences this list.
		m_data = DBMgr.GetSendMsgRecord(m_app.GetLocalUserID());

		m_editTitle = (TextView) findViewById(R.id.edit_text);
		m_btnMore = (Button) findViewById(R.id.button_more);
		m_btnCreate = (Button) findViewById(R.id.button_create);
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_listIndex = (ListView) findViewById(R.id.msg_list);

		m_editTitle.setText("群发通知");
		m_btnMore.setVisibility(View.VISIBLE);
		m_viewHeader = getLayoutInflater().inflate(
				R.layout.activity_header_add, null);
		m_viewHeader.setBackgroundColor(getResources().getColor(
				R.color.gray_background));
		// With isSelectable false the header cannot be clicked, but it still takes list position
		// 0, which shifts every data row by one in the item callbacks below.
		m_listIndex.addHeaderView(m_viewHeader, null, false);

		m_adapter = new MyAdapter(this);
		m_listIndex.setAdapter(m_adapter);

		m_btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});
		m_btnCreate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SendMsgListActivity.this,
						SelectMemberActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

		m_listIndex
				.setOnItemLongClickListener(new OnItemLongClickListener() {
					// The position counts the header, so the record is m_data.get(position - 1);
					// for the first notice, position 1 maps to index 0.
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								SendMsgListActivity.this);
						builder.setTitle("选择操作");
						builder.setCancelable(true);
						builder.setPositiveButton("删除",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// Removes the record from the database first and then from
										// the in-memory list so the two stay in step; the adapter
										// is then told to redraw.
										DBMgr.DelSendMsg(
												((MyApplication) getApplication())
														.GetLocalUserID(),
												m_data.get(position - 1)
														.m_imsSysMsg.m_ulMsgID);
										m_data.remove(position - 1);
										m_adapter.notifyDataSetChanged();
									}
								});
						builder.setNegativeButton("复制内容",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// The copied text is the title and intro joined by a
										// full-width colon, with outer whitespace trimmed before
										// it goes to the clipboard.
										String szContent = m_data
												.get(position - 1)
												.m_imsSysMsg.m_szMsgTitle
												+ "："
												+ m_data.get(position - 1)
														.m_imsSysMsg.m_szMsgIntro;

										@SuppressWarnings("deprecation")
										ClipboardManager cmb = (ClipboardManager) SendMsgListActivity.this
												.getSystemService(CLIPBOARD_SERVICE);
										cmb.setText(szContent.trim());
										Toast.makeText(SendMsgListActivity.this,
												"已复制至剪贴板", Toast.LENGTH_SHORT)
												.show();
									}
								});
						builder.create();
						builder.show();
						// Returning true consumes the long press, so no ordinary click follows it.
						return true;
					}
				});
		m_btnMore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The popup must already be showing before this rebind, so that getView sees
				// isShowing as true and makes the checkboxes visible.
				InitPopWindow();
				m_adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onResume() {
		if (m_data != null) {
			m_data.clear();
			// The old list is emptied and the field then points to a new query result; the adapter
			// reads m_data through the field, so the notify below shows the new list.
			m_data = DBMgr.GetSendMsgRecord(m_app.GetLocalUserID());
		}
		m_adapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean f = false;
		// The back key leaves with the same slide animation as the on-screen back button and
		// returns true, so the default back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			f = true;
		} else {
			f = super.onKeyDown(keyCode, event);
		}
		return f;
	}

	/**
	 * Builds the bottom action sheet with cancel, delete-selected and clear-all actions. Cancel,
	 * and the confirmed delete or clear, end by dismissing it, so the checkboxes hide on the next
	 * redraw.
	 */
	private void InitPopWindow() {
		View popView = LayoutInflater.from(SendMsgListActivity.this).inflate(
				R.layout.activity_news_list_del, null);
		TextView m_btnCancle = (TextView) popView
				.findViewById(R.id.button_cancle);
		TextView m_btnDelete = (TextView) popView
				.findViewById(R.id.button_delete);
		TextView m_btnAllDelete = (TextView) popView
				.findViewById(R.id.button_all_delete);

		m_btnAllDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (m_data.size() == 0)
					Toast.makeText(SendMsgListActivity.this, "没有要清空的通知",
							Toast.LENGTH_LONG).show();
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							SendMsgListActivity.this);
					builder.setTitle("清空通知");
					builder.setMessage("清空全部通知？");
					builder.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Clears every sent record of the local user in the database,
									// then empties the list to match.
									DBMgr.ClearSendMsg(((MyApplication) getApplication())
											.GetLocalUserID());
									m_data.clear();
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
		m_btnDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Counts checked rows first, so an empty selection gets a toast instead of a
				// confirmation dialog.
				int nNumber = 0;
				for (int i = 0; i < m_data.size(); ++i) {
					if (m_data.get(i).m_bSelected)
						nNumber++;
				}
				if (nNumber == 0) {
					Toast toast = Toast.makeText(SendMsgListActivity.this,
							"至少选择一条通知信息进行删除", Toast.LENGTH_SHORT);
					toast.show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							SendMsgListActivity.this);
					builder.setTitle("删除通知");
					builder.setMessage("删除所选通知？");
					builder.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// All database deletes run over the whole list before any
									// removal, so indexes stay valid while record IDs are read.
									for (int i = 0; i < m_data.size(); ++i) {
										if (m_data.get(i).m_bSelected)
											DBMgr.DelSendMsg(
													((MyApplication) getApplication())
															.GetLocalUserID(),
													m_data.get(i)
															.m_imsSysMsg.m_ulMsgID);
									}
									for (int i = 0; i < m_data.size(); ++i) {
										if (m_data.get(i).m_bSelected) {
											// Stepping i back after a removal makes the loop test
											// the element that shifted into slot i. With
											// selections at indexes 1 and 2, removing index 1
											// moves the second one to 1, and i-- lets the next
											// pass check it.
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
		m_btnCancle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				m_adapter.notifyDataSetChanged();
				m_popupWindow.dismiss();
			}
		});

		m_popupWindow = new PopupWindow(popView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// Gives the popup window a transparent background drawable.
		m_popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		m_popupWindow.setAnimationStyle(R.style.AnimBottom);
		// The back button only supplies a window token; the sheet is placed at the bottom centre
		// of that window.
		m_popupWindow.showAtLocation((View) findViewById(R.id.button_back),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		m_popupWindow.update();
	}

	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		/**
		 * Positions here exclude the header, because ListView wraps this adapter once a header is
		 * added, so each position indexes m_data directly.
		 */
		public int getCount() {
			return m_data.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final int index = position;
			ViewHolder holder = null;
			// Inflates a row and looks up its child views once; recycled rows get them back from
			// the tag instead of calling findViewById again.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.send_msg_list, null);
				holder.m_textReceiverCount = (TextView) convertView
						.findViewById(R.id.text_receiver_count);
				holder.m_textReceiver = (TextView) convertView
						.findViewById(R.id.text_receiver);
				holder.m_textTitle = (TextView) convertView
						.findViewById(R.id.text_title);
				holder.m_textIntro = (TextView) convertView
						.findViewById(R.id.text_intro);
				holder.m_textTime = (TextView) convertView
						.findViewById(R.id.text_time);
				holder.m_textSender = (TextView) convertView
						.findViewById(R.id.text_sender);
				holder.m_textForward = (TextView) convertView
						.findViewById(R.id.text_forward);
				holder.m_textAgain = (TextView) convertView
						.findViewById(R.id.text_again);
				holder.m_cbDelete = (CheckBox) convertView
						.findViewById(R.id.cb_delete);

				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			// The listener is replaced before setChecked runs below, so the programmatic change
			// updates this row's record, not the one the recycled view showed before. Outside
			// selection mode, setChecked(false) on a box that was checked therefore also clears
			// m_bSelected for the rebound row.
			holder.m_cbDelete.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked)
						m_data.get(index).m_bSelected = true;
					else
						m_data.get(index).m_bSelected = false;
				}
			});
			if (m_popupWindow == null || !m_popupWindow.isShowing()) {
				holder.m_cbDelete.setChecked(false);
				holder.m_cbDelete.setVisibility(View.GONE);
			} else {
				holder.m_cbDelete.setVisibility(View.VISIBLE);
				// In selection mode the box shows the stored flag, so selections survive scrolling
				// and view recycling.
				holder.m_cbDelete.setChecked(m_data.get(index).m_bSelected);
			}

			ImsSysMsgMark msg = m_data.get(index);

			holder.m_textTitle.setText(msg.m_imsSysMsg.m_szMsgTitle);
			holder.m_textIntro.setText(msg.m_imsSysMsg.m_szMsgIntro);
			holder.m_textTime.setText(CMTool.getFormatedTime(msg.m_imsSysMsg.m_ulMsgTime));
			
		    try {
		    	String szMemberName  = "";
		    	// m_szMsgURL holds a JSON array of receiver objects, each with a "username". For
		    	// two receivers the count line reads "2位收件人：" and the names are joined with ", ".
		    	JSONArray jsonArray = new JSONArray(msg.m_imsSysMsg.m_szMsgURL);
		    	for(int i = 0; i<jsonArray.length();++i){
		    		JSONObject jsonObject = jsonArray.getJSONObject(i);
		    		szMemberName = szMemberName + jsonObject.getString("username") + ", ";
		    	}
		    	// Cuts the trailing ", " after the last name. With an empty array the string has
		    	// no comma and is left empty.
		    	if (szMemberName.lastIndexOf(",") >= 0)
		    		szMemberName = szMemberName.substring(0, szMemberName.lastIndexOf(","));
				
				holder.m_textReceiverCount.setText(jsonArray.length() + "位收件人：");
				holder.m_textReceiver.setText(szMemberName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		    
			// Opens member selection with this notice's title and intro. They are read from m_data
			// at click time, using the row index captured when the view was bound.
			holder.m_textForward.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(SendMsgListActivity.this,
							SelectMemberActivity.class);
					intent.putExtra("msgtitle",
							m_data.get(index).m_imsSysMsg.m_szMsgTitle);
					intent.putExtra("msgintro",
							m_data.get(index).m_imsSysMsg.m_szMsgIntro);

					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				}
			});
			holder.m_textAgain.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(SendMsgListActivity.this,
							SendNoticeActivity.class);
					// Passes the stored receiver JSON string unchanged under the key "member".
					intent.putExtra("member",
							m_data.get(index).m_imsSysMsg.m_szMsgURL);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				}
			});

			return convertView;
		}

		/**
		 * Child views of one row, stored as the row view's tag so getView can refill a recycled
		 * row without searching its layout again.
		 */
		public final class ViewHolder {
			public TextView m_textReceiverCount;
			public TextView m_textReceiver;
			public TextView m_textTitle;
			public TextView m_textIntro;
			public TextView m_textTime;
			public TextView m_textSender;
			public TextView m_textForward;
			public TextView m_textAgain;
			public CheckBox m_cbDelete;
		}
	}
}
