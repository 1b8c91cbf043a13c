/*
 * Shows one offer's details from a serialized model extra and loads its picture off the main
 * thread. onCreate fills the text views at once and starts a thread that first posts a show-dialog
 * message, then fetches the bitmap through UtilTool and posts it. The handler runs on the main
 * thread: the first message opens a spinner, and the second sets the image and dismisses the
 * spinner. Both messages go to one handler in the order they are sent, so the spinner exists
 * before the dismiss runs.
 */
package com.lorsatro.carAid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsatro.carAid.model.YouHuiShangJiaListItemModel;
import com.lorsatro.carAid.util.UtilTool;

public class YouHuiShangJiaInfoActivity extends ParentActivity implements
		OnClickListener {
	public static Activity ativity;
	public static final String BUNDLE_ID_MODEL = "model";
	private TextView addressText;
	private TextView serviceContentText;
	private TextView serviceItemsText;
	private TextView phoneText;
	private TextView nameText;
	private ImageView imageView;
	private ProgressDialog progressDialog;

	private static final int HANDLER_ID_SHOW_LOADING_DIALOG = 0;
	private static final int HANDLER_ID_CALCEL_LOADING_DIALOG = 1;
	private static final int HANDLER_ID_SET_IMAGE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ativity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.privilege_youhui_shangjia_display);
		imageView = (ImageView) findViewById(R.id.picture_view);
		
		nameText = (TextView) findViewById(R.id.name);

		addressText = (TextView) findViewById(R.id.address);

		phoneText = (TextView) findViewById(R.id.phone);

		serviceItemsText = (TextView) findViewById(R.id.service_items);
		serviceContentText = (TextView) findViewById(R.id.service_content);

		// Without a model extra, no thread starts and the views keep their layout text.
		Object obj = getIntent().getSerializableExtra(BUNDLE_ID_MODEL);
		if (obj instanceof YouHuiShangJiaListItemModel) {
			YouHuiShangJiaListItemModel model = (YouHuiShangJiaListItemModel) obj;
			final String url = model.getImageUrl();
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					Message msg = new Message();

					msg.what = HANDLER_ID_SHOW_LOADING_DIALOG;
					// handler is a field set when the activity is constructed, so it already
					// exists when this thread runs.
					handler.sendMessage(msg);

					Bitmap bitmap = null;
					// The fetch runs on the background thread. Views are changed only from the
					// handler.
					bitmap = UtilTool.getBitMap(YouHuiShangJiaInfoActivity.this,
							url);

					msg = new Message();
					msg.what = HANDLER_ID_SET_IMAGE;
					msg.obj = bitmap;
					handler.sendMessage(msg);
				}
			};
			new Thread(runnable).start();

			nameText.setText(model.getName());
			addressText.setText(model.getAddress());
			phoneText.setText(model.getPhone());
			serviceItemsText.setText(model.getServiceItems());
			serviceContentText.setText(model.getContent());
		}
	}

	@Override
	public void onClick(View v) {

	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == HANDLER_ID_SET_IMAGE) {
				// A result that is not a Bitmap, including null, leaves the image unchanged but
				// still dismisses the spinner.
				if (msg.obj instanceof Bitmap) {
					Bitmap bitmap = (Bitmap) msg.obj;
					imageView.setImageBitmap(bitmap);
				}
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// Cleared after dismissal, so the null check above skips it on any later image
				// message.
				progressDialog = null;
			} else if (msg.what == HANDLER_ID_SHOW_LOADING_DIALOG) {
				progressDialog = new ProgressDialog(YouHuiShangJiaInfoActivity.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("正在加载优惠券...");
				progressDialog.show();
			} else if (msg.what == HANDLER_ID_CALCEL_LOADING_DIALOG) {

			}
		};
	};
}
