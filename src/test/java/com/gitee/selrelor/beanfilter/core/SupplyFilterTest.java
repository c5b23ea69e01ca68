/*
 * Checks SupplyFilter. A supplier passed to of() is read on every call, so swapping the underlying
 * filter changes the results at once. getFieldFilter and getValueFilter report a filter only when
 * the supplied object is a usable filter of that kind. The test also covers how combine and
 * combine2 join a field filter and a value filter, including the case where one side is null.
 */
package com.gitee.selrelor.beanfilter.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class SupplyFilterTest {
	/**
	 * A default combined filter that still refuses every field. SupplyFilter uses its permit
	 * result, yet getFieldFilter reports null for it.
	 */
	static class EmptyCombined extends ICombinedFilter.DefaultCombinedFilter implements IFieldFilter {
		@Override
		public boolean permit(Class<?> clazz, String fieldName) {
			return false;
		}
	}

	private final IFieldFilter black = new SimpleFieldFilter(User.class, false, "phone");
	/**
	 * With both index arguments null, the whole string is masked: "123" becomes "***".
	 */
	private final IValueFilter cover = new StringCoverFilter(User.class, false, "phone", '*', null, null, true);

	@Test
	public void suppliersAreReadAtEachCall() {
		// The AtomicReference lets the test swap the supplied filter between assertions without
		// building a new SupplyFilter.
		AtomicReference<IFilter> current = new AtomicReference<>(black);
		SupplyFilter filter = SupplyFilter.of(current::get);
		assertFalse(filter.permit(User.class, "phone"));
		assertSame(black, filter.getFieldFilter());
		// black is only a field filter, so no value filter is reported.
		assertNull(filter.getValueFilter());
		// With false the predicate gives permit's answer, while with true it and
		// asFieldNameNotPredicate give the negation, so the refused phone yields true.
		assertTrue(filter.asFieldNamePredicate(User.class, false).apply("name"));
		assertTrue(filter.asFieldNamePredicate(User.class, true).apply("phone"));
		assertTrue(filter.asFieldNameNotPredicate(User.class).apply("phone"));

		current.set(IFieldFilter.DEFAULT_INSTANCE);
		assertTrue(filter.permit(User.class, "phone"));
		// The default field filter permits everything, yet getFieldFilter reports null for it.
		assertNull(filter.getFieldFilter());

		current.set(new EmptyCombined());
		assertFalse(filter.permit(User.class, "phone"));
		assertNull(filter.getFieldFilter());

		SupplyFilter combined = SupplyFilter.combine(black, cover);
		assertFalse(combined.permit(User.class, "phone"));
		assertEquals("***", combined.process(User.class, "phone", "123"));
		// Combining with the default value filter adds nothing, so the same SupplyFilter instance
		// comes back.
		assertSame(combined, SupplyFilter.combine(combined, IValueFilter.DEFAULT_INSTANCE));
	}

	@Test
	public void combine2FillsANullSideFromTheOther() {
		SupplyFilter both = SupplyFilter.combine(black, cover);
		// The null field supplier is filled from the other side, so the combined filter both
		// refuses phone and masks it.
		SupplyFilter filter = SupplyFilter.combine2(null, () -> both);
		assertFalse(filter.permit(User.class, "phone"));
		assertEquals("***", filter.process(User.class, "phone", "123"));
		filter = SupplyFilter.combine2(() -> black, null);
		assertFalse(filter.permit(User.class, "phone"));
		// With no value supplier, values pass through unchanged.
		assertEquals("123", filter.process(User.class, "phone", "123"));
	}
}
