/*
 * Lets the user fill in a form for a new group and submit it through the application's IM object.
 * The name is typed into a filtered text field. Category, province and city are each picked from a
 * popup list that is built on first use, using one shared adapter type. The picked strings live in
 * fields that UpdateUI copies to the labels. The header image is chosen in a separate screen
 * started for a result and comes back as an index. The province choice drives the city list, so
 * the city picker does nothing until a province is set; on OK the form is checked, AddGroup is
 * called and the group list screen is opened.
 */
package cn.valvolia.contact;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class GroupCreateActivity extends BaseActivity {
	
	private Button m_btnBack = null;
	private Button m_btnOK = null;
	private RelativeLayout m_layoutGroupHeader = null;
	private RelativeLayout m_layoutGroupType = null;
	private RelativeLayout m_layoutProvince = null;
	private RelativeLayout m_layoutCity = null;
	private ImageView m_imageGroupHeader = null;
	private EditText m_editGroupName = null;
	private TextView m_textGroupType = null;
	private TextView m_textProvince = null;
	private TextView m_textCity = null;
	private TextView m_textGroupAbout = null;
	private TextView m_textGroupBulletion = null;
	private TextView m_textHeaderTitle = null;
	
	/**
	 * Each picker has a popup, a selected string and an adapter; an empty string means nothing is
	 * chosen, and UpdateUI then shows the placeholder text.
	 */
	private PopupWindow m_popupGroupClass = null;
	private String m_szGroupClass = "";
	private MyAdapter m_adapterGroupClass = null;
	private PopupWindow m_popupProvince = null;
	private String m_szProvince = "";
	private MyAdapter m_adapterProvince = null;
	private String m_szCity = "";
	private PopupWindow m_popupCity = null;
	private MyAdapter m_adapterCity = null;
	
	private MyApplication m_application = null;
	/**
	 * Index of the header image returned by GroupHeaderActivity; it stays 0 when the user never
	 * picks one and is passed as is to AddGroup.
	 */
	private int m_nGroupHeader = 0;
	
	/**
	 * Request code for the header picker; onActivityResult reacts only to results carrying it.
	 */
	protected static final int FLAG_CHOOSE_DEFAULT = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group);
		
		m_application = (MyApplication)getApplication();
		m_btnBack = (Button)findViewById(R.id.button_back);
		m_btnOK = (Button)findViewById(R.id.btn_ok);
		m_layoutGroupHeader = (RelativeLayout)findViewById(R.id.layout_group_header);
		m_layoutGroupType = (RelativeLayout)findViewById(R.id.layout_group_type);
		m_layoutProvince = (RelativeLayout)findViewById(R.id.layout_province);
		m_layoutCity = (RelativeLayout)findViewById(R.id.layout_city);
		m_imageGroupHeader = (ImageView)findViewById(R.id.image_group_header);
		m_editGroupName = (EditText)findViewById(R.id.edit_group_name);
		m_textGroupType = (TextView)findViewById(R.id.text_group_type);
		m_textProvince = (TextView)findViewById(R.id.text_province);
		m_textCity = (TextView)findViewById(R.id.text_city);
		m_textGroupAbout = (TextView)findViewById(R.id.edit_group_about);
		m_textGroupBulletion = (TextView)findViewById(R.id.edit_group_bulletin);
		m_textHeaderTitle = (TextView)findViewById(R.id.edit_text);
		m_textHeaderTitle.setText("创建群");
		// All three adapters exist before any popup, because the province handler refills
		// m_adapterCity even if the city popup was never opened.
		m_adapterGroupClass = new MyAdapter();
		m_adapterProvince = new MyAdapter();
		m_adapterCity = new MyAdapter();
		
		m_btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_btnOK.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks run in the order name, category, location, and the first failure shows a
				// toast and returns, so AddGroup is only reached with a non-empty name, category,
				// province and city.
				if(m_editGroupName.getText().toString().trim().equals("")){
					Toast toast = Toast.makeText(GroupCreateActivity.this, "请选选填写您的群名字", Toast.LENGTH_SHORT);
					toast.show();
					return;
				}
				
				// This checks m_szGroupClass, while the ID sent to AddGroup is looked up from
				// m_textGroupType's text, which UpdateUI keeps equal to it once a category is
				// picked.
				if(m_szGroupClass.equals("")){
					Toast toast = Toast.makeText(GroupCreateActivity.this, "请选选择您的群分类", Toast.LENGTH_SHORT);
					toast.show();
					return;
				}
				
				if(m_szProvince.equals("")||m_szCity.equals("")){
					Toast toast = Toast.makeText(GroupCreateActivity.this, "请选选择您的所在地", Toast.LENGTH_SHORT);
					toast.show();
					return;
				}
				
				// Closes an earlier screen recorded in a static field when this screen was opened
				// with the matching extra. If that field is already null, there is nothing to
				// close.
				if(getIntent().getBooleanExtra("badd", false) && AddContactActivity.instance != null){
					AddContactActivity.instance.finish();
					AddContactActivity.instance = null;
				}
				
				if(getIntent().getBooleanExtra("bgroup", false) && ContactGroupActivity.instance != null){
					ContactGroupActivity.instance.finish();
					ContactGroupActivity.instance = null;
				}
				
				//头像图片、群名字、分类属性、省、市、群描述、群公告
				m_application.m_IMCImpl.AddGroup(m_nGroupHeader, m_editGroupName.getText().toString().trim(), 
												 CMTool.getGroupTypeID(m_textGroupType.getText().toString()), m_szProvince, m_szCity,
												 m_textGroupAbout.getText().toString().trim(), m_textGroupBulletion.getText().toString().trim());
				
				// After submitting, opens the group list as a new screen and closes this one; an
				// earlier group list screen will already have been finished above if the bgroup
				// extra was set.
				Intent intent = new Intent(GroupCreateActivity.this,ContactGroupActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_editGroupName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String szSrc = m_editGroupName.getText().toString();  
				String szFilter = stringFilter(szSrc);  
				if(!szSrc.equals(szFilter)){    //如果不相等，说明有特殊字符。  
					// Calling setText inside onTextChanged fires this watcher again; the second
					// pass finds nothing to strip, so it stops after one round. Typing "a b"
					// leaves "ab".
					m_editGroupName.setText(szFilter);
				}
				// The cursor is moved to the end after every change, including edits in the middle
				// of the text, since setText would otherwise leave it at the start.
				m_editGroupName.setSelection(m_editGroupName.length()); 
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		m_layoutGroupHeader.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GroupCreateActivity.this, GroupHeaderActivity.class);
				// The chosen index comes back in onActivityResult under FLAG_CHOOSE_DEFAULT.
				startActivityForResult(intent, FLAG_CHOOSE_DEFAULT);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
		m_layoutGroupType.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The popup is built on the first tap only and then reused, and later taps toggle
				// it shown or hidden; the province and city pickers follow the same pattern.
				if(m_popupGroupClass == null){
					View view = getLayoutInflater().inflate(R.layout.popup_newsalert_options, null);  
					m_popupGroupClass = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);  
					// A background drawable is set because PopupWindow needs one for outside
					// touches to dismiss it.
					m_popupGroupClass.setBackgroundDrawable(new BitmapDrawable());  
					m_popupGroupClass.setOutsideTouchable(true);
					m_popupGroupClass.setAnimationStyle(R.style.popup_style);
			      
					ListView listOptions = (ListView)view.findViewById(R.id.list_options);
					// Fills the list with the placeholder plus the categories and preselects the
					// current category, once, when the popup is first built.
					m_adapterGroupClass.setGroupClass();
					listOptions.setAdapter(m_adapterGroupClass);
					listOptions.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
							// 设置当前选择项
							m_adapterGroupClass.setSelectedPos(position);
							
							// Row 0 is the placeholder, so picking it clears the choice.
							if(position == 0){
								m_szGroupClass = "";
							}else if(!m_szGroupClass.equals(m_adapterGroupClass.getItem(position))){
							    m_szGroupClass = (String)m_adapterGroupClass.getItem(position);
							}
							
							UpdateUI();
							
							m_popupGroupClass.dismiss();
						}
					});
				}
				
				if (m_popupGroupClass.isShowing()) {
					m_popupGroupClass.dismiss();
				}else{
					m_popupGroupClass.setFocusable(true);
					m_popupGroupClass.showAtLocation(GroupCreateActivity.this.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
				}
			}
		});
		
		m_layoutProvince.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(m_popupProvince == null){
					View view = getLayoutInflater().inflate(R.layout.popup_newsalert_options, null);  
					m_popupProvince = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);  
					m_popupProvince.setBackgroundDrawable(new BitmapDrawable());  
					m_popupProvince.setOutsideTouchable(true);
					m_popupProvince.setAnimationStyle(R.style.popup_style);
			      
					ListView listOptions = (ListView)view.findViewById(R.id.list_options);
					m_adapterProvince.setProvince();
					listOptions.setAdapter(m_adapterProvince);
					listOptions.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
							// 设置当前选择项
							m_adapterProvince.setSelectedPos(position);
							
							// Picking the placeholder clears both province and city and empties
							// the city list. Picking a different province resets the city and
							// reloads its cities, while picking the same province again keeps the
							// chosen city.
							if(position == 0){
								m_szProvince = "";
								m_szCity = "";
								m_adapterCity.clearData();
							}else if(!m_szProvince.equals(m_adapterProvince.getItem(position))){
								m_szProvince = (String)m_adapterProvince.getItem(position);
								m_szCity = "";
								m_adapterCity.setCity(m_szProvince);
							}
							// Refreshes the city list, which may already be attached to a built
							// city popup, so it shows the new province's cities the next time it
							// opens.
							m_adapterCity.notifyDataSetChanged();
							
							UpdateUI();
							
							m_popupProvince.dismiss();
						}
					});
				}
				
				if (m_popupProvince.isShowing()) {
					m_popupProvince.dismiss();
				}else{
					m_popupProvince.setFocusable(true);
					m_popupProvince.showAtLocation(GroupCreateActivity.this.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
				}
			}
		});
		
		m_layoutCity.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no province there is no city list, so the tap does nothing.
				if(m_szProvince == null || m_szProvince.equals("")){
					return;
				}
				
				if(m_popupCity == null){
					View view = getLayoutInflater().inflate(R.layout.popup_newsalert_options, null);  
					m_popupCity = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);  
					m_popupCity.setBackgroundDrawable(new BitmapDrawable());  
					m_popupCity.setOutsideTouchable(true);
					m_popupCity.setAnimationStyle(R.style.popup_style);
			      
					ListView listOptions = (ListView)view.findViewById(R.id.list_options);
					if(m_szProvince == null || m_szProvince.equals("")){
						return;
					}
					// The city adapter is filled here only when the popup is first built; after
					// that the province handler keeps it current.
					m_adapterCity.setCity(m_szProvince);
					listOptions.setAdapter(m_adapterCity);
					listOptions.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
							// 设置当前选择项
							m_adapterCity.setSelectedPos(position);
							
							if(position == 0){
								m_szCity = "";
							}else if(!m_szCity.equals(m_adapterCity.getItem(position))){
							    m_szCity = (String)m_adapterCity.getItem(position);
							}
							
							UpdateUI();
							
							m_popupCity.dismiss();
						}
					});
				}
				
				if (m_popupCity.isShowing()) {
					m_popupCity.dismiss();
				}else{
					m_popupCity.setFocusable(true);
					m_popupCity.showAtLocation(GroupCreateActivity.this.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
				}
			}
		});
		
		// Shows the placeholder in all three labels at start.
		UpdateUI();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == FLAG_CHOOSE_DEFAULT){
			if(resultCode == RESULT_OK && data != null){
				// Turns the index into a drawable name padded to two digits: 7 gives group07 and
				// 12 gives group12. A cancelled or data-less result leaves the previous image and
				// index in place.
				m_nGroupHeader = data.getIntExtra("groupheader", 0);
				String szNum = "";
				if(m_nGroupHeader > 9){
					szNum = "group" + m_nGroupHeader;
				}else{
					szNum = "group0" + m_nGroupHeader;
				}
				
				// The drawable is resolved by name at run time, matching the names
				// GroupHeaderActivity shows in its grid.
				int dataNum = this.getResources().getIdentifier(szNum, "drawable", "cn.valvolia");
				m_imageGroupHeader.setImageResource(dataNum);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the screen with the same slide animation as the back button and
		// consumes the event.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Copies the three chosen strings to their labels, showing the placeholder for any empty one;
	 * it is called after each popup choice and once at start.
	 */
	private void UpdateUI(){
		m_textGroupType.setText(m_szGroupClass.equals("")?"请选择":m_szGroupClass);
		m_textProvince.setText(m_szProvince.equals("")?"请选择":m_szProvince);
		m_textCity.setText(m_szCity.equals("")?"请选择":m_szCity);
	}
	
    /**
     * Removes every slash, colon, asterisk, question mark, angle bracket, double quote and space.
     * In the pattern the backslash only escapes the colon, so a backslash itself is kept. For
     * example, "my:group?" becomes "mygroup".
     */
    private static String stringFilter(String str)throws PatternSyntaxException{     
        // 清除掉所有特殊字符  
        String regEx="[/\\:*?<>\" ]";  
        Pattern p = Pattern.compile(regEx);  
        Matcher m = p.matcher(str);  
        return m.replaceAll("");  
    }
	
	/**
	 * Builds the category names for types 1 to 13. When the counter reaches 3 or 5 it is bumped
	 * once before adding, which gives 11 names in the order 1, 2, 4, 6, 7 … 13.
	 */
	private static List<String> GetClassList(){
		List<String> list = new ArrayList<String>();
		// group types 3 and 5 are not offered
		for(int i = 1;i <= 13;i++){
			if(i == 3 || i == 5){
				i++;
			}
			list.add(CMTool.getGroupType(i));
		}
		return list;
	}
	
	/**
	 * One adapter type serves all three pickers. Each set method replaces the list, puts the
	 * placeholder at index 0 and selects the row of the current choice, or row 0 when that choice
	 * is absent.
	 */
	private class MyAdapter extends BaseAdapter {

		private List<String> list = null;
		/**
		 * Row drawn with the highlighted background; setSelectedPos updates it on each tap.
		 */
		private int nSelectedPos = 0;
		
		public void setGroupClass(){
			list = GetClassList();
			list.add(0, "请选择");
			if(list.contains(m_szGroupClass)){
				nSelectedPos = list.indexOf(m_szGroupClass);
			}else{
				nSelectedPos = 0;
			}
		}
		
		public void setProvince(){
			list = PoliticalMap.getProvinceList(getResources());
			list.add(0, "请选择");
			if(list.contains(m_szProvince)){
				nSelectedPos = list.indexOf(m_szProvince);
			}else{
				nSelectedPos = 0;
			}
		}
		
		public void setCity(String szProvince){
			list = PoliticalMap.getCityList(getResources(), szProvince);
			list.add(0, "请选择");
			if(list.contains(m_szCity)){
				nSelectedPos = list.indexOf(m_szCity);
			}else{
				nSelectedPos = 0;
			}
		}
		
		public void setSelectedPos(int nPos){
			nSelectedPos = nPos;
		}
		
		/**
		 * Leaves the list null so getCount reports 0 and no rows are drawn.
		 */
		public void clearData(){
			list = null;
			nSelectedPos = 0;
		}

		@Override
		public int getCount() {
			return (list == null ? 0 : list.size());
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled: a new view and holder are inflated only when convertView is null;
			// otherwise the holder stored in the tag is reused.
			if(null == convertView){
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.index_news_place_list, null);
				holder.textPlace = (TextView)convertView.findViewById(R.id.text_place);
		        convertView.setTag(holder);
		    }else{
		        holder = (ViewHolder)convertView.getTag();
		    }
			
			holder.textPlace.setText(list.get(position));

			if(position == nSelectedPos){
				holder.textPlace.setBackgroundResource(R.drawable.bg_place_liston);
			}else{
				holder.textPlace.setBackgroundResource(R.drawable.bg_place_list);
			}
			
			return convertView;
		}
		
		public final class ViewHolder{
	        public TextView	textPlace;
		}

	}
	
}
