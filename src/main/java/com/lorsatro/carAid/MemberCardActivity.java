/*
 * Shows a fixed member-card picture. It drops the title bar before setContentView, as Android
 * requires, then puts the bundled drawable into the layout's image view.
 */
package com.lorsatro.carAid;

import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

public class MemberCardActivity extends ParentActivity {
	private ImageView memberCardImageView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account_member_card);
		memberCardImageView = (ImageView)findViewById(R.id.member_card_image);
		memberCardImageView.setImageResource(R.drawable.member_card);
	}

}
