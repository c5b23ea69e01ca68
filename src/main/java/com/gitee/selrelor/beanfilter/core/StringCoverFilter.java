/*
 * Masks the value of one named string property with a cover string when a bean is filtered. A
 * white-list SimpleFieldFilter holding only that field name, plus the activation rules, decides in
 * process whether the filter applies. doProcess then hands strings to a CoverString strategy
 * chosen once in the constructor. A positive endIndex selects FixCover, which returns a prebuilt
 * cover of that length whatever the input; otherwise DynamicCover masks a range clamped to the
 * value, optionally per segment between punctuation and whitespace. A null value becomes the cover
 * string itself, and non-string values pass through.
 */
package com.gitee.selrelor.beanfilter.core;

import com.gitee.selrelor.aocache.annotations.AoWeakCacheable;
import com.gitee.selrelor.beanfilter.core.utils.CaseSupport;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串字段遮盖过滤，过滤后的字符串以遮盖字符替换指定区段的字符
 */
public class StringCoverFilter implements IValueFilter {
	private static final String DEFAULT_COVER = "*";
	private final SimpleFieldFilter fieldFilter;
	private final boolean autoCase;
	/**
	 * 覆盖字符串，为null或空时重置为默认*
	 */
	private final String cover;
	/**
	 * Start of the masked range in each value or segment; it is clamped when used, not here.
	 */
	private final int beginIndex;
	/**
	 * A positive value sets a fixed output length; zero or a negative value is an offset from the
	 * end, e.g. -2 leaves the last two characters visible.
	 */
	private final int endIndex;
	private final boolean split;
	private final CoverString coverInstance;
	
	/**
	 * 对字符类型字段值中的所有字符用cover字符替换（标点符号和空白保留）
	 * @param beanClass
	 * @param autoCase
	 * @param fieldName
	 * @param cover
	 * @param activeOnContextClasses
	 * @param activeOnClassNames
	 * @param and
	 */
	public StringCoverFilter(Class<?> beanClass, boolean autoCase, String fieldName,
			char cover, Class<?>[] activeOnContextClasses,
			String[] activeOnClassNames, boolean and) {
		// beginIndex 0 and endIndex 0 with split on mask every segment between separators in full
		// while keeping the separators.
		this(beanClass, autoCase, fieldName, cover, 0, 0, true, activeOnContextClasses, activeOnClassNames, and);
	}
	
	/**
	 * 对字符类型字段值用outputLength长度的cover字符替换
	 * @param beanClass
	 * @param autoCase
	 * @param fieldName
	 * @param cover
	 * @param outputLength
	 * @param activeOnContextClasses
	 * @param activeOnClassNames
	 * @param and
	 */
	public StringCoverFilter(Class<?> beanClass, boolean autoCase, String fieldName,
			char cover, int outputLength, Class<?>[] activeOnContextClasses,
			String[] activeOnClassNames, boolean and) {
		// Negative lengths become 0, and 0 selects DynamicCover with endIndex 0 and split off, so
		// the whole value is masked at its own length rather than at a fixed length.
		this(beanClass, autoCase, fieldName, cover, 0, Math.max(0, outputLength), false, activeOnContextClasses, activeOnClassNames, and);
	}

	/**
	 * 对字符类型字段值中的指定区间内的字符用coverChar替换<p>
	 * 如果beginIndex和endIndex不在区间内自动移动到边界位置<p>
	 * 
	 * @param beanClass
	 * @param autoCase
	 * @param fieldName
	 * @param coverChar
	 * @param beginIndex 小于0则为0，大于最后1个索引则为最后1个索引
	 * @param endIndex 大于0时输出endIndex长度的遮盖字符串，否则为相对字符串末尾的偏移量
	 * @param split 为true时按标点符号/空白分段替换
	 * @param activeOnContextClasses
	 * @param activeOnClassNames
	 * @param and
	 */
	public StringCoverFilter(Class<?> beanClass, boolean autoCase, String fieldName,
			char coverChar, int beginIndex, int endIndex, boolean split,
			Class<?>[] activeOnContextClasses, String[] activeOnClassNames, boolean and) {
		this(beanClass, autoCase, fieldName, new String(new char[] {coverChar}),
				beginIndex, endIndex, split, activeOnContextClasses, activeOnClassNames, and);
	}

