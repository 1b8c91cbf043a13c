/*
 * Holds the screen with the button bar. It keeps a static reference to its latest instance and
 * asks for confirmation before closing when back is pressed.
 */
package com.lorsatro.carAid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import com.lorsatro.carAid.view.ButtonBar;

public class DriveCarActivity extends ParentActivity {

    /**
     * Set in every onCreate, so it points to the most recently created instance.
     */
    public static Activity ativity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ativity = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.drive_car);
        // buttonBar is not declared here, so it comes from ParentActivity; it is looked up only
        // after the layout is set.
        buttonBar = (ButtonBar) findViewById(R.id.button_bar);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the activity closes only when "是" is chosen. "否"
        // has no listener and just dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("是否退出程序")
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNeutralButton("否", null).create().show();
    }
}
