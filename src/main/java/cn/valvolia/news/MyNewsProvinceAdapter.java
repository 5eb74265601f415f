/*
 * Supplies the province column of the place filter. The provinces from PoliticalMap are loaded
 * once in the constructor behind a leading 全部 entry. The row at the position given to
 * setSelectedPos gets the gray color, and the rest use bg_place_list.
 */
package cn.valvolia.news;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.valvolia.R;
import cn.valvolia.contact.PoliticalMap;

import java.util.List;

public class MyNewsProvinceAdapter extends BaseAdapter
{
    private List<String> m_listProvince;
    /**
     * 0 selects 全部 by default, before any province is chosen.
     */
    private int m_nSelectedPos = 0;
    Activity m_activity;

    public MyNewsProvinceAdapter(Activity activity)
    {
        m_activity = activity;
        m_listProvince = PoliticalMap.getProvinceList(activity.getResources());
        // Every province moves down one row, so province k of the loaded list is row k+1, and
        // getItem(0) returns 全部.
        m_listProvince.add(0, "全部");
    }

    public void setSelectedPos(int nPos)
    {
        m_nSelectedPos = nPos;
    }
    public int getSelectedPos() { return m_nSelectedPos; }

    @Override
    public int getCount()
    {
        return m_listProvince.size();
    }

    @Override
    public Object getItem(int position)
    {
        return m_listProvince.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = m_activity.getLayoutInflater().inflate(R.layout.index_news_place_list, null);
            holder.m_textPlace = (TextView) convertView.findViewById(R.id.text_place);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.m_textPlace.setText(m_listProvince.get(position));
        // Both branches set the background, since a recycled row may still show the highlight from
        // another position.
        if(position == m_nSelectedPos){
            holder.m_textPlace.setBackgroundColor(m_activity.getResources().getColor(R.color.gray_background));
        }
        else{
            holder.m_textPlace.setBackgroundResource(R.drawable.bg_place_list);
        }
        return convertView;
    }

    public final class ViewHolder
    {
        public TextView m_textPlace;
    }
}
