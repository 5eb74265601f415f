/*
 * Supplies the fixed three-row level filter 全部, 中央, 地方. The row at the selected position gets the
 * plain gray color, and every other row gets the bg_place_list drawable.
 */
package cn.valvolia.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.valvolia.R;

public class MyNewsPlaceAdapter  extends BaseAdapter
{
    String[] m_arrayPlace ={"全部","中央","地方"};
    /**
     * Starts at 0, so 全部 is highlighted before any choice is made.
     */
    private int m_nSelectedPos = 0;
    Context m_context;

    public MyNewsPlaceAdapter(Context context)
    {
        m_context = context;
    }

    public void setSelectedPos(int nPos)
    {
        m_nSelectedPos = nPos;
    }
    /**
     * Lets the caller read the chosen level back, for example 1 for 中央.
     */
    public int getSelectedPos() { return m_nSelectedPos; }

    @Override
    public int getCount()
    {
        return m_arrayPlace.length;
    }

    @Override
    public Object getItem(int position)
    {
        return m_arrayPlace[position];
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
            convertView = LayoutInflater.from(m_context).inflate(R.layout.index_news_place_list, null);
            holder.m_textPlace = (TextView) convertView.findViewById(R.id.text_place);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.m_textPlace.setText(m_arrayPlace[position]);
        // Both branches set the background, so a recycled row loses any highlight it drew for
        // another position.
        if(position == m_nSelectedPos){
            holder.m_textPlace.setBackgroundColor(m_context.getResources().getColor(R.color.gray_background));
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