	/**
	 * 对字符类型字段值中的指定区间内的字符用cover替换<p>
	 * 如果beginIndex和endIndex不在区间内自动移动到边界位置
	 * 
	 * @param beanClass
	 * @param autoCase
	 * @param fieldName
	 * @param cover 覆盖字符串，为null或空时重置为默认*
	 * @param beginIndex 小于0则为0，大于最后1个索引则为最后1个索引
	 * @param endIndex 大于0时输出endIndex长度的遮盖字符串，否则为相对字符串末尾的偏移量
	 * @param split 为true时按标点符号/空白分段替换
	 * @param activeOnClasses
	 * @param activeOnClassNames
	 * @param and
	 */
	public StringCoverFilter(Class<?> beanClass, boolean autoCase, String fieldName,
			String cover, int beginIndex, int endIndex, boolean split,
			Class<?>[] activeOnClasses, String[] activeOnClassNames, boolean and) {
		// A null field name becomes an empty name, so the include array always holds exactly one
		// element.
		this.fieldFilter = new SimpleFieldFilter(beanClass, autoCase,
				true, // 白名单过滤
				BaseFieldFilter.EMPTY_STRING_ARRAY, // 在单一字段过滤器中，被排除的字段名留空
				new String [] {Strings.nullToEmpty(fieldName)}, // 被包括的字段名称
				activeOnClasses,  // 限制在哪些类生效
				activeOnClassNames, and, // 或/与
				BaseFieldFilter.EMPTY_STRING_ARRAY, BaseFieldFilter.EMPTY_STRING_ARRAY);// 默认排除/包含的字段名为空
		this.autoCase = autoCase;
		this.cover = Strings.isNullOrEmpty(cover) ? DEFAULT_COVER : cover;
		this.beginIndex = beginIndex;
		this.endIndex= endIndex;
		this.split = split;
		// The strategy is fixed here: FixCover builds its output once, e.g. endIndex 4 with cover
		// "*" always yields "****" whatever the input.
		if(endIndex > 0) {
			coverInstance = new FixCover(endIndex);
		} else {
			coverInstance = new DynamicCover(split);
		}
	}

	public Class<?> getBeanClass() {
		return fieldFilter.getBeanClass();
	}

	public String getFieldName() {
		// Reads the first include name; the field filter is built with exactly one.
		return fieldFilter.getIncludeNames().iterator().next();
	}

	@AoWeakCacheable
	protected Object doProcess(Class<?> clazz, String name, Object value) {
		if(autoCase) {
			name = CaseSupport.toCamelcaseIfSnake(name);
		}
		// A null value is replaced by the cover string, so a null field still comes out masked;
		// any other non-string value is returned unchanged.
		if(value instanceof String) {
			return coverInstance.cover((String)value, beginIndex, endIndex);
		} else if(value == null) {
			return cover;
		}
		return value;
	}
	
	@Override
	public Object process(Class<?> clazz, String name, Object value) {
		if(this.fieldFilter.isActive(clazz) && clazz != null && name != null) {
			return this.fieldFilter.permit(clazz, name) ? doProcess(clazz, name, value) : value;
		}
		return value;
	}

	@Override
	public int hashCode() {
		// coverInstance is left out of hash and equality because it is derived from endIndex and
		// split, which are compared.
		return Objects.hash(autoCase, beginIndex, cover, endIndex, fieldFilter, split);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		StringCoverFilter other = (StringCoverFilter) obj;
		return autoCase == other.autoCase && beginIndex == other.beginIndex && Objects.equals(cover, other.cover)
				&& endIndex == other.endIndex && Objects.equals(fieldFilter, other.fieldFilter) && split == other.split;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("StringCoverFilter [fieldFilter=").append(fieldFilter).append(", autoCase=").append(autoCase)
				.append(", cover=").append(cover).append(", beginIndex=").append(beginIndex).append(", endIndex=")
				.append(endIndex).append("]");
		return builder.toString();
	}
	
