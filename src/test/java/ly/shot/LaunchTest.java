/*
 * Checks what start-up opens. With a saved login, the loading screen finishes, the inbox follows
 * and the XMPP helper reaches connection state 4. Without one, the login-panel checks in Host run.
 */
package ly.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import ly.shot.activity.shots.ShotsActivity;
import ly.shot.helper.XMPPHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J01: launch with and without a saved login. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void j01LaunchWithSavedLoginOpensTheInbox() throws Exception {
		Host.saveLogin("alice01", "alice123");
		Loading loading = Host.launch();
		// Host.next returns the ShotsActivity that the loading screen started, so the checks below
		// look at the inbox it opened.
		ShotsActivity shots = Host.next(loading, ShotsActivity.class);
		assertTrue(loading.isFinishing());
		assertEquals(4, XMPPHelper.getInstance(shots).getConnState());
		assertTrue(App.mIsShotsCreated);
	}

	@Test
	public void j01LaunchWithoutLoginShowsTheLoginPanel() throws Exception {
		Host.loginPanel();
	}
}
