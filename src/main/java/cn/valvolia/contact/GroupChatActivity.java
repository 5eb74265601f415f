/*
 * Runs one group chat screen. It shows the group's messages in a list, sends text, picture and
 * voice messages, and reacts to group packets that the application pushes through
 * OnC2SReceivedPacket. On open it reads up to m_nRowCount rows from the local database; if there
 * are none, it pages older messages from the server as the user scrolls to the top. Server rows
 * arrive one packet each and are put at the top until an end packet reports the total. Any message
 * with pictures goes through ProcessBmpMessage, so one stored message can show as several list
 * items that share its row id and UID. m_listMessage is the single list that the adapter, scroll
 * logic, popup and packet handlers all read and change, and m_nStartRow is the shared paging
 * offset.
 */
package cn.valvolia.contact;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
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
import cn.valvolia.app.VoiceRecorder;
import cn.valvolia.app.VoiceRecorder.RecorderCallBack;
import cn.valvolia.data.ImsGroupInfo;
import cn.valvolia.data.ImsGroupMemberItem;
import cn.valvolia.data.ImsGroupMessage;
import cn.valvolia.data.ImsMessageItem;
import cn.valvolia.data.ImsUserInfo;
import cn.valvolia.view.ActionSheetDialog;
import cn.valvolia.view.ActionSheetDialog.OnSheetItemClickListener;
import cn.valvolia.view.ActionSheetDialog.SheetItemColor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupChatActivity extends BaseActivity implements IPacketNotify{
	/**
	 * Request code for the gallery pick. onActivityResult uses it to tell this result apart from
	 * request code 10, which is used for the group info screen.
	 */
	private final static int RESULT_LOAD_IMAGE = 0x1234;
	
	private MyApplication	m_application;
	private ImsUserInfo		m_localUserInfo;
	private ImsGroupInfo	m_grouInfo;
	private ImsGroupMemberItem 	m_memberItem;
	/**
	 * Group id from the launching intent's "groupid" extra, or 0 if the extra is absent. The
	 * packet handlers compare incoming group ids against it.
	 */
	private long			m_ulGroupID;
	/**
	 * Items in display order, oldest at index 0. Pictures split out of a message each take their
	 * own item.
	 */
	private List<ImsGroupMessage> m_listMessage; 
	/**
	 * Row offset of the next server history page. FetchHistoryWord advances it by m_nRowCount
	 * after each request, and a delete lowers it by one. FetchChatLog reads from it but never
	 * changes it.
	 */
	private int 			m_nStartRow;
	/**
	 * Page size for both local and server history, set to 10 in onCreate.
	 */
	private int 			m_nRowCount;
	/**
	 * Total reported by the last FETCH_HISTORYWORD_END packet. It stays 0 until a server page
	 * completes, and the scroll listener relies on that to recognise local-only history.
	 */
	private long 			m_nMessageTotal;
	/**
	 * Rows returned by the last local database read. It is set to 0 when the screen switches to
	 * server history.
	 */
	private int				m_nLocalHistoryCount;
	
	private ListView		m_listViewChat;
	private Button			m_btnBack;
	private Button			m_btnUser;
	private Button			m_btnSend;
	private Button			m_btnRecord;
	private ImageView		m_imageChatMore;
	private ImageView		m_imageVoice;
	private TextView		m_textUserName;
	private EditText		m_editMessage;
	private MyChatAdapter	m_adapter;
	private LinearLayout	m_layoutMore;
	private RelativeLayout  m_layoutWord;
	private LinearLayout	m_layoutChatMoreMain;
	private GridView		m_gridEmotions;
	private MyEmotionAdapter m_adapterEmotions;
	/**
	 * True while the text input row is shown, false while the hold-to-talk button replaces it. The
	 * voice icon toggles it.
	 */
	private boolean			m_bIsWordInput = true;
	
	/**弹出的气泡窗口中的两个文本框**/
	private TextView        m_textCopy;
	private TextView        m_textDelete;
	private LinearLayout    m_layoutDivider;
	/**选中条目中的文本框**/
	private TextView        m_popTextView;
	/**弹出popupwinodw对象**/
	private PopupWindow     m_PopupWindow;

	/**被选中文本消息在listview中的item位置**/
	private int				m_nItem;	
	private VoiceRecorder	m_voiceRecorder;	
	private MediaPlayer 	m_mediaPlayer;
	/**
	 * Emotion sprite strip. Both the emotion grid and m_imgGetter cut square icons out of it, so
	 * it must be decoded before either runs.
	 */
	private static Bitmap   m_bitmap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_chat);
		
		// Decoded on every creation, before any list row can ask m_imgGetter for an emotion.
		m_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.emotion);
		
		m_btnBack =(Button)findViewById(R.id.button_back);
		m_btnUser =(Button)findViewById(R.id.button_user);
		m_textUserName = (TextView) findViewById(R.id.text_username);
		m_listViewChat = (ListView) findViewById(R.id.list_chat);
		m_editMessage = (EditText)findViewById(R.id.edit_message);
		m_btnSend = (Button)findViewById(R.id.button_send);
		m_imageChatMore = (ImageView)findViewById(R.id.image_emotions);
		m_imageVoice = (ImageView)findViewById(R.id.image_voice);
		m_layoutWord = (RelativeLayout)findViewById(R.id.layout_word);
		m_btnRecord = (Button)findViewById(R.id.btn_record);
		m_layoutMore = (LinearLayout)findViewById(R.id.layout_more);
		m_layoutMore.setVisibility(View.GONE);
		m_gridEmotions = (GridView) findViewById(R.id.grid_emotions);
		
		m_application = (MyApplication) getApplication();
		// Registering makes this activity receive OnC2SReceivedPacket calls. onDestroy removes it
		// again, so the two calls must stay paired.
		m_application.AddPacketNotifyListener(this);
		
		m_localUserInfo = m_application.GetLocalUserInfo();
		m_ulGroupID = getIntent().getLongExtra("groupid", 0);
		m_grouInfo = m_application.GetGroupInfo(m_ulGroupID);
		// The local user's member record supplies the sender name used by every outgoing message.
		m_memberItem = m_application.GetGroupMemberItem(m_ulGroupID, m_application.GetLocalUserID());
		m_nStartRow = 0;
		m_nRowCount = 10;
		
		
		// If any lookup fails, only a toast appears. The list, adapter, input listeners and popup
		// are never set up, but the back button below still is; OnMessage checks m_adapter for
		// null because of this case.
		if (m_grouInfo == null || m_localUserInfo == null || m_memberItem == null)
		{
			Toast toast = Toast.makeText(this,"获取群信息失败", Toast.LENGTH_SHORT);
			toast.show();		
		}else{
			m_listMessage = new ArrayList<ImsGroupMessage>();
			m_adapter = new MyChatAdapter();
			m_listViewChat.setAdapter(m_adapter);	
			
			// Local history comes first. FetchChatLog prepends what it reads and returns the row
			// count; for example, 7 rows return 7 and the list scrolls to its last item.
			m_nLocalHistoryCount = FetchChatLog(m_nRowCount);	
		
			if (m_nLocalHistoryCount == 0)
			{
				// With no local rows, the first server page (rows 0 to 9) is requested and
				// m_nStartRow moves to 10. The rows themselves arrive later as packets.
				FetchHistoryWord();
			}else{
				m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
			}
			
			m_textUserName.setText(m_grouInfo.m_szGroupName);	
			m_listViewChat.setSelected(true);
			
			m_listViewChat.setOnScrollListener(new OnScrollListener() {				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == OnScrollListener.SCROLL_STATE_IDLE)
					{
						int position = m_listViewChat.getFirstVisiblePosition();
						
						// More history loads only when scrolling stops with the very first item at
						// the top.
						if (position == 0)
						{
							// A total of 0 means no server page has finished yet. In that case a
							// short local history of 1 to 10 rows is dropped and server history is
							// loaded from m_nStartRow in its place.
							if (m_nMessageTotal == 0 && m_nLocalHistoryCount <= 10 && m_nLocalHistoryCount > 0)
							{
								m_nLocalHistoryCount = 0;
								m_listMessage.clear();    
								m_adapter.notifyDataSetChanged(); 
								FetchHistoryWord();
							}else{
								// Paging continues while the offset is within the total. With a
								// total of 25, requests go out at offsets 10 and 20; at 30 they
								// stop.
								if (m_nStartRow <= m_nMessageTotal)
								{
									FetchHistoryWord();
								}
							}
						}
					}		
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					
				}
			});
			
			m_btnSend.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) { 
					// An empty input box sends nothing.
					if (m_editMessage.getText().length() != 0)
					{
						ImsGroupMessage message = new ImsGroupMessage();
						message.m_ulGroupID = m_grouInfo.m_ulGroupID;
						message.m_ulFromUserID = m_localUserInfo.m_ulUserID;
						// The sender name prefers the group member name and falls back to the
						// user's nickname. SendBmpMessage and MyRecorderCallBack repeat this rule.
						if (m_memberItem.m_szMemberName != null && !m_memberItem.m_szMemberName.equals(""))
						{
							message.m_szFromUserName = m_memberItem.m_szMemberName;
						}else{
							message.m_szFromUserName = m_localUserInfo.m_szNickName;
						}
						
						message.m_szLinkName = m_localUserInfo.m_szUserName;
						message.m_ulTime = CMTool.getUnixTime();
						// The typed text passes through CMTool.ChinaToEmotionReplace before
						// sending; getView applies CMTool.EmotionToChianReplace when displaying.
						message.m_szMessage = CMTool.ChinaToEmotionReplace(m_editMessage.getText().toString());
						message.m_ulFontSize = 9;
						message.m_ulFontColor = 0;
						message.m_ulFontFlag = 0;
						message.m_szFontFace = "宋体";
						
						SendMessage(message);
					}	
					
				}
			});
			
			m_btnUser.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(GroupChatActivity.this,GroupInfoActivity.class);
					intent.putExtra("groupid", m_grouInfo.m_ulGroupID);	
					// Uses request code 10. onActivityResult reloads history when this screen
					// returns result code 100.
					startActivityForResult(intent, 10);		
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}		
			});
			
			m_imageVoice.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {					
					m_layoutMore.setVisibility(View.GONE);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(m_editMessage.getWindowToken(), 0);
					
					// Switching modes swaps the text row for the record button and changes the
					// icon to show the other mode.
					if (m_bIsWordInput)
					{
						m_bIsWordInput = false;
						m_imageVoice.setImageResource(R.drawable.selector_chat_keyboard);
						m_layoutWord.setVisibility(View.GONE);
						m_btnRecord.setVisibility(View.VISIBLE);

					}else{
						m_bIsWordInput = true;
						m_imageVoice.setImageResource(R.drawable.selector_chat_voice);
						m_layoutWord.setVisibility(View.VISIBLE);
						m_btnRecord.setVisibility(View.GONE);

					}						
				}
			});
			
			m_imageChatMore.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {		
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(m_editMessage.getWindowToken(), 0);
					// The more-panel is inflated and wired on the first click, then reused on
					// later clicks.
					if (m_layoutChatMoreMain == null)
					{
						m_layoutChatMoreMain = (LinearLayout)LayoutInflater.from(GroupChatActivity.this).inflate(R.layout.layout_chat_more, null);
						
						LinearLayout m_layoutChatMoreEmotion = (LinearLayout)m_layoutChatMoreMain.findViewById(R.id.layout_chat_emotion);
						LinearLayout m_layoutChatMorePic = (LinearLayout)m_layoutChatMoreMain.findViewById(R.id.layout_chat_pic);
						
						
						m_layoutChatMoreEmotion.setOnClickListener(new OnClickListener() {							
							@Override
							public void onClick(View v) {								
								// m_gridEmotions was already looked up in onCreate, so this
								// inflate runs only if that lookup found no view.
								if (m_gridEmotions == null)
								{
									m_gridEmotions = (GridView)LayoutInflater.from(GroupChatActivity.this).inflate(R.layout.gridview_chat_emotions, null);
									ViewGroup.LayoutParams lP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, CMTool.dip2px(GroupChatActivity.this, 150));
									lP.height = CMTool.dip2px(GroupChatActivity.this, 150);
									m_gridEmotions.setLayoutParams(lP);
									
									
									m_adapterEmotions = new MyEmotionAdapter();
									m_gridEmotions.setAdapter(m_adapterEmotions);
									m_gridEmotions.setOnItemClickListener(new OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
											
											// The chosen emotion code is inserted at the cursor
											// and the cursor moves past it. With the cursor at 4
											// and a 3-character code, the cursor ends at 7.
											int nStart = m_editMessage.getSelectionStart();		
											String szToAppend = (String)m_adapterEmotions.getItem(position);
											Editable editable = m_editMessage.getText();
											editable.insert(nStart, szToAppend);
											m_editMessage.setText(editable);
											m_editMessage.setSelection(nStart + szToAppend.length());
										}
									});
								}	
								// The panel holds one child at a time, so the grid replaces the
								// menu.
								m_layoutMore.removeAllViews();
								m_layoutMore.addView(m_gridEmotions);
							}
						});
						
						m_layoutChatMorePic.setOnClickListener(new OnClickListener() {							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
                                startActivityForResult( intent, RESULT_LOAD_IMAGE);
							}
						});
					}
					
					// Each click toggles the panel. Showing it always resets its content to the
					// menu, even if the grid was showing last time.
					if (m_layoutMore.getVisibility() == View.GONE)
					{
						m_layoutMore.removeAllViews();
						m_layoutMore.addView(m_layoutChatMoreMain);
						m_layoutMore.setVisibility(View.VISIBLE);
					}else{
						m_layoutMore.setVisibility(View.GONE);
					}
				}
			});
			
			m_editMessage.setOnTouchListener(new OnTouchListener() {			
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touching the input jumps to the newest message and hides the panel.
					// Returning false lets the EditText still handle the touch itself.
					m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
					m_adapter.notifyDataSetChanged();
					m_layoutMore.setVisibility(View.GONE);
					return false;
				}
			});				
			
			m_btnRecord.setOnTouchListener(new OnTouchListener() {			
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
						{
							Log.i("RECORD", "RECORD   ACTION_DOWN");
							m_btnRecord.setBackgroundResource(R.drawable.selector_voice_press);
							m_btnRecord.setText("松开  结束");
							// The recorder is created on the first press and reused afterwards;
							// its callback sends the finished recording.
							if (m_voiceRecorder == null)
							{
								m_voiceRecorder = new VoiceRecorder(GroupChatActivity.this);
								m_voiceRecorder.SetCallBack(new MyRecorderCallBack());
							}	
							m_voiceRecorder.Start("temp.amr");
						}
						break;
						
						// The system cancelled the gesture, so the recording is discarded.
						case MotionEvent.ACTION_CANCEL:		
						{
							m_voiceRecorder.Cancel();							
							m_btnRecord.setBackgroundResource(R.drawable.selector_voice);	
							m_btnRecord.setText("按住  说话");
						}
						break;
						
						case MotionEvent.ACTION_MOVE:
						{
							// A negative y means the finger has moved above the button's top edge.
							// Releasing there turns the release into a cancel.
							if(event.getY()<0)
							{
								m_btnRecord.setText("松开取消发送");
							}
							else
							{
								m_btnRecord.setText("松开  结束");
							}  
						}
						break;
						
						case MotionEvent.ACTION_UP:
						{
							Log.i("RECORD", "RECORD   ACTION_UP");
							m_btnRecord.setBackgroundResource(R.drawable.selector_voice);	
							m_btnRecord.setText("按住  说话");
							// Releasing above the button discards the recording; releasing
							// anywhere else calls Stop instead.
							if(event.getY() < 0)
							{
								m_voiceRecorder.Cancel();
							}else{
								m_voiceRecorder.Stop();
							}							
						}
						break;					
					}
					// Returning false lets the button's own touch handling still run after this
					// listener.
					return false;
				}
			});
			
			// The copy/delete popup is built once here, before any long click can show it.
			getPopupWindowsInstance();
		}
		
		m_btnBack.setOnClickListener(new OnClickListener() {						
			@Override
			public void onClick(View v) {
				//清0群消息
				ImsMessageItem imsMessageItem  = m_application.m_GroupMgrImpl.GetGroupMessage(m_ulGroupID);
				if(imsMessageItem!=null)
				{
					if(imsMessageItem.m_nMessageCount != 0)
					{
						imsMessageItem.m_nMessageCount = 0;
					}
				}			
				GroupChatActivity.this.finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});		
	}	
	
	@Override
	protected void onResume() {
		// Marks this group as the application's current chat. onPause clears the mark, so it holds
		// only while the screen is in front. It is skipped when the group lookup failed.
		if (m_grouInfo != null)
		{
			m_application.SetIsChatNow("group", m_grouInfo.m_ulGroupID);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		m_application.SetNotChatNow();	
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		try{
			// Playback stops when the screen is hidden. Exceptions from the player are printed and
			// ignored.
			if (m_mediaPlayer != null && m_mediaPlayer.isPlaying())
			{
				m_mediaPlayer.stop();
				Log.i("RECORD", "PLAYER   stop");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Back first closes the more-panel. Only a second back press leaves the screen.
		if (m_layoutMore.getVisibility() == View.VISIBLE)
		{
			m_layoutMore.setVisibility(View.GONE);
		}else{
			//清0群消息
			ImsMessageItem imsMessageItem  = m_application.m_GroupMgrImpl.GetGroupMessage(m_ulGroupID);
			if(imsMessageItem!=null)
			{
				if(imsMessageItem.m_nMessageCount != 0)
				{
					imsMessageItem.m_nMessageCount = 0;
				}
			}	
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters the listener added in onCreate, so packets stop reaching a destroyed screen.
		m_application.RemovePacketNotifyListener(this);
		super.onDestroy();
	}
	


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For a gallery result, the file path is read from the media DATA column. Providers that
		// return no cursor fall back to the URI path, which is accepted only with a .jpg, .jpeg,
		// .png or .gif ending.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data)
		{
			Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            String picturePath = null;
            if (cursor == null) {
            	if (selectedImage != null) {
                    String tmpPath = selectedImage.getPath();
                    if (tmpPath != null && (tmpPath.endsWith(".jpg") || tmpPath.endsWith(".jpeg") || tmpPath.endsWith(".png") || tmpPath.endsWith(".gif"))) {
                    	picturePath = tmpPath;	
                    }else{
                    	Toast.makeText(GroupChatActivity.this, "相片格式不支持", Toast.LENGTH_SHORT).show();                   	
                    }
                }else{
                	Toast.makeText(GroupChatActivity.this, "相片不能选取", Toast.LENGTH_SHORT).show();
                }
            }else{
            	// An empty cursor leaves picturePath null, so nothing is sent.
            	if (cursor.moveToFirst()) {
            		int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
            		picturePath = cursor.getString(columnIndex);
            	}else{
            		Toast.makeText(GroupChatActivity.this, "云相册相片不能选取", Toast.LENGTH_SHORT).show(); 
            	}              
               	cursor.close();           
            }
            
            // Null and empty paths are both skipped.
            if (picturePath != null && !picturePath.equals(""))
            {
            	SendBmpMessage(picturePath);
            }		
		}else if (requestCode == 10 && resultCode == 100){
			m_listMessage.clear(); 	
			m_adapter.notifyDataSetChanged(); 			
			m_nLocalHistoryCount = 0;	
			m_nStartRow = 0;
			m_nLocalHistoryCount = FetchChatLog(m_nRowCount);	
			
			if (m_nLocalHistoryCount == 0)
			{
				FetchHistoryWord();
			}else{
				m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
			}
			
			m_adapter.notifyDataSetChanged();
		}
		        
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Closes the screen with the backward animation. It is used when the group, or the local
	 * user's membership in it, goes away.
	 */
	private void FinishPage()
	{
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		// Packets are routed by namespace and command; anything that matches no branch is ignored.
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		
		if (szXNS.equals("XNS_GROUP"))
		{
			// Live messages and leave words share OnMessage, which reads the stored message from
			// the group manager rather than from the packet.
			if (szCmd.equals("GROUP_MSG") || szCmd.equals("GET_LEAVE_WORD"))
			{
				OnMessage(InCmdPacket);
			}else if (szCmd.equals("DELETE_GROUP_MEMBER"))
			{
				OnDeleteGroupMember(InCmdPacket);
			}else if (szCmd.equals("DELETE_GROUP"))
			{
				OnDeleteGroup(InCmdPacket);
			}else if (szCmd.equals("EXIT_GROUP"))
			{
				OnExitGroup(InCmdPacket);
			}else if (szCmd.equals("GROUP_ITEM"))
			{
				OnGroupItem(InCmdPacket);
			}else if (szCmd.equals("FETCH_HISTORYWORD"))
			{
				OnFetchHistoryWord(InCmdPacket);
			}else if (szCmd.equals("FETCH_HISTORYWORD_END"))
			{
				OnFetchHistoryWordEnd(InCmdPacket);
			}		
		}else if (szXNS.equals("USER_CHAT_ACTIVITY"))
		{
			if (szCmd.equals("BMP_DOWNLOAD_FINISH"))
			{
				// A finished picture download only triggers a redraw, so m_imgGetter can find the
				// new file.
				OnInnerPacket();
			}
		}
	}

	private void OnDeleteGroup(CmdPacket inCmdPacket) {
		long groupid = inCmdPacket.GetAttribUL("groupid");
		// Closes only if the deleted group is the one on screen.
		if (groupid == m_ulGroupID)
		{
			FinishPage();
		}
	}

	private void OnDeleteGroupMember(CmdPacket inCmdPacket) {
		long ulGroupID = inCmdPacket.GetAttribUL("groupid");
		long ulMemberID = inCmdPacket.GetAttribUL("memberid");
		
		// Removing another member does not affect this screen. Only removing the local user from
		// this group closes it.
		if (this.m_ulGroupID == ulGroupID && m_application.GetLocalUserID() == ulMemberID)
		{
			FinishPage();
		}
	}

	private void OnExitGroup(CmdPacket inCmdPacket) {
		// For an exit, the leaving member is the packet's sender rather than an attribute.
		long ulMemberID = inCmdPacket.GetFromUID();
		long ulGroupID = inCmdPacket.GetAttribUL("groupid");
		
		if (this.m_ulGroupID == ulGroupID && m_application.GetLocalUserID() == ulMemberID)
		{
			FinishPage();
		}
	}

	private void OnFetchHistoryWord(CmdPacket inCmdPacket) {
		ImsGroupMessage message = new ImsGroupMessage();
		// The group manager fills the message from the packet. Each history row then goes to the
		// top, ahead of everything shown; a picture message is split first and inserted as one
		// block, so its pieces keep their order.
		m_application.m_GroupMgrImpl.PopCmdPakcetToImsGroupMessage(inCmdPacket, message);
		
		if (message.m_ulBmpCount > 0)
		{
			m_listMessage.addAll(0,ProcessBmpMessage(message));
		}else{
			m_listMessage.add(0, message);
		}
		if (message.m_szMessage.equals("/:<bo"))
		{
			message.m_szMessage = CMTool.EmotionReplace(message.m_szMessage);
		}
		m_adapter.notifyDataSetChanged();
	}

	private void OnFetchHistoryWordEnd(CmdPacket inCmdPacket) {		
		// An empty list means no rows arrived, so the total and the scroll position stay as they
		// are.
		if (m_listMessage.size() != 0)
		{
			//新初始化时取群消息总数
			m_nMessageTotal = inCmdPacket.GetAttribUL("count");
			m_adapter.notifyDataSetChanged();	
			// Ten items or fewer means this was the first page, so the list scrolls to the newest
			// message.
			if (m_listMessage.size() <= 10)
			{
				m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
			}else{				
				// For later pages, the selection brings the item that was on top before this page
				// back into view. A full page puts 10 items in front of it, so the index is 10.
				// When the list holds every message the last page was partial: a total of 23 gives
				// 23 - 2*10 = 3, and a total of 30 gives 10.
				if (m_nMessageTotal == m_listMessage.size()){
					if (m_nMessageTotal % 10 == 0)
					{
						m_listViewChat.setSelection(10);
					}else{
						long nCount = m_nMessageTotal / 10;
						m_listViewChat.setSelection((int)(m_nMessageTotal - nCount * 10));
					}
				}else{
					m_listViewChat.setSelection(10);
				}
			}
		}		
	}

	private void OnInnerPacket() {
		// Redraws after a picture download so m_imgGetter decodes the new file. It then restores
		// the first visible item so the list does not jump.
		int position = m_listViewChat.getFirstVisiblePosition();
		if (position >= 0)
		{
			m_adapter.notifyDataSetChanged();
			m_listViewChat.setSelection(position);		
		}
	}

	private void OnGroupItem(CmdPacket inCmdPacket) {
		long ulGroupID = inCmdPacket.GetAttribUL("groupid");
		// When this group changes, the title is refreshed from the group manager's current info.
		if (ulGroupID == m_ulGroupID)
		{
			m_grouInfo = m_application.GetGroupInfo(m_ulGroupID);			
			if (m_grouInfo != null)
			{
				m_textUserName.setText(m_grouInfo.m_szGroupName);
			}
		}
	}

	private void OnMessage(CmdPacket InCmdPacket) {
		long ulGroupID = InCmdPacket.GetAttribUL("groupid");
		
		// A null m_adapter means onCreate's lookups failed, so the message is not shown.
		if (m_adapter != null && m_grouInfo != null && ulGroupID == m_grouInfo.m_ulGroupID)
		{
			ImsMessageItem imsMessageItem = m_application.m_GroupMgrImpl.GetGroupMessage(ulGroupID);
			if (imsMessageItem != null)
			{
				// The message is on screen now, so its unread count is reset.
				imsMessageItem.m_nMessageCount = 0;	
				if (imsMessageItem.m_imsGroupMessageItem.m_ulBmpCount > 0)
				{
					// New messages go to the bottom, and the list scrolls to them.
					m_listMessage.addAll(ProcessBmpMessage(imsMessageItem.m_imsGroupMessageItem));
				}else{
					m_listMessage.add(imsMessageItem.m_imsGroupMessageItem);
				}	
				m_adapter.notifyDataSetChanged();
				m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
			}
		}
	}
	
	private void FetchHistoryWord(){
		// Asks the server for m_nRowCount rows starting at m_nStartRow; they return later as
		// FETCH_HISTORYWORD packets followed by FETCH_HISTORYWORD_END. The offset moves forward
		// right away, so a second call asks for the next page even before this one has arrived.
		m_application.m_GroupMgrImpl.FetchHistoryWord(m_grouInfo.m_ulGroupID, "", m_nStartRow, m_nRowCount);
		m_nStartRow += m_nRowCount;
	}

	//读取本地数据，返回取消息条数count
	private int FetchChatLog(int nRowCount) {
		// Reads from m_nStartRow, the same offset that server paging uses, without advancing it.
		List<ImsGroupMessage> listMessage = DBMgr.GetGroupMsg(m_application.GetLocalUserID(), m_grouInfo.m_ulGroupID, m_nStartRow, nRowCount);
		
		// Each row is inserted at index 0, so DBMgr's order is reversed and the whole batch lands
		// ahead of existing items. A picture message's pieces are inserted together in their own
		// order.
		for(ImsGroupMessage item : listMessage)
		{
			if (item.m_ulBmpCount <= 0)
			{
				m_listMessage.add(0, item);
			}else{
				m_listMessage.addAll(0, ProcessBmpMessage(item));
			}			
		}		
		m_adapter.notifyDataSetChanged();
			
		// Returns the number of database rows, not list items, so a split picture message counts
		// once.
		return listMessage.size();
	}
	
	/**
	 * Splits a message on the "/:<bo" picture marker into separate text and picture items. Each
	 * item is a clone that keeps the sender, time, UID and row id, so deleting any piece deletes the
	 * whole stored message.
	 */
	private List<ImsGroupMessage> ProcessBmpMessage(ImsGroupMessage message){
		List<ImsGroupMessage> resList = new ArrayList<ImsGroupMessage>();
		
		// The -1 limit keeps trailing empty strings, so a marker at the end still yields a
		// picture. "hi/:<bo" splits into "hi" and "", giving a text item and then picture 0; the
		// marker alone splits into two empty strings, giving only picture 0.
		String[] resString = message.m_szMessage.split("/:<bo", -1);
		for (int i = 0; i < resString.length; i++)
		{			
			// Empty text between markers creates no item.
			if (!resString[i].equals(""))
			{
				ImsGroupMessage msg = (ImsGroupMessage)message.clone();
				msg.m_szMessage = resString[i];
				msg.m_ulBmpCount = 0;
				msg.m_szUID = message.m_szUID;
				resList.add(msg);
			}
			
			// A picture item follows every piece except the last, with i counting markers from 0.
			if (i != resString.length - 1)
			{
				ImsGroupMessage picMsg =(ImsGroupMessage) message.clone();
				picMsg.m_ulBmpCount = 1;
				picMsg.m_szUID = message.m_szUID;
				// The picture becomes an img tag for
				// PIC_DIR/group-sender-localuser-time-index.bmp. SendBmpMessage saves under this
				// same name, ChatFormClickListener's pattern reads it back, and m_imgGetter loads
				// it.
				picMsg.m_szMessage = String.format("<img src=\"%s/%d-%d-%d-%d-%d.bmp\" />", CMTool.PIC_DIR,picMsg.m_ulGroupID,picMsg.m_ulFromUserID,m_localUserInfo.m_ulUserID,picMsg.m_ulTime,i);
				resList.add(picMsg);
			}			
		}
		
		return resList;
	}
	
	private void SendMessage(ImsGroupMessage message){
		// The message goes to the group manager before it is shown locally. Picture messages are
		// then split the same way as received ones.
		m_application.m_GroupMgrImpl.SendGroupMessage(message);
		
		if (message.m_ulBmpCount > 0)
		{
			m_listMessage.addAll(ProcessBmpMessage(message));
		}else{
			m_listMessage.add(message);
		}
		
		m_adapter.notifyDataSetChanged();
		// The input box is cleared on every send, including pictures and voice.
		m_editMessage.setText("");
		m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
	}
	
	private void SendBmpMessage(String szSrcFilePath)
	{
		//发送图片
		ImsGroupMessage message = new ImsGroupMessage();
		message.m_ulGroupID = m_grouInfo.m_ulGroupID;
		message.m_ulFromUserID = m_localUserInfo.m_ulUserID;
		if (m_memberItem.m_szMemberName != null && !m_memberItem.m_szMemberName.equals(""))
		{
			message.m_szFromUserName = m_memberItem.m_szMemberName;
		}else{
			message.m_szFromUserName = m_localUserInfo.m_szNickName;
		}			
		message.m_szLinkName = m_localUserInfo.m_szUserName;
		message.m_ulTime = CMTool.getUnixTime();
		// The text is only the marker, so ProcessBmpMessage turns it into a single picture item
		// with index 0.
		message.m_szMessage = "/:<bo";
		message.m_ulFontSize = 9;
		message.m_ulFontColor = 0;
		message.m_ulFontFlag = 0;
		message.m_szFontFace = "宋体";
		message.m_ulBmpCount = 1;//图片的个数

		Bitmap bmpSrc = BitmapFactory.decodeFile(szSrcFilePath);
		
		//文件名：群号-发送人-接收人-时间-图片序号
		String szBmpName = String.format("%s-%s-%s-%s-%s.bmp", message.m_ulGroupID, message.m_ulFromUserID, m_localUserInfo.m_ulUserID, message.m_ulTime, 0);
		// Saved under the name that ProcessBmpMessage rebuilds for index 0, so the sender's own
		// row finds the picture locally without a download.
		File bmpFile = new File(CMTool.PIC_DIR + File.separator + szBmpName);
		boolean bSuccess = CMTool.SaveBmp(bmpSrc, bmpFile);
		// If the save fails or the file is missing, nothing is sent and a toast is shown.
		if (bSuccess && bmpFile.exists()) {
			try {
				InputStream bufIS = new BufferedInputStream(new FileInputStream(bmpFile));
				byte[] bytes = new byte[4096];
				// The buffer is sized to the file, and reads of up to 4096 bytes fill it. A
				// 10000-byte file arrives in chunks of 4096, 4096 and 1808.
				ByteBuffer bbToSend = ByteBuffer.allocate((int)bmpFile.length());
				int length;
				while ((length = bufIS.read(bytes)) > 0) {
					bbToSend.put(bytes, 0, length);
				}
				
				bufIS.close();
				message.m_data = bbToSend;
			} catch (Exception e) {
				e.printStackTrace();
				Toast toast = Toast.makeText(this,"发送失败", Toast.LENGTH_SHORT);
				toast.show();	
				// A read failure returns before SendMessage, so nothing is added to the list.
				return;
			}	
			
			SendMessage(message);
			
		}else{
			Toast toast = Toast.makeText(this,"图片过大，无法发送", Toast.LENGTH_SHORT);
			toast.show();	
		}
	}

	/**
	 * Adapts m_listMessage to list rows; each item id is the message time.
	 */
	private class MyChatAdapter extends BaseAdapter{	
		@Override
		public int getCount() {
			return m_listMessage.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null, so callers index m_listMessage directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return m_listMessage.get(position).m_ulTime;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			final ImsGroupMessage message = m_listMessage.get(position);
			// Looked up per row for the header picture and the member info screen. It is null when
			// the sender has no member record.
			final ImsGroupMemberItem imsMemberItem = m_application.GetGroupMemberItem(message.m_ulGroupID, message.m_ulFromUserID);
			
			// Row views are recycled. The holder and the bubble's tag object are created once per
			// row view, and only the message stored in that tag changes on each bind.
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.group_chat_list, null);
				
				holder.m_viewUserHeader = (UserHeaderView)convertView.findViewById(R.id.view_header);
				holder.m_textName = (TextView)convertView.findViewById(R.id.text_username);
				holder.m_textMessage = (TextView)convertView.findViewById(R.id.text_message);
				holder.m_textTime = (TextView)convertView.findViewById(R.id.text_time);
				holder.m_imageVoice = (ImageView)convertView.findViewById(R.id.image_voice);	
				holder.m_layoutChatForm = (LinearLayout) convertView.findViewById(R.id.layout_chatform);
				holder.m_pram = new ChatFormClickPram();
				holder.m_pram.m_image = holder.m_imageVoice;
				holder.m_layoutChatForm.setTag(holder.m_pram);
				holder.m_layoutChatForm.setOnClickListener(m_chatFormClickListener);			
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			holder.m_textMessage.setLinksClickable(true);
			
			String szTimeMarkCurrent = CMTool.getFormatedTime(m_listMessage.get(position).m_ulTime);
			// A time label shows on the first row and wherever the formatted time differs from the
			// previous row's, so messages with the same label form one block.
			if (position == 0)
			{
				holder.m_textTime.setText(szTimeMarkCurrent);
				holder.m_textTime.setVisibility(View.VISIBLE);
			}else{
				String szTimeMarkPrevious = CMTool.getFormatedTime(m_listMessage.get(position - 1).m_ulTime);
				
				if (szTimeMarkCurrent.equals(szTimeMarkPrevious))
				{
					holder.m_textTime.setVisibility(View.GONE);
				}else{
					holder.m_textTime.setText(szTimeMarkCurrent);
					holder.m_textTime.setVisibility(View.VISIBLE);
				}
			}

			holder.m_textName.setText(message.m_szFromUserName);
			
			RelativeLayout.LayoutParams paramOfHeader = (RelativeLayout.LayoutParams)holder.m_viewUserHeader.getLayoutParams();
			RelativeLayout.LayoutParams paramOfMessage = (RelativeLayout.LayoutParams)holder.m_layoutChatForm.getLayoutParams();
			
			// Own messages go on the right and others on the left. Because rows are recycled, each
			// branch clears the opposite rule with addRule(rule, 0) before setting its own;
			// otherwise a reused row could keep both alignments.
			if (message.m_ulFromUserID == m_localUserInfo.m_ulUserID){
				holder.m_textName.setGravity(Gravity.RIGHT);
				holder.m_viewUserHeader.setHeader(m_localUserInfo.m_ulUserHeader);
				paramOfHeader.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				paramOfHeader.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);	
				holder.m_viewUserHeader.setLayoutParams(paramOfHeader);
				
				paramOfMessage.addRule(RelativeLayout.RIGHT_OF, 0);
				paramOfMessage.addRule(RelativeLayout.LEFT_OF, R.id.view_header);
				holder.m_layoutChatForm.setLayoutParams(paramOfMessage);
				
				holder.m_layoutChatForm.setBackgroundResource(R.drawable.selector_chatform_to);
				holder.m_layoutChatForm.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			}else{
				holder.m_textName.setGravity(Gravity.LEFT);
				if (imsMemberItem == null)
				{
					// Senders without a member record get header 0.
					holder.m_viewUserHeader.setHeader(0);
				}else{
					holder.m_viewUserHeader.setHeader(imsMemberItem.m_imsUserInfo.m_ulUserHeader);
				}		
				paramOfHeader.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				paramOfHeader.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				holder.m_viewUserHeader.setLayoutParams(paramOfHeader);
				
				paramOfMessage.addRule(RelativeLayout.LEFT_OF, 0);
				paramOfMessage.addRule(RelativeLayout.RIGHT_OF, R.id.view_header);
				holder.m_layoutChatForm.setLayoutParams(paramOfMessage);
				
				holder.m_layoutChatForm.setBackgroundResource(R.drawable.selector_chatform_from);
				holder.m_layoutChatForm.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			}
			
			// The tag always points at the message just bound, so ChatFormClickListener acts on
			// the current row.
			holder.m_pram.m_msg = message;
			if (message.m_ulAudioCount > 0)
			{
				// Voice rows show only the length in seconds followed by a double-quote mark; for
				// example, 12 shows as 12 and the mark.
				holder.m_textMessage.setText(String.format("%d\"", message.m_ulAudioCount));
				holder.m_imageVoice.setVisibility(View.VISIBLE);
				holder.m_layoutChatForm.setTag(holder.m_pram);
				
				if (message.m_ulFromUserID == m_localUserInfo.m_ulUserID)
				{
					holder.m_imageVoice.setImageResource(R.drawable.chatto_voice_playing);
				}else{
					holder.m_imageVoice.setImageResource(R.drawable.chatfrom_voice_playing);
				}
			}else{
				// Text goes through the two CMTool emotion conversions and is then parsed as HTML,
				// so every img tag is resolved by m_imgGetter.
				String szMsg = CMTool.EmotionReplace((CMTool.EmotionToChianReplace(message.m_szMessage)));
				holder.m_textMessage.setText(Html.fromHtml(szMsg, m_imgGetter, null));
				holder.m_imageVoice.setVisibility(View.GONE);
				holder.m_textMessage.setLinksClickable(false);
			}
			
			holder.m_layoutChatForm.setOnLongClickListener(new OnLongClickListener() {				
				@Override
				public boolean onLongClick(View v) {				
					//获取当前被选中的textView
					m_popTextView = getTextView(position);
					String msg = CMTool.EmotionReplace(message.m_szMessage);
					// Items whose converted text contains an img tag hide Copy and its divider,
					// leaving only Delete.
					if (msg != null && msg.contains("<img src="))
					{
						m_textCopy.setVisibility(View.GONE);
						m_layoutDivider.setVisibility(View.GONE);
					}else{
						m_textCopy.setVisibility(View.VISIBLE);
						m_layoutDivider.setVisibility(View.VISIBLE);
					}		
					// Remembered for Delete, which removes the m_listMessage item at this index.
					m_nItem = position;
					int height = v.getHeight();
					// The popup appears above the pressed bubble, at a y offset of minus the
					// bubble's height and 60 more pixels.
					m_PopupWindow.showAsDropDown(v,0,-height-60);
					
					// Returning true consumes the long press, so the bubble's click listener does
					// not also fire.
					return true;
				}
			});
			
			holder.m_viewUserHeader.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Tapping another member's header opens the member info screen if a member
					// record exists; tapping your own header does nothing.
					if (message.m_ulFromUserID != m_localUserInfo.m_ulUserID && imsMemberItem != null)
					{						
						ImsUserInfo imsUserInfo = imsMemberItem.m_imsUserInfo;
						
						// The viewer's own member type is passed along as localmembertype.
						String szType = m_application.m_GroupMgrImpl.GetMemberType(imsMemberItem.m_ulGroupID,m_application.GetLocalUserID());
						
						Intent intent = new Intent(GroupChatActivity.this,GroupMemberInfoActivity.class);
						Bundle bundle = new Bundle();
						bundle.putParcelable("cn.ctpenghe.ImsUserInfo", imsUserInfo);
						intent.putExtras(bundle);
						intent.putExtra("membername", imsMemberItem.m_szMemberName);
						intent.putExtra("memberemail", imsMemberItem.m_szMemberEmail);
						intent.putExtra("membermobile", imsMemberItem.m_szMemberMobile);
						intent.putExtra("memberremark", imsMemberItem.m_szMemberRemark);
						intent.putExtra("groupid", imsMemberItem.m_ulGroupID);
						intent.putExtra("membertype", imsMemberItem.m_szMemberType);
						intent.putExtra("localmembertype", szType);
						intent.putExtra("memberid", imsUserInfo.m_ulUserID);
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}
			});
			
			return convertView;
		}
		
		/**
		 * Converts an adapter position to a ListView child by subtracting the first visible
		 * position, since only on-screen rows have child views. A position above the visible range
		 * gives null.
		 */
		public TextView getTextView(int itemIndex){
			TextView popTextView = null;
			int visiblePosition = m_listViewChat.getFirstVisiblePosition();
			
			if (itemIndex - visiblePosition >= 0)
			{
				View view =m_listViewChat.getChildAt(itemIndex - visiblePosition);
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.m_textMessage = (TextView)view.findViewById(R.id.text_message);
				popTextView = holder.m_textMessage;
			}
			return popTextView;
		}
		
		public final class ViewHolder {  
			UserHeaderView 	m_viewUserHeader;
			TextView  		m_textName;  
			TextView 		m_textMessage;
			TextView		m_textTime;
			ImageView		m_imageVoice;
			LinearLayout	m_layoutChatForm;
			ChatFormClickPram m_pram;
		}
	}
	
	/**
	 * Supplies drawables for img tags: sources ending in .bmp are chat pictures, and any other
	 * source is parsed as an emotion index. Any exception is printed and the drawable stays null.
	 */
	Html.ImageGetter m_imgGetter = new Html.ImageGetter() {            
		@Override
        public Drawable getDrawable(String source) {          
			Drawable  drawable= null;  
			try{
				if(source.endsWith(".bmp")){
					Bitmap bm = null;
					File bmFile = new File(source);
					// Files outside PIC_DIR give null, so a .bmp tag can load only from that
					// directory.
					if (!isInPicDir(bmFile)){
						return null;
					}
					// An existing file has its bounds read first without decoding pixels, then is
					// decoded at a reduced sample size. A missing file shows the loading picture
					// instead.
					if (bmFile.exists()){
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(source, options);

						int rh = 100;
						int rw = 75;   
						 
						options.inSampleSize = calculateInSampleSize(options, rh, rw);
						options.inJustDecodeBounds = false;             
						bm = BitmapFactory.decodeFile(source, options);  
					}else{
						bm = BitmapFactory.decodeResource(getResources(), R.drawable.chat_pic_loading);     
					}
					drawable= new BitmapDrawable(bm);  
					drawable.setBounds(0, 0, bm.getWidth(), bm.getHeight());  
				}else{
					int index = Integer.parseInt(source);
					// Icons are squares as tall as the strip, laid side by side. With a
					// 40-pixel-tall strip, index 3 is the 40x40 square starting at x = 120.
					Bitmap pic = Bitmap.createBitmap(m_bitmap, m_bitmap.getHeight() * index, 0, m_bitmap.getHeight(), m_bitmap.getHeight());
					drawable = new BitmapDrawable(pic);
					drawable.setBounds(0, 0, pic.getWidth(), pic.getHeight());
				}				
			}catch(Exception e){     
				e.printStackTrace();              
			}  
			
			return drawable;  
			
        }         
    }; 
    
    /**
     * Builds the path the file's name would have directly inside PIC_DIR and compares canonical
     * forms, so a path that leads elsewhere, for example through "..", does not match.
     * Canonicalization can throw IOException, which the getter's catch handles.
     */
    private boolean isInPicDir(File file) throws IOException {
        File expected = new File(CMTool.PIC_DIR, file.getName());
        return file.getCanonicalPath().equals(expected.getCanonicalPath());
    }
    
    /**
     * Returns 1 when the image is within both limits; otherwise it divides the shorter side by its
     * limit and rounds. With the getter's arguments (reqWidth 100, reqHeight 75), a 300-wide,
     * 400-tall image uses 300/100 = 3, and a 640x480 image uses 480/75 = 6.4, which rounds to 6.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {  
        // 图片原始高度  
        final int height = options.outHeight;  
        // 图片原始宽度  
        final int width = options.outWidth;  
        // 图片缩放比例  
        int inSampleSize = 1;  
  
        if (height > reqHeight || width > reqWidth) {  
        	if (width > height)  
            {  
            	inSampleSize = Math.round((float) height / (float) reqHeight);  
            } else  
            {  
            	inSampleSize = Math.round((float) width / (float) reqWidth);  
            }  
        }  
  
        return inSampleSize;  
    }  
    
    /**
     * 已存在则隐藏popupwindow，否则创建
     */
    private void getPopupWindowsInstance() {
        // onCreate calls this while no popup exists yet, so that call creates it.
        if (m_PopupWindow != null) {
        	m_PopupWindow.dismiss();//隐藏
        } else {
            initPopuptWindow();
        }
    }
    
    /**
     * 创建popupWindow
     */
    private void initPopuptWindow() {
        // The popup's views and listeners are created once. Each long click sets m_popTextView and
        // m_nItem before showing the popup, and both buttons read them.
        View popupWindow = LayoutInflater.from(this).inflate(R.layout.popup_window, null);
        
        m_textCopy = (TextView) popupWindow.findViewById(R.id.text_Copy);
        m_textDelete = (TextView) popupWindow.findViewById(R.id.text_delete);
        m_layoutDivider = (LinearLayout)popupWindow.findViewById(R.id.layout_divider);
        //添加弹出窗口“复制”的点击事件
        m_textCopy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copy takes the row's text as displayed, after emotion and HTML conversion, not
                // the stored message.
                m_popTextView.setTextColor(Color.BLACK);//重设为黑色
                DismissPopupWindowInstance();
                ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                //将文本框中的内容复制到剪贴板
                clipboard.setText(m_popTextView.getText());
            }
        });
        //添加弹出窗口“删除”的点击事件
        m_textDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { 
            	// The popup closes before the confirmation sheet opens.
            	DismissPopupWindowInstance(); //隐藏气泡窗口
            	new ActionSheetDialog(GroupChatActivity.this).builder()
            	.setTitle("删除后将不会出现在您的消息记录中")
            	.setCancelable(false)
            	.setCanceledOnTouchOutside(true)
            	.addSheetItem("删除", SheetItemColor.Red,//添加菜单按钮
            			new OnSheetItemClickListener() {					
            				@Override
            				public void onClick(int which) {  
            					// Deletes the item remembered at the long click: the local row by
            					// its row id, and the server copy as well when the message has a
            					// UID.
            					ImsGroupMessage message = m_listMessage.get(m_nItem);
            					DBMgr.DeleteGroupImsMsg(message.m_ulRowID);
            					if(message.m_szUID !=null)
            					{
            						m_application.m_GroupMgrImpl.DeleteHistoryWord(message.m_szUID);
            					}	
            					m_listMessage.remove(m_nItem);//从内存缓存中删除
            					// Keeps the paging offset in step with the lower row count
            					// after the delete. Deleting a piece of a split message still
            					// removes only one list item, while the whole stored message
            					// is deleted by row id and UID.
            					m_nStartRow -=1;//删除消息后，要减1
            					m_adapter.notifyDataSetChanged(); 
            				}
            			}).show();//删除按钮
            }
        });
        //气泡窗口大小随内容
        m_PopupWindow = new PopupWindow(popupWindow, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // With a background drawable and outside touches enabled, a touch outside closes the
        // popup.
        m_PopupWindow.setBackgroundDrawable(new BitmapDrawable());
        m_PopupWindow.setOutsideTouchable(true);
        m_PopupWindow.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                // Every dismissal resets the chosen row's text color.
                m_popTextView.setTextColor(Color.BLACK);
            }
        });
    }
    
    /**
     * 隐藏气泡框
     */
    private void DismissPopupWindowInstance() {
        if (m_PopupWindow != null) {
            m_PopupWindow.dismiss();
        }
    }
    
	/**
	 * One listener is shared by all bubbles; each bubble's tag tells it which message and icon to
	 * use.
	 */
	private ChatFormClickListener m_chatFormClickListener = new ChatFormClickListener();
	
	private class ChatFormClickListener implements OnClickListener{
		@Override
		public void onClick(View v){ 
			ChatFormClickPram pram = (ChatFormClickPram) v.getTag();
			if (pram != null)
			{
				final ImsGroupMessage voiceMsg = pram.m_msg;
				final ImageView imageMark = pram.m_image;
	
				// For picture pieces, the file name is taken from the img tag that
				// ProcessBmpMessage built. Tags that do not match the pattern are ignored.
				if (voiceMsg != null && voiceMsg.m_ulBmpCount > 0)
				{
					Pattern p = Pattern.compile("^<img src=\"\\S+/(\\d+-\\d+-\\d+-\\d+-\\d+.bmp)\" />$");
					Matcher m = p.matcher(voiceMsg.m_szMessage);
					if(m.matches()){
						String szFileName = m.group(1);
						//查看是否下载过
						File picFile = new File(CMTool.PIC_DIR, szFileName);
						// A missing file is only requested. The row keeps the loading picture, and
						// a tap after the file exists opens the viewer.
						if (!picFile.exists())
						{
							m_application.m_GroupMgrImpl.RequestBmpDownload(szFileName);
						}else{
							Intent intent = new Intent(GroupChatActivity.this, BigImageViewActivity.class);
							intent.putExtra("filename", szFileName);
							intent.putExtras(intent);
							startActivity(intent);
						}
					}
				}
				
				if (voiceMsg != null && voiceMsg.m_ulAudioCount > 0)
				{
					//播放群聊语音
					String filePath = String.format("%s/g%d-%d-%d.amr", CMTool.RECORD_DIR, voiceMsg.m_ulGroupID, voiceMsg.m_ulFromUserID, voiceMsg.m_ulTime);
					
					try {
						if (m_mediaPlayer == null)
						{
							m_mediaPlayer = new MediaPlayer();
						}		
						// Any ongoing playback, of this or another message, makes the tap a stop.
						// Otherwise the player is reset so it can take a new source, and this file
						// is loaded and started.
						if(m_mediaPlayer.isPlaying()){
							m_mediaPlayer.stop();
							Log.i("RECORD", "PLAYER   stop");								
						}else{
							m_mediaPlayer.reset();
							m_mediaPlayer.setDataSource(filePath);
							m_mediaPlayer.prepare(); 
							m_mediaPlayer.start();
							Log.i("RECORD", "PLAYER   playing...");
						}
						
						//播放时轮换语音图标，-1为恢复初始图标
						final Handler handler = new Handler(Looper.getMainLooper()){
							@Override
							public void handleMessage(Message msg) {							
								switch (msg.what)
								{
									case -1:{
										if (voiceMsg.m_ulFromUserID == m_localUserInfo.m_ulUserID)
										{
											imageMark.setImageResource(R.drawable.chatto_voice_playing);
										}else{
											imageMark.setImageResource(R.drawable.chatfrom_voice_playing);
										}									
									}
									break;
									
									case 0:{
										if (voiceMsg.m_ulFromUserID == m_localUserInfo.m_ulUserID)
										{
											imageMark.setImageResource(R.drawable.chatto_voice_playing_f1);
										}else{
											imageMark.setImageResource(R.drawable.chatfrom_voice_playing_f1);
										}									
									}
									break;
									
									case 1:{
										if (voiceMsg.m_ulFromUserID == m_localUserInfo.m_ulUserID)
										{
											imageMark.setImageResource(R.drawable.chatto_voice_playing_f2);
										}else{
											imageMark.setImageResource(R.drawable.chatfrom_voice_playing_f2);
										}									
									}
									break;
									
									case 2:{
										if (voiceMsg.m_ulFromUserID == m_localUserInfo.m_ulUserID)
										{
											imageMark.setImageResource(R.drawable.chatto_voice_playing_f3);
										}else{
											imageMark.setImageResource(R.drawable.chatfrom_voice_playing_f3);
										}									
									}
									break;				
								}
												
								super.handleMessage(msg);
							}
						};
								       
						Runnable updateNum = new Runnable() {							
							@Override
							public void run() {		
								int count = 0;
								// Polls the shared player every 500 ms and sends count % 3, so 0,
								// 1, 2, 0 and so on. Once playback ends, either by finishing or by
								// a later stop, the loop exits and -1 resets the icon; a tap that
								// stopped playback still starts a thread, which sends only -1.
								while (m_mediaPlayer.isPlaying()) {			
									handler.sendEmptyMessage(count % 3);
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
										e.printStackTrace();
										handler.sendEmptyMessage(-1);
									} 
									
									count++;
								}
								handler.sendEmptyMessage(-1);
							}
						};
						
						new Thread(updateNum).start();					           
					} catch (IllegalArgumentException e) {					
						e.printStackTrace();
					} catch (IllegalStateException e) {
						
						e.printStackTrace();
					} catch (IOException e) {
						
						e.printStackTrace();
						Toast toast = Toast.makeText(GroupChatActivity.this,"文件未找到", Toast.LENGTH_SHORT);
						toast.show();	
					}
				}
			}			
		}
	}
	
	/**
	 * Tag object for a bubble: the icon to animate and the message that getView bound.
	 */
	private class ChatFormClickPram{
		public ImageView m_image;
		
		public ImsGroupMessage m_msg;
	}
	
	/**
	 * Callback handed to VoiceRecorder. It reads the last recording, sends it as a voice message,
	 * and keeps a copy under the playback name.
	 */
	private class MyRecorderCallBack implements RecorderCallBack{
		@Override
		public void method() {
			File fileRecord = m_voiceRecorder.GetLastRecordFile();
			if (fileRecord != null)
			{
				try {
					InputStream bufIS = new BufferedInputStream(new FileInputStream(fileRecord));
					byte[] bytes = new byte[2048];
					// The whole file is read into a buffer of its length, 2048 bytes at a time.
					ByteBuffer bbToSend = ByteBuffer.allocate((int)fileRecord.length());
					int length;
					while ((length = bufIS.read(bytes)) > 0) {
						bbToSend.put(bytes, 0, length);
					}
					
					bufIS.close();
					
					ImsGroupMessage message = new ImsGroupMessage();
					message.m_ulGroupID = m_grouInfo.m_ulGroupID;
					message.m_ulFromUserID = m_localUserInfo.m_ulUserID;
					if (m_memberItem.m_szMemberName != null && !m_memberItem.m_szMemberName.equals(""))
					{
						message.m_szFromUserName = m_memberItem.m_szMemberName;
					}else{
						message.m_szFromUserName = m_localUserInfo.m_szNickName;
					}			
					message.m_szLinkName = m_localUserInfo.m_szUserName;
					message.m_ulTime = CMTool.getUnixTime();
					// This fixed text travels with the voice data. The screen never shows it,
					// because rows with m_ulAudioCount above 0 display the length instead.
					message.m_szMessage = "对方给您发送了语音，请升级到最新版本支持语音功能";
					message.m_ulFontSize = 9;
					message.m_ulFontColor = 0;
					message.m_ulFontFlag = 0;
					message.m_szFontFace = "宋体";
					// The recorder's length in seconds is what voice rows display.
					message.m_ulAudioCount = m_voiceRecorder.GetLastTimeInSec();
					message.m_data = bbToSend;
					
					// The copy uses the same time value as the message, so ChatFormClickListener's
					// lookup finds it when the recorder's folder is RECORD_DIR.
					CMTool.CopyFile(fileRecord.getAbsolutePath(), 
							String.format("%s/g%d-%d-%d.amr",fileRecord.getParent(),m_grouInfo.m_ulGroupID,m_localUserInfo.m_ulUserID,message.m_ulTime));
					
					SendMessage(message);		
					
				} catch (FileNotFoundException e){
					
					e.printStackTrace();
					Toast toast = Toast.makeText(GroupChatActivity.this,"发送失败", Toast.LENGTH_SHORT);
					toast.show();	
					
				} catch (IOException e) {
					
					e.printStackTrace();
					Toast toast = Toast.makeText(GroupChatActivity.this,"发送失败", Toast.LENGTH_SHORT);
					toast.show();	
				}
			}		
		}
	}
	
	/**
	 * Feeds the 60-cell emotion grid. Each cell shows the square at its index in m_bitmap, and its
	 * item is the text code at the same index of CMTool.m_emotionChian, which the grid's click
	 * handler inserts into the input.
	 */
	private class MyEmotionAdapter extends BaseAdapter{	
		private final int TOTAL_NUM = 60;
		@Override
		public int getCount() {
			return TOTAL_NUM;
		}

		@Override
		public Object getItem(int position) {
			return CMTool.m_emotionChian[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;			
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.popup_chat_emotions_grid_item, null);	
				holder.m_image = (ImageView)convertView.findViewById(R.id.image_emotions_item);				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}	
			
			// Uses the same cropping as m_imgGetter, so cell n and emotion index n show the same
			// icon.
			Bitmap pic = Bitmap.createBitmap(m_bitmap, m_bitmap.getHeight() * position, 0, m_bitmap.getHeight(), m_bitmap.getHeight());
			holder.m_image.setImageBitmap(pic);
			
			return convertView;
		}

		public final class ViewHolder {  
			ImageView m_image;		
		}	
	}	
}
