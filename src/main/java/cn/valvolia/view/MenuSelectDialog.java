/*
 * Shows the saved menu names as a draggable grid and highlights the one matching the menu passed
 * in. It records the chosen tab index before the dialog closes. Names are read from the "menus"
 * preference via SetMgr as a bracketed, comma-separated list. Dragging reorders the in-memory list
 * and writes it back in the same bracketed form, which is why every read strips "[" and "]" and
 * trims each name. If nothing was clicked, the index is found by looking up the initially selected
 * name. That lookup runs on an arrow click, on the back key, and in onStop.
 */
package cn.valvolia.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valvolia.R;
import cn.valvolia.news.MainPageActivity;
import cn.valvolia.personal.SetMgr;

import java.util.ArrayList;

public class MenuSelectDialog extends Dialog {

	private MainPageActivity m_mainPageActivity;
	private LayoutInflater factory;
	private DraggableGridView m_viewDraggable;
	private RelativeLayout m_layoutImageArrow;
	private int m_nViewPager = -1;
	/**
	 * Chosen tab index, -1 until a grid click or a name lookup sets it; onStop treats -1 as
	 * "nothing chosen yet".
	 */
	private int m_nSelectTab = -1;
	static String m_menus;
	static String [] m_menusList;
	/**
	 * Trimmed menu names in grid order; drag callbacks reorder it, and its toString form is what
	 * gets saved.
	 */
	private ArrayList<String> m_menuList = new ArrayList<String>();
	private String m_szSelectMenu;
	
	public MenuSelectDialog(Context context) {
		super(context);
		factory = LayoutInflater.from(context);
	}
	
	/**
	 * Only this constructor sets m_mainPageActivity, which onCreate needs for views and resources,
	 * so the context must be a MainPageActivity.
	 */
	public MenuSelectDialog(Context context, int theme, String szSelectMenu) {
		super(context, theme);
		m_mainPageActivity = (MainPageActivity) context;
		factory = LayoutInflater.from(context);
		m_szSelectMenu = szSelectMenu;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(factory.inflate(R.layout.view_menu_more, null));
		m_layoutImageArrow = (RelativeLayout) findViewById(R.id.layout_image_arrow);
		m_viewDraggable = (DraggableGridView) findViewById(R.id.view_draggable);
		// Example: stored "[News, Sports, Tech]" becomes "News, Sports, Tech", then splits into
		// "News", " Sports", " Tech", and each is trimmed below; an empty preference still yields
		// one empty name.
		m_menus = SetMgr.GetString("menus", "").replace("[", "").replace("]", "");
		m_menusList = m_menus.split(",");
		for (String item : m_menusList) {
			TextView textMenu = new TextView(m_mainPageActivity);
			textMenu.setBackgroundDrawable(m_mainPageActivity.getResources().getDrawable(R.drawable.selector_menu_round_sharp));
			textMenu.setTextSize(14);
			textMenu.setGravity(Gravity.CENTER);
			textMenu.setPadding(0, 10, 0, 10);
			textMenu.setText(item.trim());
			// Exact match after trimming picks the highlight colour; every other label gets the
			// body text colour.
			if (item.trim().equals(m_szSelectMenu)) {
				textMenu.setTextColor(m_mainPageActivity.getResources().getColor(R.color.selector_header_title_color));
			}else {
				textMenu.setTextColor(m_mainPageActivity.getResources().getColor(R.color.body_text_color));
			}
			m_viewDraggable.addView(textMenu);
			m_menuList.add(item.trim());
		}
		
		m_layoutImageArrow.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// nCount is incremented before the comparison, so nCount-1 is the zero-based
				// position of the match; with no match the indices keep their previous values.
				int nCount = 0;
				m_menus = SetMgr.GetString("menus", "").replace("[", "").replace("]", "");
				m_menusList = m_menus.split(",");
				for (String item : m_menusList) {
					nCount++;
					if (item.trim().equals(m_szSelectMenu)) {
						m_nSelectTab = nCount-1;
						m_nViewPager = nCount-1;
						break;
					}
				}
				dismiss();
			}
		});
		
		m_viewDraggable.setOnRearrangeListener(new OnRearrangeListener() {  
					         
			public void onRearrange(int oldIndex, int newIndex) {  
	             // Remove then insert moves the item: for [A, B, C] with oldIndex 0 and newIndex
	             // 2, removing A gives [B, C] and add(2, A) gives [B, C, A].
	             String word = m_menuList.remove(oldIndex);    
	             if(oldIndex < newIndex) 
	            	 m_menuList.add(newIndex, word);  
	             else 
	            	 m_menuList.add(newIndex, word);  
	             // ArrayList.toString writes "[B, C, A]" with ", " separators, the format the
	             // parsing above undoes.
	             SetMgr.PutString("menus", m_menuList.toString());  
	         }  
	     });  
		
		m_viewDraggable.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the clicked grid position, used as both tab and pager index; it follows
				// m_menuList order after any rearrange.
				m_nSelectTab = arg2;
				
				m_nViewPager = arg2;
				dismiss();
			}
		});
	}

	public void SelectType(int nViewPager, int nSelectTab) {
		
	}
	
	@Override
	protected void onStop() {
		
		// Only when no choice was made, fall back to the position of the initially selected menu
		// name; with no match the index stays -1.
		if (m_nSelectTab == -1) { 
			int nCount = 0;
			m_menus = SetMgr.GetString("menus", "").replace("[", "").replace("]", "");
			m_menusList = m_menus.split(",");
			for (String item : m_menusList) {
				nCount++;
				if (item.trim().equals(m_szSelectMenu)) {
					m_nSelectTab = nCount-1;
					m_nViewPager = nCount-1;
					break;
				}
			}
		}
		SelectType(m_nSelectTab, m_nViewPager);
		super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back recomputes the index from the initially selected name, replacing any earlier grid
		// choice, and consumes the key by returning true.
		if (keyCode == KeyEvent.KEYCODE_BACK)  {
			int nCount = 0;
			m_menus = SetMgr.GetString("menus", "").replace("[", "").replace("]", "");
			m_menusList = m_menus.split(",");
			for (String item : m_menusList) {
				nCount++;
				if (item.trim().equals(m_szSelectMenu)) {
					m_nSelectTab = nCount-1;
					m_nViewPager = nCount-1;
					break;
				}
			}
			SelectType(m_nSelectTab, m_nViewPager);
			dismiss();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
