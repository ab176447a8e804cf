/*
 * Holds one stroke drawn on a shot as an Android Path together with the colour to draw it in.
 */
package ly.shot.vo;

import android.graphics.Path;

/** One stroke drawn on a shot, with its colour. */
public class PathVo {
	private Path mPath;
	private int mColor;

	public PathVo(Path _path, int _color) {
		mPath = _path;
		mColor = _color;
	}

	public Path getPath() {
		return mPath;
	}

	public int getColor() {
		return mColor;
	}
}
