/*
 * Supplies the department column of the policy filter. m_nCentralOrLocal chooses an empty column
 * (0), the central list (1) or the local list (2), and both lists start with 全部. The row at the
 * position given to setSelectedPos is drawn with bg_liston, and the others are gray.
 */
package cn.valvolia.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.valvolia.R;

public class MyNewsDepartmentAdapter extends BaseAdapter
{
    private String[] m_arrayCentral ={"全部","国务院","发改委","科技部","工信部","财政部","农业部","商务部","其他系统"};
    private String[] m_arrayLocal   ={"全部","发改系统","科技系统","经信系统","财政系统","农业系统","商务系统","其他系统"};
    /**
     * Mode code: 0 shows nothing, 1 the central list and 2 the local list; any other value counts
     * and fetches from the local list.
     */
    private int m_nCentralOrLocal =0;
    private int m_nSelectedPos = -1;
    private Context m_context;

    public MyNewsDepartmentAdapter(Context context)
    {
        m_context = context;
    }

    public void setSelectedPos(int nPos)
    {
        m_nSelectedPos = nPos;
    }

    public void setCentralOrLocal(int nCentralOrLocal)
    {
        m_nCentralOrLocal = nCentralOrLocal;
    }

    @Override
    public int getCount()
    {
        // For example, mode 1 gives 9 rows and mode 2 gives 8.
        return (m_nCentralOrLocal ==0)? 0 :(m_nCentralOrLocal ==1)? m_arrayCentral.length :m_arrayLocal.length;
    }

    @Override
    public Object getItem(int position)
    {
        // Mode 0 returns an empty string, in line with its zero count.
        return (m_nCentralOrLocal ==0)?"":(m_nCentralOrLocal ==1)?m_arrayCentral[position]:m_arrayLocal[position];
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
            convertView = LayoutInflater.from(m_context).inflate(R.layout.index_news_place_list2, null);
            holder.m_textPlace = (TextView) convertView.findViewById(R.id.text_place);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        // Text is set only for modes 1 and 2; in mode 0 there are no rows to draw.
        if(m_nCentralOrLocal ==1) holder.m_textPlace.setText(m_arrayCentral[position]);
        else if(m_nCentralOrLocal ==2) holder.m_textPlace.setText(m_arrayLocal[position]);

        // Both branches set the background, so a recycled row drops a highlight left from another
        // position.
        if(position == m_nSelectedPos){
            holder.m_textPlace.setBackgroundResource(R.drawable.bg_liston);
            holder.m_textPlace.setTextColor(m_context.getResources().getColor(R.color.body_text_color));
        }
        else{
            holder.m_textPlace.setBackgroundResource(R.color.gray_background);
            holder.m_textPlace.setTextColor(m_context.getResources().getColor(R.color.body_text_color));
        }
        return convertView;
    }

    public final class ViewHolder
    {
        public TextView m_textPlace;
    }
}
