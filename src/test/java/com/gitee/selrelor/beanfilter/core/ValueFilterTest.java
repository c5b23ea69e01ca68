/*
 * Checks value filters. SimpleValueFilter replaces named fields with constants, with optional type
 * conversion, later-added constants and an activation check. StringCoverFilter masks the whole
 * string, a fixed-length string or a kept head and tail, with out-of-range indexes clamped.
 */
package com.gitee.selrelor.beanfilter.core;

import static org.junit.Assert.assertEquals;

import com.gitee.selrelor.beanfilter.core.context.FilterContext;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;

public class ValueFilterTest {
	public static class Never implements Activation {
		@Override
		public boolean active(FilterContext context) {
			return false;
		}
	}

	@Test
	public void constantsReplaceNamedFields() {
		SimpleValueFilter map = new SimpleValueFilter(User.class, false, ImmutableMap.of("name", "X"));
		assertEquals("X", map.process(User.class, "name", "Tom"));
		// Fields without a constant keep their own value.
		assertEquals("123", map.process(User.class, "phone", "123"));

		// The string "18" is converted to Integer, so the replaced value equals the int 18.
		assertEquals(18, new SimpleValueFilter(User.class, false, "age", "18", Integer.class)
				.process(User.class, "age", 3));

		SimpleValueFilter later = new SimpleValueFilter(User.class, true).withConstant("phone", "000");
		assertEquals("000", later.process(User.class, "phone", "123"));
		// withConstants replaces the earlier constants: phone reverts to its own value. A
		// snake_case key matches the camelCase field userName.
		later.withConstants(ImmutableMap.of("user_name", "Y"));
		assertEquals("Y", later.process(User.class, "userName", "tom"));
		assertEquals("123", later.process(User.class, "phone", "123"));
	}

	@Test
	public void typedConstantKeepsItsActivation() {
		SimpleValueFilter active = new SimpleValueFilter(User.class, false, "age", "18", Integer.class, null,
				null, true);
		assertEquals(18, active.process(User.class, "age", 3));
		SimpleValueFilter inactive = new SimpleValueFilter(User.class, false, "age", "18", Integer.class,
				new Class<?>[] {Never.class}, null, true);
		// The Never activation turns the filter off, so the original 3 is kept.
		assertEquals(3, inactive.process(User.class, "age", 3));
	}

	@Test
	public void coverMasksStrings() {
		StringCoverFilter whole = new StringCoverFilter(User.class, false, "phone", '#', null, null, true);
		// Letters are masked while the hyphen and the space stay in place.
		assertEquals("##-# #", whole.process(User.class, "phone", "ab-c d"));
		assertEquals("ab-c d", whole.process(User.class, "name", "ab-c d"));

		StringCoverFilter fixed = new StringCoverFilter(User.class, false, "phone", '*', 6, null, null, true);
		// A fixed length gives six mask characters whatever the input length, even for a
		// two-character value.
		assertEquals("******", fixed.process(User.class, "phone", "12"));

		StringCoverFilter middle = new StringCoverFilter(User.class, false, "phone", '*', 3, -4, false, null,
				null, true);
		// 3 keeps the first three characters and -4 keeps the last four, counted from the end, so
		// four characters in the middle are masked.
		assertEquals("138****5678", middle.process(User.class, "phone", "13812345678"));
		assertEquals("*", middle.process(User.class, "phone", null));
	}

	@Test
	public void coverClampsIndexes() {
		// Indexes past either end of the four-character value are clamped rather than throwing,
		// and the expected strings show what each pair yields.
		assertEquals("*", new StringCoverFilter(User.class, false, "phone", '*', -2, -20, false, null, null,
				true).process(User.class, "phone", "abcd"));
		assertEquals("abc*", new StringCoverFilter(User.class, false, "phone", '*', 10, 0, false, null, null,
				true).process(User.class, "phone", "abcd"));
	}
}
