/*
 * Feeds a list widget nine fixed organization-type labels, the first being the all-types entry,
 * and paints the row at the stored selected position with the highlighted background.
 * setSelectedPos only stores the index; the caller must refresh the widget for the new highlight
 * to appear.
 */
package cn.valvolia.contact;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.valvolia.R;

public class MyServiceOrganizeTypeAdapter extends BaseAdapter {
	
	String[] m_arrayType = {"全部","科技查新机构","金融服务机构",
			"法律服务机构","科技服务机构","财税服务机构",
			"知识产权服务机构","管理服务机构","检验检测机构"};
	
	Activity m_activity = null;
	
	/**
	 * Defaults to 0, so the first label is highlighted until a caller chooses another row.
	 */
	private int m_nSelectedPos = 0;

	public MyServiceOrganizeTypeAdapter(Activity act){
		m_activity = act;
	}
	
	public void setSelectedPos(int nPos){
		m_nSelectedPos = nPos;
	}
	
	public int getSelectedPos(){
		return m_nSelectedPos;
	}
	
	@Override
	public int getCount() {
		return m_arrayType.length;
	}

	@Override
	public Object getItem(int position) {
		return m_arrayType[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = m_activity.getLayoutInflater().inflate(R.layout.index_news_place_list, null);
			holder.m_textType = (TextView)convertView.findViewById(R.id.text_place);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.m_textType.setText(m_arrayType[position]);
		// Both branches set the background because recycled rows keep the one from their previous
		// position.
		if(position == m_nSelectedPos){
			holder.m_textType.setBackgroundResource(R.drawable.bg_liston);
		}else{
			holder.m_textType.setBackgroundResource(R.drawable.bg_place_list);
		}
		
		return convertView;
	}
	
	public final class ViewHolder{
		public TextView m_textType;
	}

}
