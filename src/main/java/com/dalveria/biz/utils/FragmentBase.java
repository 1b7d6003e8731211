/*
 * Base fragment that keeps the host activity, its application context and the page header for
 * subclasses. Init must run after the fragment is attached because it reads getActivity().
 */
package com.dalveria.biz.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dalveria.biz.Module_Header;
import com.dalveria.biz.R;

public class FragmentBase extends Fragment {

	public Activity thisActivity;
	public Context thisContext;
	public Module_Header mHeader;

	protected void Init(Module_Header header) {
		thisActivity = getActivity();
		thisContext = thisActivity.getApplicationContext();
		mHeader = header;
	}

	protected void Init(View fragmentView) {
		Init((Module_Header) fragmentView.findViewById(R.id.mHeader));
	}
}
