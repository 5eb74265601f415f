/*
 * Binds a list of ImsChuangInfo entries to rows of list_item_chuang for a ListView. The owner
 * passes the list in at construction and can swap it with SetList, after which it must call
 * notifyDataSetChanged for rows to redraw. getView inflates a row once and caches its six
 * TextViews in a ViewHolder stored as the row's tag. On every bind it fills the texts and picks
 * the action button's look and click toast from the entry's m_ulState.
 */
package cn.valvolia.chuang;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.R;
import cn.valvolia.data.ImsChuangInfo;

import java.util.List;

/**
 * 创通券适配器
 */
public class ChuangAdapter extends BaseAdapter{
	/**
	 * Held by reference, so changes the owning activity makes to the same list show up after
	 * notifyDataSetChanged.
	 */
	private List<ImsChuangInfo> m_data;
	private Context m_context;
	
	public ChuangAdapter(Context context, List<ImsChuangInfo> data) {
		this.m_data = data;
		this.m_context = context;
	}
	
	/**
	 * Only replaces the reference; rows are not redrawn until the caller calls
	 * notifyDataSetChanged.
	 */
	public void SetList(List<ImsChuangInfo> data) {
		this.m_data = data;
	}
	
	@Override
	public int getCount() {
		return m_data.size();
	}

	@Override
	public Object getItem(int position) {
		return m_data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell entries apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// views are looked up once; a recycled row reuses the holder kept in its tag, which avoids
		// calling findViewById on every scroll.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(m_context).inflate(R.layout.list_item_chuang, null);
			viewHolder.m_textChuang = (TextView) convertView.findViewById(R.id.text_chuang);
			viewHolder.m_textCompany = (TextView) convertView.findViewById(R.id.text_company);
			viewHolder.m_textOrganization = (TextView) convertView.findViewById(R.id.text_organization);
			viewHolder.m_textSingTime = (TextView) convertView.findViewById(R.id.text_sign_time);
			viewHolder.m_textCashTime = (TextView) convertView.findViewById(R.id.text_cash_time);
			viewHolder.m_textSet = (TextView) convertView.findViewById(R.id.text_set);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		final ImsChuangInfo chuangInfo = m_data.get(position);
		viewHolder.m_textChuang.setText(chuangInfo.m_szChuangName);
		viewHolder.m_textCompany.setText("企业名称 ："+chuangInfo.m_szCompanyName);
		viewHolder.m_textOrganization.setText("机构名称 ："+chuangInfo.m_szOrganizationName);
		viewHolder.m_textSingTime.setText(String.format("签订时间 ：%s", chuangInfo.m_szConfirmDate));
		viewHolder.m_textCashTime.setText(String.format("申请兑现时间 ：%s", chuangInfo.m_szCashDate));
		// State 0 gets the active coloured apply-for-cashing button, and any other value is shown
		// as already cashed in the gray style. Both branches set the text, background, colour and
		// listener, because a recycled row still carries whatever the previous entry set.
		if (chuangInfo.m_ulState == 0) {
			viewHolder.m_textSet.setText("申请兑现");
			viewHolder.m_textSet.setBackgroundResource(R.drawable.shape_company_btn);
			viewHolder.m_textSet.setTextColor(m_context.getResources().getColor(R.color.white));
			viewHolder.m_textSet.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cashing is not done here; the click only shows a toast that sends the user
					// to the website.
					Toast toast = Toast.makeText(m_context, "手机端暂不支持兑现，请去网站进行兑现", Toast.LENGTH_SHORT);
					toast.show();
				}
			});
		}else{
			viewHolder.m_textSet.setText("已兑现");
			viewHolder.m_textSet.setBackgroundResource(R.drawable.shape_company_btn_gray);
			viewHolder.m_textSet.setTextColor(m_context.getResources().getColor(R.color.body_text_color));
			viewHolder.m_textSet.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast toast = Toast.makeText(m_context, "您已经兑现", Toast.LENGTH_SHORT);
					toast.show();
				}
			});
		}
		
		return convertView;
	}
	
	/**
	 * Caches a row's views so a recycled row can be filled without looking them up again.
	 */
	public class ViewHolder{
		TextView m_textChuang;
		TextView m_textCompany;
		TextView m_textOrganization;
		TextView m_textSingTime;
		TextView m_textCashTime;
		TextView m_textSet;
	}
}
