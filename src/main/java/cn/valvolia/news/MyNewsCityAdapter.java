/*
 * Supplies the city column of a place filter. setCity loads a province's cities behind a leading
 * 全部 entry, and each row shows one name. The row at the position given to setSelectedPos gets the
 * bg_liston background, and the rest are gray. setEmptyCity clears the list, so the column shows
 * no rows.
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

public class MyNewsCityAdapter  extends BaseAdapter
{
    private List<String> m_listCity;
    /**
     * -1 highlights no row until a position is set.
     */
    private int m_nSelectedPos = -1;
    private Activity m_activity;

    public MyNewsCityAdapter(Activity activity)
    {
        m_activity  = activity;
    }

    public void setSelectedPos(int nPos)
    {
        m_nSelectedPos = nPos;
    }

    public void setCity(String szProvince)
    {
        m_listCity = PoliticalMap.getCityList(m_activity.getResources(), szProvince);
        // Position 0 is 全部, so city k of the loaded list sits at position k+1.
        m_listCity.add(0, "全部");
    }

    public void setEmptyCity(){
        m_listCity = null;
    }

    @Override
    public int getCount()
    {
        // A null list, as after setEmptyCity or before any setCity, gives zero rows, so no row is
        // asked for.
        return (m_listCity == null)? 0 : m_listCity.size();
    }

    @Override
    public Object getItem(int position)
    {
        return m_listCity.get(position);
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
            convertView = m_activity.getLayoutInflater().inflate(R.layout.index_news_place_list2, null);
            holder.m_textPlace = (TextView) convertView.findViewById(R.id.text_place);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.m_textPlace.setText(m_listCity.get(position));
        // Both branches set the background, since a recycled row may still carry the highlight
        // from another position.
        if(position == m_nSelectedPos){
            holder.m_textPlace.setBackgroundResource(R.drawable.bg_liston);
            holder.m_textPlace.setTextColor(m_activity.getResources().getColor(R.color.body_text_color));
        }
        else{
            holder.m_textPlace.setBackgroundResource(R.color.gray_background);
            holder.m_textPlace.setTextColor(m_activity.getResources().getColor(R.color.body_text_color));
        }
        return convertView;
    }

    public final class ViewHolder
    {
        public TextView m_textPlace;
    }
}
