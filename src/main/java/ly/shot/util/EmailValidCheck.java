package ly.shot.util;

import java.util.regex.Pattern;

public class EmailValidCheck {
	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	public static boolean isValidEmail(String _email) {
		return _email != null && EMAIL.matcher(_email).matches();
	}
}
