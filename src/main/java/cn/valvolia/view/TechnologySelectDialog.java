/*
 * Shows a dialog where the user picks one technology industry from a popup list and then submits
 * it. Tapping the industry row builds a PopupWindow the first time. Its ListView is fed by the
 * inner adapter, which loads its strings from CMTool, and later taps toggle the popup open or
 * shut. Picking a row stores the string in m_szIndustry, redraws the label through UpdateUI and
 * closes the popup. Submit dismisses the dialog and passes the stored string to SelectType, or an
 * empty string if nothing was picked.
 */
package cn.valvolia.view;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valvolia.R;
import cn.valvolia.app.CMTool;

import java.util.List;

public class TechnologySelectDialog extends Dialog{
	private TextView m_textTitle;
	private RelativeLayout m_layoutIndustry;
	private PopupWindow m_popupIndustry;
	
	/**
	 * Holds the chosen industry text. An empty string means no choice has been made yet; Reset
	 * sets it back to empty.
	 */
	private String m_szIndustry = "";
	
	private MyAdapter m_adapterIndustry;
	private LayoutInflater factory;
	private TextView m_textIndustry;
	
	private Button btn_submit;

	public TechnologySelectDialog(Context context) {
		super(context);
		factory = LayoutInflater.from(context);
	}

	public TechnologySelectDialog(Context context, int theme, Application application) {
		super(context, theme);
		factory = LayoutInflater.from(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(factory.inflate(R.layout.activity_technology_select, null));
		m_layoutIndustry = (RelativeLayout) findViewById(R.id.layout_industry);
		m_textIndustry = (TextView) findViewById(R.id.text_industry);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		
		// This view is also the anchor for showAtLocation. With Gravity.CENTER the popup is
		// centred in the anchor's window, not placed next to the view.
		m_textTitle = (TextView) findViewById(R.id.edit_text);
		m_textTitle.setText("");
		// The click handler uses this adapter when it builds the popup, so the adapter has to
		// exist before any tap can arrive.
		m_adapterIndustry = new MyAdapter();
		InitListeners();
		UpdateUI();
	}
	
	private void InitListeners() {
		// Clearing the popup reference makes the next tap build a new popup and reload the list
		// from CMTool.
		Reset();

		m_layoutIndustry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The popup and its list are built once and then reused for every later tap, until
				// Reset clears the reference.
				if (m_popupIndustry == null) {
					View view = getLayoutInflater().inflate(R.layout.popup_newsalert_options, null);
					m_popupIndustry = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					// A background drawable is needed for outside touches and the back key to
					// close the popup.
					m_popupIndustry.setBackgroundDrawable(new BitmapDrawable());
					m_popupIndustry.setOutsideTouchable(true);
					m_popupIndustry.setAnimationStyle(R.style.popup_style);
					ListView listOptions = (ListView) view.findViewById(R.id.list_options);
					// Loads the list and puts the highlight back on row 0. The first row therefore
					// looks selected even before the user has picked anything.
					m_adapterIndustry.setIndustry();
					listOptions.setAdapter(m_adapterIndustry);
					listOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// The position must be stored before the popup closes, so the same row
							// is highlighted when the popup opens again.
							m_adapterIndustry.setSelectedPos(position);
							m_szIndustry = (String)m_adapterIndustry.getItem(position);
							UpdateUI();
							m_popupIndustry.dismiss();
						}
					});
				}
				
				if (m_popupIndustry.isShowing()) {
					m_popupIndustry.dismiss();
				} else {
					// Making the popup focusable lets the list get touches and key events while it
					// is showing.
					m_popupIndustry.setFocusable(true);
					m_popupIndustry.showAtLocation(m_textTitle, Gravity.CENTER, 0, 0);
				}
			}
		});
		

		btn_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				if(m_szIndustry.equals("")){m_szIndustry = "";}
				SelectType(m_szIndustry);
			}
		});
	}
	

	private void UpdateUI() {
		clearLinear();
		if (m_szIndustry.equals("") || m_szIndustry.equals("")) {
			m_textIndustry.setText("");
		} else {
			m_textIndustry.setText(m_szIndustry);
		}
	}

	private void clearLinear() {
		m_textIndustry.setText("");
	}


	private void Reset() {
		m_popupIndustry = null;
		m_szIndustry = "";
		UpdateUI();
	}

	
	public void SelectType(String type){
		
	}
	
	/**
	 * Serves the industry strings to the popup list and tracks one highlighted row. getCount
	 * returns 0 until setIndustry has loaded the list.
	 */
	private class MyAdapter extends BaseAdapter {
		private List<String> listTechnology;
		private int nSelectedPos = 0;

		public void setIndustry() {
			listTechnology = CMTool.getTechnologyIndustryList();
			nSelectedPos = 0;
		}
		
		public void setSelectedPos(int nPos) {
			nSelectedPos = nPos;
		}

		public int getCount() {
			return listTechnology == null ? 0 : listTechnology.size();
		}

		public Object getItem(int position) {
			return listTechnology.get(position);
		}

		public long getItemId(int position){
			return position;
		}

		/**
		 * Reuses row views through a ViewHolder stored in the view's tag. A recycled row skips
		 * inflating and the lookup, and only its text and colours are reset.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.index_news_place_list, null);
				holder.textIndustry = (TextView) convertView.findViewById(R.id.text_place);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.textIndustry.setText(listTechnology.get(position));
			// Colours are set on every call, both for the selected row and for the others.
			// Otherwise a recycled row would keep the colours of the row it showed before.
			if(position == nSelectedPos){
				holder.textIndustry.setBackgroundResource(R.color.red_province);
				holder.textIndustry.setTextColor(getContext().getResources().getColor(R.color.white_color));
			} else {
				holder.textIndustry.setBackgroundResource(R.color.gray_background);
				holder.textIndustry.setTextColor(getContext().getResources().getColor(R.color.body_text_color));
			}
			return convertView;
		}

		public final class ViewHolder {
			public TextView textIndustry;
		}
	}

}
