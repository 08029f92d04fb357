// Stand-in for the Facebook SDK's photo share content and its builder.
package com.facebook.share.b;

public class v {
	public u photo;

	public static class a_2 {
		protected u photo;

		public a_2 a(u photo) {
			this.photo = photo;
			return this;
		}

		public v a() {
			v content = new v();
			content.photo = photo;
			return content;
		}
	}
}
