/*
 * builder() inflates the sheet and creates the Dialog. It must run before setTitle, setCancelable,
 * setCanceledOnTouchOutside and show, because they use the views and dialog it stores.
 * addSheetItem only queues items in m_listItem. show() turns that queue into TextView rows through
 * setSheetItems and then shows the dialog, so the title and items must be set before show. Each
 * row calls its own listener, if it has one, with its 1-based position, and then dismisses the
 * dialog.
 */
package cn.valvolia.view;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.valvolia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A sheet of choices that slides up from the bottom: an optional title, the items in their
 * colours, and a cancel row. Built with builder(), the setters and addSheetItem, then show().
 */
public class ActionSheetDialog {

	public enum SheetItemColor {
		Blue, Red
	}

	public interface OnSheetItemClickListener {
		void onClick(int which);
	}

	private static class SheetItem {
		String m_szName;
		SheetItemColor m_color;
		OnSheetItemClickListener m_listener;
	}

	private Context m_context;
	private Dialog m_dialog;
	private TextView m_textTitle;
	private ScrollView m_scrollContent;
	private LinearLayout m_layoutContent;
	private List<SheetItem> m_listItem = new ArrayList<SheetItem>();

	public ActionSheetDialog(Context context) {
		m_context = context;
	}

	public ActionSheetDialog builder() {
		View view = LayoutInflater.from(m_context).inflate(R.layout.view_actionsheet, null);
		// The minimum width is the full screen width, so the sheet spans the display even when its
		// content is narrow.
		view.setMinimumWidth(m_context.getResources().getDisplayMetrics().widthPixels);
		m_textTitle = (TextView) view.findViewById(R.id.txt_title);
		m_scrollContent = (ScrollView) view.findViewById(R.id.sLayout_content);
		m_layoutContent = (LinearLayout) view.findViewById(R.id.lLayout_content);
		// The cancel row only dismisses the dialog; no item listener is called.
		view.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_dialog.dismiss();
			}
		});

		m_dialog = new Dialog(m_context, R.style.ActionSheetDialogStyle);
		m_dialog.setContentView(view);
		Window window = m_dialog.getWindow();
		// Bottom-left gravity with the zero x and y offsets below keeps the window flush against
		// the bottom edge of the screen.
		window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		window.setWindowAnimations(R.style.dialogWindowAnim);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.x = 0;
		lp.y = 0;
		window.setAttributes(lp);
		return this;
	}

	public ActionSheetDialog setTitle(String title) {
		m_textTitle.setText(title);
		// setSheetItems reads this visibility later to choose the first row's background, so the
		// title has to be set before show.
		m_textTitle.setVisibility(View.VISIBLE);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		m_dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		m_dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	/** which, given to the listener, counts the items from 1. */
	public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color, OnSheetItemClickListener listener) {
		SheetItem item = new SheetItem();
		item.m_szName = strItem;
		item.m_color = color;
		item.m_listener = listener;
		m_listItem.add(item);
		return this;
	}

	private void setSheetItems() {
		int nSize = m_listItem.size();
		float density = m_context.getResources().getDisplayMetrics().density;
		// More than seven items scroll within half the screen height.
		if (nSize > 7) {
			ViewGroup.LayoutParams params = m_scrollContent.getLayoutParams();
			// For example, 8 items on a 1920-pixel-tall screen cap the scroll area at 960 px; with
			// seven or fewer items the scroll view keeps its layout height.
			params.height = m_context.getResources().getDisplayMetrics().heightPixels / 2;
			m_scrollContent.setLayoutParams(params);
		}
		boolean bTitle = m_textTitle.getVisibility() == View.VISIBLE;
		// i counts from 1 so that index, captured for each row's click listener, is the 1-based
		// position the listener receives; the list itself is read at i - 1.
		for (int i = 1; i <= nSize; i++) {
			final int index = i;
			final SheetItem item = m_listItem.get(i - 1);
			TextView textItem = new TextView(m_context);
			textItem.setText(item.m_szName);
			textItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			textItem.setGravity(Gravity.CENTER);
			textItem.setTextColor(m_context.getResources().getColor(
					item.m_color == SheetItemColor.Red ? R.color.actionsheet_red : R.color.actionsheet_blue));
			// Rounded ends only where the item ends the group; the title rounds the top.
			if (nSize == 1 && !bTitle) {
				textItem.setBackgroundResource(R.drawable.actionsheet_single_selector);
			} else if (i == nSize) {
				// A lone item under a title also takes this bottom background. For example, with a
				// title and three items, rows 1 and 2 get the middle background and row 3 the
				// bottom one.
				textItem.setBackgroundResource(R.drawable.actionsheet_bottom_selector);
			} else if (i == 1 && !bTitle) {
				textItem.setBackgroundResource(R.drawable.actionsheet_top_selector);
			} else {
				textItem.setBackgroundResource(R.drawable.actionsheet_middle_selector);
			}
			textItem.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, (int) (45 * density + 0.5f)));
			textItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A null listener is allowed; the row still dismisses the dialog.
					if (item.m_listener != null) {
						item.m_listener.onClick(index);
					}
					m_dialog.dismiss();
				}
			});
			m_layoutContent.addView(textItem);
		}
	}

	public void show() {
		// Rows are built only here, from whatever addSheetItem queued before this call.
		setSheetItems();
		m_dialog.show();
	}
}
