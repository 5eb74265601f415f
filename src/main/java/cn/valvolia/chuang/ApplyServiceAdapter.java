/*
 * Binds appointment records to list rows, and the row content depends on the type passed at
 * construction. For "FWJG" each row shows a reply button whose look and action depend on whether a
 * reply exists. For "QY" the row shows m_szFWJGNAME as its company and hides the button; a null
 * type also hides it. SetList swaps the list reference, and callers notify the change themselves.
 */
package cn.valvolia.chuang;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.data.ImsCompanyInfo;

import java.util.List;

public class ApplyServiceAdapter extends BaseAdapter {

    private Activity m_context;
    private List<ImsCompanyInfo> m_data;
    private String m_strType;
    
    public ApplyServiceAdapter(Activity context, List<ImsCompanyInfo> data, String strType) {
        m_data = data;
        m_context = context;
        m_strType = strType;
    }
    
    /**
     * Replaces the reference only and sends no notification, so the caller must call
     * notifyDataSetChanged.
     */
    public void SetList(List<ImsCompanyInfo> data) {
        m_data = data;
    }
    
    @Override
    public int getCount() {
        // m_data must be non-null here and in getItem and getView.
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
        // A new row is inflated once and its views are cached in a holder stored as the tag;
        // recycled rows reuse that holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(m_context).inflate(R.layout.list_item_company, null);
            holder.m_textCompany = (TextView) convertView.findViewById(R.id.text_company);
            holder.m_textName = (TextView) convertView.findViewById(R.id.text_name);
            holder.m_textMoblie = (TextView) convertView.findViewById(R.id.text_moblie);
            holder.m_textTime = (TextView) convertView.findViewById(R.id.text_time);
            holder.m_textSet = (TextView) convertView.findViewById(R.id.text_set);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Fields are set again on each bind because a recycled row still shows the previous
        // record.
        final ImsCompanyInfo imsCompanyInfo = m_data.get(position);

        holder.m_textCompany.setText(imsCompanyInfo.m_szCompanyName);
        holder.m_textName.setText("联  系  人: " + imsCompanyInfo.m_szContact);
        holder.m_textMoblie.setText(imsCompanyInfo.m_szMoblie);
        holder.m_textTime.setText(String.format("预约时间: %s", CMTool.GetFormatedDateTime(imsCompanyInfo.m_szServiceDate)));
        if (m_strType != null) {
            if (m_strType.equals("FWJG")) {
                holder.m_textSet.setVisibility(View.VISIBLE);
                holder.m_textCompany.setText(imsCompanyInfo.m_szCompanyName);
                // Gray is set first, and the unreplied branch overrides it with white.
                holder.m_textSet.setTextColor(m_context.getResources().getColor(R.color.selector_gray_text_color));
                // Same reply test as the activity's item click: a field counts only if it is
                // non-null and not the text "null".
                if ((imsCompanyInfo.m_szBackDescription != null && !imsCompanyInfo.m_szBackDescription.equals("null"))
                        || (imsCompanyInfo.m_szBackUser != null && !imsCompanyInfo.m_szBackUser.equals("null"))) {
                    holder.m_textSet.setBackgroundResource(R.drawable.shape_company_btn_gray);
                    holder.m_textSet.setText("您已回复");
                    holder.m_textSet.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            Toast.makeText(m_context, "您已回复", Toast.LENGTH_SHORT).show();
                        }
                    });
                    
                } else {
                    holder.m_textSet.setBackgroundResource(R.drawable.shape_company_btn);
                    holder.m_textSet.setTextColor(m_context.getResources().getColor(R.color.white));
                    holder.m_textSet.setText("我要回复");
                    holder.m_textSet.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(m_context, CompanyReplyActivity.class);
                            intent.putExtra("companyid", imsCompanyInfo.m_szASEID);
                            intent.putExtra("type", "order");
                            // Started through the hosting Activity, so the result reaches its
                            // onActivityResult; ApplyServiceActivity reloads on result 100.
                            m_context.startActivityForResult(intent, 20);
                            m_context.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        }
                    });
                }
            } else if (m_strType.equals("QY")) {
                holder.m_textCompany.setText(imsCompanyInfo.m_szFWJGNAME);
                holder.m_textSet.setVisibility(View.GONE);
            }
        } else {
            holder.m_textSet.setVisibility(View.GONE);
        }
        
        return convertView;
    }

    /**
     * Caches the five row views so that recycled rows skip findViewById.
     */
    public class ViewHolder {
        TextView m_textCompany;
        TextView m_textName;
        TextView m_textMoblie;
        TextView m_textTime;
        TextView m_textSet;
    }
}
