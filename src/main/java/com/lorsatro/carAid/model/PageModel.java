/*
 * Describes one page to be placed under a tab: a View, a layout resource id, and the tag of the
 * tab it belongs under.
 */
package com.lorsatro.carAid.model;

import android.view.View;

public class PageModel {
    private View view;
    /**
     * Defaults to 0 until setViewRes is called.
     */
    private int viewRes;
    private String tabTag;//添加到带有此tag的tab选项卡下面
    
    public void setView(View view) {
        this.view = view;
    }
    
    public View getView() {
        return view;
    }

    public void setViewRes(int viewRes) {
        this.viewRes = viewRes;
    }

    public int getViewRes() {
        return viewRes;
    }

    public void setTabTag(String tabTag) {
        this.tabTag = tabTag;
    }

    public String getTabTag() {
        return tabTag;
    }
}