	/**
	 * Repeats cover up to length characters: a one-character cover fills an array directly, and a
	 * longer one is repeated ceil(length / coverLength) times and cut, e.g. "ab" with length 5
	 * gives "ababab" cut to "ababa".
	 */
	private String fillCover(int length) {
		if(cover.length() == 1) {
			char[] array = new char[length];
			Arrays.fill(array, cover.charAt(0));
			return new String(array);
		} else {
			String[] array = new String[(length + cover.length() -1) / cover.length()];
			Arrays.fill(array, cover);
			return Joiner.on("").join(array).substring(0, length);
		}
	}
	
	interface CoverString {
		String cover(String value, int beginIndex, int endIndex);
	}
	
	/**
	 * Ignores the input and the indexes; its output is built at construction, which relies on
	 * cover being assigned before the outer constructor creates it.
	 */
	private class FixCover implements CoverString {
		private final String output;
		private FixCover(int outputLength) {
			output = fillCover(outputLength);
		}
		@Override
		public String cover(String value, int beginIndex, int endIndex) {
			return output;
		}
	}
	
	private class DynamicCover implements CoverString {
		private final boolean split;
		public DynamicCover(boolean split) {
			this.split = split;
		}
		private String doCover(String value, int beginIndex, int endIndex) {
			// Clamps the range: begin to [0, len-1], and end to len+endIndex, capped at len and
			// never below begin, e.g. "abcdef" with begin 1 and end -2 gives begin 1, end 4, so
			// the result is "a***ef".
			int _beginIndex = Math.max(0, beginIndex);
			_beginIndex = Math.min(_beginIndex, value.length() - 1);
			int _endIndex = Math.min(value.length(), value.length() + endIndex);
			_endIndex = Math.max(_beginIndex, _endIndex);
			// An empty range still masks something: at position 0 the whole segment becomes the
			// cover string; elsewhere the prefix is kept, one cover character is appended and the
			// rest is dropped, e.g. "ab" with begin 5 and end -5 gives "a*".
			if (_beginIndex == _endIndex) {
				if (_beginIndex == 0) {
					return cover;
				} else {
					return new StringBuilder().append(value.substring(0, _beginIndex)).append(fillCover(1)).toString();
				}
			} else {
				return new StringBuffer().append(value.substring(0, _beginIndex)).append(fillCover(_endIndex - _beginIndex))
						.append(value.substring(_endIndex)).toString();
			}

		}

		/**
		 * Matches maximal runs of ASCII punctuation, whitespace and the extra escaped characters,
		 * so the segments found between matches are never empty.
		 */
		private static final String PUNCTUATION_REGEX = "[\\p{Punct}\\s\u3000\u3002 \uFF1B \uFF0C \uFF1A \u201C \u201D\uFF08 \uFF09 \u3001 \uFF1F \u300A \u300B\u3010\u3011\uFF0E]+";
		
		@Override
		public String cover(String value, int beginIndex, int endIndex) {
			// Null or empty input yields the cover string itself.
			if(Strings.isNullOrEmpty(value)) {
				return cover;
			}

			if (split) {
				Pattern p = Pattern.compile(PUNCTUATION_REGEX);
				Matcher m = p.matcher(value);
				StringBuffer sb = new StringBuffer();
				int lastIndex = 0;
				while (m.find()) {
					// Each segment is masked on its own with the same indexes, and separators are
					// copied unchanged; this check skips the empty segment before a separator at
					// position 0, e.g. "ab-cd" with begin 1 and end 0 gives "a*-c*".
					if (m.start() > 0) {
						sb.append(doCover(value.substring(lastIndex, m.start()), beginIndex, endIndex));
					}
					lastIndex = m.end();
					sb.append(m.group(0));
				}
				// Masks the trailing segment after the last separator; a value that ends in a
				// separator adds nothing here.
				if (lastIndex < value.length()) {
					sb.append(doCover(value.substring(lastIndex, value.length()), beginIndex, endIndex));
				}
				return sb.toString();
			} else {
				return doCover(value, beginIndex, endIndex);
			}
		}
	}
}
