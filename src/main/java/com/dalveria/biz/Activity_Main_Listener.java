/*
 * Declares the page-switch call that Activity_Main implements for its tabs.
 */
package com.dalveria.biz;

public interface Activity_Main_Listener
{
	void PageSwitch(int PageIndex);
}
