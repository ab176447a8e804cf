/*
 * matchString slides _search along _name and compares each pair of characters with matchChar.
 * Equal characters match, and a choseong in the search matches any syllable of its block. Latin
 * letters are compared case-sensitively.
 */
package ly.shot.util;

/**
 * Name search where a typed Hangul initial consonant (choseong, e.g. "ㄱ") also matches any
 * syllable starting with it, so "ㅎㄱ" finds "홍길동".
 */
public class SoundSearcher {
	private static final char HANGUL_BEGIN = '\uAC00';
	private static final char HANGUL_END = '\uD7A3';
	/** The 19 initial consonants in syllable order (588 syllables each). */
	private static final String CHOSEONG = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";

	/** True when _search occurs in _name, a choseong in _search matching its syllables. */
	public static boolean matchString(String _name, String _search) {
		if (_name == null || _search == null) {
			return false;
		}
		int length = _search.length();
		// An empty search matches any non-null name, even an empty one. A search longer than the
		// name never matches.
		for (int start = 0; start + length <= _name.length(); start++) {
			int i = 0;
			while (i < length && matchChar(_name.charAt(start + i), _search.charAt(i))) {
				i++;
			}
			if (i == length) {
				return true;
			}
		}
		return false;
	}

	private static boolean matchChar(char _nameChar, char _searchChar) {
		if (_nameChar == _searchChar) {
			return true;
		}
		int cho = CHOSEONG.indexOf(_searchChar);
		// Each choseong owns 588 consecutive syllables from U+AC00. For 홍, U+D64D: (0xD64D -
		// 0xAC00) / 588 = 10829 / 588 = 18, the index of ㅎ.
		return cho >= 0 && _nameChar >= HANGUL_BEGIN && _nameChar <= HANGUL_END
				&& (_nameChar - HANGUL_BEGIN) / 588 == cho;
	}
}
