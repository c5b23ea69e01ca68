/*
 * Keeps one filter container per thread and wires its filters into Filterable targets.
 * injectFilter installs the container and handles serialization, then deserialization. A phase
 * whose scene filter is empty is skipped; otherwise each associated class is turned into a
 * Filterable and given field and value suppliers. The suppliers hold the thread-local lookup
 * rather than the container, so each get finds the filter in whatever container is installed on
 * the calling thread at that moment. injectFilter leaves the container installed, and clearLocal
 * removes it.
 */
package com.gitee.selrelor.beanfilter.core;

import com.gitee.selrelor.aocache.annotations.AoCacheable;
import com.google.common.base.MoreObjects;
import com.google.common.base.Supplier;

public class InterceptorContext {
	private static final ThreadLocal<IFilterContainer> CONTAINER_LOCAL = new ThreadLocal<>();
	/**
	 * 通过{@link IFilterContainer#DEFAULT_INSTANCE}以免空指针
	 */
	public static final Supplier<IFilterContainer> LOCAL_SUPPLIER = new Supplier<IFilterContainer>() {
		@Override
		public IFilterContainer get() {
			// Never null: with nothing installed on this thread, the container's DEFAULT_INSTANCE
			// is returned.
			return MoreObjects.firstNonNull(CONTAINER_LOCAL.get(), IFilterContainer.DEFAULT_INSTANCE);
		}
	};

	public static IFilterContainer getCurrentFilterContainer() {
		return LOCAL_SUPPLIER.get();
	}

	public static void clearLocal() {
		CONTAINER_LOCAL.remove();
	}

	public static void installLocal(IFilterContainer container) {
		CONTAINER_LOCAL.set(container);
	}

	public static <E extends Exception> void injectFilter(IFilterContainer filterContainer,
			ThrowingFunction<Class<?>, Filterable, E> toSerializingFilterable,
			ThrowingFunction<Class<?>, Filterable, E> toDeserializingFilterable, CodecScope scope)
			throws E {

		// The container must be installed first, since both phase calls read it through
		// LOCAL_SUPPLIER. If the serializing function throws, the deserializing phase is never
		// injected.
		InterceptorContext.installLocal(filterContainer);
		injectFilter(InterceptorContext.LOCAL_SUPPLIER, toSerializingFilterable,
				CodecPhase.SERIALIZATION, scope);
		injectFilter(InterceptorContext.LOCAL_SUPPLIER, toDeserializingFilterable,
				CodecPhase.DESERIALIZATION, scope);
	}

	private static <E extends Exception> void injectFilter(Supplier<IFilterContainer> local,
			ThrowingFunction<Class<?>, Filterable, E> toFilterable, CodecPhase phase,
			CodecScope scope) throws E {

		// 前置断言
		if (local.get().getScenceFilter(phase, scope).isEmpty()) {
			return;
		}

		for (Class<?> clazz : local.get().associateClasses(phase, scope)) {
			Filterable filterable = toFilterable.apply(clazz);
			// Classes that the function maps to null are skipped.
			if (filterable != null) {
				FilterSupplier<IFieldFilter> fieldFilterSupplier = new FilterSupplier<>(local,
						IFieldFilter.class, phase, scope);
				FilterSupplier<IValueFilter> valueFilterSupplier = new FilterSupplier<>(local,
						IValueFilter.class, phase, scope);
				filterable.injectFilter(fieldFilterSupplier, valueFilterSupplier, phase);
			}
		}
	}

	static class FilterSupplier<F extends IFilter> implements Supplier<F> {
		final Supplier<IFilterContainer> local;
		final Class<F> filterType;
		final CodecPhase phase;
		final CodecScope scope;

		@AoCacheable
		public FilterSupplier(Supplier<IFilterContainer> local, Class<F> filterType,
				CodecPhase phase, CodecScope scope) {
			this.local = local;
			this.filterType = filterType;
			this.phase = phase;
			this.scope = scope;
		}

		@SuppressWarnings("unchecked")
		@Override
		public F get() {
			// A filterType that is neither a field filter nor a value filter type throws
			// IllegalArgumentException.
			if (IFieldFilter.class.isAssignableFrom(filterType)) {
				return (F) local.get().getScenceFilter(phase, scope).getFieldFilterOrDefault();
			} else if (IValueFilter.class.isAssignableFrom(filterType)) {
				return (F) local.get().getScenceFilter(phase, scope).getValueFilterOrDefault();
			}
			throw new IllegalArgumentException("INVALID filterType:" + filterType.getName());
		}

	}

}
