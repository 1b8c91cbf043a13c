/*
 * Draws a tab bar. Buttons passed to setButtons fill equal-width slots in a horizontal
 * LinearLayout that covers the bar. On the first onDraw, a highlight image is created, one slot
 * wide but capped at 120 px, and placed beneath the buttons. A click updates selection state and
 * text colours, slides the highlight from the old slot to the new one, and reports both indices to
 * the listener. setButtons must run before the first draw, because an empty bar at that moment
 * never gets a highlight image.
 */
package com.lorsatro.carAid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsatro.carAid.R;

import java.util.ArrayList;

public class ButtonBar extends RelativeLayout implements View.OnClickListener {
	private ArrayList<TextView> buttons;
	private LinearLayout buttonsContainer;
	/**
	 * This flag is cleared on the first draw even when no buttons exist, so the highlight is never
	 * built later.
	 */
	private boolean firstTimeDraw = true;
	/**
	 * The highlight's laid-out left offset; click animations measure their positions relative to
	 * it.
	 */
	private int selectedImageLeftMargin;
	private int selectedIndex;
	private OnSelectedListener listener;
	private ImageView selectItemImage;

	public interface OnSelectedListener {
		public void onSelectedChange(int newIndex);

		public void onSelectedChange(int oldIndex, int newIndex);
	}

	public ButtonBar(Context context) {
		this(context, null);
	}

	public ButtonBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ButtonBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		buttons = new ArrayList<TextView>();
		initUI();
	}

	private void initUI() {
		buttonsContainer = new LinearLayout(getContext());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		addView(buttonsContainer, lp);
		setBackgroundResource(R.drawable.tab_bar_bg_small);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// For example, with width 600 and 3 buttons, each slot is 200 > 120, so for index 0 the
		// margin is (200-120)/2 = 40 and the image is 120 wide. With width 500 and 5 buttons, each
		// slot is 100, so the margin is index*100.
		if (firstTimeDraw) {
			firstTimeDraw = false;
			int size = buttons.size();
			if (size > 0) {
				int itemImageWdith = getWidth() / size;
				if (itemImageWdith > 120) {
					selectedImageLeftMargin = (selectedIndex * getWidth()) / size
							+ (itemImageWdith - 120) / 2;
					itemImageWdith = 120;
				} else {
					selectedImageLeftMargin = (selectedIndex * getWidth()) / size;
				}
				LayoutParams lp = new LayoutParams(itemImageWdith,
						LayoutParams.WRAP_CONTENT);
				// -1 is RelativeLayout.TRUE, which turns the vertical-centre rule on.
				lp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
				lp.setMargins(selectedImageLeftMargin, 0, 0, 0);
				selectItemImage = new ImageView(getContext());
				selectItemImage.setTag("first");
				selectItemImage.setImageResource(R.drawable.tab_item_select);
				addView(selectItemImage, lp);
				// Raising the container keeps the buttons drawn above the highlight image and
				// receiving touches.
				buttonsContainer.bringToFront();
			}
		}
	}

	public ArrayList<TextView> getButtons() {
		return buttons;
	}

	/**
	 * A null argument is ignored, so an earlier listener stays in place.
	 */
	public void setOnSelectedListener(OnSelectedListener listener) {
		if (listener != null)
			this.listener = listener;
	}

	public void setButtons(ArrayList<TextView> btns) {
		if (btns != null) {
			// The caller's list itself is kept, so getButtons and onClick see any later changes to
			// it.
			buttons = btns;
			TextView button = null;
			for (int i = 0; i < buttons.size(); i++) {
				button = buttons.get(i);
				button.setClickable(true);
				button.setOnClickListener(this);
				// Only the first button is marked selected here; the others keep whatever state
				// and colour they already had.
				if (i == 0) {
					button.setSelected(true);
					button.setTextColor(Color.WHITE);
				}
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT, 1);
				buttonsContainer.addView(button, lp);
			}
		}
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	@Override
	public void onClick(View v) {
		// If no button was selected, the old index counts as 0. If v is not in the list, the new
		// index also stays 0.
		int originalItem = 0;
		int selectedItem = 0;
		for (int i = 0; i < buttons.size(); i++) {
			TextView t = buttons.get(i);
			if (t.isSelected()) {
				originalItem = i;
			}
			if (t == v) {
				t.setSelected(true);
				selectedIndex = i;
				selectedItem = i;
				t.setTextColor(Color.WHITE);
			} else {
				t.setSelected(false);
				t.setTextColor(Color.GRAY);
			}
		}
		// The highlight only moves on a real change, and only once onDraw has created it.
		if (originalItem != selectedItem && selectItemImage != null) {
			int w = getWidth();
			int size = buttons.size();
			// This centres the image in a slot; for example, with w 600, 3 slots and a 120-wide
			// image, the padding is (200-120)/2 = 40.
			int imagePadding = (w / size - selectItemImage.getWidth()) / 2;
			if (imagePadding < 0) {
				imagePadding = 0;
			}
			// TranslateAnimation offsets are relative to the laid-out position, which already
			// includes selectedImageLeftMargin, so that margin is subtracted. For example, going
			// from slot 0 to slot 2 with margin 40 animates from 0 to 400.
			int startImageX = originalItem * w / size + imagePadding - selectedImageLeftMargin;
			int toImageX = selectedItem * w / size + imagePadding - selectedImageLeftMargin;
			Animation animation = new TranslateAnimation(startImageX, toImageX, 0, 0);
			animation.setDuration(300);
			// fillAfter keeps the image drawn at the target slot. The next click starts its
			// animation from the computed old slot, which matches that spot.
			animation.setFillAfter(true);
			selectItemImage.startAnimation(animation);
		}
		// The listener also fires when the already selected button is clicked, with equal old and
		// new indices.
		if (listener != null) {
			listener.onSelectedChange(originalItem, selectedItem);
		}
	}

	public void changeTabContent(int pos) {
		// Only the upper bound is checked; a negative pos makes buttons.get throw
		// IndexOutOfBoundsException.
		if (listener != null && buttons.size() > pos) {
			// The single-index callback fires before the selection changes, and then onClick fires
			// the two-index callback too.
			listener.onSelectedChange(pos);
			TextView v = buttons.get(pos);
			onClick(v);
		}

	}
}
