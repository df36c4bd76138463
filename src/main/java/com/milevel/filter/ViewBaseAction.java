/*
 * Contract for views that can be shown and hidden as menus.
 */
package com.milevel.filter;

public interface ViewBaseAction
{
	void showMenu();

	void hideMenu();
}
