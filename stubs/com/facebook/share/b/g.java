// Stand-in for the Facebook SDK's link share content and its builder.
package com.facebook.share.b;

import android.net.Uri;

public class g {
	public Uri contentUrl;

	public static class a_2 {
		protected Uri contentUrl;

		public a_2 a(Uri contentUrl) {
			this.contentUrl = contentUrl;
			return this;
		}

		public g a() {
			g content = new g();
			content.contentUrl = contentUrl;
			return content;
		}
	}
}
