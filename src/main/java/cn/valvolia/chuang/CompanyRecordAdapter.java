/*
 * Binds service records to rows of list_item_service_record, one row per entry of the list it
 * holds. SetList swaps the list and setIsReply swaps the reply flag, but neither redraws, so the
 * caller must call notifyDataSetChanged afterwards. Each row's reply button opens
 * CompanyReplyActivity for that row's record through the owning activity, so the result returns to
 * that activity's onActivityResult.
 */
package cn.valvolia.chuang;

import android.app.Activity;
import android.content.Intent;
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

public class CompanyRecordAdapter extends BaseAdapter
{
	private List<ImsServiceRecord>	m_data;
	/**
	 * An Activity rather than a Context, because startActivityForResult and
	 * overridePendingTransition are called on it.
	 */
	private Activity				m_context;
	private boolean					m_bReply;

	public CompanyRecordAdapter(Activity context, List<ImsServiceRecord> data, boolean bReply)
	{
		m_data = data;
		m_context = context;
		m_bReply = bReply;
	}

	public void setIsReply(boolean bReply)
	{
		m_bReply = bReply;
	}
	
	public void SetList(List<ImsServiceRecord> data)
	{
		m_data = data;
	}

	@Override
	public int getCount()
	{
		return m_data.size() ;
	}

	@Override
	public Object getItem(int position)
	{
		return m_data.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0; the click handler in CompanyRecordActivity looks records up by
		// position instead.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder;
		
		// Inflates and looks up the row's views only once per new row and caches them in the tag,
		// so recycled rows skip findViewById.
		if (null == convertView)
		{
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(m_context).inflate(R.layout.list_item_service_record, null);
			
			viewHolder.m_textCompany = (TextView) convertView.findViewById(R.id.text_company);
			viewHolder.m_textService = (TextView) convertView.findViewById(R.id.text_service);
			viewHolder.m_textServiceTime = (TextView) convertView.findViewById(R.id.text_service_time);
			viewHolder.m_textAddress = (TextView) convertView.findViewById(R.id.text_address);
			viewHolder.m_textServiceContent = (TextView) convertView.findViewById(R.id.text_content);
			viewHolder.m_textSignTime = (TextView) convertView.findViewById(R.id.text_feedback_time);
			viewHolder.m_textReply = (TextView) convertView.findViewById(R.id.text_reply);
			viewHolder.m_layoutRight= (LinearLayout) convertView.findViewById(R.id.layout_right);
			
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}	
		
		ImsServiceRecord imsServiceRecord = m_data.get(position);
		// Final so the click listener below can capture this record's id.
		final String strSRID = imsServiceRecord.m_strSRID;
		String strUser = imsServiceRecord.m_strCompanyUser;
		
		// A user stored as the text "null" or as an empty string shows as "无". A null reference is
		// left as is, and String.format prints it as "null".
		if (null != strUser && (strUser.equals("null") || strUser.equals("")))
		{
			strUser = "无";
		}
		
		viewHolder.m_textCompany.setText(String.format("企业负责人 \t\t%s", strUser));
		viewHolder.m_textService.setText(String.format("机构负责人 \t\t%s", imsServiceRecord.m_strServiceUser));
		viewHolder.m_textServiceTime.setText(String.format("服务时间 \t\t\t%s", CMTool.GetFormatedDateTime(imsServiceRecord.m_strServiceTime)));
		viewHolder.m_textAddress.setText(String.format("服务地点 \t\t\t%s", imsServiceRecord.m_strServiceAddress));
		viewHolder.m_textServiceContent.setText(String.format("服务内容 \t\t\t%s", imsServiceRecord.m_strServiceContent));
		viewHolder.m_textSignTime.setText(String.format("反馈时间 \t\t\t%s", CMTool.GetFormatedDateTime(imsServiceRecord.m_strFeedBackTime)));
		
		// The reply area shows only when replies are enabled and the record has no feedback time,
		// either null or the literal "null". For example, a record with a feedback time is hidden
		// even when m_bReply is true.
		if (m_bReply)
		{
			if (null != imsServiceRecord.m_strFeedBackTime && !imsServiceRecord.m_strFeedBackTime.equals("null"))
			{
				viewHolder.m_layoutRight.setVisibility(View.GONE);
			}
			else
			{
				viewHolder.m_layoutRight.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			viewHolder.m_layoutRight.setVisibility(View.GONE);
		}
		
		// The listener is set on every bind, replacing the previous record's listener, so a
		// recycled row opens the record it now shows.
		viewHolder.m_textReply.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent(m_context, CompanyReplyActivity.class);
				intent.putExtra("type", "product");
				intent.putExtra("sctid", strSRID);
				// Request code 20; the record list reacts only to the result code, not to this
				// value.
				m_context.startActivityForResult(intent, 20);
				m_context.overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});
		
		return convertView;
	}

	/**
	 * Caches one row's views; stored as the row's tag and read back in getView.
	 */
	public class ViewHolder
	{
		TextView	m_textCompany;
		TextView	m_textService;
		TextView	m_textServiceTime;
		TextView	m_textAddress;
		TextView	m_textServiceContent;
		TextView	m_textSignTime;
		TextView	m_textReply;
		LinearLayout	m_layoutRight;
	}
}
