/*
 * Binds ImsServiceInfo records to rows of list_item_service, reusing recycled rows through a
 * ViewHolder kept in each row's tag. Only the service name and content come from the record. The
 * icon, the price text and the booking button behave the same on every row. SetList swaps the
 * backing list by reference and leaves notifying the list to the caller.
 */
package cn.valvolia.chuang;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.R;
import cn.valvolia.data.ImsServiceInfo;

import java.util.List;

public class ServiceAdapter extends BaseAdapter {
	/** 列表显示数据 */
	private List<ImsServiceInfo> m_data;
	private Context m_context;
	
	public class ViewHolder{
		ImageView m_imagePic;		//图标
		TextView m_textService;	//服务名称
		TextView m_textContent;	//服务内容
		TextView m_textPrice;		//价格
		TextView m_textSet;		//预定
	}

	public ServiceAdapter(Context context,List<ImsServiceInfo> data){
		this.m_data = data;
		this.m_context = context;
	}
	
	public void SetList(List<ImsServiceInfo> data){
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
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 重用模式，提高效率 
		ViewHolder viewHolder = null;
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(m_context).inflate(
					R.layout.list_item_service, null);
			
			viewHolder.m_imagePic = (ImageView)convertView.findViewById(R.id.image_pic);
			viewHolder.m_textService = (TextView)convertView.findViewById(R.id.text_service);
			viewHolder.m_textContent = (TextView)convertView.findViewById(R.id.text_content);
			viewHolder.m_textPrice = (TextView)convertView.findViewById(R.id.text_price);
			viewHolder.m_textSet = (TextView)convertView.findViewById(R.id.text_set);
			
			convertView.setTag(viewHolder);
		}
		else
			viewHolder = (ViewHolder) convertView.getTag();
		
		ImsServiceInfo item = m_data.get(position);
		
		// The icon is reset to the image_load drawable on each bind, so a recycled row never keeps
		// another record's picture.
		viewHolder.m_imagePic.setImageResource(R.drawable.image_load);
		viewHolder.m_textService.setText(item.m_szServiceName);
		
		String szTmp = item.m_szContent;
		// A null content is shown as an empty string.
		if(szTmp == null)
			szTmp = "";
		viewHolder.m_textContent.setText(szTmp);
		
		viewHolder.m_textPrice.setText("面议");
		// A new listener replaces the old one on each bind; it only shows a short toast and does
		// not read the record.
		viewHolder.m_textSet.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Toast toast = Toast.makeText(m_context, "暂不支持预约", Toast.LENGTH_SHORT);
				toast.show();
			}
		});
		
		return convertView;
	}
}
