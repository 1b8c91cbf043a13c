/*
 * Hooks called when a page is hidden or shown; the pages here load their data in onForeground.
 */
package com.lorsatro.carAid.component;

public interface Component {
	public void onBackground();

	public void onForeground();
}
