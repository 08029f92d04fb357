// Stand-in for the Facebook SDK's sharer; a_3 is the result of a share.
package com.facebook.share;

public interface a_2 {
	public static class a_3 {
	}
}
