/*
 * Launches the app, then keeps building each activity the current screen starts until 4 seconds
 * pass with no new screen and no simulated input. It tracks base, the last opaque screen,
 * separately from screen, the newest one. A translucent screen is reported and drawn over base
 * instead of replacing it. The login button is pressed at most once, and the id and password are
 * typed only into an empty email field.
 */
package ly.shot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

/**
 * Starts the app the way a phone does, against the stub servers already running (README), follows
 * the screens it opens, prints the one it reaches and saves it as target/screen.png. Not a test:
 * run it by name. The PNG needs native graphics (x86_64; see the pom's start-png profile).
 * -Dstart.id/-Dstart.pwd start signed in; with -Dstart.login=true they are typed into the login
 * screen instead; -Dstart.sns=true signs in with the SNS stand-in (stub.facebook.account). The
 * login panel's button is pressed once, as a person taps it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.reset();
		String id = System.getProperty("start.id", "");
		String pwd = System.getProperty("start.pwd", "");
		boolean typeLogin = Boolean.getBoolean("start.login");
		// Only a given id without typing saves the login ahead; with start.login the same id and
		// password are typed later.
		if (!id.isEmpty() && !typeLogin) {
			Host.saveLogin(id, pwd);
		}
		Activity screen = Host.launch();
		Activity base = screen;
		long quiet = System.currentTimeMillis();
		boolean pressed = false;
		// quiet is reset on every new screen, press or typed login, so the loop ends 4 seconds
		// after the last change.
		while (System.currentTimeMillis() - quiet < 4000) {
			Host.waitFor(() -> true);
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				screen = (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
				// A screen whose theme sets windowIsTranslucent does not become base; it is
				// printed and drawn over base.
				if (!screen.obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent}).getBoolean(0, false)) {
					base = screen;
				}
				quiet = System.currentTimeMillis();
			} else if (!pressed && screen instanceof Loading && screen.findViewById(R.id.view_login).getVisibility() == View.VISIBLE && (typeLogin || Boolean.getBoolean("start.sns"))) {
				screen.findViewById(typeLogin ? R.id.btnLogin : R.id.btnFacebookLogin).performClick();
				pressed = true;
				quiet = System.currentTimeMillis();
			} else if (typeLogin && screen instanceof ly.shot.activity.LoginActivity && ((EditText) screen.findViewById(R.id.edtEmail)).length() == 0) {
				Host.logIn((ly.shot.activity.LoginActivity) screen, id, pwd);
				quiet = System.currentTimeMillis();
			}
			Thread.sleep(100);
		}
		System.out.println("SCREEN " + base.getClass().getName() + "\n" + Host.texts(base));
		if (screen != base) {
			System.out.println("OVER IT " + screen.getClass().getName() + "\n" + Host.texts(screen));
		}
		if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
			return;
		}
		View root = base.getWindow().getDecorView();
		// createBitmap rejects zero sizes, so a window not yet laid out still gets a 1×1 bitmap.
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		root.draw(canvas);
		if (screen != base) {
			screen.getWindow().getDecorView().draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
