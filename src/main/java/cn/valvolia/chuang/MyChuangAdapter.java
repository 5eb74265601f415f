/*
 * Binds ImsCTPInfo records to rows of list_item_ctp, one record per row, with a fixed Chinese
 * caption before each field. getView inflates a row only when the list offers no view to recycle,
 * and caches its six TextViews in a ViewHolder stored as the row's tag. The list is held by
 * reference: SetList only swaps it, and the caller must call notifyDataSetChanged.
 */
package cn.valvolia.chuang;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.valvolia.R;
import cn.valvolia.data.ImsCTPInfo;

import java.util.List;

public class MyChuangAdapter extends BaseAdapter {
	/** 列表显示数据 */
	private List<ImsCTPInfo> m_data;
	private Context m_context;
	
	public class ViewHolder{
		TextView m_textNum;
		TextView m_textBagType;
		TextView m_textAuditTime;
		TextView m_textSCName;
		TextView m_textServiceName;
		TextView m_textCreateName;
	}

	public MyChuangAdapter(Context context,List<ImsCTPInfo> data){
		this.m_data = data;
		this.m_context = context;
	}
	
	public void SetList(List<ImsCTPInfo> data){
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
		// Every row reports id 0; the activities here look rows up by position instead.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 重用模式，提高效率 
		ViewHolder viewHolder = null;
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(m_context).inflate(
					R.layout.list_item_ctp, null);
			
			viewHolder.m_textNum = (TextView)convertView.findViewById(R.id.text_num);
			viewHolder.m_textBagType = (TextView)convertView.findViewById(R.id.text_bag_type);
			viewHolder.m_textAuditTime = (TextView)convertView.findViewById(R.id.text_audit_time);
			viewHolder.m_textSCName = (TextView)convertView.findViewById(R.id.text_sc_name);
			viewHolder.m_textServiceName = (TextView)convertView.findViewById(R.id.text_service_name);
			viewHolder.m_textCreateName = (TextView)convertView.findViewById(R.id.text_create_time);
			
			// The holder is stored on the row as its tag, so a recycled row takes the else branch
			// and skips the findViewById calls.
			convertView.setTag(viewHolder);
		}
		else
			viewHolder = (ViewHolder) convertView.getTag();
		
		ImsCTPInfo item = m_data.get(position);
		viewHolder.m_textNum.setText("创通票编号－" + item.m_szTheUnitNum);
		viewHolder.m_textBagType.setText("服务包类型  : \t" + item.m_szBagType);
		viewHolder.m_textAuditTime.setText("审 核 时 间   : \t" + item.m_szAuditTime);
		String szTmp = item.m_szSCName;
		// A null or empty organisation name is shown as "无". The same rule applies to the service
		// name, while both times are used as they are.
		if(szTmp == null || szTmp.equals(""))
			szTmp = "无";
		viewHolder.m_textSCName.setText("服 务 机 构   : \t" + szTmp);
		
		szTmp = item.m_szServiceName;
		if(szTmp == null || szTmp.equals(""))
			szTmp = "无";
		viewHolder.m_textServiceName.setText("服 务 项 目   : \t" + szTmp);
		
		viewHolder.m_textCreateName.setText("流 转 时 间   : \t" + item.m_szCreateTime);
		
		return convertView;
	}
}
