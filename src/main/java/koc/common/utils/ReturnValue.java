/*
 * Carries a callback's outcome: an error flag, a message and codes, plus any returned data object.
 */
package koc.common.utils;

/**
 * 用于封装回调方法的返回值以及错误标记信息
 */
public class ReturnValue {
	/**
	 * 是否有错误
	 */
	public boolean HasError=false;
	
	/**
	 * 需要显示在屏幕上或者Log中的消息描述
	 */
	public String Message = "";
	
	public String ErrorCode;
	
	public int ErrorInt = 0;
	
	/**
	 * 存储返回的数据
	 */
	public Object ReturnObject;
}
