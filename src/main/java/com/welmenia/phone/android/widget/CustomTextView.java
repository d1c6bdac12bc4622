package com.welmenia.phone.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welmenia.phone.android.ApplicationController;
import com.welmenia.phone.android.R;

/**
 * TextView taking its font from the font attribute (the asset path of one of the typefaces
 * ApplicationController loads, @string/bembo or @string/helvetica_neue_bold) and underlined when
 * underline is true.
 */
public class CustomTextView extends TextView {

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
		String font = a.getString(R.styleable.CustomTextView_font);
		if (font != null) {
			setTypeface(ApplicationController.getTypeface(font));
		}
		if (a.getBoolean(R.styleable.CustomTextView_underline, false)) {
			// OR keeps the flags already set and only adds the underline.
			setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}
		// The TypedArray is pooled and must be handed back once read; nothing may read it after
		// this.
		a.recycle();
	}
}
