// Stand-in for the Facebook SDK's shared photo and its builder.
package com.facebook.share.b;

import android.graphics.Bitmap;

public class u {
	public Bitmap bitmap;

	public static class a_2 {
		protected Bitmap bitmap;

		public a_2 a(Bitmap bitmap) {
			this.bitmap = bitmap;
			return this;
		}

		public u c() {
			u photo = new u();
			photo.bitmap = bitmap;
			return photo;
		}
	}
}
