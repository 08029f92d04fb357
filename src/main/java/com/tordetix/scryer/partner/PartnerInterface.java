/*
 * Routes string commands from ScryerJNI to public methods of this object and its subclasses, and
 * receives activity lifecycle callbacks from ScryerApplication. The constructor registers the
 * instance with both, so creating a subclass exposes its methods under the prefix its
 * getCommandPrefix returns. handleCommand finds a method by name through reflection and checks
 * that it takes only String parameters and returns String. It then passes in the split parameters
 * and returns the method's result or the text of any error. The lifecycle methods here only log.
 */
package com.tordetix.scryer.partner;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.tordetix.scryer.ApplicationListener;
import com.tordetix.scryer.ScryerApplication;
import com.tordetix.scryer.ScryerCommandListener;
import com.tordetix.scryer.ScryerJNI;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * SDK调用的封装。实现ScryerCommandListener接口。 会将SDK的命令调用转换为Java的方法调用。 命令名去掉前缀后，会调用到同名
 * 的实例方法( String xxxxx(String a, String b, String c) )，参数以换行分隔。
 */
public class PartnerInterface implements ApplicationListener, ScryerCommandListener {

	/** 登录事件。 */
	public final static int EVENT_LOGIN_OK = 30001;

	/** 登录事件。 */
	public final static int EVENT_LOGIN_FAILED = 30002;

	/** 登录事件。 */
	public final static int EVENT_LOGIN_CANCELED = 30003;

	/** SDK登出通知。 */
	public final static int EVENT_LOGOUT = 30021;

	/** 支付消息。 */
	public final static int EVENT_CHARGE_OK = 30011;

	/** 支付消息。 */
	public final static int EVENT_CHARGE_FAILED = 30012;

	/** 支付消息。 */
	public final static int EVENT_CHARGE_CANCELED = 30013;

	/** Resume消息。 */
	public final static int EVENT_APP_RESUME = 30014;

	/** 帐号。 */
	public final static String PARAM_UID = "partner:uid";

	/** 会话ID。 */
	public final static String PARAM_SESSIONID = "partner:sessionid";

	/** 额外信息。 */
	public final static String PARAM_EXTRAINFO = "partner:extrainfo";

	/** 错误信息。 */
	public final static String PARAM_ERRORMESSAGE = "partner:errormessage";

	/** 构造。 */
	public PartnerInterface() {
		Log.i("scryer", "PartnerInterface Init Begin");
		// Registration happens in the constructor, so each instance is a command listener and an
		// application listener as soon as it is created, before any subclass constructor body
		// runs.
		ScryerJNI.addCommandListener(this);
		ScryerApplication.instance.addListener(this);
		Log.i("scryer", "PartnerInterface Init Over");
	}

	/** 提供出来的命令前缀。 */
	public String getCommandPrefix() {
		return "partner:";
	}

	/** 处理SDK调用。 */
	public String handleCommand(String name, String paramString) {
		try {
			Log.i("scryer", name + ":" + paramString);

			// Get method.
			name = name.substring(this.getCommandPrefix().length());
			String params[] = this.splitParams(paramString);
			// getMethods lists public methods only, inherited ones included, so getters such as
			// getCommandPrefix can also be reached; with overloads the first match wins, and that
			// order is unspecified.
			Method methods[] = this.getClass().getMethods();
			Method method = null;
			for (Method m : methods) {
				if (m.getName().equals(name)) {
					method = m;
					break;
				}
			}
			if (method == null) {
				// This is an Error, not an Exception, but the Throwable catch below still turns it
				// into a returned string.
				throw new NoSuchMethodError(name);
			}

			// Check parameters.
			Class<?> paramTypes[] = method.getParameterTypes();
			// Extra parameters are allowed and dropped, and fewer than the method needs is an
			// error. Splitting always yields at least one token, so an empty parameter string
			// still satisfies a one-parameter method, which then gets an empty string.
			if (paramTypes.length > params.length) {
				throw new IllegalArgumentException("Too few parameter.");
			}
			for (int i = 0; i < paramTypes.length; i++) {
				if (paramTypes[i] != String.class) {
					throw new IllegalArgumentException("Parameter miss match.");
				}
			}
			if (method.getReturnType() != String.class) {
				throw new IllegalArgumentException("Return type miss match.");
			}

			// Execute.
			Object[] realParams = new Object[paramTypes.length];
			for (int i = 0; i < realParams.length; i++) {
				realParams[i] = params[i];
			}
			return (String) method.invoke(this, realParams);
		} catch (Throwable e) {
			e.printStackTrace();
			// Failures come back as the exception's text instead of being thrown; for an exception
			// raised inside the invoked method, its cause is reported rather than the reflection
			// wrapper.
			return (e instanceof InvocationTargetException ? e.getCause() : e).toString();
		}
	}

	public void onActivityCreate() {
		Log.i("scryer", "PartnerInterface.onActivityCreate");
	}
	
	public void onActivityDestroy() {
		Log.i("scryer", "PartnerInterface.onActivityDestroy");
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("scryer", "PartnerInterface.onActivtyResult(" + requestCode + "," + resultCode + ")");
	}
	
	public void onActivityResume() {
		Log.i("scryer", "PartnerInterface.onActivityResume");
	}
	
	public void onActivityStart() {
		Log.i("scryer", "PartnerInterface.onActivityStart");
	}
	
	public void onActivityStop() {
		Log.i("scryer", "PartnerInterface.onActivityStop");
	}
	
	public void onActivityPause() {
		Log.i("scryer", "PartnerInterface.onActivityPause");
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i("scryer", "PartnerInterface.onConfigurationChanged");
	}
	
	public boolean onKeyBackDown() {
		Log.i("scryer", "PartnerInterface.onKeyBackDown");
		return false;
	}
	
	public void onNewIntent(Intent intent) {
		Log.i("scryer", "PartnerInterface.onNewIntent");
	}
	
	public void onRestart() {
		Log.i("scryer", "PartnerInterface.onRestart");
	}
	
	public void onSaveInstanceState(Bundle outState) {
		Log.i("scryer", "PartnerInterface.onSaveInstanceState");
	}
	
	/**
	 * Splits on every newline and keeps empty tokens: a\nb gives [a, b], a\n gives a followed by
	 * an empty token, and an empty input gives one empty token.
	 */
	protected String[] splitParams(String paramString) {
		List<String> tokens = new ArrayList<String>();
		int pos = 0;
		do {
			int nextPos = paramString.indexOf('\n', pos);
			if (nextPos == -1) {
				nextPos = paramString.length();
			}
			tokens.add(paramString.substring(pos, nextPos));
			pos = nextPos + 1;
		} while (pos <= paramString.length());

		String[] ret = new String[tokens.size()];
		tokens.toArray(ret);
		return ret;
	}

}
