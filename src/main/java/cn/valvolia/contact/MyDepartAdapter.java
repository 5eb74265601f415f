package cn.valvolia.contact;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsDepartItem;
import cn.valvolia.data.ImsDepartMember;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a department tree as a flat list: each department row is followed by its members and
 * sub-departments only while that department is expanded.
 */
public class MyDepartAdapter extends BaseAdapter {
	private ContactDepartActivity	m_context;
	private MyApplication			m_application;
	private List<Object>			m_listObject;
	
	public MyDepartAdapter(MyApplication application, ContactDepartActivity activity){
		m_application = application;
		m_context = activity;
		
		m_listObject = new ArrayList<Object>();
	}
	
	public Object GetDepartItem(int nPos){
		return m_listObject.get(nPos);
	}

	@Override
	public int getCount() {
		return m_listObject.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are either ImsDepartItem or ImsDepartMember, and anything that is not a department
		// is cast to a member.
		Object object = m_listObject.get(position);
		if (object instanceof ImsDepartItem)
		{
			ImsDepartItem item = (ImsDepartItem)object;
			// A new view is inflated on every call and convertView is ignored, because the two row
			// kinds use different layouts and a recycled view may be the wrong kind.
			convertView = m_context.getLayoutInflater().inflate(
					R.layout.contact_depart_group_list, null);
			TextView textIcon = (TextView) convertView.findViewById(R.id.text_icon);
			TextView textName = (TextView) convertView.findViewById(R.id.text_name);
	
			textName.setText(item.m_szDepartName);
			Drawable drawable = null;
			if (item.m_bExpand){
				drawable = m_application.getResources().getDrawable(
						R.drawable.arrow_group_expand);
			}
			else{
				drawable = m_application.getResources().getDrawable(
						R.drawable.arrow_group);
			}
			
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			textIcon.setCompoundDrawables(drawable, null, null, null);
			
			RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
		    		CMTool.dip2px(m_context, 45));
			// Indentation grows by 20dp per level, so a department at level 2 gets a 40dp left
			// margin.
			layout.leftMargin = (int) (item.m_ulLevel * CMTool.dip2px(m_context, 20));
			textIcon.setLayoutParams(layout);
		}
		else{
			ImsDepartMember member = (ImsDepartMember)object;
			convertView = m_context.getLayoutInflater().inflate(
					R.layout.contact_friend_user_list, null);
			
			UserHeaderView viewHeader = (UserHeaderView) convertView.findViewById(R.id.view_header);
			TextView textNickName = (TextView) convertView.findViewById(R.id.text_nickname);
			TextView textTheme = (TextView) convertView.findViewById(R.id.text_theme);
			
			viewHeader.setHeader(member.m_ImsUserInfo.m_ulUserHeader);
			textNickName.setText(member.m_ImsUserInfo.m_szNickName);
		}
		return convertView;
	}
	
	/**
	 * Rebuilds the flat list from the application's current department tree before notifying, so
	 * callers only need to toggle m_bExpand and call this.
	 */
	public void notifyDataSetChanged() {
		m_listObject.clear();
		makeListObject(m_application.GetImsDepartItem());
		super.notifyDataSetChanged();
	}
	
	private void makeListObject(List<ImsDepartItem> listDepartItems){
		for(ImsDepartItem departItem : listDepartItems)
		{
			m_listObject.add(departItem);
			if( departItem.m_bExpand == false ){	// 未展开
				continue;
			}
			
			// Members are added before sub-departments, so under an expanded department its people
			// come before its child departments.
			m_listObject.addAll(departItem.m_listChildMember);
			
			// Recursion walks only expanded branches; a collapsed department hides its whole
			// subtree.
			makeListObject(departItem.m_listChildDepart);
		}
	}

}
