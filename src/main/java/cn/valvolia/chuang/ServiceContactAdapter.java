/*
 * Binds each ImsServiceContact to a list_item_service_contact row and labels every field with a
 * Chinese prefix. Inflated rows are reused through a ViewHolder kept as the view's tag. Three of
 * the text fields fall back to "无" through OrNone.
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
import cn.valvolia.data.ImsServiceContact;

import java.util.List;

/**
 * Contract rows for ServiceContactActivity and CompanyContactActivity, which handle the clicks.
 * The list may be swapped through SetList; the caller must call notifyDataSetChanged afterwards.
 */
public class ServiceContactAdapter extends BaseAdapter {

	private List<ImsServiceContact> m_data;
	private Context m_context;

	public ServiceContactAdapter(Context context, List<ImsServiceContact> data) {
		m_data = data;
		m_context = context;
	}

	/**
	 * Only swaps the reference; getCount and getView read the new list from the next layout pass
	 * on.
	 */
	public void SetList(List<ImsServiceContact> data) {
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
			convertView = LayoutInflater.from(m_context).inflate(R.layout.list_item_service_contact, null);
			holder.m_textCompany = (TextView) convertView.findViewById(R.id.text_company);
			holder.m_textContact = (TextView) convertView.findViewById(R.id.text_contact);
			holder.m_textMoblie = (TextView) convertView.findViewById(R.id.text_moblie);
			holder.m_textName = (TextView) convertView.findViewById(R.id.text_name);
			holder.m_textSignTime = (TextView) convertView.findViewById(R.id.text_sign_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The list view passes positions below getCount, so this index is always inside m_data.
		ImsServiceContact contact = m_data.get(position);
		holder.m_textCompany.setText(contact.m_strCompanyName);
		holder.m_textContact.setText(String.format("合同名称: %s", OrNone(contact.m_strContactName)));
		holder.m_textMoblie.setText(String.format("联系电话: %s", OrNone(contact.m_strMobile)));
		holder.m_textName.setText(String.format("负  责  人: %s", OrNone(contact.m_strResponer)));
		// The sign time goes through CMTool.GetFormatedDateTime, not OrNone, so a missing time
		// shows whatever that formatter returns rather than "无".
		holder.m_textSignTime.setText(String.format("签约时间: %s", CMTool.GetFormatedDateTime(contact.m_strSignTime)));

		return convertView;
	}

	/**
	 * "无" for a value that is missing, empty or the text "null" the server may send. ChuangMgr
	 * fills no Responer, so that row always shows it.
	 */
	private static String OrNone(String str) {
		return (str == null || str.equals("") || str.equals("null")) ? "无" : str;
	}

	public class ViewHolder {
		TextView m_textCompany;
		TextView m_textContact;
		TextView m_textMoblie;
		TextView m_textName;
		TextView m_textSignTime;
	}
}
