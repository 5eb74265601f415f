/*
 * Shows a grid of 56 preset header images, drawn by UserHeaderView.setHeader with each cell's
 * position. A tap stores that position and redraws the grid so only the chosen cell shows the
 * selected background. Confirm returns the chosen index to the caller as the int extra
 * "headerphoto" with RESULT_OK. It refuses with a toast while nothing is selected. The back button
 * and back key close the screen without setting a result.
 */
package cn.valvolia.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.contact.UserHeaderView;

public class DefaultImageActivity extends BaseActivity {

	private Button					m_btnBack;
	private TextView				m_editTitle;
	private TextView				m_textAdd;
	private GridView				m_gridViewImage;	
	/**
	 * -1 means no choice yet; valid choices are grid positions 0 to 55.
	 */
	private int						m_nSelect = -1;
	private MyAdapter 				m_adapter;
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_default_image);
		
		m_editTitle = (TextView)findViewById(R.id.edit_text);
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_textAdd = (TextView)findViewById(R.id.text_right);		
		m_gridViewImage = (GridView)findViewById(R.id.gridview_image);
		
		m_editTitle.setText("默认头像");
		
		m_textAdd.setVisibility(View.VISIBLE);
		m_textAdd.setText("确认");
		
		m_adapter = new MyAdapter();
		m_gridViewImage.setAdapter(m_adapter);
		
		m_gridViewImage.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) 
			{
				m_nSelect = position;
				// Redrawing the visible cells moves the highlight to the tapped cell and removes
				// it from the previous one.
				m_adapter.notifyDataSetChanged();
				
			}			
		});
		
		m_textAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if(m_nSelect < 0)
				{
					Toast toast = Toast.makeText(DefaultImageActivity.this, "请选择默认头像", Toast.LENGTH_SHORT);
					toast.show();	
					return;
				}
				Intent intent = new Intent();
				// The index sent back is the same number used to draw the cell, e.g. tapping the
				// fifth cell returns 4.
				intent.putExtra("headerphoto", m_nSelect);
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}			
		});
		
		m_btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) 
			{
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}	
		return super.onKeyDown(keyCode, event);
    }
	
	private class MyAdapter extends BaseAdapter
	{
		/**
		 * Working holder reset on every getView call; it holds no state between cells.
		 */
		ViewHolder holder = null;
		private class ViewHolder
		{
			public UserHeaderView		m_imageHeader;
			public LinearLayout			m_layoutHeader;
		}	
		
		@Override
		public int getCount() 
		{
			// The grid always has 56 cells; the header image comes from the position alone.
			return 56;
		}

		@Override
		public Object getItem(int position) 
		{
			// getItem and getItemId return placeholders; the click handler relies only on
			// position.
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			holder = null;
			// A new cell view is inflated only when none is offered for reuse; reused views bring
			// their holder back through the tag.
			if(convertView==null)	
			{
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.user_header, null);
				holder.m_imageHeader = (UserHeaderView)convertView.findViewById(R.id.view_header);
				holder.m_layoutHeader = (LinearLayout)convertView.findViewById(R.id.layout_header);
				convertView.setTag(holder);
		    }  
	        else
	        {
	        	holder = (ViewHolder)convertView.getTag();
	        }     
			
			holder.m_imageHeader.setHeader(position);
			// The background is set in both branches because a reused view may still carry the
			// highlight from another position.
			if(m_nSelect == position)
			{
				holder.m_layoutHeader.setBackgroundResource(R.drawable.gallery_select);
			}
			else
			{
				holder.m_layoutHeader.setBackgroundResource(R.drawable.gallery_select_no);
			}
			
			return convertView;			
		}		
	}
}
