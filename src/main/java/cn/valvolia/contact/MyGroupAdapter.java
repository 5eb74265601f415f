package cn.valvolia.contact;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valvolia.R;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsGroupInfo;
import cn.valvolia.data.ImsMessageItem;

import java.util.List;

/**
 * Lists groups from the list passed in at construction; the adapter keeps that reference, so
 * changes to the list show after the caller notifies.
 */
public class MyGroupAdapter extends BaseAdapter {
	private List<ImsGroupInfo> m_listGroup;
	private ContactGroupActivity m_context;
	private MyApplication m_application;

	public MyGroupAdapter(MyApplication application, List<ImsGroupInfo> listImsGroupInfo, 
			ContactGroupActivity activity) {
		m_listGroup = listImsGroupInfo;
		m_application = application;
		m_context = activity;
	}

	@Override
	public int getCount() {
		return m_listGroup.size();
	}

	@Override
	public Object getItem(int position) {
		return m_listGroup.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = m_context.getLayoutInflater().inflate(
					R.layout.contact_group_list, null);
			holder.m_imageIcon = (ImageView) convertView
					.findViewById(R.id.image_icon);
			holder.m_textName = (TextView) convertView
					.findViewById(R.id.text_name);
			holder.m_textTheme = (TextView) convertView
					.findViewById(R.id.text_theme);
			holder.m_textCount = (TextView) convertView
					.findViewById(R.id.messages_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ImsGroupInfo item = m_listGroup.get(position);
		holder.m_textName.setText(item.m_szGroupName);
		holder.m_textTheme.setText(item.m_szTheme);
		String szHeaderID = null;
		// Header numbers below 10 are padded, so header 3 maps to drawable "group03".
		if (item.m_ulGroupHeader > 9)
			szHeaderID = "group"+item.m_ulGroupHeader;
		else 
			szHeaderID = "group0"+item.m_ulGroupHeader;
		
		int id = m_context.getResources().getIdentifier(szHeaderID, "drawable", "cn.valvolia");
		// Decoding and rounding the bitmap happen on every bind with no caching, and bt must be
		// non-null, so each header number needs a matching drawable.
		Bitmap bt = BitmapFactory.decodeResource(m_context.getResources(), id);
		Bitmap bt1 = UserHeaderView.createRoundConerImage(bt, bt.getWidth());
		holder.m_imageIcon.setImageBitmap(bt1);

		ImsMessageItem messageItem = m_application.m_GroupMgrImpl.GetGroupMessage( item.m_ulGroupID );
	    // The unread badge is shown only for positive counts and is not capped here, unlike the
	    // friend list.
	    if (messageItem != null && messageItem.m_nMessageCount > 0 ){
	    	holder.m_textCount.setText(String.valueOf(messageItem.m_nMessageCount));
			holder.m_textCount.setVisibility(View.VISIBLE);
	    }
	    else{
	    	holder.m_textCount.setVisibility(View.GONE);
	    }

		return convertView;
	}

	public final class ViewHolder {
		public ImageView m_imageIcon;
		public TextView m_textName;
		public TextView m_textTheme;
		public TextView m_textCount;
	} 

}
