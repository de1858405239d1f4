package com.alvelia.svideobell2;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Alerts and toasts of the app's screens. Both may be called from any thread; they are shown on
 * the main thread.
 */
public class Alert {

	public static void showAlert(final Context context, final String title, final String message, final String buttonText) {
		runOnMain(new Runnable() {
			public void run() {
				new AlertDialog.Builder(context).setTitle(title).setMessage(message)
						.setPositiveButton(buttonText, null).show();
			}
		});
	}

	public static void showToast(final Context context, final String text) {
		runOnMain(new Runnable() {
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private static void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
