package com.telrovik.rszg;

/**
 * 定义渠道平台相关接口。实现需做到对平台通用，一个平台实现则所以平台均可用<br/>
 * 
 * 例：360平台，在qihoo360包，那么这边定个平台的实现，所有平台有反馈接口则都可用 
 */

public interface ChannelPlatformInterface {
	/**
	 * 设置平台相关参数<br>
	 * value 如果有一个参数则为此value;有多个参数则自行约定，如appKey与accessToken 
	 * 则value为 appKey#accessToken
	 * 空字符串则为不进行设置
	 * @param value
	 */
	public void setValues(String value);

	/**
	 * 判断是否有反馈接口
	 * @return 有则为true
	 */
	public boolean hasFeedback();
	
	/**
	 * 获取平台反馈按钮的名称
	 * @return 反馈按钮名称,无则为空
	 */
	public String getPlatformFeedbackName();


	/**
	 * 渠道平台的反馈页面的调用
	 */
	public void enterPlatformFeedback();
}
