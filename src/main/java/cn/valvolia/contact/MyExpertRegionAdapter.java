package cn.valvolia.contact;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.valvolia.R;

/**
 * Fixed list of expert fields, and position 0 is the "all" entry; the selected row is drawn with a
 * different background.
 */
public class MyExpertRegionAdapter extends BaseAdapter {
	Activity m_activity;
	/**
	 * Starts at 0, so "all" is highlighted until setSelectedPos is called; callers must refresh
	 * the list after changing it.
	 */
	private int m_nSelectedPos = 0;
	String[] m_arrayType = { "全部", "电子信息技术", "生物与新医药技术", "航空航天技术", "新材料技术",
			"高技术服务业", "新能源及节能技术", "资源与环境技术", "高新技术改造传统产业", "企业管理" };

	public MyExpertRegionAdapter(Activity activity) {
		m_activity = activity;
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
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = m_activity.getLayoutInflater().inflate(
					R.layout.index_news_place_list, null);
			holder.m_textType = (TextView) convertView.findViewById(R.id.text_place);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.m_textType.setText(m_arrayType[position]);
		// The background is set in both branches because recycled views may carry the highlight
		// from another position.
		if (position == m_nSelectedPos){
			holder.m_textType.setBackgroundResource(R.drawable.bg_place_liston);
		}
		else{
			holder.m_textType.setBackgroundResource(R.drawable.bg_place_list);
		}
		
		return convertView;
	}

	public final class ViewHolder {
		public TextView m_textType;
	}
}
