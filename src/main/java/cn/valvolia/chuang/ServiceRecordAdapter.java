/*
 * Binds ImsServiceRecord items to rows of list_item_service_record and reuses row views through a
 * ViewHolder kept in each view's tag. The activity swaps the backing list with SetList and then
 * calls notifyDataSetChanged itself. Each row is a set of labelled values with formatted service
 * and feedback times.
 */
package cn.valvolia.chuang;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.data.ImsServiceRecord;

import java.util.List;

public class ServiceRecordAdapter extends BaseAdapter {

	private List<ImsServiceRecord> m_data;
	private Context m_context;

	/**
	 * The list is kept by reference, so rows the activity adds to the same list show up after
	 * notifyDataSetChanged.
	 */
	public ServiceRecordAdapter(Context context, List<ImsServiceRecord> data) {
		m_data = data;
		m_context = context;
	}

	/**
	 * Only swaps the reference; the caller must notify the view afterwards.
	 */
	public void SetList(List<ImsServiceRecord> list) {
		m_data = list;
	}

	public int getCount() {
		// The list must be non-null, since size is called on it directly.
		return m_data.size();
	}

	public Object getItem(int position) {
		return m_data.get(position);
	}

	public long getItemId(int position) {
		// Every row reports id 0, so clicks elsewhere rely on the position.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled view already carries its holder in the tag, so inflation and lookups happen
		// only for new views.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(m_context).inflate(
					R.layout.list_item_service_record, null);
			holder.m_textCompany = (TextView) convertView
					.findViewById(R.id.text_company);
			holder.m_textService = (TextView) convertView
					.findViewById(R.id.text_service);
			holder.m_textServiceTime = (TextView) convertView
					.findViewById(R.id.text_service_time);
			holder.m_textAddress = (TextView) convertView
					.findViewById(R.id.text_address);
			holder.m_textServiceContent = (TextView) convertView
					.findViewById(R.id.text_content);
			holder.m_textSignTime = (TextView) convertView
					.findViewById(R.id.text_feedback_time);
			holder.m_layoutRight = (LinearLayout) convertView.findViewById(R.id.layout_right);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ImsServiceRecord record = m_data.get(position);

		String strCompanyUser = record.m_strCompanyUser;
		// Only the company user is normalized: the text "null" or an empty string becomes "无",
		// giving "企业负责人 \t\t无", while a real null is left to String.format.
		if (strCompanyUser != null
				&& (strCompanyUser.equals("null") || strCompanyUser
						.equals(""))) {
			strCompanyUser = "无";
		}
		holder.m_textCompany.setText(String.format("企业负责人 \t\t%s",
				strCompanyUser));
		holder.m_textService.setText(String.format("机构负责人 \t\t%s",
				record.m_strServiceUser));
		holder.m_textServiceTime.setText(String.format("服务时间 \t\t\t%s",
				CMTool.GetFormatedDateTime(record.m_strServiceTime)));
		holder.m_textAddress.setText(String.format("服务地点 \t\t\t%s",
				record.m_strServiceAddress));
		holder.m_textServiceContent.setText(String.format("服务内容 \t\t\t%s",
				record.m_strServiceContent));
		
		holder.m_textSignTime.setText(String.format("反馈时间 \t\t\t%s",CMTool.GetFormatedDateTime(record.m_strFeedBackTime)));
		
		// The right-hand layout is hidden on every row.
		holder.m_layoutRight.setVisibility(View.GONE);

		return convertView;
	}

	public class ViewHolder {
		TextView m_textCompany, m_textService, m_textServiceTime, m_textAddress,
				m_textServiceContent, m_textSignTime;
		LinearLayout m_layoutRight;
	}
}
