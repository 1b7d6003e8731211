/*
 * Static helpers for an Android app: navigation to its screens, permission checks, QR code
 * creation and parsing, launching the phone's dialer, SMS, gallery and camera, image loading, and
 * small conversions. Most navigation methods build an explicit Intent, attach extras, start the
 * target and apply the shared push_right_in/push_left_out animation; some overloads only fill
 * defaults and delegate to the fullest version. Login and permission state is read from UserData,
 * and QR or push codes either route to a screen or set UserData.Reload flags. Methods that start
 * activities for a result use fixed request codes (901, 902, 904, 1111, 1112, 1113) that the
 * calling Activity's onActivityResult must recognise. Class-level state is limited to the last
 * back-press time and one lazily built image option set.
 */
package com.dalveria.biz.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.dalveria.biz.Activity_BacklogInfo_;
import com.dalveria.biz.Activity_Capture;
import com.dalveria.biz.Activity_ChatGroupSet_;
import com.dalveria.biz.Activity_ConversationList_;
import com.dalveria.biz.Activity_ConvesationGroupChat_;
import com.dalveria.biz.Activity_ConvesationInfo_;
import com.dalveria.biz.Activity_EmployeeEdit_;
import com.dalveria.biz.Activity_EmployeeInfo_;
import com.dalveria.biz.Activity_EmployeeList_;
import com.dalveria.biz.Activity_ImageBrowser;
import com.dalveria.biz.Activity_Login;
import com.dalveria.biz.Activity_Main_;
import com.dalveria.biz.Activity_MemberCardDetail_;
import com.dalveria.biz.Activity_MemberCardEdit_;
import com.dalveria.biz.Activity_MemberCardInfo_;
import com.dalveria.biz.Activity_MemberCardList_;
import com.dalveria.biz.Activity_MemberCardUserInfo_;
import com.dalveria.biz.Activity_OrderInfo_;
import com.dalveria.biz.Activity_OrderList_;
import com.dalveria.biz.Activity_OrderStoreInfo_;
import com.dalveria.biz.Activity_Order_;
import com.dalveria.biz.Activity_ServiceInfo_;
import com.dalveria.biz.Activity_ServiceList_;
import com.dalveria.biz.Activity_StoreInfo_;
import com.dalveria.biz.Activity_UserInfo_;
import com.dalveria.biz.Activity_UserList_;
import com.dalveria.biz.Activity_User_;
import com.dalveria.biz.Dialog_MaintenanceInfo;
import com.dalveria.biz.Dialog_Network;
import com.dalveria.biz.Dialog_Prompt;
import com.dalveria.biz.Dialog_QRCodeGenerate;
import com.dalveria.biz.Dialog_BankExtract;
import com.dalveria.biz.Dialog_BoundStore;
import com.dalveria.biz.Dialog_UploadingPhoto;
import com.dalveria.biz.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.shenglian.utils.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class APPUtils {
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; its starting value
	 * of 0 means the first press always counts as a first press.
	 */
	private static long longExitTime = 0;

	//点击拨打电话,号码取自View的Tag
	public static View.OnClickListener CallPhone_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A view with no tag passes an empty string, which CallPhone replaces with its default
			// number.
			CallPhone(v.getContext(), v.getTag() == null ? "" : v.getTag().toString());
		}
	};

	//规则验证
	public static int RightCode_Check(String Code) {
		// Returns 1 when nobody is logged in, 0 when the user is the master account or RightCode
		// contains Code, and 2 otherwise; login is tested first, so a logged-out master still gets
		// 1.
		if (!UserData.Login) {
			return 1;
		} else if (UserData.IsMaster || UserData.RightCode.contains(Code)) {
			return 0;
		} else {
			return 2;
		}
	}

	/**
	 * Acts on the code: 0 returns true; 1 opens the login screen; 2 finishes the calling Activity.
	 * Both 1 and 2 return false, so callers should stop their setup when the result is false.
	 */
	public static boolean RightCode_Check(Activity context, String Code) {
		boolean result = false;
		switch (RightCode_Check(Code)) {
			case 0:
				result = true;
				break;
			case 1:
				Login_To(context);
				break;
			case 2:
				context.finish();
				break;
		}
		return result;
	}

	//规则验证
	public static boolean RightCode_Check(Activity context) {
		// Checks with an empty code, so only the login state and the master flag decide the
		// result, together with however RightCode treats an empty string.
		return RightCode_Check(context, "");
	}

	/**
	 * Two presses within 2000 ms exit. For example, a press at time T shows the toast and stores
	 * T; a press at T+1500 finishes the Activity, while a press at T+2500 shows the toast again
	 * and stores the new time.
	 */
	public static void APPExit(Activity context) {
		if (System.currentTimeMillis() - longExitTime > 2000L) {
			CommonUtils.showToask(context, "再按一次退出" + context.getResources().getString(R.string.app_name));
			longExitTime = System.currentTimeMillis();
		} else {
			try {
				context.finish();
			} catch (Exception e) {
				// Ends the whole process only when finish() throws.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	}

	//通用-网络检测
	public static boolean Network_Check(Context context) {
		// Returns false and opens the network dialog when CommonUtils reports no connection, so
		// callers can skip their request without showing a separate message.
		boolean result = true;
		if (!CommonUtils.checkNetState(context)) {
			Network_Tips(context);
			result = false;
		}

		return result;
	}

	public static void downFile(Context context, String url, String path) {
        new UpdateManager(context, url, path).downloadFile();  
    }

	//通用-网络提示
	public static void Network_Tips(Context context) {
		Intent startIntent = new Intent();
		// FLAG_ACTIVITY_NEW_TASK lets these dialog helpers be called with a plain Context such as
		// a Service or the Application, which Android requires when starting an activity from
		// outside an Activity.
		startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startIntent.setClass(context, Dialog_Network.class);
		context.startActivity(startIntent);
	}
	
	//增值服务-Dialog
	public static void Dialog_ServiceAdd_To(Context context) {
		Intent startIntent = new Intent();
		startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startIntent.setClass(context, Activity_ServiceInfo_.class);
		context.startActivity(startIntent);
	}
	
	//更换仓库-Dialog
	public static void Dialog_ReplaceStore_To(Context context) {
		Intent startIntent = new Intent();
		startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startIntent.setClass(context, Dialog_BoundStore.class);
		context.startActivity(startIntent);
	}
	
	//提现-Dialog
	public static void BankExtract_To(Context context) {
		Intent startIntent = new Intent();
		startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startIntent.setClass(context, Dialog_BankExtract.class);
		context.startActivity(startIntent);
	}
	
	//二维码生成-Dialog
	public static void Dialog_QRCodeGenerate_To(Context context, int Type, String mValue) {
		Intent startIntent = new Intent();
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.setClass(context, Dialog_QRCodeGenerate.class);
		startIntent.putExtra("Type", Type);
		startIntent.putExtra("mValue", mValue);
		context.startActivity(startIntent);
	}
	
	//照片上传-Dialog
	public static void UploadPhoto_To(Activity context, String FilePath, String Field, int ObjectID) {
		// The receiver gets the field name under "key" and can then read the object id stored
		// under that same name; for example Field "store_id" yields key="store_id" and
		// store_id=ObjectID.
		Intent startIntent = new Intent();
		startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startIntent.putExtra("url", FilePath);
		startIntent.putExtra("key", Field);
		startIntent.putExtra(Field, ObjectID);
		startIntent.setClass(context, Dialog_UploadingPhoto.class);
		context.startActivity(startIntent);
	}
	
	//维修工单列表
	public static void ServiceList_To(Activity context) {
		Intent startIntent = new Intent();
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.setClass(context, Activity_ServiceList_.class);
		context.startActivity(startIntent);
		context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	//登录页面
	public static void Login_To(Activity context) {
		// FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing login screen in the
		// task instead of stacking a second one.
		Intent startIntent = new Intent();
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.setClass(context, Activity_Login.class);
		context.startActivity(startIntent);
		context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	//主页
	public static void Main_To(Activity context) {
		Main_To(context, 0, false);
	}

	//主页,直接到第几个Fragment
	public static void Main_To(Activity context,int ToPage) {
		Main_To(context, ToPage, false);
	}

	//主页,是否开启引导界面
	public static void Main_To(Activity context,boolean Help) {
		Main_To(context, 0, Help);
	}
	
	/**
	 * The other Main_To overloads fill in ToPage 0 and Help false. The main screen reads "ToPage"
	 * for the page to show and "Help" for the guide.
	 */
	public static void Main_To(Activity context,int ToPage, boolean Help) {
		Intent startIntent = new Intent();
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.putExtra("ToPage", ToPage);
		startIntent.putExtra("Help", Help);
		startIntent.setClass(context, Activity_Main_.class);
		context.startActivity(startIntent);
		context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	//推送-页面
	public static void Order_To(Activity context) { 
		Intent startIntent = new Intent();
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.setClass(context, Activity_Order_.class);
		context.startActivity(startIntent);
		context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	//待办事项
	public static void BacklogInfo_To(Activity context, int message_id) { 
		Intent startIntent = new Intent();
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.putExtra("message_id", message_id);
		startIntent.setClass(context.getBaseContext(), Activity_BacklogInfo_.class);
		context.startActivity(startIntent);
	}
	
	//订单库存流水
	public static void OrderStoreInfo_To(Activity context, String OrderID) {
		Intent startIntent = new Intent();
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.putExtra("OrderID", OrderID);
		startIntent.setClass(context, Activity_OrderStoreInfo_.class);
		context.startActivity(startIntent);
		context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	//订单页面
	public static void OrderList_To(Activity context) { 
		// Empty start and end days are sent, so the list opens with no date range from this
		// caller.
		OrderList_To(context, "", "");
	}
	
	//订单页面-时间
	public static void OrderList_To(Activity context, String ReportDay, String EndDay) { 
		Intent startIntent = new Intent();
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.setClass(context, Activity_OrderList_.class);
		// The ReportDay argument is sent under the extra name "StartDay".
		startIntent.putExtra("StartDay", ReportDay);
		startIntent.putExtra("EndDay", EndDay);
		context.startActivity(startIntent);
		context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	//订单页面-搜索
	public static void OrderList_To(Activity context, String Keyword) { 
		Intent startIntent = new Intent();
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.setClass(context, Activity_OrderList_.class);
		startIntent.putExtra("Keyword", Keyword);
		context.startActivity(startIntent);
		context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	//会员页面
	public static void User_To(Activity context) {
		Intent startIntent = new Intent();
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.setClass(context, Activity_User_.class);
		context.startActivity(startIntent);
		context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	//会员列表
	public static void UserList_To(Activity context) { 
		// Sends -1 as Brand_ID and an empty Keyword when no brand or keyword is given; the
		// keyword-only overload also sends -1.
		UserList_To(context, -1);
	}
	
	//会员列表-品牌ID
	public static void UserList_To(Activity context, int Brand_ID) { 
		UserList_To(context, Brand_ID, "");
	}
	
	//会员列表-搜索关键字
	public static void UserList_To(Activity context, String Keyword) { 
		UserList_To(context, -1, Keyword);
	}
	
	//会员列表-品牌ID-搜索关键字
	public static void UserList_To(Activity context, int Brand_ID, String Keyword) { 
		Intent startIntent = new Intent();
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.setClass(context, Activity_UserList_.class);
		startIntent.putExtra("Brand_ID", Brand_ID);
		startIntent.putExtra("Keyword", Keyword);
		context.startActivity(startIntent);
		context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	//员工详情页面
	public static void EmployeeInfo_To(Activity context) {
		Intent startIntent = new Intent();	
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.setClass(context, Activity_EmployeeInfo_.class);	
		context.startActivity(startIntent);
		context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	} 
	
	//会员详情页面
	public static void MemberInfo_To(Activity context, String UserID) {
		Intent startIntent = new Intent();	
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.setClass(context, Activity_UserInfo_.class);	
		startIntent.putExtra("User_ID", UserID);
		context.startActivity(startIntent);
	}
	
	//订单仓库页面
	public static void StoreInfo_To(Activity context) {
		Intent startIntent = new Intent();	
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.setClass(context, Activity_StoreInfo_.class);	
		context.startActivity(startIntent);
	}
	
	//维修工单
	public static void ServiceInfo_To(Activity context, int service_id, int service_grade) {
		Intent startIntent = new Intent();	
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.setClass(context, Activity_ServiceInfo_.class);
		startIntent.putExtra("service_id", service_id);
		startIntent.putExtra("service_grade", service_grade);
		context.startActivity(startIntent);
		context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	//维修工单
	public static void ServiceInfo_To(Activity context) {
		Intent startIntent = new Intent();	
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.setClass(context, Activity_ServiceInfo_.class);
		context.startActivity(startIntent);
		context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	/**
	 * 检测摄像头权限是否开启
	 */
	 public static boolean isCameraCanUse() {  
        // Opening the camera is the test: any exception from Camera.open() means it is
        // unavailable, for example when permission is denied or another app holds it.
        boolean canUse = true;  
        Camera mCamera = null;  
	    try {  
	        mCamera = Camera.open();  
	    }catch (Exception e) {  
	        canUse = false;  
	    }  
        
        if (canUse) {
            try {
                // Releases the camera right away so the scan screen can open it later.
                // Camera.open() returns null on a device with no back-facing camera; the release
                // then throws, and that case also reports false.
                mCamera.release();
            }
            catch(Exception e)
            {
            	canUse = false; 
            }
        }  
	    return canUse;  
	}  
	
	//二维码扫描
	 public static void Capture_To(Activity context) {
		 // The camera is checked before launch so a denied permission shows a toast instead of an
		 // unusable scan screen.
		 if (isCameraCanUse()) {
		 	try {
		 		Intent startIntent = new Intent();		
		 		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 		startIntent.setClass(context.getBaseContext(), Activity_Capture.class);
		 		// Request code 901 tells the caller's onActivityResult that the result comes from
		 		// the scanner.
		 		context.startActivityForResult(startIntent, 901);
		 		context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		 	} catch (Exception e) {	  
		 		CommonUtils.showToask(context, "未检测到可用设备");
		 	}
		 } else {
		 	CommonUtils.showToask(context, "请打开照相机权限");
		 }
	}
	
	
	/**
	 * 去除二维码边框
	 */
	public static BitMatrix deleteWhite(BitMatrix matrix) {
		// getEnclosingRectangle gives {left, top, width, height} of the set bits. The loop copies
		// them, shifted to the origin, into a new matrix sized one more than that rectangle in
		// each direction.
		int[] rec = matrix.getEnclosingRectangle();
		int resWidth = rec[2] + 1;
		int resHeight = rec[3] + 1;

		BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
		resMatrix.clear();
		for (int i = 0; i < resWidth; i++) {
			for (int j = 0; j < resHeight; j++) {
				if (matrix.get(i + rec[0], j + rec[1]))
					resMatrix.set(i, j);
			}
		}
		return resMatrix;
	}
	
	//生成二维码
    public static Bitmap CreateBitmap(String value, int QR_WIDTH, int QR_HEIGHT) {
        // Returns null when either size is zero or negative or the value is empty. Otherwise it
        // draws the code with UTF-8 encoding into a bitmap of the requested size and may crop the
        // quiet zone.
        Bitmap bitmap = null;
        if (QR_WIDTH > 0 && QR_HEIGHT > 0) {
        	try {
            	if (TextUtils.isEmpty(value)) {
                    return null;
                }
                QRCodeWriter writer = new QRCodeWriter();
                writer.encode(value, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT);
                // These track the first black module found in row-major order, which is the
                // top-left corner of the code's upper-left finder pattern.
                boolean IsFirstBlackPoint = false;
                int X_FirstBlackPoint = 0;
                int Y_FirstBlackPoint = 0;

			    Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
				hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
 
				QRCodeWriter writer2 = new QRCodeWriter();
				BitMatrix matrix2 = writer2.encode(value, BarcodeFormat.QR_CODE, QR_WIDTH,  
		                QR_HEIGHT, hints);
		        int width = QR_WIDTH;
		        int height = QR_HEIGHT;
		        // 二维矩阵转为一维像素数组,也就是一直横着排了
		        int[] pixels = new int[width * height];

		        // Flattens the matrix row by row into ARGB pixels, index y*width+x, black for set
		        // bits and white otherwise.
		        for (int y = 0; y < height; y++) {
		            for (int x = 0; x < width; x++) {
		                if(matrix2.get(x, y)){
		                	if(!IsFirstBlackPoint)
		                	{
		                		IsFirstBlackPoint = true;
		                		X_FirstBlackPoint = x;
		                		Y_FirstBlackPoint = y;
		                	}
		                	pixels[y * width + x] = Color.BLACK;
		                }else{
		                	pixels[y * width + x] = Color.WHITE;
		                }
		            }

		        }

		        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);


				final int PADDING_SIZE_MIN = 10;

				// 截取去除白边的二维码
				if (X_FirstBlackPoint > PADDING_SIZE_MIN) {
					int x = X_FirstBlackPoint - PADDING_SIZE_MIN;
					int y = Y_FirstBlackPoint - PADDING_SIZE_MIN;
					if (x >= 0 && y >= 0) {
						int w =  QR_WIDTH - (x * 2);
						int h =  QR_HEIGHT - (y * 2);
						bitmap = Bitmap.createBitmap(bitmap, x, y, w, h);
					}
				}
        	} catch (WriterException e) {
                // An encoding failure is only logged; the method then returns whatever bitmap
                // exists at that point, which is null if the failure came before drawing.
                e.printStackTrace();
            }
        }else {
        	bitmap = null;
        }  
        
        return bitmap;
    }
	
	//二维码解析
	public static boolean QRCode_Result(Activity context, String QRCode) {
		boolean result = false;
		//正则表达式匹配
		Pattern p = Pattern.compile("#[A-Z]+#[0-9]*[&]*[-]*[0-9]*#");  
		// The pattern looks for segments such as "#ORDERINFO#123#": a hash, upper-case letters, a
		// hash, then digits that may contain '&' and '-' separators, then a closing hash. Every
		// match is collected, but only the first one is used.
		Matcher matcher = p.matcher(QRCode);  
		List<String> List_String = new ArrayList<String>();
		while(matcher.find())
		{	
			List_String.add(matcher.group());	
		}
		String[] rs = List_String.toArray(new String[0]);
		
		//判断字符串是否匹配
		if (rs == null) {
			result = false;
		} else if (rs.length <= 0) {
			result = false;
		} else {
			// Splitting "#USERINFO#42#" with limit -1 keeps the empty ends and gives ["",
			// "USERINFO", "42", ""], so arr[1] is the type and arr[2] the id passed to the
			// matching screen.
			String[] arr = rs[0].split("#", -1);
			switch (arr[1]) {
			case "USERINFO":
				MemberInfo_To(context, arr[2]);
				break;
			case "ORDERSTOREINFO":
				OrderStoreInfo_To(context, arr[2]);
				break;
			case "ORDERINFO":
				OrderInfo_To(context, arr[2]);
				break;
			default:	
				CommonUtils.showToask(context, "无效的二维码格式");
				break;
			}
			// True means a segment was recognised, even when its type is unknown and only the
			// invalid-format toast was shown; false means no segment matched.
			result = true;
		}
		return result;
	}
	
	//推送代码处理,设置刷新标记
	public static int UmengCode_Result(String Code) {
		// Always returns 0. "USER" marks the member fragment for reload, and every other code,
		// "ORDER" included, marks the order store list. Code must not be null, since a switch on a
		// null String throws NullPointerException.
		int result = 0;
		switch (Code) {
		case "USER":
			UserData.Reload.Fragment_Main_Member = true;
			break;
		case "ORDER":
			UserData.Reload.Activity_OrderStoreList = true;
			break;
		default:	
			UserData.Reload.Activity_OrderStoreList = true;
			break;
		}
		return result;
	}
	
	//会员卡页面-修改
	public static void MemberCardEdit_To(Activity context, int membercard_id) {
		Intent startIntent = new Intent();
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.setClass(context, Activity_MemberCardEdit_.class);
		startIntent.putExtra("membercard_id", membercard_id);
		context.startActivity(startIntent);
		context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	//会员卡页面-新建
	public static void MemberCardEdit_To(Activity context) {
		// Opens the edit screen with -1 as the card id.
		MemberCardEdit_To(context, -1);
	}
	
	//会员卡信息
	public static void MemberCardInfo_To(Activity context, int membercard_id) {
		Intent startIntent = new Intent();
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.setClass(context, Activity_MemberCardInfo_.class);
		startIntent.putExtra("membercard_id", membercard_id);
		context.startActivity(startIntent);
		context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	//会员卡详情
	public static void MemberCardDetail_To(Activity context, int membercard_id) {
		Intent startIntent = new Intent();
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.setClass(context, Activity_MemberCardDetail_.class);
		startIntent.putExtra("membercard_id", membercard_id);
		context.startActivity(startIntent);
		context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	//会员卡信息
	public static void MemberCardUserInfo_To(Activity context, int user_card_id) {
		Intent startIntent = new Intent();
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.setClass(context, Activity_MemberCardUserInfo_.class);
		startIntent.putExtra("user_card_id", user_card_id);
		context.startActivity(startIntent);
		context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	//会员卡列表
	public static void MemberCardList_To(Activity context) {
		Intent startIntent = new Intent();
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.setClass(context, Activity_MemberCardList_.class);
		context.startActivity(startIntent);
		context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	//员工列表
	public static void EmployeeList_To(Activity context) {
		Intent startIntent = new Intent();
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.setClass(context, Activity_EmployeeList_.class);
		context.startActivity(startIntent);
		context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	//员工编辑页面
	public static void EmployeeEdit_To(Activity context, int EmployeeID) {
		Intent startIntent = new Intent();	
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.putExtra("Employee_ID", EmployeeID);
		startIntent.setClass(context, Activity_EmployeeEdit_.class);	
		context.startActivity(startIntent);
		context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	//维护信息
	public static void MaintenanceInfo_To(Activity context,int intMaintenanceID,double dServiceAmt) {
		// Fills the merchandise fields with empty strings, -1 and null, and sets the stock-edit
		// flag to false, so this variant opens the dialog without expecting a result.
		MaintenanceInfo_To(context, intMaintenanceID,"","",-1,dServiceAmt,null,"",false);
	}
	
	//维护信息
	public static void MaintenanceInfo_To(Activity context,int intMaintenanceID,String strMerchandiseName,String strMerchandisePhoto,double dMerchandiseAmt,
			double dServiceAmt,JSONArray jsonarrMerchandiseStock,String strMerchandiseStockUnit) {
		MaintenanceInfo_To(context, intMaintenanceID, strMerchandiseName,strMerchandisePhoto,dMerchandiseAmt,dServiceAmt,jsonarrMerchandiseStock,strMerchandiseStockUnit,false);
	}
	
	//维护信息
	public static void MaintenanceInfo_To(Activity context,int intMaintenanceID,String strMerchandiseName,String strMerchandisePhoto,double dMerchandiseAmt,
			double dServiceAmt,JSONArray jsonarrMerchandiseStock,String strMerchandiseStockUnit,boolean boolMerchandiseStockEdit) {
		Intent startIntent = new Intent();	
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.putExtra("MaintenanceID", intMaintenanceID);
		startIntent.putExtra("MerchandiseName", strMerchandiseName);
		startIntent.putExtra("MerchandiseAmt", dMerchandiseAmt);
		startIntent.putExtra("MerchandisePhoto", strMerchandisePhoto);
		// The stock array travels as its JSON text, and a null array becomes an empty string, so
		// the dialog must parse this extra itself.
		startIntent.putExtra("MerchandiseStock", jsonarrMerchandiseStock==null?"":jsonarrMerchandiseStock.toString());
		startIntent.putExtra("MerchandiseStockUnit", strMerchandiseStockUnit);
		startIntent.putExtra("MerchandiseStockEdit", boolMerchandiseStockEdit);
		startIntent.putExtra("ServiceAmt", dServiceAmt);
		startIntent.setClass(context.getBaseContext(), Dialog_MaintenanceInfo.class);
		// Only the editable variant uses request code 902, so only that variant delivers an edited
		// result back to the caller's onActivityResult.
		if (boolMerchandiseStockEdit) {
			context.startActivityForResult(startIntent, 902);
		}else {
			context.startActivity(startIntent);
		}
	}
	
	//订单详情
	public static void OrderInfo_To(Activity context, String OrderID) {
		Intent startIntent = new Intent();	
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.putExtra("Order_ID", OrderID);
		startIntent.setClass(context.getBaseContext(), Activity_OrderInfo_.class);
		context.startActivity(startIntent);
		context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	//拨打电话-默认
	public static void CallPhone(Context context) {
		CallPhone(context,"");
	}
	
	public static void CallPhone(Context context, String Number) {

		// A null number does nothing. An empty number is replaced by a fixed default number.
		// Numbers that PhoneNumberUtils does not accept as global phone numbers are ignored
		// silently.
		if (Number != null) {
			if (Number.equals("")) {
				Number = "4001234567";
			}
			// ACTION_DIAL only opens the dialer with the number filled in, so no call permission
			// is needed and the user still presses call.
			if (PhoneNumberUtils.isGlobalPhoneNumber(Number)) {
				Intent intent = new Intent(Intent.ACTION_DIAL,  
						Uri.parse("tel:" + Number));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
				context.startActivity(intent);
			}
		}
	}
	
	//会话列表-普通
	public static void ConversationList_To(Activity context) { 
		Intent startIntent = new Intent();
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.setClass(context, Activity_ConversationList_.class);
		context.startActivity(startIntent);
		context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	//会话详情
	public static void ConversationInfo_To(Activity context, int Type, String Objectid) { 
		Intent startIntent = new Intent();
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.setClass(context, Activity_ConvesationInfo_.class);
		startIntent.putExtra("Type", Type);
		startIntent.putExtra("Objectid", Objectid);
		context.startActivity(startIntent);
		context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	//群会话详情
	public static void ConversationGroup_To(Activity context, int Type, String Objectid) { 
		Intent startIntent = new Intent();
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.setClass(context, Activity_ConvesationGroupChat_.class);
		startIntent.putExtra("Type", 1);
		startIntent.putExtra("Objectid", Objectid);
		context.startActivity(startIntent);
		context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	//群会话设置页面
	public static void ChatGroupSet_To(Activity context, int Type, String Objectid) { 
		Intent startIntent = new Intent();
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.setClass(context, Activity_ChatGroupSet_.class);
		startIntent.putExtra("Type", 1);
		startIntent.putExtra("Objectid", Objectid);
		context.startActivity(startIntent);
		context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	//系统相册
	public static void SystemPhoto_To(Activity context) {
        // Before KitKat the chooser uses GET_CONTENT and returns request code 1111; later versions
        // use the document picker with 1112. The caller must handle both codes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        	//打开系统相册app,选取图片
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            context.startActivityForResult(Intent.createChooser(intent, "请选图片"), 1111);
        } else {
        	//打开系统相册app,选取图片
        	Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            context.startActivityForResult(intent, 1112);
        }
	}
	
	//拍照
	public static void SystemCamera_To(Activity context, String localCameraPath) {
		//拍照
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera app writes the full-size photo to this file's Uri.
		Uri imageUri = Uri.fromFile(new File(localCameraPath));
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		// resolveActivity returns null when no installed app can take a picture; the request is
		// then skipped, so startActivityForResult cannot throw ActivityNotFoundException here.
		if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivityForResult(takePictureIntent, 1113); 
		}
	}
	
	//消息提示-无标题
	public static void Dialog_Prompt_Open(Activity context, String Text) {
		// Passes a null title, which then goes to the overload that uses null button texts and
		// request code 904.
		Dialog_Prompt_Open(context,null,Text);
	}
	
	//图片浏览页面
	public static void ImageBrowser_To(Activity context, String path, String url) {
		Intent intent = new Intent(context,Activity_ImageBrowser.class);
		intent.putExtra("path", path);
		intent.putExtra("url", url);
	    context.startActivity(intent);
	    context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	//图片浏览页面
	public static void ImageBrowser_To(Activity context, String url) {
		ImageBrowser_To(context, "", url);
	}
	
	//消息提示
	public static void Dialog_Prompt_Open(Activity context, String Title, String Text) {
		Dialog_Prompt_Open(context,Title, Text, null,null,904);
	}
	
	//隐藏软键盘
	public static void HideSoftInputBoard(Activity context){
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(context.getWindow().getDecorView()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	//消息提示-确认与取消
	public static void Dialog_Prompt_Open(Activity context,String Title, String Text, String EnterText,String CancelText,int Request_Code) {
		// Button texts may be null; what the prompt shows in that case is decided by
		// Dialog_Prompt. The caller's onActivityResult sees the user's choice under Request_Code.
		Intent startIntent = new Intent();
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.putExtra("Text", Text);
		startIntent.putExtra("Title", Title);
		startIntent.putExtra("EnterText", EnterText);
		startIntent.putExtra("CancelText", CancelText);
		startIntent.setClass(context, Dialog_Prompt.class);
		context.startActivityForResult(startIntent, Request_Code);
	}
	
	public static String CreateNewUrl() {
		// Returns "?" followed by the current time in milliseconds. Appending it to an image URL
		// makes the URL differ between calls, so a cached copy under the old URL is not reused.
		return "?" + System.currentTimeMillis();
	}
	
	//发送短信
    public static void SendMessage(Context context, String Number) {
    	// Does nothing for a null or empty number; otherwise the messaging app opens with the
    	// recipient filled in.
    	if (!TextUtils.isEmpty(Number)) {
    		Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Number));
    		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
    		context.startActivity(it);
    	}
    }
	
	public static void setListViewHeight(ListView listView) {
		// Gives a ListView the full height of all its rows, for use inside a scrolling parent.
		// Without an adapter the height is left unchanged.
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		int len = listAdapter.getCount();
		for (int i = 0; i < len; i++) { 
			View listItem = listAdapter.getView(i, null, listView);
			// measure(0, 0) is an UNSPECIFIED measure spec in both directions, so each freshly
			// inflated row reports its natural height.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight(); 
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Adds one divider between each pair of rows. For example, 3 rows of 100 px with a 2 px
		// divider give 300 + 2*2 = 304 px.
		params.height = totalHeight+ listView.getDividerHeight() * (listAdapter.getCount() - 1);
		listView.setLayoutParams(params);
	}
	
	public static String HidePhone(String phone){
		// Masks only strings of exactly 11 characters: "12345678901" becomes "123****8901". Null,
		// empty and other lengths are returned unchanged.
		if(!TextUtils.isEmpty(phone) && phone.length() == 11){
			return phone.substring(0, 3) + "****" + phone.substring(7);
		}
		return phone;
	}
	
	public static String CarName(String Brand, String Make, String Line, String Model, String Year, String Displacement, String Turbocharge, String Structure, String Gearbox) {
		// Joins the non-empty parts in this order: year with the 款 suffix, brand, make, line,
		// model, displacement followed directly by turbocharge, gearbox, structure. Each part gets
		// a leading space, and the first space is stripped at the end.
		String strName = "";
		
		if (Year != null)
			if (!Year.equals(""))
				strName += " " + Year + "款";

		if (Brand != null)
			if (!Brand.equals(""))
				strName += " " + Brand;

		if (Make != null)
			if (!Make.equals(""))
				strName += " " + Make;

		if (Line != null)
			if (!Line.equals(""))
				strName += " " + Line;
		
		if (Model != null)
			if (!Model.equals(""))
				strName += " " + Model;
		
		if (Displacement != null)
			if (!Displacement.equals("")) {
				strName += " " + Displacement;
				
				// Turbocharge is appended with no space and only when a displacement is present.
				// For example, Brand "B", Displacement "1.6", Turbocharge "T" and Gearbox "AT"
				// give "B 1.6T AT".
				if (Turbocharge != null)
					if (!Turbocharge.equals(""))
						strName += Turbocharge;
			}

		if (Gearbox != null)
			if (!Gearbox.equals("")) strName += " " + Gearbox;

		if (Structure != null)
			if (!Structure.equals("")) strName += " " + Structure;
		// When every part is null or empty the result is "", so substring(1) is never called on an
		// empty string.
		return strName.equals("") ? "" : strName.substring(1);
	}
	
	/**
	 * Shared options for the cached, non-rounded case, built on first use and reused by every
	 * later call.
	 */
	private static DisplayImageOptions options = null;
	public static void displayImage(String uri, ImageView imageView, boolean IsCache, boolean hasAnim, Context context, int angle) {
		// Without caching, rounded corners need both angle > 0 and a context, with the radius in
		// dp converted to px. Otherwise hasAnim false uses bare default options, and hasAnim true
		// uses the loader's configured defaults. The cached paths add a placeholder for empty or
		// failed URIs, memory and disk caching, and EXIF rotation.
		if (!IsCache) {
			if (angle > 0 && context != null) {
				ImageLoader.getInstance().displayImage(uri, imageView, new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(
						CommonUtils.dip2px(context, angle))).build());
			} else {
				if (!hasAnim) {
					ImageLoader.getInstance().displayImage(uri, imageView, new DisplayImageOptions.Builder().build());
				} else {
					ImageLoader.getInstance().displayImage(uri, imageView);
				}
			}
		} else {
			if (angle > 0 && context != null) {
				ImageLoader.getInstance().displayImage(uri, imageView,  
	                    new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.chat_common_empty_photo)
	                    .showImageOnFail(R.drawable.chat_common_empty_photo)
	                    .cacheInMemory(true)
	                    .cacheOnDisk(true)
	                    .considerExifParams(true).displayer(new RoundedBitmapDisplayer(
	    						CommonUtils.dip2px(context, angle))).build());
			} else {
				// The rounded variant above builds new options on every call because its radius
				// changes, while this fixed fade-in set is built only once.
				if (options == null) {
					options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.chat_common_empty_photo)
		                    .showImageOnFail(R.drawable.chat_common_empty_photo)
		                    .cacheInMemory(true)
		                    .cacheOnDisk(true)
		                    .considerExifParams(true).displayer(new FadeInBitmapDisplayer(200)).build();  
				}
				ImageLoader.getInstance().displayImage(uri, imageView, options);
			}
		}
	}
	
	public static void displayImage(String uri, ImageView imageView) {
		// The short overloads pass a null context and -1 as the angle, which always skips the
		// rounded-corner branch, and they default hasAnim to true.
		displayImage(uri, imageView, false, true, null, -1);
	}
	
	public static void displayImage(String uri, ImageView imageView, boolean IsCache) {
		displayImage(uri, imageView, IsCache, true, null, -1);
	}
	
	public static void displayImage(String uri, ImageView imageView, Context context, int angle) {
		displayImage(uri, imageView, false, true, context, angle);
	}
	
	public static void displayImage(String uri, ImageView imageView, boolean IsCache, boolean hasAnim) {
		displayImage(uri, imageView, IsCache, hasAnim, null, -1);
	}
	
	public static void displayImage(String uri, ImageView imageView, boolean IsCache, Context context, int angle) {
		displayImage(uri, imageView, IsCache, true, context, angle);
	}
	
	public static LatLng LocationInfoSourceToBaidu(double lat, double lon){
		// Uses the Baidu map SDK to convert a point from the COMMON coordinate type into Baidu's
		// coordinate system, so it can be placed on a Baidu map.
		CoordinateConverter converter  = new CoordinateConverter();
		converter.from(CoordinateConverter.CoordType.COMMON);

		LatLng sourceLatLng = new LatLng(lat,lon);

		converter.coord(sourceLatLng);

		return converter.convert();
	}

	public static  void showSoftInput(EditText edittext) {
		// The view is focused first because the input method shows the keyboard for the focused
		// view.
		edittext.requestFocus();
		InputMethodManager imm = (InputMethodManager) edittext
				.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(edittext,
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	@SuppressWarnings("unused")
	public static Bitmap setBitmapColor(Activity context,int drawable, float colorRed, float colorGreen, float colorBlue, float colorTransparency) {
		// Redraws a drawable resource through a color matrix into a new bitmap with the same size
		// and config. Each channel is multiplied by its factor and the offsets are zero; for
		// example factors 1, 0, 0, 1 keep only red and leave opacity unchanged.
		Bitmap baseBitmap = BitmapFactory.decodeResource(context.getResources(), drawable);
		Bitmap afterBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), baseBitmap.getConfig());
		Canvas canvas = new Canvas(afterBitmap); 
		Paint paint = new Paint();  
		// Row-major 4x5 matrix in ColorMatrix layout: rows give R, G, B and A, and the fifth
		// column is the additive offset.
		float colorMatrix_Red[] =  
            {  
				colorRed,0.0F,0.0F,0.0F,0.0F,  
				0.0F,colorGreen,0.0F,0.0F,0.0F,  
				0.0F,0.0F,colorBlue,0.0F,0.0F,  
                0.0F, 0.0F, 0.0F, colorTransparency, 0.0F,  
            };
		ColorMatrix ArrColorFilter = new ColorMatrix();  
		ArrColorFilter.set(colorMatrix_Red);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix_Red);
		paint.setColorFilter(filter);	
		canvas.drawBitmap(baseBitmap, new Matrix(), paint);
		
		return afterBitmap;
	}
	
	/**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static  int  dip2px(Context context, float dpValue) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: at density 1.5, 15 dp gives
        // 22.5 + 0.5 = 23 px.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static  int px2dip(Context context, float pxValue) {
        // Rounds the same way in reverse: at density 1.5, 45 px gives 30 + 0.5 = 30.5, which
        // truncates to 30 dp.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int)(pxValue / scale + 0.5f);
    }



}
