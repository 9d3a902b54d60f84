package com.telrovik.SDK;

import android.content.Intent;
import android.net.Uri;

import com.telrovik.rszg.rszg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 官方对外统一接口代理类
 * 遵循单利模式
 */

public class SDKProxy{
	/**
	 * Eager singleton created at class load; the private constructor keeps this the only instance.
	 */
	public static SDKProxy sdkInstance = new SDKProxy();
	private boolean isLogined = false;
	public static SDKProxy getInstance(){
		return sdkInstance;
	}
	private SDKProxy(){}

	public String pay_info="";
	public String user_info="";
	
	public void initSDK(){
		//在这里初始化SDK
		//如果SDK无需初始化 也可以不做任何操作
		rszg.instance.showFloatingAction();
	}
	
	/**
	 * Login UI must start on the main thread, so the call is posted through the activity.
	 */
	public static void loginSDK(){
		//在UI线程中调起登陆
        rszg.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rszg.instance.login();
            }
        });
	}
	
	public static boolean isLoginedSDK(){
		//在部分SDK下需要判断自己是否已经登陆过了
		return true;
	}

	public static void serverLogin(int serverId){
		//此方法用来传递服务器id
	}

	public static void updateNickName(int serverId,String nickName){
		//更新昵称
	}

	public static void updateLevel(int level){
		//更新玩家等级
	}

	public static void openWebsite(String url){
		//此方法用来调起访问网页
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}
		rszg.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void SubmitUserInfo(final String userinfo) {
		//此方法用来提交用户信息，语法规则如下：
		//userinfo参数为JSON语法字符串，如：{ "account" : "test", "userid" : "123456", "channel_uid" : "654321", "login_session" : "xxxx", "server_id" : "1", "server_name" : "苏生界 - 相知一扫而空", "character_id" : "1001", "character_name" : "灵龙友佳孜", "level" : "8", "role_create_time" : "1441325553000", "type" : "CREATE_ROLE" }
		//account是游戏账号的名称，先读CP的帐号类型，如果为空，则取SDK的帐号类型
		//userid是游戏账号id，先读CP的帐号类型id，如果为空，则取SDK的帐号类型id，此值在不同渠道有不同的名称
		//channel_uid是指渠道游戏账号名称，跟 userid对应，如果CP是用SDK的登录，则跟SDK的pt_account是同一个东西
		//login_session是指渠道游戏登录的令牌或者sessiod
		//server_id是指游戏的区服ID，如果无区服，则写固定值1
		//server_name是指游戏的区服名称，如果无区服，则写固定值为1服
		//character_id是指游戏角色ID，有角色ID写角色ID，无则写account的帐号id
		//character_name是指游戏的昵称，没有则写account的帐号名称
		//level是指游戏角色等级，没有则写1
		//role_create_time是指游戏创建角色的时间，是时间戳
		//type是一个指游戏的操做的类型，其取值范围为：CREATE_ROLE,LOGIN,ROLE_LEVEL_CHANGE,ROLE_NAME_CHANGE,user_defined,如果没有则写固定值为user_defined
		//在进入游戏页面之后行调用

		getInstance().user_info= userinfo;
		// Each UI-thread task parses its own call's JSON, so a second call before this runs
		// does not replace it.
		rszg.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject json;
				try {
					json = new JSONObject(userinfo);
					// Only CREATE_ROLE, LOGIN and ROLE_LEVEL_CHANGE act; a missing "type" key
					// throws JSONException and the call is dropped after logging.
					if("CREATE_ROLE".equals(json.get("type").toString())) {
						rszg.instance.setServer(json.get("server_name").toString());
					} else if("LOGIN".equals(json.get("type").toString())) {
						rszg.instance.setServer(json.get("server_name").toString());
					} else if("ROLE_LEVEL_CHANGE".equals(json.get("type").toString())) {
						// A non-numeric level throws NumberFormatException, which the JSONException
						// catch does not handle.
						rszg.instance.setLevel(Integer.parseInt(json.get("level").toString()));
					} else if("ROLE_NAME_CHANGE".equals(json.get("type").toString())) {
						
					} else if("user_defined".equals(json.get("type").toString())) {
						
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static void pay(final String payInfo) {
		//此方法提交支付参数，语法规则如下：
		//支付参数为JSON语法字符串： {"canalProductId":"6","productSnapshotId":"6","createTime":{"date":26,"day":6,"hours":16,"minutes":53,"month":8,"seconds":53,"time":1443257633000,"timezoneOffset":-480,"year":115},"price":"1","productName":"\u68a6\u5e7b\u624b\u673a\u7248\u6e38\u620f\u5143\u5b9d6\u5143\u7684\u98df\u7269","productDesc":"\u68a6\u5e7b\u624b\u673a\u7248\u6e38\u620f\u5143\u5b9d6\u5143\u7684\u98df\u7269","orderId":"114092611350488479","appOrderId":"","appExtra":"","userId":"123456","userName":"","serverId":"1","serverName":"1\u6b21\u8868","roleId":"\u8def\u4eba\u7532","roleName":"\u8def\u4eba\u7532","version":"1.0","userInfo":"","quantity":"1","type":"1","status":"1"}
		//在点击支付按钮之后调用
		getInstance().pay_info= payInfo;
		// As in SubmitUserInfo, the task parses its own call's JSON.
		rszg.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject json;
				try {
					json = new JSONObject(payInfo);
					// Price must be an integer string such as "1"; a value like "1.5" throws
					// NumberFormatException outside the JSONException catch.
					rszg.instance.topup(
							json.get("canalProductId").toString(), 
							json.get("orderId").toString(), 
							json.get("productName").toString(), 
							Integer.parseInt(json.get("price").toString()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
