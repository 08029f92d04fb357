/*
 * Sample partner that answers the partner:login and partner:logout commands with success.
 */
package com.tordetix.scryer.partner;

/**
 * 实现一个渠道SDK的示例。
 */
public class DemoPartnerInterface extends PartnerInterface {

	public String login() {
        return "success";
    }

	public String logout() {
		return "success";
	}
}
