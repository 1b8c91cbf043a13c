/*
 * Shows the account screen with no title bar and asks for confirmation before leaving on Back. The
 * static field holds the most recently created instance so other code can reach it.
 */
package com.lorsatro.carAid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

public class AccountActivity extends ParentActivity {
    public static Activity ativity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ativity = this;
        // The no-title feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.account);
    }
    
    @Override
    public void onBackPressed() {
        // Back does not close the screen directly; only the positive button calls finish.
        new AlertDialog.Builder(this).setTitle("是否退出程序")
          .setPositiveButton("是", new DialogInterface.OnClickListener() {
            
             @Override
             public void onClick(DialogInterface dialog, int which) {
                 finish();
             }
         }).setNeutralButton("否", null).create().show();
    }
}
