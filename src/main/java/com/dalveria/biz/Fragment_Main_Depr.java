/*
 * Shows a fixed ten-row list in a fragment. onCreateView inflates the layout, hands the root view
 * to the base Init, and attaches the anonymous adapter to the list. onResume calls PageInit, which
 * only calls APPUtils.RightCode_Check and takes no action on its result. Every row shows the same
 * text.
 */
package com.dalveria.biz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.FragmentBase;

import org.json.JSONArray;

public class Fragment_Main_Depr extends FragmentBase{
	/**
	 * 洗车列表
	 */
	private ListView lvDepr_list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.main_depr, container,
				false);
		
		// Init from FragmentBase receives the inflated root before any child view is looked up.
		Init(fragmentView);
		
		lvDepr_list=(ListView)fragmentView.findViewById(R.id.lvDepr_List);
		// The adapter field is set when the fragment is constructed, so it is already non-null
		// here.
		lvDepr_list.setAdapter(DeprList_Adapter);
		
		
		return fragmentView;
	}

	private void PageInit() {
		if (APPUtils.RightCode_Check(thisActivity)) {
			
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		PageInit();
	}
	
	private BaseAdapter DeprList_Adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			// The count is fixed at ten. getItem returns null for every position, and getView
			// never reads it.
			return 10;
		}

		@Override
		public JSONArray getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
	        // This is the view-holder pattern. A new row view is inflated once, and its child
	        // lookups are cached in the tag; recycled views reuse that holder, so findViewById is
	        // not repeated.
	        if (convertView == null) {
	            holder = new ViewHolder();
	            // Inflating with a null parent means the row root's layout_ attributes are not
	            // applied against the list.
	            convertView = LayoutInflater.from(thisContext).inflate(R.layout.main_depr_listview_list,null);
	            holder.cbDeprID=(CheckBox)convertView.findViewById(R.id.cbDeprID);
	            holder.imgDeprLogo=(ImageView)convertView.findViewById(R.id.imgDeprLogo);
	            holder.imgDeprTime=(TextView)convertView.findViewById(R.id.imgDeprTime);
	            holder.imgDeprAbstract=(TextView)convertView.findViewById(R.id.imgDeprAbstract);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        
	        // Every row gets the same date range and summary. The checkbox and logo keep whatever
	        // their layout defines.
	        holder.imgDeprTime.setText("06.20-07.21");
	        holder.imgDeprAbstract.setText("一元洗车");
	        
			return convertView;
		}
		
		class ViewHolder {
            CheckBox cbDeprID;
            ImageView imgDeprLogo;
            TextView imgDeprTime;
            TextView imgDeprAbstract;
        }

	};
}
