/*
 * Keeps lists of the partner objects registered for login and for charging, and reports them
 * through commands under the sdkmanager: prefix, because it is itself a PartnerInterface. Each
 * partner is keyed by its command prefix, and the getters join those prefixes, without their
 * trailing colon, into a comma-separated list.
 */
package com.tordetix.scryer.partner;

import java.util.ArrayList;
import java.util.List;

public class SDKManager extends PartnerInterface {

	/** Singleton。 */
	public static SDKManager instance;

	/** 登录SDKs。 */
	protected List<PartnerInterface> loginSDKs;

	/** 充值SDKs。 */
	protected List<PartnerInterface> chargeSDKs;

	/** 构造。 */
	public SDKManager() {
		this.loginSDKs = new ArrayList<PartnerInterface>();
		this.chargeSDKs = new ArrayList<PartnerInterface>();
		// The static instance points to the most recently constructed manager.
		instance = this;
	}

	/** 充值SDKs。 */
	public String getChargeSDKs() {
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < this.chargeSDKs.size(); i++) {
			if (i > 0) {
				ret.append(",");
			}
			String cp = this.chargeSDKs.get(i).getCommandPrefix();
			// Registration requires a trailing colon, so this cuts exactly that character:
			// prefixes partner: and TENCENTVOICE: give partner,TENCENTVOICE, and an empty list
			// gives an empty string.
			ret.append(cp.substring(0, cp.length() - 1));
		}
		return ret.toString();
	}

	@Override
	public String getCommandPrefix() {
		return "sdkmanager:";
	}

	/** 登录SDKs。 */
	public String getLoginSDKs() {
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < this.loginSDKs.size(); i++) {
			if (i > 0) {
				ret.append(",");
			}
			String cp = this.loginSDKs.get(i).getCommandPrefix();
			ret.append(cp.substring(0, cp.length() - 1));
		}
		return ret.toString();
	}

	/** 注册SDK。 */
	public void registerChargeSDK(PartnerInterface partner) {
		for (PartnerInterface i : this.chargeSDKs) {
			// A partner whose prefix is already listed is skipped silently, so the first one
			// registered is kept; the colon check below is reached only for new prefixes.
			if (i.getCommandPrefix().equals(partner.getCommandPrefix())) {
				return;
			}
		}
		if (!partner.getCommandPrefix().endsWith(":")) {
			throw new IllegalArgumentException();
		}
		this.chargeSDKs.add(partner);
	}

	/** 注册SDK。 */
	public void registerLoginSDK(PartnerInterface partner) {
		for (PartnerInterface i : this.loginSDKs) {
			if (i.getCommandPrefix().equals(partner.getCommandPrefix())) {
				return;
			}
		}
		if (!partner.getCommandPrefix().endsWith(":")) {
			throw new IllegalArgumentException();
		}
		this.loginSDKs.add(partner);
	}

}
