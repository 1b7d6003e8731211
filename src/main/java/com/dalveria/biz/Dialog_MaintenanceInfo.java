/*
 * Shows a popup with one maintenance item's details, looked up by the MaintenanceID extra,
 * together with merchandise, service fee and stock entries passed in as extras. onCreate reads the
 * extras and the item, then PageInit fills the views; when MerchandiseStockEdit is true the stock
 * entries get plus and minus buttons instead of a fixed list. Each button press changes the Count
 * inside the shared jsonarrMerchandiseStock, and MerchandiseNumEdit then redraws the list and
 * recomputes intQuantity and dMerchandiseAmt. The enter button either just closes or, in edit
 * mode, hands the edited stock JSON and amount back to the caller with RESULT_OK.
 */
package com.dalveria.biz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.ActivityBase;
import com.dalveria.biz.utils.UserData;
import com.joanzapata.iconify.widget.IconTextView;
import com.shenglian.utils.utils.CommonUtils;
import com.shenglian.utils.utils.StringUtils;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class Dialog_MaintenanceInfo extends ActivityBase
{
	private JSONObject jsonValue;
	private String strMerchandiseName;
	private String strMerchandisePhoto;
	private String strMerchandiseStockUnit;
	/**
	 * Merchandise fee; -1 when the extra is absent, which keeps the fee row hidden, and in edit
	 * mode replaced by the sum of Price times Count.
	 */
	private double dMerchandiseAmt;
	private double dServiceAmt;
	/**
	 * Stays null when the MerchandiseStock extra is empty, so no stock list is drawn; its objects
	 * are edited in place by the count buttons and later serialized into the result.
	 */
	private JSONArray jsonarrMerchandiseStock;
	private Boolean boolMerchandiseStockEdit;
	private TextView txtMerchandiseAmtValue;
	private View txtMerchandiseAmtTitle;
	/**
	 * Sum of Quantity times Count over all stock entries, set only by MerchandiseNumEdit and
	 * checked by the enter button.
	 */
	private int intQuantity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_maintenanceinfo);
		Init();
		
		findViewById(R.id.relMain).setOnClickListener(Back_OnClick);
		findViewById(R.id.txtClose).setOnClickListener(Back_OnClick);
		
		int intMaintenanceID = getIntent().getIntExtra("MaintenanceID", -1);
		strMerchandiseName = getIntent().getStringExtra("MerchandiseName");
		strMerchandisePhoto = getIntent().getStringExtra("MerchandisePhoto");
		strMerchandiseStockUnit = getIntent().getStringExtra("MerchandiseStockUnit");
		dMerchandiseAmt = getIntent().getDoubleExtra("MerchandiseAmt", -1d);
		dServiceAmt = getIntent().getDoubleExtra("ServiceAmt", -1d);
		if (!TextUtils.isEmpty(getIntent().getStringExtra("MerchandiseStock")))
			jsonarrMerchandiseStock = StringUtils.ToJSONArray(getIntent().getStringExtra("MerchandiseStock"));
		boolMerchandiseStockEdit = getIntent().getBooleanExtra("MerchandiseStockEdit", false);
		
		try
		{
			// A NullPointerException from this lookup is treated like a missing item: a toast is
			// shown and the activity closes before any view is filled.
			jsonValue = UserData.Current.Maintenance_InfoData_GetItem(intMaintenanceID);
		}
		catch (NullPointerException ex)
		{
			CommonUtils.showToask(thisContext, "文件未找到");
			finish();
			return;
		}
		
		// The enter listener and PageInit are reached only when an item was found, so PageInit
		// never sees a null jsonValue.
		if (jsonValue == null)
		{
			CommonUtils.showToask(thisContext, "参数错误");
			finish();
		}
		else
		{
			findViewById(R.id.btnEnter).setOnClickListener(BtnEnter_OnClickListener);
			PageInit();
		}
	}
	
	private void PageInit()
	{
		View vMerchandiseLine = findViewById(R.id.vMerchandiseLine);
		((TextView)findViewById(R.id.txtExplain)).setText(jsonValue.optString("Description"));
		((IconTextView)findViewById(R.id.txtTitle)).setText("{fa-wrench} " + jsonValue.optString("Maintenance_Name"));
		// A non-empty photo extra takes priority over the item's own Icon.
		APPUtils.displayImage(strMerchandisePhoto.equals("") ? jsonValue.optString("Icon") : strMerchandisePhoto, (ImageView)findViewById(R.id.imgIcon));
		
		// 商品名称
		if (!strMerchandiseName.equals(""))
		{
			TextView txtMerchandiseName = (TextView)findViewById(R.id.txtMerchandiseName);
			txtMerchandiseName.setText(strMerchandiseName);
			txtMerchandiseName.setVisibility(View.VISIBLE);
			vMerchandiseLine.setVisibility(View.VISIBLE);
		}
		
		// 服务费
		if (dServiceAmt >= 0)
		{
			TextView txtServiceAmtValue = (TextView)findViewById(R.id.txtServiceAmtValue);
			
			findViewById(R.id.txtServiceAmtTitle).setVisibility(View.VISIBLE);
			txtServiceAmtValue.setVisibility(View.VISIBLE);
			
			// Reached only for 0 or more, since a missing extra defaults to -1 and hides the row;
			// exactly 0 shows the free label and a positive value gets two decimals, e.g. 12.5 as
			// 12.50.
			txtServiceAmtValue.setText(dServiceAmt <= 0 ? "免费" : new DecimalFormat("###.00").format(dServiceAmt));
		}
		
		txtMerchandiseAmtValue = (TextView)findViewById(R.id.txtMerchandiseAmtValue);
		txtMerchandiseAmtTitle = findViewById(R.id.txtMerchandiseAmtTitle);
		
		// 商品费
		if (dMerchandiseAmt >= 0)
		{
			txtMerchandiseAmtTitle.setVisibility(View.VISIBLE);
			txtMerchandiseAmtValue.setVisibility(View.VISIBLE);
			
			// Pattern 0.00 keeps the leading zero, so 0 shows as 0.00 and 7.5 as 7.50.
			txtMerchandiseAmtValue.setText(new DecimalFormat("0.00").format(dMerchandiseAmt));
		}
		
		// 商品用量
		if (jsonarrMerchandiseStock != null)
		{
			// 不可编辑就直接显示
			if (!boolMerchandiseStockEdit)
			{
				LinearLayout linMerchandiseNum = (LinearLayout)findViewById(R.id.linMerchandiseNum);
				
				for (int i = 0; i < jsonarrMerchandiseStock.length(); i++)
				{
					JSONObject ThisValue = jsonarrMerchandiseStock.optJSONObject(i);
					
					// Each row shows Quantity, then the entry's own Unit if it has one or the
					// MerchandiseStockUnit extra otherwise, then " x " and the Count, e.g. 500ml x
					// 2.
					View vItem = LayoutInflater.from(thisContext).inflate(R.layout.dialog_maintenanceinfo_temp_merchandisenum,
							null);
					((TextView) vItem.findViewById(R.id.ItemInfo)).setText(ThisValue.optInt("Quantity")
							+ (ThisValue.has("Unit") ? ThisValue.optString("Unit") : strMerchandiseStockUnit) + " x "
							+ ThisValue.optString("Count"));
					linMerchandiseNum.addView(vItem);
				}
				
				linMerchandiseNum.setVisibility(View.VISIBLE);
			}
			// 可编辑就调用该方法生成列表
			else
			{
				MerchandiseNumEdit();
			}
		}
	}
	
	/**
	 * Clears and rebuilds every row, so it can run again after each count change without
	 * duplicating rows. Totals restart at 0 and are summed per entry: (Quantity 500, Price 30,
	 * Count 2) plus (Quantity 250, Price 18, Count 1) give intQuantity 1250 and dMerchandiseAmt
	 * 78, shown as 78.00.
	 */
	private void MerchandiseNumEdit()
	{
		LinearLayout linMerchandiseNumEdit = (LinearLayout)findViewById(R.id.linMerchandiseNumEdit);
		linMerchandiseNumEdit.removeAllViews();
		
		dMerchandiseAmt = 0;
		intQuantity = 0;
		
		for (int i = 0; i < jsonarrMerchandiseStock.length(); i++)
		{
			JSONObject ThisValue = jsonarrMerchandiseStock.optJSONObject(i);
			
			View vItem = LayoutInflater.from(thisContext).inflate(R.layout.dialog_maintenanceinfo_temp_merchandiseedit, null);
			linMerchandiseNumEdit.addView(vItem);
			
			((TextView) vItem.findViewById(R.id.ItemQuantity)).setText("{fa-caret-right} " + ThisValue.optInt("Quantity") + (ThisValue.has("Unit") ? ThisValue.optString("Unit") : strMerchandiseStockUnit) + " / ￥"
					+ new DecimalFormat("###.00").format(ThisValue.optDouble("Price")));
			((TextView) vItem.findViewById(R.id.ItemCount)).setText(ThisValue.optString("Count"));
			
			View ItemMinus = vItem.findViewById(R.id.ItemMinus);
			View ItemPlus = vItem.findViewById(R.id.ItemPlus);
			// The entry's ID rides in the button tag so the shared click listener can tell which
			// entry to change.
			ItemMinus.setTag(ThisValue.optInt("ID"));
			ItemPlus.setTag(ThisValue.optInt("ID"));
			ItemMinus.setOnClickListener(MerchandiseItem_OnClickListener);
			ItemPlus.setOnClickListener(MerchandiseItem_OnClickListener);
			
			intQuantity += (ThisValue.optInt("Quantity") * ThisValue.optInt("Count"));
			dMerchandiseAmt += (ThisValue.optDouble("Price") * ThisValue.optInt("Count"));
		}
		
		linMerchandiseNumEdit.setVisibility(View.VISIBLE);
		
		txtMerchandiseAmtTitle.setVisibility(View.VISIBLE);
		txtMerchandiseAmtValue.setVisibility(View.VISIBLE);
		txtMerchandiseAmtValue.setText(new DecimalFormat("0.00").format(dMerchandiseAmt));
	}
	
	/**
	 * Turns the clicked button into -1 or +1, finds the stock entry whose ID matches the tag,
	 * changes its Count in place and then redraws everything through MerchandiseNumEdit.
	 */
	private View.OnClickListener MerchandiseItem_OnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int intMerchandiseID = StringUtils.ToInt(v.getTag());
			int intType;
			
			switch (v.getId())
			{
				case R.id.ItemMinus:
					intType = -1;
					break;
					
				case R.id.ItemPlus:
					intType = 1;
					break;
					
				default:
					return;
			}
			
			for (int i = 0; i < jsonarrMerchandiseStock.length(); i++)
			{
				JSONObject ThisValue = jsonarrMerchandiseStock.optJSONObject(i);
				
				if (ThisValue.optInt("ID") == intMerchandiseID)
				{
					int intCount = ThisValue.optInt("Count");
					
					// Counts stay within 0 to 10: minus at 0 or plus at 10 ends the click with no
					// redraw, while plus at 9 gives 10.
					if ((intCount == 0 && intType == -1) || (intCount >= 10 && intType == 1))
						return;
					
					try
					{
						ThisValue.put("Count", intCount + intType);
					}
					catch (Exception e)
					{
						return;
					}
				}
			}
			
			MerchandiseNumEdit();
		}
	};
	
	private View.OnClickListener BtnEnter_OnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// In read-only mode nothing is returned; the dialog closes without setting a result.
			if (!boolMerchandiseStockEdit)
			{
				finish();
			}
			else
			{
				// All counts at zero give intQuantity 0, so at least one unit must stay selected
				// before the list is sent back.
				if (intQuantity <= 0)
				{
					CommonUtils.showToask(thisContext, "商品数量不能为0");
				}
				else
				{
					// The edited entries and recomputed amount go back under the same keys the
					// extras used.
					Intent intent = new Intent();
					intent.putExtra("MerchandiseStock", jsonarrMerchandiseStock.toString());
					intent.putExtra("MerchandiseAmt", dMerchandiseAmt);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		}
	};
}
