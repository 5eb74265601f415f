/*
 * Binds service programs to list rows, reusing row views through a ViewHolder kept in each view's
 * tag. Each row shows the program's name, type and tag over a placeholder image. For a user whose
 * type is "QIYE", the row also shows a text that sends a reservation request for that program
 * through ChuangMgr.AddQYApplyServiceE and toasts the outcome. The current user's info is read
 * once, in the constructor.
 */
package cn.valvolia.chuang;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.R;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsCTPUserInfo;
import cn.valvolia.data.ImsServiceProgramInfo;
import cn.valvolia.view.AsyncImageLoader;

import java.util.List;

public class ServiceProgamAdapter extends BaseAdapter {

	private Activity m_context;
	private List<ImsServiceProgramInfo> m_data;
	private AsyncImageLoader imageLoader;
	private MyApplication application;
	private ImsCTPUserInfo m_ctpInfo;
	
	public ServiceProgamAdapter(Activity context,
			List<ImsServiceProgramInfo> data) {
		m_data = data;
		m_context = context;
		imageLoader = new AsyncImageLoader(context);
		application = (MyApplication) m_context.getApplication();
		// User info is read once here and reused for every row and every click.
		m_ctpInfo = application.m_IMCImpl.GetCTPUserInfo();
	}

	/**
	 * Only swaps the reference. Callers must call notifyDataSetChanged afterwards for the list to
	 * redraw.
	 */
	public void SetList(List<ImsServiceProgramInfo> data) {
		m_data = data;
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
		// Every row reports id 0, so item ids carry no meaning for this list.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		// A null convertView means no recycled row is available, so a new one is inflated and its
		// child views are looked up once. Recycled rows reuse the holder stored in their tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(m_context).inflate(
					R.layout.list_item_service_program, null);

			viewHolder.m_imagePic = (ImageView) convertView.findViewById(R.id.image_pic);
			viewHolder.m_textServicePro = (TextView) convertView.findViewById(R.id.text_service_pro);
			viewHolder.m_textType = (TextView) convertView.findViewById(R.id.text_type);
			viewHolder.m_textPrice = (TextView) convertView.findViewById(R.id.text_price);
			viewHolder.m_textTag = (TextView) convertView.findViewById(R.id.text_tag);
			viewHolder.m_textSet = (TextView) convertView.findViewById(R.id.text_set);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final ImsServiceProgramInfo imsServiceProgramInfo = m_data
				.get(position);

				viewHolder.m_imagePic
						.setImageResource(R.drawable.image_load);
				viewHolder.m_textServicePro.setText(imsServiceProgramInfo.m_szServiceProName);
				viewHolder.m_textType.setText(imsServiceProgramInfo.m_szType);
				viewHolder.m_textTag.setText(imsServiceProgramInfo.m_szTag);
				// The null check covers users with no stored info; only the exact type "QIYE"
				// reveals the request text.
				if ( m_ctpInfo != null  && m_ctpInfo.m_strType.equals("QIYE")) {
					viewHolder.m_textSet.setVisibility(View.VISIBLE);
				}
				// A new listener is attached on every bind, so a recycled row always requests the
				// program now at its position, captured through the final local.
				viewHolder.m_textSet.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// The login name serves as the requester's identity for the reservation.
						String m_strMobile = m_ctpInfo.m_strLoginName;
						
						boolean bADD = ChuangMgr.AddQYApplyServiceE(m_strMobile, imsServiceProgramInfo.m_szSSID);
						if (bADD) {
							Toast.makeText(m_context, "申请预约成功", Toast.LENGTH_SHORT).show();
						}else {
							Toast.makeText(m_context, "申请预约失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
	
		return convertView;
	}

	public class ViewHolder {
		ImageView m_imagePic;
		TextView m_textServicePro;
		TextView m_textType;
		TextView m_textPrice;
		TextView m_textTag;
		TextView m_textSet;
	}
}
