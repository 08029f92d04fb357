// Stand-in for the Facebook SDK's app invite content and its builder.
package com.facebook.share.b;

/**
 * Fields here are public and settable, unlike the SDK's invite content, which offers getters only.
 */
public class a_2 {
	public String appLinkUrl;
	public String previewImageUrl;

	public static class a_3 {
		protected String appLinkUrl;
		protected String previewImageUrl;

		public a_3 a(String appLinkUrl) {
			this.appLinkUrl = appLinkUrl;
			return this;
		}

		public a_3 b(String previewImageUrl) {
			this.previewImageUrl = previewImageUrl;
			return this;
		}

		public a_2 a() {
			a_2 content = new a_2();
			content.appLinkUrl = appLinkUrl;
			content.previewImageUrl = previewImageUrl;
			return content;
		}
	}
}
