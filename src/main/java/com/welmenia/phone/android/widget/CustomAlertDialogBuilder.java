package com.welmenia.phone.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/**
 * AlertDialog.Builder whose positive button can run a listener of its own instead of the usual
 * click-and-close, for dialogs that check their fields before they go.
 */
public class CustomAlertDialogBuilder extends AlertDialog.Builder {
	private final boolean _keepOpen;
	private final View.OnClickListener _positiveListener;

	public CustomAlertDialogBuilder(Context context) {
		this(context, false, null);
	}

	/**
	 * The positive button calls positiveListener; with keepOpen the dialog then stays open until
	 * the caller dismisses it, otherwise it closes as usual.
	 */
	public CustomAlertDialogBuilder(Context context, boolean keepOpen, View.OnClickListener positiveListener) {
		super(context);
		_keepOpen = keepOpen;
		_positiveListener = positiveListener;
	}

	@Override
	public AlertDialog show() {
		final AlertDialog dialog = super.show();
		// The button exists only once the dialog is shown; its own listener replaces the one that
		// would dismiss the dialog.
		if (_positiveListener != null) {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_positiveListener.onClick(v);
					if (!_keepOpen) {
						dialog.dismiss();
					}
				}
			});
		}
		return dialog;
	}
}
