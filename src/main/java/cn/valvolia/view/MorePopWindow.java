/*
 * Builds a drop-down popup, half the screen wide, with two rows. One row opens the service log
 * screen and the other opens the reply screen. The constructor stores the mobile and the two IDs,
 * wires both rows, and sets size, focus, background and animation. Each row starts its activity
 * for a result, passing the stored values as extras, plays a slide transition and dismisses the
 * popup. showPopupWindow toggles it: it shows the popup under an anchor, or dismisses it if it is
 * already showing.
 */
package cn.valvolia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.valvolia.R;
import cn.valvolia.chuang.CompanyReplyActivity;
import cn.valvolia.chuang.ServiceLogViewActivity;

public class MorePopWindow extends PopupWindow {

	/**
	 * Mobile number, forwarded only by the edit-record row.
	 */
	private String m_strMoile;
	private String m_strSCTID;
	private String m_strEBID;
	private View conentView;

	@SuppressWarnings("deprecation")
	@SuppressLint("WrongViewCast")
	public MorePopWindow(final Activity context, String strMobile, String strSCTID, String strEBID) {
		m_strMoile = strMobile;
		m_strSCTID = strSCTID;
		m_strEBID = strEBID;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		conentView = inflater.inflate(R.layout.more_popup_dialog, null);

		LinearLayout layoutEditRecord = (LinearLayout) conentView
				.findViewById(R.id.layout_edit_record);
		LinearLayout layoutCompleteRecord = (LinearLayout) conentView
				.findViewById(R.id.layout_complete_record);;

		// Popup width is half the display width, so a 1080 px wide display gives a 540 px popup.
		int w = context.getWindowManager().getDefaultDisplay().getWidth();
		// 设置弹出窗体的View
		this.setContentView(conentView);
		// 设置弹出窗体的宽
		this.setWidth(w / 2);
		// 设置弹出窗体的高
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// Focusable plus outside-touchable lets a touch outside the popup dismiss it; update
		// applies the changed flags.
		this.setOutsideTouchable(true);
		this.update();
		// 实例化一个ColorDrawable颜色为透明
		ColorDrawable dw = new ColorDrawable(0x00000000);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(android.R.style.Animation_Dialog);
		
		layoutEditRecord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ServiceLogViewActivity.class);
				intent.putExtra("mobile", m_strMoile);
				intent.putExtra("sctid", m_strSCTID);
				intent.putExtra("ebid", m_strEBID);
				// Both rows use request code 20, and the context activity receives the result in
				// its onActivityResult.
				context.startActivityForResult(intent, 20);
				context.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				dismiss();
			}
			
		});
		
		layoutCompleteRecord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, CompanyReplyActivity.class);
				// The reply screen gets a fixed "service" type and no mobile number.
				intent.putExtra("type", "service");
				intent.putExtra("sctid", m_strSCTID);
				intent.putExtra("ebid", m_strEBID);
				context.startActivityForResult(intent, 20);
				context.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				dismiss();
			}
		});
	}

	public void showPopupWindow(View parent) {
		if (!this.isShowing()) {
			// 以下拉方式显示popupwindow
			this.showAsDropDown(parent, parent.getLayoutParams().width/2, 14);
		} else {
			this.dismiss();
		}
	}
}
