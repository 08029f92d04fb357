/*
 * Exposes voice engine settings as commands under the TENCENTVOICE: prefix: getAppId, getAppKey,
 * getServerAddr and support all qualify for the reflective dispatch in PartnerInterface because
 * they take no parameters and return String.
 */
package com.tordetix.scryer.tencentvoice;

import android.app.Activity;

import com.tordetix.scryer.partner.PartnerInterface;
import com.tencent.gcloud.voice.GCloudVoiceEngine;

/**
 *  SDK调用的封装。实现ScryerCommandListener接口。
 *  会将SDK的命令调用转换为Java的方法调用。
 *  命令名去掉前缀后，会调用到同名的实例方法( String xxxxx(String a, String b, String c) )
 */
public class TencentVoiceInterface extends PartnerInterface {

	/** Library。 */
	static {
        // Loads the native GCloudVoice library once, when the class loads; a failed load is only
        // printed, so class loading still completes.
        try {
            System.loadLibrary("GCloudVoice");
        } catch (UnsatisfiedLinkError e) {
            System.err.println("load library failed!!!");
        }
    }
	
	/** APPID。 */
	protected String appId;
	
	/** APPKEY。 */
	protected String appKey;
	
	/** 服务器地址。 */
	protected String serverAddr;
	
	/** 构造。 */
	public TencentVoiceInterface(Activity act, String appId, String appKey, String serverAddr) {
		this.appId = appId;
		this.appKey = appKey;
		this.serverAddr = serverAddr;
		// Initializes the GCloudVoiceEngine singleton with the activity and its application
		// context after the settings are stored; the superclass constructor has already registered
		// this object for commands.
		GCloudVoiceEngine.getInstance().init(act.getApplicationContext(), act);
	}
	
	/** APP ID。 */
	public String getAppId() {
		return appId;
	}
	
	/** APP Key。 */
	public String getAppKey() {
		return appKey;
	}

	/** 提供出来的命令前缀。 */
	public String getCommandPrefix() {
		return "TENCENTVOICE:";
	}

	/** 服务器地址。 */
	public String getServerAddr() {
		return serverAddr;
	}
	
	/** 支持。 */
	public String support() {
		// Returns the constant true, so a TENCENTVOICE:support command succeeds whenever this
		// object is registered.
		return "true";
	}
	
}
