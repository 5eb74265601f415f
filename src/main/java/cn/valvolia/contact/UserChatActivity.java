/*
 * Runs a one-to-one chat screen for the contact passed in the launching intent. It sends text,
 * emotion, picture and voice messages, and plays voice clips. Messages are kept in m_listMessage,
 * which MyChatAdapter draws. Rows arrive from the local database through FetchChatLog, from server
 * history pages through FetchHistoryWord and the FETCH_HISTORYWORD packets, from live MESSAGE
 * packets, and from SendMessage. The activity registers with MyApplication in onCreate, receives
 * packets in OnC2SReceivedPacket and unregisters in onDestroy. ProcessBmpMessage splits picture
 * messages into separate text and picture rows, so list indices count rows, not server messages.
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
import cn.valvolia.data.ImsMessage;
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

public class UserChatActivity extends BaseActivity implements IPacketNotify
{
	/**
	 * Request code sent with the image picker intent; onActivityResult checks it to recognise the
	 * picker's reply.
	 */
	private static final int RESULT_LOAD_IMAGE = 0x1234;
	private Button m_btnBack;
	private Button m_btnUser;
	private Button m_btnSend;
	private Button m_btnCall;
	private Button m_btnRecord;
	private ListView m_listViewChat;
	private MyChatAdapter m_adapter;
	private TextView m_textUserName;
	private TextView m_textStatus;
	private EditText m_editMessage;
	private ImageView m_imageChatMore;
	private ImageView m_imageVoice;
	private MyApplication m_application;
	private ImsUserInfo m_toUserInfo;
	private ImsUserInfo m_localUserInfo;
	/**
	 * Rows shown by the chat list. Earlier history is inserted at index 0 and new messages are
	 * appended at the end. MyChatAdapter reads this list directly, so each change is followed by
	 * notifyDataSetChanged.
	 */
	private List<ImsMessage> m_listMessage;
	/**
	 * Value of the "flag" intent extra; "1" hides the contact-info button.
	 */
	private String m_szflag;
	/**
	 * Number of database rows the last FetchChatLog call returned; 0 makes the screen load history
	 * from the server instead.
	 */
	private int m_nLocalHistoryCount;
	/**
	 * Total history count the server reports in FETCH_HISTORYWORD_END; it stays 0 until the first
	 * such packet arrives.
	 */
	private long m_nMessageTotal;
	/**
	 * Row offset for the next server history request. FetchHistoryWord advances it by m_nRowCount
	 * after each request, and a deletion moves it back by one.
	 */
	private int m_nStartRow;
	/**
	 * Page size for both local and server history, set to 10 in onCreate.
	 */
	private int m_nRowCount;
	private RelativeLayout m_layoutWord;
	private LinearLayout m_layoutMore;
	private LinearLayout m_layoutChatMoreMain;
	private GridView m_gridEmotions;
	private MyEmotionAdapter m_adapterEmotions;
	/**
	 * True while the text input row is shown, false while the hold-to-talk button replaces it.
	 */
	private boolean m_bIsWordInput = true;
	private VoiceRecorder m_voiceRecorder;
	/**
	 * Horizontal strip of square emotion icons decoded in onCreate. Icon n is the height-by-height
	 * square that starts at x = n * height. It is static, so all instances share one strip.
	 */
	private static Bitmap m_bitmap;
	private MediaPlayer m_mediaPlayer;
	
	private PopupWindow m_popupWindow;
	private TextView m_textCopy;
	private TextView m_textDelete;
	private LinearLayout m_layoutDivider;
	private TextView m_popTextView;
	
	/**
	 * Index in m_listMessage of the row last long-pressed; the popup's delete action reads it.
	 */
	private int m_nItem;
	
	/**
	 * Resolves img tags for Html.fromHtml. A source ending in .bmp is a picture file: it is
	 * decoded down-sampled toward 100 by 75 pixels, or replaced by a loading placeholder if it is
	 * not on disk yet. Any other source is parsed as an emotion index and cut from m_bitmap; with
	 * a 48-pixel-high strip, index 3 is the square at x 144. A parse or decode failure is caught
	 * and yields null.
	 */
	Html.ImageGetter m_imgGetter = new Html.ImageGetter()
	{   
        @Override  
        public Drawable getDrawable(String source)
        {   
            Drawable drawable = null;   
            try
			{  
            	if(source.endsWith(".bmp"))
            	{
            		Bitmap bmp;
            		File bmpFile = new File(source);
            		if (bmpFile.exists())
            		{
            			BitmapFactory.Options options = new BitmapFactory.Options();
            			// The first pass reads only the image size, so the sample factor is chosen
            			// before any pixels are allocated.
            			options.inJustDecodeBounds = true;
            			BitmapFactory.decodeFile(source, options);
            			options.inSampleSize = CalculateInSampleSize(options, 100, 75);
            			options.inJustDecodeBounds = false;
            			bmp = BitmapFactory.decodeFile(source, options);
            		}
            		else
            		{
            			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.chat_pic_loading);
            		}
            		drawable = new BitmapDrawable(bmp);
            		drawable.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
            	}
            	else
            	{
                    int index = Integer.parseInt(source);   
                    Bitmap pic =Bitmap.createBitmap(m_bitmap, m_bitmap.getHeight() * index, 0, m_bitmap.getHeight(), m_bitmap.getHeight());   
                    drawable = new BitmapDrawable(pic);   
                    drawable.setBounds(0, 0, pic.getWidth(), pic.getHeight());   
            	}
			} catch (Exception e)
			{
				e.printStackTrace();
			}  
            return drawable;  
		} 
	};
	
	/**
	 * One listener shared by all chat bubbles; each bubble's tag carries the message it currently
	 * shows.
	 */
	private ChatFormClickListener m_chatFormClickListener = new ChatFormClickListener();
	
	/**
	 * When both user records are known, this clears the contact's unread count, loads the first
	 * history page and wires all input controls and the popup. Local history is used first, and
	 * the server only when the database has none. Without both records it only shows a toast. The
	 * back button is wired in either case.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_chat);
		// Decoded before the adapters or the image getter can cut icons from it.
		m_bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.emotion);
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_btnUser = (Button) findViewById(R.id.button_user);
		m_textUserName = (TextView) findViewById(R.id.text_username);
		m_textStatus = (TextView) findViewById(R.id.text_status);
		m_listViewChat = (ListView) findViewById(R.id.list_chat);
		m_editMessage = (EditText) findViewById(R.id.edit_message);
		m_btnSend = (Button) findViewById(R.id.button_send);
		m_imageChatMore = (ImageView) findViewById(R.id.image_emotions);
		m_imageVoice = (ImageView) findViewById(R.id.image_voice);
		m_layoutWord = (RelativeLayout) findViewById(R.id.layout_word);
		m_btnRecord = (Button) findViewById(R.id.btn_record);
		m_layoutMore = (LinearLayout) findViewById(R.id.layout_more);
		m_layoutMore.setVisibility(View.GONE);
		m_gridEmotions = (GridView) findViewById(R.id.grid_emotions);
		m_btnCall = (Button) findViewById(R.id.btn_call);
		m_toUserInfo = getIntent().getParcelableExtra("cn.ctpenghe.ImsUserInfo");
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			m_szflag = getIntent().getExtras().getString("flag");
		}
		m_application = (MyApplication) getApplication();
		m_application.AddPacketNotifyListener(this);
		m_localUserInfo = m_application.GetLocalUserInfo();
		m_nStartRow = 0;
		m_nRowCount = 10;
		// Everything below needs both user records; without them the list and adapter stay null.
		if (m_localUserInfo != null && m_toUserInfo != null)
		{
			// Opening the chat marks the contact's pending messages as read.
			ImsMessageItem messageItem = m_application.m_IMCImpl.GetFriendMessage(m_toUserInfo.m_ulUserID);
			if (messageItem != null)
			{
				if (messageItem.m_nMessageCount != 0)
				{
					messageItem.m_nMessageCount = 0;
				}
			}
			m_listMessage = new ArrayList<ImsMessage>();
			m_adapter = new MyChatAdapter();
			m_listViewChat.setAdapter(m_adapter);
			// Only reads local rows. m_nStartRow stays 0, so a later server fetch starts at the
			// first server page.
			m_nLocalHistoryCount = FetchChatLog(m_nRowCount);
			if (m_nLocalHistoryCount == 0)
			{
				FetchHistoryWord();
			}
			else
			{
				// Scrolls so the newest row is visible at the bottom.
				m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
			}
			m_textUserName.setText(m_toUserInfo.m_szNickName);
			m_textStatus.setText(CMTool.getOnlineStatus(m_toUserInfo.m_usStatus));
			// The call button is offered only for contacts in the friend list.
			if (!m_application.m_IMCImpl.IsMyFriend(m_toUserInfo.m_ulUserID))
			{
				m_btnCall.setVisibility(View.GONE);
			}
			m_listViewChat.setSelected(true);
			m_listViewChat.setOnScrollListener(new OnScrollListener()
			{
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{
					// Paging trigger: more history is requested when scrolling stops with the
					// first row visible. If the server total is still unknown and the database
					// gave 1 to 10 rows, the local rows are dropped and the list is reloaded from
					// the server. Otherwise another server page is fetched while m_nStartRow has
					// not passed the total. For a total of 25, offsets 10 and 20 are fetched; at
					// 30 it stops.
					if (scrollState == OnScrollListener.SCROLL_STATE_IDLE)
					{
						int position = m_listViewChat.getFirstVisiblePosition();
						if (position == 0)
						{
							if (m_nMessageTotal == 0 && m_nLocalHistoryCount <= 10 && m_nLocalHistoryCount > 0)
							{
								m_nLocalHistoryCount = 0;
								m_listMessage.clear();
								m_adapter.notifyDataSetChanged();
								FetchHistoryWord();
							}
							else
							{
								if (m_nStartRow <= m_nMessageTotal)
								{
									FetchHistoryWord();
								}
							}
						}
					}
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount)
				{
				}
			});
			// 发送
			m_btnSend.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// An empty input sends nothing.
					if (m_editMessage.getText().length() != 0)
					{
						ImsMessage message = new ImsMessage();
						message.m_ulToUserID = m_toUserInfo.m_ulUserID;
						message.m_ulFromUserID = m_localUserInfo.m_ulUserID;
						message.m_ulTime = CMTool.getUnixTime();
						// The typed text passes through CMTool.ChinaToEmotionReplace before
						// sending; display reverses this with EmotionToChianReplace.
						message.m_szMessage = CMTool.ChinaToEmotionReplace(m_editMessage.getText()
								.toString());
						message.m_ulFontSize = 9L;
						message.m_ulFontColor = 0L;
						message.m_ulFontFlag = 0L;
						message.m_szFontFace = "宋体";
						SendMessage(message);
					}
				}
			});
			// 查看信息
			if (m_szflag != null && m_szflag.equals("1"))
			{
				m_btnUser.setVisibility(View.INVISIBLE);
			}
			m_btnUser.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(UserChatActivity.this, UserInfoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("cn.ctpenghe.ImsUserInfo", m_toUserInfo);
					intent.putExtras(bundle);
					// Request code 20; a result code of 100 from that screen makes
					// onActivityResult reload the conversation.
					startActivityForResult(intent, 20);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			});
			
			// 语音
			m_imageVoice.setOnClickListener(new OnClickListener()
			{
					@Override
					public void onClick(View v)
					{
						// Switching the input mode also closes the more panel and the soft
						// keyboard.
						m_layoutMore.setVisibility(View.GONE);
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(m_editMessage.getWindowToken(), 0);
						if (m_bIsWordInput)
						{
							m_bIsWordInput = false;
							m_imageVoice.setImageResource(R.drawable.selector_chat_keyboard);
							m_layoutWord.setVisibility(View.GONE);
							m_btnRecord.setVisibility(View.VISIBLE);
						}
						else
						{
							m_bIsWordInput = true;
							m_imageVoice.setImageResource(R.drawable.selector_chat_voice);
							m_layoutWord.setVisibility(View.VISIBLE);
							m_btnRecord.setVisibility(View.GONE);
						}
					}
			});
			
			// 选择表情或图片
			m_imageChatMore.setOnClickListener(new OnClickListener()
			{
					@Override
					public void onClick(View v)
					{						
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(m_editMessage.getWindowToken(), 0);
						// The more panel, with its emotion and picture choices, is inflated on
						// first use and kept in m_layoutChatMoreMain.
						if(m_layoutChatMoreMain == null)
						{
							m_layoutChatMoreMain = (LinearLayout) LayoutInflater.from(UserChatActivity.this).inflate(R.layout.layout_chat_more, null);
							LinearLayout layoutChatMoreEmotion = (LinearLayout) m_layoutChatMoreMain.findViewById(R.id.layout_chat_emotion);
							LinearLayout layoutChatMorePic = (LinearLayout) m_layoutChatMoreMain.findViewById(R.id.layout_chat_pic);
							layoutChatMoreEmotion.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									// The emotion grid is also built lazily, 150 dp high, and it
									// replaces the choice view inside the panel.
									if (m_gridEmotions == null)
									{
										m_gridEmotions = (GridView) LayoutInflater.from(UserChatActivity.this).inflate(R.layout.gridview_chat_emotions, null);
										LayoutParams lP = new LayoutParams(LayoutParams.MATCH_PARENT, CMTool.dip2px(UserChatActivity.this, 150));
										lP.height = CMTool.dip2px(UserChatActivity.this, 150);
										m_gridEmotions.setLayoutParams(lP);
										m_adapterEmotions = new MyEmotionAdapter();
										m_gridEmotions.setAdapter(m_adapterEmotions);
										m_gridEmotions.setOnItemClickListener(new OnItemClickListener()
										{
											@Override
											public void onItemClick(AdapterView<?> parent, View view, int position, long id)
											{
												// Inserts the emotion text at the cursor and moves
												// the cursor past it; cursor 3 and a 4-character
												// token leave the cursor at 7.
												int nStart = m_editMessage.getSelectionStart();
												String szToAppend = (String) m_adapterEmotions
														.getItem(position);
												Editable editable = m_editMessage.getText();
												editable.insert(nStart, szToAppend);
												m_editMessage.setText(editable);
												m_editMessage.setSelection(nStart
														+ szToAppend.length());
											}
										});
									}
									m_layoutMore.removeAllViews();
									m_layoutMore.addView(m_gridEmotions);
								}
							});
							layoutChatMorePic.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									// Picks an image from the shared media store; the reply comes
									// back in onActivityResult under RESULT_LOAD_IMAGE.
									Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  
									startActivityForResult(intent, RESULT_LOAD_IMAGE);
									overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
								}
							});
						}
						// Toggles the panel. Each time it opens, the choice view replaces whatever
						// the panel held, such as the emotion grid. Both branches keep the newest
						// row in view.
						if (m_layoutMore.getVisibility() == View.GONE)
						{
							m_layoutMore.removeAllViews();
							m_layoutMore.addView(m_layoutChatMoreMain);
							m_layoutMore.setVisibility(View.VISIBLE);
							m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
						}
						else
						{
							m_layoutMore.setVisibility(View.GONE);
							m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
						}
					}
			});
			// 软键盘出现时ListView定位
			m_editMessage.setOnTouchListener(new OnTouchListener()
			{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						// Touching the input keeps the newest row in view and closes the more
						// panel. Returning false lets the EditText handle the touch as usual.
						m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
						m_adapter.notifyDataSetChanged();
						m_layoutMore.setVisibility(View.GONE);
						return false;
					}
			});
			// 长按录音
			m_btnRecord.setOnTouchListener(new OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Hold to record. A press starts recording into temp.amr and creates the
					// recorder and its send callback on first use. Releasing above the button
					// stops without sending (Cancel); releasing elsewhere stops and sends (Stop).
					// Moving only updates the label, and a cancelled gesture also cancels.
					switch (event.getAction())
					{
					case MotionEvent.ACTION_DOWN:
						Log.i("RECORD", "RECORD   ACTION_DOWN");
						m_btnRecord.setBackgroundResource(R.drawable.selector_voice_press);
						m_btnRecord.setText("松开  结束");
						if (m_voiceRecorder == null)
						{
							m_voiceRecorder = new VoiceRecorder(UserChatActivity.this);
							m_voiceRecorder.SetCallBack(new MyRecorderCallBack());
						}
						m_voiceRecorder.Start("temp.amr");
						break;
					case MotionEvent.ACTION_UP:
						Log.i("RECORD", "RECORD   ACTION_UP");
						m_btnRecord.setBackgroundResource(R.drawable.selector_voice);
						m_btnRecord.setText("按住  说话");
						// The y coordinate is relative to the button, so a value below 0 means the
						// finger slid up off it.
						if (event.getY() < 0)
						{
							m_voiceRecorder.Cancel();
						}
						else
						{
							m_voiceRecorder.Stop();
						}
						break;
					case MotionEvent.ACTION_MOVE:
						if (event.getY() < 0)
						{
							m_btnRecord.setText("松开取消发送");
						}
						else
						{
							m_btnRecord.setText("松开  结束");
						}
						break;
					case MotionEvent.ACTION_CANCEL:
						m_voiceRecorder.Cancel();
						m_btnRecord.setBackgroundResource(R.drawable.selector_voice);
						m_btnRecord.setText("按住  说话");
						break;
					default:
						break;
					}
					return false;
				}
			});
			// 拨号按钮
			m_btnCall.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The mobile number takes priority over the telephone number. With neither, a
					// toast is shown instead of opening the dialer.
					String szDialNum = "";
					if (!m_toUserInfo.m_szMobile.equals(""))
					{
						szDialNum = m_toUserInfo.m_szMobile;
					}
					else if (!m_toUserInfo.m_szTelephone.equals(""))
					{
						szDialNum = m_toUserInfo.m_szTelephone;
					}
					if (szDialNum.equals(""))
					{
						Toast toast = Toast.makeText(UserChatActivity.this, "对方未设置联系信息", Toast.LENGTH_SHORT);
						toast.show();
					}
					else
					{
						// ACTION_DIAL opens the dialer with the number filled in; the user still
						// places the call.
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + szDialNum));
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}
			});
			// Builds the shared copy/delete popup before any bubble can be long-pressed.
			GetPopupWindowsInstance();
		}
		else
		{
			Toast toast = Toast.makeText(this, "获取联系人信息失败", Toast.LENGTH_SHORT);
			toast.show();
		}
		m_btnBack.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	}
	
	/**
	 * Registers this conversation with the application as the one on screen; onPause clears it.
	 */
	@Override
	protected void onResume()
	{
		if (m_toUserInfo != null)
		{
			m_application.SetIsChatNow("user", m_toUserInfo.m_ulUserID);
		}
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		m_application.SetNotChatNow();
		super.onPause();
	}
	
	/**
	 * Stops a voice clip that is still playing when the screen leaves view. Player exceptions are
	 * logged and ignored.
	 */
	@Override
	protected void onStop()
	{
		try
		{
			if (m_mediaPlayer != null && m_mediaPlayer.isPlaying())
			{
				m_mediaPlayer.stop();
				Log.i("RECORD", "PLAYER   stop");
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		super.onStop();
	}
	
	/**
	 * Back first closes the more panel if it is open; only a later press leaves the screen.
	 */
	@Override
	public void onBackPressed()
	{
		if (m_layoutMore.getVisibility() == View.VISIBLE)
		{
			m_layoutMore.setVisibility(View.GONE);
		}
		else
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			super.onBackPressed();
		}
	}
	
	/**
	 * Pairs with AddPacketNotifyListener in onCreate, so the application stops delivering packets
	 * to this activity.
	 */
	@Override
	protected void onDestroy()
	{
		m_application.RemovePacketNotifyListener(this);
		super.onDestroy();
	}
	
	/**
	 * Handles two results. For the image picker, it first reads a file path from the media store
	 * DATA column. If the query gives no cursor, it uses the URI path when that path ends in jpg,
	 * jpeg, png or gif, and SendBmpMessage sends the path it finds. For request 20 with result
	 * 100, it empties the list and reloads history as onCreate does.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	     if(requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null)
	     {
	           Uri selectedImage = data.getData();
	           String[] filePathColumn = { MediaStore.Images.Media.DATA };
	           Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
	           String picturePath = null;
	           if (cursor == null)
	           {
	        	   if (selectedImage != null)
	        	   {
		        	   String tmpPath = selectedImage.getPath();
		        	   if (tmpPath != null && (tmpPath.endsWith(".jpg")||
		 					tmpPath.endsWith(".jpeg")||
		 					tmpPath.endsWith(".png")||
		 					tmpPath.endsWith(".gif")))
		        	   {
		        		   picturePath = tmpPath;
		        	   }
		        	   else
		        	   {
		        		   Toast.makeText(this, "相片格式不支持", Toast.LENGTH_SHORT).show();
		        	   }
	        	   }
	        	   else
	        	   {
	        		   Toast.makeText(this, "相片不能选取", Toast.LENGTH_SHORT).show();
	        	   }
	           }
	           else
	           {
	        	   // A cursor with no row yields no path, and a toast is shown instead.
	        	   if(cursor.moveToFirst())
		           {
		        	   int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
		        	   picturePath = cursor.getString(columnIndex);
		           }
		           else
		           {
		        	   Toast.makeText(this, "云相册相片不能选取", Toast.LENGTH_SHORT).show();
		           }
		           cursor.close();
	           }
	           // A null or empty path sends nothing.
	           if (picturePath != null && !picturePath.equals(""))
	           {
	        	   SendBmpMessage(picturePath);
	           }
	     }
	     else if (requestCode == 20 && resultCode == 100)
	     {
	    	m_listMessage.clear();
	    	m_adapter.notifyDataSetChanged();
	 		m_nLocalHistoryCount = 0;
	 		m_nLocalHistoryCount = FetchChatLog(m_nRowCount);
	 		// The server offset is set to 0, so a FetchHistoryWord below starts from the first
	 		// server page.
	 		m_nStartRow = 0;
	 		if(m_nLocalHistoryCount == 0)
			{
	 			FetchHistoryWord();
			}
			else
			{
				m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
			}
	 		m_adapter.notifyDataSetChanged();
	     }
	     super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Dispatches packets by namespace and command. XNS_IM carries messages, contact changes and
	 * history paging; USER_CHAT_ACTIVITY carries the notice that a picture download finished.
	 */
	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
	{
		String szXNS;
		String szCmd;
		szXNS = InCmdPacket.GetXns();
		szCmd = InCmdPacket.GetCmd();
		if (szXNS.equals("XNS_IM"))
		{
			if (szCmd.equals("MESSAGE")
					|| szCmd.equals("FETCH_LEAVEWORD"))
			{
				OnMessage(InCmdPacket);
			}
			else if (szCmd.equals("DELETE_FRIEND"))
			{
				OnDeleteFriend(InCmdPacket);
			}
			else if (szCmd.equals("SET_USERINFO"))
			{
				OnSetUserInfo(InCmdPacket);
			}
			else if (szCmd.equals("UPDATE_USER_STATUS"))
			{
				OnUpdateUserStatus(InCmdPacket);
			}
			else if (szCmd.equals("FETCH_HISTORYWORD"))
			{
				OnFetchHistoryWord(InCmdPacket);
			}
			else if (szCmd.equals("FETCH_HISTORYWORD_END"))
			{
				OnFetchHistoryWordEnd(InCmdPacket);
			}
		}
		else if (szXNS.equals("USER_CHAT_ACTIVITY"))
		{
			// 图片下载完毕
			if (szCmd.equals("BMP_DOWNLOAD_FINISH"))
			{
				OnInnerPacket();
			}
		}
	}
	
	// 从本地数据库读取聊天记录
	private int FetchChatLog(int nRowCount)
	{
		// Reads up to nRowCount rows starting at m_nStartRow and inserts each at the front of the
		// list, so the last row returned ends up first. A split picture message inserts its parts
		// together in their own order. The return value counts database rows, not list rows, so a
		// split message counts once.
		List<ImsMessage> listMessages = DBMgr.GetImsMsg(m_application.GetLocalUserID(),
				m_localUserInfo.m_ulUserID, m_toUserInfo.m_ulUserID, m_nStartRow, nRowCount);
		for (ImsMessage item : listMessages)
		{
			if (item.m_ulBmpCount <= 0)
			{
				m_listMessage.add(0, item);
			}
			else
			{
				m_listMessage.addAll(0,ProcessBmpMessage(item));
			}
		}
		m_adapter.notifyDataSetChanged();
		return listMessages.size();
	}
	
	// 在线状态变化
	private void OnUpdateUserStatus(CmdPacket inCmdPacket)
	{
		// Only status changes for the contact on screen update the label.
		long ulUserID = inCmdPacket.GetFromUID();
		// 是当前联系人才改变
		if (m_toUserInfo != null && m_toUserInfo.m_ulUserID == ulUserID)
		{
			short usStatus = inCmdPacket.GetAttribUS("status");
			m_textStatus.setText(CMTool.getOnlineStatus(usStatus));
		}
	}
	
	// 编辑联系人信息
	private void OnSetUserInfo(CmdPacket inCmdPacket)
	{
		ImsUserInfo imsUserInfo = new ImsUserInfo();
		// Unpacks the packet into a new record; only the current contact's nickname is applied
		// here.
		m_application.m_IMCImpl.PopCmdPacketToUserInfo(inCmdPacket, imsUserInfo);
		if (m_toUserInfo != null && m_toUserInfo.m_ulUserID == imsUserInfo.m_ulUserID)
		{
			m_textUserName.setText(imsUserInfo.m_szNickName);
		}
	}
	
	// 删除联系人
	private void OnDeleteFriend(CmdPacket inCmdPacket)
	{
		// If the contact on screen is deleted, the chat closes.
		long userid = inCmdPacket.GetAttribUL("userid");
		if (m_toUserInfo != null && userid == m_toUserInfo.m_ulUserID)
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	}
	
	// 收到一条历史记录
	private void OnFetchHistoryWord(CmdPacket inCmdPacket)
	{
		// Each packet holds one server history message, and it is prepended, so within a page the
		// last packet received ends up at the top.
		ImsMessage message = new ImsMessage();
		m_application.m_IMCImpl.PopCmdPakcetToImsMessage(inCmdPacket, message);
		if (message.m_ulBmpCount > 0)
		{
			m_listMessage.addAll(0,ProcessBmpMessage(message));
		}
		else
		{
			m_listMessage.add(0, message);
		}
		// A message that is only the picture marker has its text run through EmotionReplace, on
		// the same object.
		if (message.m_szMessage.equals("/:<bo>"))
		{
			message.m_szMessage = CMTool.EmotionReplace(message.m_szMessage);
		}
		m_adapter.notifyDataSetChanged();
	}
	
	// 历史记录拉取完毕
	private void OnFetchHistoryWordEnd(CmdPacket inCmdPacket)
	{
		// Sets the scroll position after a page of server history. With 10 or fewer rows, it jumps
		// to the bottom. Otherwise it selects the first row of the block loaded before: index
		// m_nRowCount, or the size of the short last page once the whole history is loaded. For
		// example, a total of 25 with pages of 10 selects row 25 - 2*10 = 5.
		if (m_listMessage.size() != 0)
		{
			m_nMessageTotal = inCmdPacket.GetAttribUL("count");
			m_adapter.notifyDataSetChanged();
			// 不超过10条
			if(m_listMessage.size() <= m_nRowCount)
			{
				m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
			}
			else
			{
				// 已全部拉取
				if (m_nMessageTotal == m_listMessage.size())
				{
					if (m_nMessageTotal % m_nRowCount == 0)
					{
						m_listViewChat.setSelection(m_nRowCount);
					}
					else
					{
						long nCount = m_nMessageTotal / m_nRowCount;
						m_listViewChat.setSelection((int) (m_nMessageTotal - nCount * m_nRowCount));
					}
				}
				// 拉取更多记录
				else
				{
					m_listViewChat.setSelection(m_nRowCount);
				}
			}
		}
	}
	
	// 图片下载完成，刷新页面
	private void OnInnerPacket()
	{
		// Redraws so the image getter reads newly present files, then restores the first visible
		// row so the refresh does not jump.
		int position;
		position = m_listViewChat.getFirstVisiblePosition();
		if (position >= 0)
		{
			m_adapter.notifyDataSetChanged();
			m_listViewChat.setSelection(position);
		}
	}
	
	// 收到当前联系人的消息
	private void OnMessage(CmdPacket InCmdPacket)
	{
		// Messages from other contacts are ignored here.
		if (InCmdPacket.GetFromUID() == m_toUserInfo.m_ulUserID)
		{
			// Takes the message the IM layer holds for this contact instead of decoding the
			// packet, and clears its unread count because it is now shown.
			ImsMessageItem imsMessage = m_application.m_IMCImpl
					.GetFriendMessage(m_toUserInfo.m_ulUserID);
			if (imsMessage != null)
			{
				imsMessage.m_nMessageCount = 0;
				if (imsMessage.m_imsMessage.m_ulBmpCount > 0)
				{
					m_listMessage.addAll(ProcessBmpMessage(imsMessage.m_imsMessage));
				}
				else
				{
					m_listMessage.add(imsMessage.m_imsMessage);
				}
				m_adapter.notifyDataSetChanged();
				m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
			}
		}
	}
	
	// 拉取历史记录
	private void FetchHistoryWord()
	{
		// Requests the next page and advances the offset at once, so a second trigger before the
		// replies arrive asks for the following page instead of the same one.
		m_application.m_IMCImpl.FetchHistoryWord(m_toUserInfo.m_ulUserID, "", m_nStartRow,
				m_nRowCount);
		m_nStartRow = m_nStartRow + m_nRowCount;
	}
	
	// 将含图片的message拆分为文字和图片
	private List<ImsMessage> ProcessBmpMessage(ImsMessage message)
	{
		// Splits on the picture marker with limit -1, so trailing empty pieces are kept and each
		// marker yields a picture row. Each non-empty text piece becomes a text row. Marker i
		// becomes a picture row whose text is an img tag for PIC_DIR/from-to-time-i.bmp. For
		// example, "a/:<bo>b" gives text a, picture 0, text b, while a marker alone gives only
		// picture 0. Rows are clones that keep the original UID.
		List<ImsMessage> resList = new ArrayList<ImsMessage>();
		String[] resString = message.m_szMessage.split("/:<bo>", -1);
		for (int i = 0; i < resString.length; i++)
		{
			if (!resString[i].equals(""))
			{
				ImsMessage msg = (ImsMessage) message.clone();
				msg.m_szMessage = resString[i];
				msg.m_ulBmpCount = 0;
				msg.m_szUID = message.m_szUID;
				resList.add(msg);
			}
			if (i != resString.length - 1)
			{
				ImsMessage picMsg = (ImsMessage) message.clone();
				picMsg.m_szMessage = String.format("<img src=\"%s/%d-%d-%d-%d.bmp\" />",
						CMTool.PIC_DIR, picMsg.m_ulFromUserID, picMsg.m_ulToUserID, picMsg.m_ulTime,
						i);
				picMsg.m_ulBmpCount = 1;
				picMsg.m_szUID = message.m_szUID;
				resList.add(picMsg);
			}
		}
		return resList;
	}
	
	// 发送message
	private void SendMessage(ImsMessage message)
	{
		// The message is handed to the IM layer first, then shown locally. The input is then
		// cleared and the list scrolled to the new row.
		m_application.m_IMCImpl.SendMessage(message);
		if (message.m_ulBmpCount > 0)
		{
			m_listMessage.addAll(ProcessBmpMessage(message));
		}
		else
		{
			m_listMessage.add(message);
		}
		m_adapter.notifyDataSetChanged();
		m_editMessage.setText("");
		m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
	}
	
	// 发送BMP图片
	private void SendBmpMessage(String szSrcFilePath)
	{
		// Builds a picture message whose text is a single marker, so ProcessBmpMessage shows it as
		// picture 0.
		ImsMessage message = new ImsMessage();
		message.m_ulToUserID = m_toUserInfo.m_ulUserID;
		message.m_ulFromUserID = m_localUserInfo.m_ulUserID;
		message.m_ulTime = CMTool.getUnixTime();
		message.m_szMessage = "/:<bo>";
		message.m_ulFontSize = 9L;
		message.m_ulFontColor = 0L;
		message.m_ulFontFlag = 0L;
		message.m_szFontFace = "宋体";
		message.m_ulBmpCount = 1;
		Bitmap bmpSrc = BitmapFactory.decodeFile(szSrcFilePath);
		String szBmpName;
		// Uses the same from-to-time-0.bmp name ProcessBmpMessage builds, so the sent picture is
		// displayed from this file.
		szBmpName = String.format("%s-%s-%s-%s.bmp", message.m_ulFromUserID, message.m_ulToUserID,
				message.m_ulTime, 0);
		File bmpFile = new File(CMTool.PIC_DIR + File.separator + szBmpName);
		// CMTool.SaveBmp rewrites the picture as a BMP; a false result or a missing file ends with
		// a toast and nothing is sent.
		if (CMTool.SaveBmp(bmpSrc, bmpFile) && bmpFile.exists())
		{
			try
			{
				InputStream bufIS = new BufferedInputStream(new FileInputStream(bmpFile));
				int length;
				byte[] bytes = new byte[4096];
				// The buffer is sized to the whole file, and the loop fills it in 4 KB chunks.
				ByteBuffer bbToSend = ByteBuffer.allocate((int) bmpFile.length());
				while ((length = bufIS.read(bytes)) > 0)
				{
					bbToSend.put(bytes, 0, length);
				}
				bufIS.close();
				message.m_data = bbToSend;
			} catch (Exception e)
			{
				e.printStackTrace();
				Toast toast = Toast.makeText(this, "发送失败", Toast.LENGTH_SHORT);
				toast.show();
				return;
			}
			SendMessage(message);
		}
		else
		{
			Toast toast = Toast.makeText(this, "图片过大，无法发送", Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	 /**
	  * Creates the popup on the first call; later calls only dismiss it.
	  */
	 private void GetPopupWindowsInstance()
	 {
			if (m_popupWindow != null)
			{
				m_popupWindow.dismiss();
			}
			else
			{
				InitPopuptWindow();
			}
	 }
	 
	 private void InitPopuptWindow()
	 {
		 // The popup offers copy and delete for the long-pressed row, held in m_popTextView and
		 // m_nItem.
		 View popupWindow = LayoutInflater.from(this).inflate(R.layout.popup_window, null);
		 m_textCopy = (TextView) popupWindow.findViewById(R.id.text_Copy);
		 m_textDelete = (TextView) popupWindow.findViewById(R.id.text_delete);
		 m_layoutDivider= (LinearLayout) popupWindow.findViewById(R.id.layout_divider);
		 m_textCopy.setOnClickListener(new OnClickListener()
		 {
			 @Override
			 public void onClick(View v)
			 {
				 m_popTextView.setTextColor(Color.BLACK);
				 DismissPopupWindowInstance();
				 @SuppressWarnings("deprecation")
				 ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
				 clipboard.setText(m_popTextView.getText());
			 }
		 });
		 // Delete opens a confirmation sheet. Confirming removes the row from the local database,
		 // from server history when the row has a UID, and from the list. It then moves
		 // m_nStartRow back one to match the removed row.
		 m_textDelete.setOnClickListener(new OnClickListener()
		 {
			 @Override
			 public void onClick(View v)
			 {
				 DismissPopupWindowInstance();
				 new ActionSheetDialog(UserChatActivity.this)
					.builder()
					.setTitle("删除后将不会出现在您的消息记录中")
					.setCancelable(false)
					.setCanceledOnTouchOutside(true)
					.addSheetItem("删除", SheetItemColor.Red,new OnSheetItemClickListener()
					{
						@Override
						public void onClick(int which)
						{
							ImsMessage message = m_listMessage.get(m_nItem);
							DBMgr.DeleteUserImsMsg(message.m_ulRowID);
							if (message.m_szUID != null)
							{
								m_application.m_IMCImpl.DeleteHistoryWord(message.m_szUID);
							}
							m_listMessage.remove(m_nItem);
							m_nStartRow = m_nStartRow - 1;
							m_adapter.notifyDataSetChanged();
						}
					}).show();
			 }
		 });
		 m_popupWindow = new PopupWindow(popupWindow, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
		 // A background drawable is set together with outside-touchable, so a touch outside the
		 // popup dismisses it.
		 m_popupWindow.setBackgroundDrawable(new BitmapDrawable());
		 m_popupWindow.setOutsideTouchable(true);
		 m_popupWindow.setOnDismissListener(new OnDismissListener()
		  {
				@Override
				public void onDismiss()
				{
					m_popTextView.setTextColor(Color.BLACK);
				}
		  });
	 }
	 
	 //隐藏PopupWindows
	 private void DismissPopupWindowInstance()
	 {
		 if (m_popupWindow != null)
		 {
			 m_popupWindow.dismiss();
		 }
	 }
	 
	// 适配器
	private class MyChatAdapter extends BaseAdapter
	{
		/**
		 * Holder of the row being bound; getView resets it on each call.
		 */
		ViewHolder holder;
		
		@Override
		public int getCount()
		{
			// One row per list entry, so split text and picture rows each count.
			return m_listMessage.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return null;
		}
		
		@Override
		public long getItemId(int position)
		{
			// The item id is the message time, so split rows from one message share an id.
			return m_listMessage.get(position).m_ulTime;
		}
		
		/**
		 * Binds one row. Views and the shared click listener are set up only when a row view is
		 * created. The message reference in the bubble's tag is refreshed on every call, so a
		 * recycled bubble acts on the message it now shows.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final ImsMessage message = m_listMessage.get(position);
			final int index = position;
			holder = null;
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.user_chat_list, null);
				holder.m_viewUserHeader = (UserHeaderView) convertView.findViewById(R.id.view_header);
				holder.m_textMessage = (TextView) convertView.findViewById(R.id.text_message);
				holder.m_textTime = (TextView) convertView.findViewById(R.id.text_time);
				holder.m_imageVoice = (ImageView) convertView.findViewById(R.id.image_voice);
				holder.m_layoutChatForm = (LinearLayout) convertView.findViewById(R.id.layout_chatform);
				holder.m_pram = new ChatFormClickPram();
				holder.m_pram.m_image = holder.m_imageVoice;
				holder.m_layoutChatForm.setTag(holder.m_pram);
				holder.m_layoutChatForm.setOnClickListener(m_chatFormClickListener);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.m_pram.m_msg = message;
			holder.m_textMessage.setLinksClickable(true);
			
			// 时间显示
			String szTimeMarkCurrent = CMTool
					.getFormatedTime(m_listMessage.get(position).m_ulTime);
			// A time header is shown on the first row and wherever the formatted time differs from
			// the previous row's, so consecutive rows with the same formatted time share one
			// header.
			if (position == 0)
			{
				holder.m_textTime.setText(szTimeMarkCurrent);
				holder.m_textTime.setVisibility(View.VISIBLE);
			}
			else
			{
				String szTimeMarkPrevious = CMTool.getFormatedTime(m_listMessage.get(position - 1).m_ulTime);
				if (szTimeMarkCurrent.equals(szTimeMarkPrevious))
				{
					holder.m_textTime.setVisibility(View.GONE);
				}
				else
				{
					holder.m_textTime.setText(szTimeMarkCurrent);
					holder.m_textTime.setVisibility(View.VISIBLE);
				}
			}

			RelativeLayout.LayoutParams paramOfHeader = (RelativeLayout.LayoutParams) holder.m_viewUserHeader
					.getLayoutParams();
			RelativeLayout.LayoutParams paramOfMessage = (RelativeLayout.LayoutParams) holder.m_layoutChatForm
					.getLayoutParams();
			if (message.m_ulFromUserID == m_localUserInfo.m_ulUserID)
			{
				holder.m_viewUserHeader.setHeader(m_localUserInfo.m_ulUserHeader);
				// Rules for the other side are cleared with 0 because a recycled row may still
				// carry them. Own messages sit on the right, with the avatar at the parent's right
				// edge.
				paramOfHeader.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				paramOfHeader.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				holder.m_viewUserHeader.setLayoutParams(paramOfHeader);
				paramOfMessage.addRule(RelativeLayout.RIGHT_OF, 0);
				paramOfMessage.addRule(RelativeLayout.LEFT_OF, R.id.view_header);
				holder.m_layoutChatForm.setLayoutParams(paramOfMessage);
				holder.m_layoutChatForm.setBackgroundResource(R.drawable.selector_chatform_to);
				holder.m_layoutChatForm.setGravity(Gravity.CENTER | Gravity.RIGHT);
			}
			else
			{
				holder.m_viewUserHeader.setHeader(m_toUserInfo.m_ulUserHeader);
				paramOfHeader.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				paramOfHeader.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				holder.m_viewUserHeader.setLayoutParams(paramOfHeader);
				paramOfMessage.addRule(RelativeLayout.LEFT_OF, 0);
				paramOfMessage.addRule(RelativeLayout.RIGHT_OF, R.id.view_header);
				holder.m_layoutChatForm.setLayoutParams(paramOfMessage);
				holder.m_layoutChatForm.setBackgroundResource(R.drawable.selector_chatform_from);
				holder.m_layoutChatForm.setGravity(Gravity.CENTER | Gravity.LEFT);
			}
			// Voice rows show the clip length in seconds, so 5 appears as 5", plus a voice icon.
			// Other rows render their text as HTML, with emotion and picture img tags resolved by
			// m_imgGetter.
			if (message.m_ulAudioCount > 0)
			{
				holder.m_textMessage.setText(String.format("%d\"", message.m_ulAudioCount));
				holder.m_imageVoice.setVisibility(View.VISIBLE);
				if (message.m_ulFromUserID == m_localUserInfo.m_ulUserID)
				{
					holder.m_imageVoice.setImageResource(R.drawable.chatto_voice_playing);
				}
				else
				{
					holder.m_imageVoice.setImageResource(R.drawable.chatfrom_voice_playing);
				}
			}
			// 非语音
			else
			{
				String szMsg = CMTool.EmotionReplace(CMTool.EmotionToChianReplace(message.m_szMessage));
				holder.m_textMessage.setText(Html.fromHtml(szMsg, m_imgGetter, null));
				holder.m_imageVoice.setVisibility(View.GONE);
				holder.m_textMessage.setLinksClickable(false);
			}
			
			// 长按信息体选择复制或删除
			holder.m_layoutChatForm.setOnLongClickListener(new OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					// index is captured per binding, so the popup acts on the row that was
					// long-pressed.
					m_popTextView = getTextView(index);
					
					
					String msg = CMTool.EmotionReplace(CMTool.EmotionToChianReplace(message.m_szMessage));
					// Picture rows cannot be copied, so the copy action and its divider are
					// hidden.
					if(msg != null && msg.contains("<img src="))
					{
						m_textCopy.setVisibility(View.GONE);
						m_layoutDivider.setVisibility(View.GONE);
					}
					else
					{
						m_textCopy.setVisibility(View.VISIBLE);
						m_layoutDivider.setVisibility(View.VISIBLE);
					}
					m_nItem = index;
					int height = v.getHeight();
					// A negative y offset of the bubble's height plus 60 pixels places the popup
					// above the bubble instead of below it.
					m_popupWindow.showAsDropDown(v, 0, -height-60);
					// Returning true consumes the long press, so the bubble's click listener does
					// not also fire.
					return true;
				}
			});
			
			holder.m_viewUserHeader.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Only the contact's avatar opens the info screen; tapping one's own avatar
					// does nothing.
					if (message.m_ulFromUserID != m_localUserInfo.m_ulUserID)
					{
						Intent intent = new Intent(UserChatActivity.this, UserInfoActivity.class);
						Bundle bundle = new Bundle();
						bundle.putParcelable("cn.ctpenghe.ImsUserInfo", m_toUserInfo);
						intent.putExtras(bundle);
						startActivityForResult(intent, 20);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}
			});
			return convertView;
		}
		
		/**
		 * Maps an adapter index to an on-screen child by subtracting the first visible position.
		 * An index above the visible range returns null.
		 */
		public TextView getTextView(int itemIndex)
		{
			TextView tv = null;
			int visiblePosition = m_listViewChat.getFirstVisiblePosition();
			if (itemIndex - visiblePosition >= 0)
			{
				View view = m_listViewChat.getChildAt(itemIndex - visiblePosition);
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.m_textMessage = (TextView) view.findViewById(R.id.text_message);
				tv = holder.m_textMessage;
			}
			return tv;
		}

		public final class ViewHolder
		{
			UserHeaderView m_viewUserHeader;
			TextView m_textMessage;
			TextView m_textTime;
			LinearLayout m_layoutChatForm;
			ImageView m_imageVoice;
			ChatFormClickPram m_pram;
		}
		
	}
	
	/**
	 * Tag payload of a bubble: the message it displays and the voice icon to animate.
	 */
	private class ChatFormClickPram
	{
		public ImsMessage m_msg;
		public ImageView m_image;
	}
		
	private class ChatFormClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Tapping a picture row opens the stored file in BigImageViewActivity, or asks the IM
			// layer to download it when it is absent. Tapping a voice row toggles playback of
			// RECORD_DIR/from-to-time.amr and animates the row's icon.
			final ChatFormClickPram pram = (ChatFormClickPram) v.getTag();
			if(pram != null)
			{
				final ImsMessage imsMsg = pram.m_msg;
				final ImageView imageMark = pram.m_image;
				if (imsMsg != null && imsMsg.m_ulBmpCount > 0)
				{
					// 点击查看大图
					Pattern p = Pattern.compile("^<img src=\"\\S+/(\\d+-\\d+-\\d+-\\d+.bmp)\" />$");
					Matcher m = p.matcher(CMTool.EmotionToChianReplace(imsMsg.m_szMessage));
					if (m.matches())
					{
						String szFileName = m.group(1);
						File picFile = new File(CMTool.PIC_DIR, szFileName);
						// This only requests the download; the picture opens on a later tap, once
						// the file exists.
						if(!picFile.exists())
						{
							m_application.m_IMCImpl.RequestBmpDownload(szFileName);
						}
						else
						{
							Intent intent = new Intent(UserChatActivity.this, BigImageViewActivity.class);
							intent.putExtra("filename",szFileName);
							intent.putExtras(intent);
							startActivity(intent);
						}
					}
				}
				// 点击播放语音
				if (imsMsg != null && imsMsg.m_ulAudioCount > 0)
				{
					String filePath = String.format("%s/%d-%d-%d.amr", CMTool.RECORD_DIR, imsMsg.m_ulFromUserID, imsMsg.m_ulToUserID, imsMsg.m_ulTime);
					try
					{
						// One player is reused for all clips; a tap during playback stops it
						// instead of starting another clip.
						if (m_mediaPlayer == null)
						{
							m_mediaPlayer = new MediaPlayer();
						}
						// 播放中停止
						if (m_mediaPlayer.isPlaying())
						{
							m_mediaPlayer.stop();
							Log.i("RECORD", "PLAYER   stop");
						}
						// 播放
						else
						{
							// reset returns the player to its idle state, so a new data source can
							// be set after an earlier clip.
							m_mediaPlayer.reset();
							m_mediaPlayer.setDataSource(filePath);
							m_mediaPlayer.prepare();
							m_mediaPlayer.start();
							Log.i("RECORD", "PLAYER   playing...");
						}
						// The handler runs on the main looper, so the worker thread below changes
						// the icon only through messages. Messages 0, 1 and 2 select animation
						// frames, and -1 restores the still icon.
						final Handler handler = new Handler(Looper.getMainLooper()){
							@Override
							public void handleMessage(Message msg)
							{
								switch (msg.what)
								{
								case 0:
									if (imsMsg.m_ulFromUserID == m_localUserInfo.m_ulUserID)
									{
										imageMark.setImageResource(R.drawable.chatto_voice_playing_f1);
									}
									else
									{
										imageMark.setImageResource(R.drawable.chatfrom_voice_playing_f1);
									}
									break;
								case 1:
									if (imsMsg.m_ulFromUserID == m_localUserInfo.m_ulUserID)
									{
										imageMark.setImageResource(R.drawable.chatto_voice_playing_f2);
									}
									else
									{
										imageMark.setImageResource(R.drawable.chatfrom_voice_playing_f2);
									}
									break;
								case 2:
									if (imsMsg.m_ulFromUserID == m_localUserInfo.m_ulUserID)
									{
										imageMark.setImageResource(R.drawable.chatto_voice_playing_f3);
									}
									else
									{
										imageMark.setImageResource(R.drawable.chatfrom_voice_playing_f3);
									}
									break;
								case -1:
									if (imsMsg.m_ulFromUserID == m_localUserInfo.m_ulUserID)
									{
										imageMark.setImageResource(R.drawable.chatto_voice_playing);
									}
									else
									{
										imageMark.setImageResource(R.drawable.chatfrom_voice_playing);
									}
									break;
								default:
									break;
								}
								super.handleMessage(msg);
							}
						};
						// Polls the player every 500 ms while it plays, sending 0, 1, 2, 0, and so
						// on. It sends -1 when playback ends or is stopped.
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								int count = 0;
								while (m_mediaPlayer.isPlaying())
								{
									handler.sendEmptyMessage(count % 3);
									try
									{
										Thread.sleep(500);
									}
									catch (InterruptedException e)
									{
										e.printStackTrace();
										handler.sendEmptyMessage(-1);
									}
									count++;
								}
								handler.sendEmptyMessage(-1);
							}
						}).start();
					}
					catch (IllegalArgumentException e)
					{
						e.printStackTrace();
					}
					catch (IllegalStateException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						// An IOException from setDataSource or prepare, such as a missing clip
						// file, shows a toast.
						e.printStackTrace();
						Toast toast = Toast.makeText(UserChatActivity.this, "文件未找到",
								Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			}
		}
	}
	
	// 表情
	private class MyEmotionAdapter extends BaseAdapter
	{
		/**
		 * Number of emotion cells; getItem and getView use positions 0 to 59 to index
		 * CMTool.m_emotionChian and the icon strip.
		 */
		private final int TOTAL_NUM = 60;
		
		@Override
		public int getCount()
		{
			return TOTAL_NUM;
		}
		
		@Override
		public Object getItem(int position)
		{
			return CMTool.m_emotionChian[position];
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.popup_chat_emotions_grid_item,
						null);
				holder.m_image = (ImageView) convertView
						.findViewById(R.id.image_emotions_item);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			// Cuts this position's icon from the strip; a strip height of 40 gives position 2 the
			// square at x 80.
			Bitmap pic =Bitmap.createBitmap(m_bitmap, m_bitmap.getHeight() * position, 0, m_bitmap.getHeight(), m_bitmap.getHeight());   
			holder.m_image.setImageBitmap(pic);
			return convertView;
		}
		
		public final class ViewHolder
		{
			ImageView m_image;
		}
	}

	/**
	 * Reads the recorder's last file into a buffer and builds a voice message carrying the clip
	 * length in seconds and a fixed text body. It copies the file beside the original, then sends
	 * it. A read failure shows a toast and sends nothing.
	 */
	private class MyRecorderCallBack implements RecorderCallBack
	{
		@Override
		public void method()
		{
			File fileRecord = m_voiceRecorder.GetLastRecordFile();
			if (fileRecord != null)
			{
				try
				{
					InputStream bufIS = new BufferedInputStream(new FileInputStream(fileRecord));
					int length;
					byte[] bytes = new byte[2048];
					ByteBuffer bbToSend = ByteBuffer.allocate((int) fileRecord.length());
					while ((length = bufIS.read(bytes)) > 0)
					{
						bbToSend.put(bytes, 0, length);
					}
					bufIS.close();
					ImsMessage message = new ImsMessage();
					message.m_ulToUserID = m_toUserInfo.m_ulUserID;
					message.m_ulFromUserID = m_localUserInfo.m_ulUserID;
					message.m_ulTime = CMTool.getUnixTime();
					message.m_szMessage = "对方给您发送了语音，请升级到最新版本支持语音功能";
					message.m_ulFontSize = 9L;
					message.m_ulFontColor = 0L;
					message.m_ulFontFlag = 0L;
					message.m_szFontFace = "宋体";
					message.m_ulAudioCount = m_voiceRecorder.GetLastTimeInSec();
					message.m_data = bbToSend;
					// The copy is named from sender, receiver and time, the same pattern the
					// playback click uses to build its path.
					CMTool.CopyFile(fileRecord.getAbsolutePath(), String.format("%s/%d-%d-%d.amr", fileRecord.getParent(),m_localUserInfo.m_ulUserID,m_toUserInfo.m_ulUserID,message.m_ulTime));
					SendMessage(message);
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
					Toast toast = Toast.makeText(UserChatActivity.this, "发送失败",
							Toast.LENGTH_SHORT);
					toast.show();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					Toast toast = Toast.makeText(UserChatActivity.this, "发送失败",
							Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}
	}
	// 找一个合适的压缩比例  
    public int CalculateInSampleSize(BitmapFactory.Options options,
        int reqWidth, int reqHeight) {  
      // 源图片的高度和宽度  
      final int height = options.outHeight;  
      final int width = options.outWidth;  
      // Returns 1 when the image already fits. Otherwise it divides the shorter side by its target
      // and rounds. For 400 by 300 against 100 by 75, the width is larger, so 300 / 75 gives 4; a
      // 300 by 600 portrait gives 300 / 100, which is 3.
      int inSampleSize = 1;  
      if (height > reqHeight || width > reqWidth) {  
      if (width > height) {  
        inSampleSize = Math.round((float) height / (float) reqHeight);  
      } else {  
        inSampleSize = Math.round((float) width / (float) reqWidth);  
      }  
    }  
      return inSampleSize;  
    }  
}
