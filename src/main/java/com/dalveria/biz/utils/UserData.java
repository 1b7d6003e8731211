/*
 * Process-wide static state: the logged-in employee and store, device and run-time details in
 * Current, and Reload flags that pages raise and read to decide when to fetch data again.
 * ResetUserData puts the login fields back to the defaults declared here.
 */
package com.dalveria.biz.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 当前登录员工、门店以及各页面的刷新标记
 */
public class UserData {

	public static boolean Login = false;
	public static boolean IsMaster = false;
	public static String RightCode = "";
	public static int Employee_ID = -1;
	public static String RealName = "";
	public static String Employee_Phone = "";
	public static String Employee_Photo = "";
	public static int Store_ID = -1;
	public static String Store_Name = "";
	public static String Company = "";
	public static double Bank_Amt = 0;
	public static double Left_Amt = 0;
	public static int Left_Count = 0;
	public static int Member_Count = 0;
	public static int Member_New = 0;
	public static int Member_Pay = 0;
	/**
	 * Used by Activity_ChatLocation as the default point when no coordinates are passed;
	 * ResetUserData does not clear it.
	 */
	public static double Latitude = 0;
	public static double Longitude = 0;

	/**
	 * 设备与运行状态
	 */
	public static class Current {
		public static int Main_PageIndex = 0;
		public static int Screen_Width;
		public static int Screen_Height;
		public static String APP_Version;
		public static int APP_VersionCode;
		public static String Equipment_Name;
		public static String OS_Version;
		public static JSONArray Maintenance_InfoData;

		/**
		 * Linear search for the first object whose Maintenance_ID equals MaintenanceID; returns
		 * null when none matches.
		 */
		public static JSONObject Maintenance_InfoData_GetItem(int MaintenanceID) {
			for (int i = 0; i < Maintenance_InfoData.length(); i++) {
				JSONObject item = Maintenance_InfoData.optJSONObject(i);
				if (item.optInt("Maintenance_ID") == MaintenanceID) {
					return item;
				}
			}
			return null;
		}
	}

	/**
	 * 页面是否需要重新加载数据
	 */
	public static class Reload {
		/**
		 * A flag is raised by code that changed shared data, as Dialog_UploadingPhoto does after
		 * an upload.
		 */
		public static boolean Activity_BacklogInfo = false;
		public static boolean Activity_ChatGroupSet = false;
		public static boolean Activity_Concersation = false;
		public static boolean Activity_EmployeeEdit = false;
		public static boolean Activity_EmployeeInfo = false;
		public static boolean Activity_EmployeeList = false;
		public static boolean Activity_Main = false;
		public static boolean Activity_MemberCarDetail = false;
		public static boolean Activity_MemberCarEdit = false;
		public static boolean Activity_MemberCarInfo = false;
		public static boolean Activity_MemberCarList = false;
		public static boolean Activity_MemberCarUserInfo = false;
		public static boolean Activity_MemberInfo = false;
		public static boolean Activity_MemberList = false;
		public static boolean Activity_MemberOrder = false;
		public static boolean Activity_OrderInfo = false;
		public static boolean Activity_OrderList = false;
		public static boolean Activity_OrderStoreInfo = false;
		public static boolean Activity_OrderStoreList = false;
		public static boolean Activity_ServiceList = false;
		public static boolean Activity_StoreInfo = false;
		public static boolean Fragment_Main_Bank = false;
		public static boolean Fragment_Main_Find = false;
		public static boolean Fragment_Main_Home = false;
		public static boolean Fragment_Main_Member = false;
		public static boolean Fragment_Main_Store = false;

		/**
		 * Restores the login, employee, store and count fields, plus Main_PageIndex and
		 * Maintenance_InfoData; Latitude, Longitude, the other Current fields and every Reload
		 * flag keep their values.
		 */
		public static void ResetUserData() {
			Login = false;
			IsMaster = false;
			RightCode = "";
			Employee_ID = -1;
			RealName = "";
			Employee_Phone = "";
			Employee_Photo = "";
			Store_ID = -1;
			Store_Name = "";
			Company = "";
			Bank_Amt = 0;
			Left_Amt = 0;
			Left_Count = 0;
			Member_Count = 0;
			Member_New = 0;
			Member_Pay = 0;
			Current.Main_PageIndex = 0;
			Current.Maintenance_InfoData = null;
		}
	}
}
