/*
 * A LinearLayout that only holds a GridItemModel given through setItemModel and hands it back from
 * getItemModel; it binds nothing to its child views.
 */
package com.lorsatro.carAid.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsatro.carAid.model.GridItemModel;

public class GridItem extends LinearLayout{
	public GridItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridItem(Context context){
		// Delegates with null attributes.
		this(context,null);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	private ImageView imageView;
	private TextView textView;
	private GridItemModel itemModel;
	public void setItemModel(GridItemModel itemModel){
		// Keeps the reference as given and does not refresh any view.
		this.itemModel = itemModel;
	}
	public GridItemModel getItemModel(){
		return itemModel;
	}
	
}
