/*
 * Describes a navigation target as a tab tag plus a sub-tab index inside that tab. GridItemModel
 * carries one of these for each menu entry.
 */
package com.lorsatro.carAid.model;

/**
 * 一个页面切换动作的model.
 * 
 */
public class PageSwitchActionModel {

    private String tabTag;// 要显示的tab标签
    /**
     * Defaults to 0 when it is never set.
     */
    private int subTabIndex;// 如果所要显示的大的tab中含有许多子tab，则跳转到此标签处

    /**
     * @param tabTag 要显示的tab标签
     */
    public void setTabTag(String tabTag) {
        this.tabTag = tabTag;
    }

    public String getTabTag() {
        return tabTag;
    }

    /**
     * @param subTabIndex 如果所要显示的大的tab中含有许多子tab，则跳转到此标签处
     */
    public void setSubTabIndex(int subTabIndex) {
        this.subTabIndex = subTabIndex;
    }

    public int getSubTabIndex() {
        return subTabIndex;
    }
}
