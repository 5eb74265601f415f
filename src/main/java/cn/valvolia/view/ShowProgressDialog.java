/*
 * Static helpers that show a spinner ProgressDialog and keep it in the shared field wait. Each
 * show overload builds a new dialog and overwrites wait, so cancleDialog only ever acts on the
 * most recently shown one.
 */
package cn.valvolia.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Dialog帮助类
 */
public class ShowProgressDialog {

	public static ProgressDialog wait = null;

	public static void show(Context context ,final String msg, final Thread thread) {
		wait = new ProgressDialog(context);
		wait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The later setCancelable(true) call replaces this one, so the dialog can be cancelled by
		// back or by an outside touch.
		wait.setCancelable(false);
		wait.setTitle(null);
		wait.setIcon(null);
		wait.setMessage(msg);
		wait.setCancelable(true);
		wait.setCanceledOnTouchOutside(true);
		wait.setIndeterminate(true);
		final Thread th = thread;
		// Cancelling interrupts the given thread, so thread must be non-null; whether the work
		// stops depends on that thread checking its interrupt.
		wait.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				th.interrupt();
			}
		});
		wait.show();
	}

	public static void show(Context context ,final String msg) {
		wait = new ProgressDialog(context);
		wait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		wait.setCancelable(true);
		wait.setTitle(null);
		wait.setIcon(null);
		wait.setMessage(msg);
		// This overload can be cancelled with back but not by touching outside.
		wait.setCanceledOnTouchOutside(false);
		wait.setIndeterminate(false);

		wait.show();
	}

	public static void show(Context context) {
		wait = new ProgressDialog(context);
		wait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		wait.setTitle(null);
		wait.setIcon(null);
		wait.setMessage("加载中，请稍等...");
		wait.setCancelable(true);
		wait.setCanceledOnTouchOutside(true);
		wait.setIndeterminate(false);
		wait.show();
	}

	public static void cancleDialog() {
		// When the dialog is not showing, nothing happens and wait keeps its reference.
		if (wait != null && wait.isShowing()) {
			wait.dismiss();
			wait = null;
		}
	}
}
