package com.welmenia.phone.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/**
 * AlertDialog.Builder whose positive button can run a listener of its own instead of the usual
 * click-and-close, for dialogs that check their fields before they go.
 */
public class CustomAlertDialogBuilder extends AlertDialog.Builder {
	private final View.OnClickListener _positiveListener;

	/**
	 * Without a listener, show() behaves as the plain builder's does.
	 */
	public CustomAlertDialogBuilder(Context context) {
		this(context, false, null);
	}

	/**
	 * The positive button calls positiveListener, and the dialog then stays open until the caller
	 * dismisses it (keepOpen is true wherever a listener is given).
	 */
	public CustomAlertDialogBuilder(Context context, boolean keepOpen, View.OnClickListener positiveListener) {
		super(context);
		_positiveListener = positiveListener;
	}

	@Override
	public AlertDialog show() {
		final AlertDialog dialog = super.show();
		// The button exists only once the dialog is shown; its own listener replaces the one that
		// would dismiss the dialog.
		if (_positiveListener != null) {
			// With a listener, a positive button must have been set, or getButton returns null
			// here.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(_positiveListener);
		}
		return dialog;
	}
}
