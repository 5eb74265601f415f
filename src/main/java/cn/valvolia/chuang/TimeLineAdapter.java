/*
 * Binds each ImsServiceRecord to a list_item_time_line row, with the time formatted by CMTool and
 * the other fields prefixed with Chinese labels. Inflated rows are reused through a ViewHolder
 * stored as the view's tag.
 */
package cn.valvolia.chuang;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.data.ImsServiceRecord;

import java.util.List;

/**
 * The service records of TimeLineActivity, one timeline entry each: feedback time, place,
 * service content and feedback.
 */
public class TimeLineAdapter extends BaseAdapter {

	private List<ImsServiceRecord> m_data;
	private Context m_context;

	public TimeLineAdapter(Context context, List<ImsServiceRecord> data) {
		m_data = data;
		m_context = context;
	}

	/** Replaces the rows and redraws the list. */
	public void NotifyData(List<ImsServiceRecord> data) {
		m_data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// m_data must not be null; an empty list gives an empty timeline.
		return m_data.size();
	}

	@Override
	public Object getItem(int position) {
		return m_data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are not used; every row reports 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated with no parent, so the attributes of the layout root that need a parent are
			// not applied.
			convertView = LayoutInflater.from(m_context).inflate(R.layout.list_item_time_line, null);
			holder.m_textTime = (TextView) convertView.findViewById(R.id.text_feedback_time);
			holder.m_textAddress = (TextView) convertView.findViewById(R.id.text_address);
			holder.m_textContent = (TextView) convertView.findViewById(R.id.text_content);
			holder.m_textFeedBack = (TextView) convertView.findViewById(R.id.text_feedback);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ImsServiceRecord record = m_data.get(position);
		holder.m_textTime.setText(CMTool.GetFormatedDateTime(record.m_strFeedBackTime));
		// Fields are inserted as they are, with no fallback: String.format writes a null field as
		// the text "null".
		holder.m_textAddress.setText(String.format("服务地点 \t\t%s", record.m_strServiceAddress));
		holder.m_textContent.setText(String.format("服务内容 \t\t%s", record.m_strServiceContent));
		holder.m_textFeedBack.setText(String.format("反馈意见 \t\t%s", record.m_strFeedBack));

		return convertView;
	}

	public class ViewHolder {
		TextView m_textTime;
		TextView m_textAddress;
		TextView m_textContent;
		TextView m_textFeedBack;
	}
}
