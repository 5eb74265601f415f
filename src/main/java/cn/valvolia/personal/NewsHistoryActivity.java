/*
 * The whole history of the local user is read once in onCreate and shown through an ArrayAdapter
 * on the platform's two-line row. A tap passes the row's news id and the typemark "history" to the
 * viewer. The list is read in onCreate only, so an item read while this screen is open shows up
 * the next time the screen is created.
 */
package cn.valvolia.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.DBMgr;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsNewsMark;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史记录: the news items the signed-in user has read (DBMgr.GetNewsHistoryList, written by
 * NewsViewActivity), last read first. A row opens the item in NewsHistoryViewActivity.
 */
public class NewsHistoryActivity extends BaseActivity {
	private List<ImsNewsMark> m_listHistory;	// 已读新闻

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_history);
		((TextView) findViewById(R.id.edit_text)).setText("历史记录");
		((Button) findViewById(R.id.button_back)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		MyApplication application = (MyApplication) getApplication();
		// The arguments after the user id are 0 and Integer.MAX_VALUE, so this screen asks for
		// everything without paging. The result is copied into a new list, which the adapter and
		// the click handler both index by position.
		m_listHistory = new ArrayList<ImsNewsMark>(DBMgr.GetNewsHistoryList(application.GetLocalUserID(), 0, Integer.MAX_VALUE));
		ListView listNews = (ListView) findViewById(R.id.list_news);
		// text1 is passed so that the base getView has a TextView to fill. getView then replaces
		// that text with the title and puts the read time in text2.
		listNews.setAdapter(new ArrayAdapter<ImsNewsMark>(this, android.R.layout.simple_list_item_2, android.R.id.text1, m_listHistory) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The base call reuses convertView or inflates a new two-line row, and fills text1
				// with the item's toString, which is overwritten next.
				View view = super.getView(position, convertView, parent);
				ImsNewsMark item = getItem(position);
				((TextView) view.findViewById(android.R.id.text1)).setText(item.m_imsNews.m_szTitle);
				((TextView) view.findViewById(android.R.id.text2)).setText(CMTool.getFormatedTime(item.m_imsNews.m_ulReadDate));
				return view;
			}
		});
		listNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(NewsHistoryActivity.this, NewsHistoryViewActivity.class);
				// The position indexes m_listHistory directly, because the adapter is backed by
				// that same list and adds no header rows.
				intent.putExtra("newsid", m_listHistory.get(position).m_imsNews.m_ulNewsID);
				intent.putExtra("typemark", "history");
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}
}
