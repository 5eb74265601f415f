package cn.valvolia.chuang;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.data.ImsChuangNotice;

import java.util.List;

/**
 * Rows of ChuangActivity's notice list: title, text and time of each notice. A row whose notice
 * carries a PopURL opens it in the browser when tapped; the list itself has no item listener.
 */
public class ChuangNoticeAdapter extends BaseAdapter {

	private List<ImsChuangNotice> m_data;
	private Context m_context;

	public ChuangNoticeAdapter(Context context, List<ImsChuangNotice> data) {
		m_data = data;
		m_context = context;
	}

	/**
	 * Unlike the sibling adapters this one also notifies: ChuangActivity.FetchNoticeList calls
	 * only SetList.
	 */
	public void SetList(List<ImsChuangNotice> data) {
		m_data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The list is kept as passed and must not be null; the caller's later changes show after a
		// notify.
		return m_data.size();
	}

	@Override
	public Object getItem(int position) {
		return m_data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(m_context).inflate(R.layout.list_top_notice_item, null);
			holder.m_textTitle = (TextView) convertView.findViewById(R.id.text_title);
			holder.m_textInfo = (TextView) convertView.findViewById(R.id.text_content);
			holder.m_textTime = (TextView) convertView.findViewById(R.id.text_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ImsChuangNotice notice = m_data.get(position);
		holder.m_textTitle.setText(notice.m_strPopTitle);
		holder.m_textInfo.setText(notice.m_strPopInfo);
		// A null time shows empty, and a time that cannot be parsed shows as it came.
		holder.m_textTime.setText(CMTool.GetFormatedDateTime(notice.m_strCreateTime));

		// A recycled row gets the listener of its new notice.
		final String strUrl = notice.m_strPopURL;
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The server may send the text "null" for a notice without a link.
				if (strUrl == null || strUrl.equals("") || strUrl.equals("null"))
					return;
				try {
					// A URL that no installed app handles throws ActivityNotFoundException; a
					// toast is shown instead.
					m_context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl)));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(m_context, "无法打开该链接", Toast.LENGTH_SHORT).show();
				}
			}
		});

		return convertView;
	}

	public class ViewHolder {
		TextView m_textTitle;
		TextView m_textInfo;
		TextView m_textTime;
	}
}
