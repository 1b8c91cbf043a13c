/*
 * Builds a spinner-like control from a single-line label that takes the spare width and a
 * fixed-width arrow button, sized from styled attributes. The whole view is clickable, while the
 * arrow button is not. setText replaces the hint and switches the text colour to black.
 */
package com.lorsatro.carAid.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsatro.carAid.R;

public class MySpinnerView extends LinearLayout {
	private Button button;
	private TextView textView;

	public MySpinnerView(Context context) {
		this(context, null);
	}

	public MySpinnerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUI(context, attrs);
	}

	private void initUI(Context context, AttributeSet attrs) {
		LayoutParams layoutParams;
		int imageButtonWidth = 0;
		int textSize = 0;
		String tips = "";
		// Without attributes, the button width and text size stay 0 and the label starts empty.
		if (context != null && attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.MySpinnerView, 0, 0);
			// The defaults 40 and 14 are pixel values, used only when the attribute is absent.
			imageButtonWidth = a.getDimensionPixelOffset(
					R.styleable.MySpinnerView_spinnerButtonWidth, 40);
			textSize = a.getDimensionPixelOffset(
					R.styleable.MySpinnerView_spinnerTextSize, 14);

			tips = a.getString(R.styleable.MySpinnerView_spinnerTextTip);
			a.recycle();
		}

		textView = new TextView(getContext());
		textView.setSingleLine(true);
		textView.setText(tips);
		// textSize is already in pixels
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		button = new Button(getContext());
		button.setBackgroundResource(R.drawable.drop_down_arrow);
		// Width 0 with weight 1 gives the label all the space the button leaves.
		layoutParams = new LayoutParams(0, LayoutParams.FILL_PARENT, 1);
		addView(textView, layoutParams);

		layoutParams = new LayoutParams(imageButtonWidth,
				LayoutParams.FILL_PARENT);
		addView(button, layoutParams);
		setClickable(true);

		// A non-clickable button does not consume touches, so taps reach this view's own click
		// handling.
		button.setClickable(false);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	public void setText(String str) {
		// A null string is ignored. Each call sets black text, while the initial hint keeps the
		// default colour.
		if (str != null && textView != null) {
			textView.setTextColor(Color.BLACK);
			textView.setText(str);
		}
	}
}
