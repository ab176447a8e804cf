/*
 * A single static flag shared across the process. It lives only in memory and starts empty again
 * in each new process.
 */
package ly.shot.util;

public class Const {
	/** Set to "1" once the friends-invite banner was used or closed; empty until then. */
	public static String mFragmentFriendsInvite = "";
}
