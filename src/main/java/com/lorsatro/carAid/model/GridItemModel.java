/*
 * Describes one grid menu entry: a display name, an image resource id, and the
 * PageSwitchActionModel that tells which tab to open when the entry is chosen.
 */
package com.lorsatro.carAid.model;

/**
 * 菜单项model， 每一个菜单项都有一个名字，一个图标，和一个action。
 *
 */
public class GridItemModel {
    private String name;
    private int imgResId;
    private PageSwitchActionModel actionModel;

    public GridItemModel(String name, int imgResId, PageSwitchActionModel actionModel) {
        setName(name);
        setImgResId(imgResId);
        // The action is assigned directly rather than through setActionModel. Both paths store the
        // same reference and accept null.
        this.actionModel = actionModel;
    }

    public void setImgResId(int imgResId) {
        this.imgResId = imgResId;
    }

    public int getImgResId() {
        return imgResId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setActionModel(PageSwitchActionModel action) {
        actionModel = action;
    }

    public PageSwitchActionModel getActionModel() {
        return actionModel;
    }


}
