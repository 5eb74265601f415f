/*
 * Shows a grid of 13 preset header images for the group creation screen and returns the one
 * tapped. A tap stores its position and redraws the grid so only that cell is highlighted. The
 * confirm label refuses to finish until a cell is picked, then sends the position back as the
 * "groupheader" extra with RESULT_OK. Back closes the screen without setting a result.
 */
package cn.valvolia.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;

public class GroupHeaderActivity extends BaseActivity {
	
	private Button m_btnBack = null;
	private TextView m_editTitle = null;
	private TextView m_textAdd = null;
	private GridView m_gridViewImage = null;
	/**
	 * Position of the picked cell; -1 means none yet, which the confirm handler rejects.
	 */
	private int m_nSelect = -1;
	
	private MyAdapter m_adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_default_image);
		
		m_editTitle = (TextView)findViewById(R.id.edit_text);
		m_btnBack = (Button)findViewById(R.id.button_back);
		m_textAdd = (TextView)findViewById(R.id.text_right);
		m_gridViewImage = (GridView)findViewById(R.id.gridview_image);
		
		m_editTitle.setText("默认头像");
		m_textAdd.setVisibility(View.VISIBLE);
		m_textAdd.setText("确认");
		
		m_adapter = new MyAdapter();
		m_gridViewImage.setAdapter(m_adapter);
		
		m_gridViewImage.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				m_nSelect = position;
				// Redraws all cells so the old highlight is cleared and the new one drawn.
				m_adapter.notifyDataSetChanged();
			}
		});
		
		m_textAdd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(m_nSelect < 0){
					Toast.makeText(GroupHeaderActivity.this, "请选择默认头像", Toast.LENGTH_SHORT).show();
					return;
				}
				
				Intent intent = new Intent();
			    intent.putExtra("groupheader", m_nSelect);
			    GroupHeaderActivity.this.setResult(RESULT_OK, intent);
			    finish();
			    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private class MyAdapter extends BaseAdapter {
		
		public MyAdapter(){
			
		}

		@Override
		public int getCount() {
			// A fixed count, so positions run 0 to 12 and the returned index stays in that range.
			return 13;
		}

		@Override
		public Object getItem(int position) {
			// Items carry no data; the click listener and getView use only the position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			
			if(null == convertView){
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.group_header, null);
				holder.m_imageHeader = (ImageView)convertView.findViewById(R.id.view_header);
				holder.m_layoutHeader = (LinearLayout)convertView.findViewById(R.id.layout_header);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Builds the drawable name from the position with two digits, as GroupCreateActivity
			// does: 3 gives group03 and 10 gives group10.
			String szNum = "";
			if(position > 9){
				szNum = "group" + position;
			}else{
				szNum = "group0" + position;
			}
			
			int dataNum = getResources().getIdentifier(szNum, "drawable", "cn.valvolia");
			holder.m_imageHeader.setImageResource(dataNum);
			
			// Highlights the picked cell; every other cell gets the plain background, which also
			// clears the highlight on recycled views.
			if(m_nSelect == position){
				holder.m_layoutHeader.setBackgroundResource(R.drawable.gallery_select);
			}else{
				holder.m_layoutHeader.setBackgroundResource(R.drawable.gallery_select_no);
			}
			
			return convertView;
		}
		
		private class ViewHolder{
			public ImageView m_imageHeader;
			public LinearLayout	m_layoutHeader;
		}

	}
	
}
