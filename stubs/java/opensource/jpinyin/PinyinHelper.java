// Stand-in for opensource.jpinyin's PinyinHelper: hands on to the served com.github.stuxuhai.jpinyin
// for the conversion; only the members this app calls.
package opensource.jpinyin;

import com.github.stuxuhai.jpinyin.PinyinException;

public class PinyinHelper {

	public static String convertToPinyinString(String str, String separator, PinyinFormat pinyinFormat) {
		try {
			return com.github.stuxuhai.jpinyin.PinyinHelper.convertToPinyinString(str, separator,
					com.github.stuxuhai.jpinyin.PinyinFormat.valueOf(pinyinFormat.name()));
		} catch (PinyinException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
