// Stand-in for opensource.jpinyin's PinyinFormat: the formats this app uses, by the names of the
// served com.github.stuxuhai.jpinyin.PinyinFormat.
package opensource.jpinyin;

public enum PinyinFormat {
	WITHOUT_TONE
}
