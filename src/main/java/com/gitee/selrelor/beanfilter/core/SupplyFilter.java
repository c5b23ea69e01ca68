package com.gitee.selrelor.beanfilter.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

/**
 * 多功能过滤器，可同时承载{@link IFieldFilter 字段过滤器}和{@link IValueFilter 字段值过滤器}
 * <p>
 * 内部使用{@link Supplier}记录着JSON序列化(类属性写入)/反序列化(类属性读取)时可使用的过滤器
 * <p>
 * 传入内部的过滤器均由{@link Supplier}封装，在{@link #permit(Class, String) 判断字段可访问}
 * 或{@link #process(Class, String, Object) 处理字段值}被调用时才从{@link Supplier}获取
 * <p>
 * Incoming filters are encapsulated by Supplier. Filters are obtained from the
 * Supplier only when {@link #permit(Class, String)} is called to
 * judge whether a field is accessed or {@link #process(Class, String, Object)}
 * to process the field value.
 * @see Supplier
 * @see IFieldFilter
 * @see IValueFilter
 */
public class SupplyFilter implements IValueFilter, IFieldFilter {
	/**
	 * 默认的{@code SupplyFilter}实例，对应的{@link #getFieldFilterOrDefault() 字段过滤器}和
	 * {@link #getValueFilterOrDefault() 字段值过滤器}也都是默认实例
	 */
	public static final SupplyFilter DEFAULT_INSTANCE = new SupplyFilter();
	/**
	 * 承载{@link IFieldFilter 字段过滤器}的{@link Supplier}
	 */
	protected final Supplier<IFilter> fieldFilterSupplier;
	/**
	 * 承载{@link IValueFilter 字段值过滤器}的{@link Supplier}
	 */
	protected final Supplier<IFilter> valueFilterSupplier;

	/**
	 * 使用默认字段过滤器和默认字段值过滤器的构造器
	 */
	private SupplyFilter() {
		// Suppliers.ofInstance returns the same default instance on every get(), so this shared
		// instance never changes its behaviour.
		this(Suppliers.ofInstance(IFieldFilter.DEFAULT_INSTANCE),
			Suppliers.ofInstance(IValueFilter.DEFAULT_INSTANCE));
	}

	/**
	 * 对<strong>valueFilterSupplier</strong>和<strong>fieldFilterSupplier</strong>传入同一个过滤器
	 * @param supplier 同时用作字段过滤器和字段值过滤器的{@link Supplier}
	 * @see IFilter
	 */
	SupplyFilter(Supplier<? extends IFilter> supplier) {
		// Both roles read one supplier, but each lookup calls get() separately, so the field and
		// value lookups may see different objects if the supplier changes over time.
		this(supplier, supplier);
	}
	
	/**
	 * @param fieldFilterSupplier {@link IFieldFilter 字段过滤器}的{@link Supplier}
	 * @param valueFilterSupplier {@link IValueFilter 字段值过滤器}的{@link Supplier}
	 * @see IFieldFilter
	 * @see IValueFilter
	 */
	SupplyFilter(final Supplier<? extends IFilter> fieldFilterSupplier, final Supplier<? extends IFilter> valueFilterSupplier) {
		// The unchecked cast is sound because the supplier is only read from, never given a value.
		// A null supplier fails here with NullPointerException rather than later during filtering.
		this.fieldFilterSupplier = (Supplier<IFilter>) Preconditions.checkNotNull(fieldFilterSupplier, "fieldFilterSupplier is null");
		this.valueFilterSupplier = (Supplier<IFilter>) Preconditions.checkNotNull(valueFilterSupplier, "valueFilterSupplier is null");
	}

	@Override
	public Object process(Class<?> clazz, String field, Object object) {
		// The supplier is consulted on every call, so filter changes behind it take effect on the
		// next field without rebuilding this object.
		return getValueFilterOrDefault().process(clazz, field, object);
	}

	@Override
	public boolean permit(Class<?> clazz, String field) {
		return getFieldFilterOrDefault().permit(clazz, field);
	}

	/**
	 * 获取由SupplyFilter实例包含的<strong>字段过滤器</strong>供外部使用
	 * <p>如果无法找到字段过滤器，或者为默认实现，或者为空的组合过滤器，返回<strong>null</strong>
	 * @return {@link IFieldFilter 字段过滤器}
	 */
	public IFieldFilter getFieldFilter() {
		final IFilter filter = fieldFilterSupplier.get();
		// Returns null when the supplied object is not a field filter, is the default
		// implementation, or is a combined filter with no field filters. Callers can use null as
		// "no filtering needed".
		return getFilter(filter, IFieldFilter.class, IFieldFilter.DefaultFieldFilter.class);
	}

	/**
	 * 获取由SupplyFilter实例包含的<strong>字段值过滤器</strong>供外部使用
	 * <p>如果无法找到字段值过滤器，或者为默认实现，或者为空的组合过滤器，返回<strong>null</strong>
	 * @return {@link IValueFilter 字段值过滤器}
	 */
	public IValueFilter getValueFilter() {
		final IFilter filter = valueFilterSupplier.get();
		return getFilter(filter, IValueFilter.class, IValueFilter.DefaultValueFilter.class);
	}
	
	/**
	 * The type check comes first, so a null or wrong-typed filter gives null before the default
	 * check or the cast can run.
	 */
	private static <F extends IFilter> F getFilter(IFilter filter, Class<F> targetType, Class<? extends F> defaultImpl) {
		if(!targetType.isInstance(filter) || 
			defaultImpl.isInstance(filter)) {
			return null;
		}

		if(filter instanceof ICombinedFilter) {
			final ICombinedFilter combined = (ICombinedFilter) filter;
			// Emptiness is checked only for the requested filter type. A combined filter holding
			// only value filters is therefore null as a field filter but can still be returned as
			// a value filter.
			if(combined.isEmpty(targetType)) {
				return null;
			}
		}
		return targetType.cast(filter);
	}

	/**
	 * 获取由SupplyFilter实例包含的<strong>字段过滤器</strong>如果不存在返回{@link IFieldFilter#DEFAULT_INSTANCE
	 * 默认字段过滤器}
	 * <p>
	 * 供内部调用的子类或外部扩展使用，外部调用应使用{@link #getFieldFilter()}
	 * @return 字段过滤器，如果无法获取返回默认字段过滤器
	 */
	public IFieldFilter getFieldFilterOrDefault() {
		final IFilter filter = fieldFilterSupplier.get();
		// instanceof is false for null, so a supplier returning null or a value-only filter falls
		// back to the default field filter and never throws.
		return filter instanceof IFieldFilter ? (IFieldFilter) filter : IFieldFilter
			.DEFAULT_INSTANCE;
	}

	/**
	 * 获取由SupplyFilter实例包含的<strong>字段值过滤器</strong>如果不存在返回
	 * {@link IValueFilter#DEFAULT_INSTANCE 默认字段值过滤器}
	 * <p>
	 * 供内部调用的子类或外部扩展使用，外部调用应使用{@link #getValueFilter()}
	 * @return 字段值过滤器，如果无法获取返回默认字段值过滤器
	 */
	public IValueFilter getValueFilterOrDefault() {
		final IFilter filter = valueFilterSupplier.get();
		return filter instanceof IValueFilter ? (IValueFilter) filter : IValueFilter.DEFAULT_INSTANCE;
	}

	/**
	 * 以{@link #permit(Class, String)}判断字段名的{@link Predicate}
	 * @param clazz 字段所属的类
	 * @param negate 为<strong>true</strong>时返回的{@link Predicate}结果与{@link #permit(Class, String)}相反
	 * @return 包含如下结果的{@link Predicate}<br>
	 * <ul>
	 * <li>对每个字段名进行如下测试<pre><code>Predicate p = asFieldNamePredicate(clazz, true);
for(String field: fields){
    if(p.apply(field)){
        processField();
    }
}</code></pre>
	 * <li>等效于以下操作<pre><code>
for(String field: fields){
    if(!filter.permit(clazz, field)){
        processField();
    }
}</code></pre></ul>
	 * @see #permit(Class, String)
	 * @see IFieldFilter#permit(Class, String)
	 * @see #asFieldNameNotPredicate(Class)
	 */
	public Predicate<String> asFieldNamePredicate(final Class<?> clazz, final boolean negate) {
		return new Predicate<String>() { 
			@Override
			public boolean apply(String input) {
				// negate is fixed when the predicate is built, but permit is evaluated again on
				// each apply, so the result follows the current supplier.
				return negate ? !permit(clazz, input) : permit(clazz, input);
			}
		};
	}

	/**
	 * 以{@link #permit(Class, String)}取反判断字段名的{@link Predicate}，等效于
	 * <pre><code>asFieldNamePredicate(clazz, true)</code></pre>
	 * @param clazz 字段所属的类
	 * @return 包含如下结果的{@link Predicate}
	 * <ul>
	 * <li>对每个字段名进行如下测试<pre><code>Predicate p = asFieldNameNotPredicate(clazz);
for(String field: fields){
    if(p.apply(field)){
        processField();
    }
}</code></pre>
	 * <li>等效于以下操作<pre><code>
for(String field: fields){
    if(!filter.permit(clazz, field)){
        processField();
    }
}</code></pre></ul>
	 * @see #permit(Class, String)
	 * @see IFieldFilter#permit(Class, String)
	 */
	public Predicate<String> asFieldNameNotPredicate(final Class<?> clazz) {
		return new Predicate<String>() { 
			@Override
			public boolean apply(String input) {
				return !permit(clazz, input);
			}
		};
	}

	/**
	 * 使用{@link Supplier}创建{@link SupplyFilter}
	 * @param supplier 同时用作字段过滤器和字段值过滤器的{@link Supplier}
	 * @return 支持延迟获取过滤器的{@link SupplyFilter}
	 * @see #of(IFilter)
	 */
	public static SupplyFilter of(Supplier<? extends IFilter> supplier) {
		return new SupplyFilter(supplier);
	}

	/**
	 * 使用过滤器实例创建{@link SupplyFilter}
	 * @param filter 同时用作字段过滤器和字段值过滤器的过滤器
	 * @return 如果<strong>filter</strong>已经是{@link SupplyFilter}则直接返回，
	 *         否则封装为{@link Supplier}返回{@link SupplyFilter}
	 * @see #of(Supplier)
	 */
	public static SupplyFilter of(IFilter filter) {
		if(filter instanceof SupplyFilter) {
			// An existing SupplyFilter is returned as is, so wrapping never nests one SupplyFilter
			// inside another.
			return (SupplyFilter) filter;
		}
		return of(Suppliers.ofInstance(filter));
	}

	/**
	 * 使用{@link Supplier}创建{@link SupplyFilter}
	 * @param fieldFilterSupplier {@link IFieldFilter 字段过滤器}的{@link Supplier}
	 * @param valueFilterSupplier {@link IValueFilter 字段值过滤器}的{@link Supplier}
	 * @return 一个通过不同的{@link Supplier}持有{@link IFieldFilter 字段过滤器}和{@link IValueFilter 字段值过滤器}
	 *         的{@link SupplyFilter}
	 * @see #combine(IFieldFilter, IValueFilter)
	 * @see #combine2(Supplier, Supplier)
	 * @see #of(Supplier)
	 */
	public static SupplyFilter combine(final Supplier<IFieldFilter> fieldFilterSupplier, final Supplier<IValueFilter> valueFilterSupplier) {
		return new SupplyFilter(fieldFilterSupplier, valueFilterSupplier);
	}

	/**
	 * {@code fieldFilter}和{@code valueFilter}中优先获取{@link SupplyFilter}组合创建{@link SupplyFilter}
	 * <p>
	 * 如果{@code fieldFilter}或{@code valueFilter}已经是{@link SupplyFilter}，则可以
	 * 认为已经完成组合，可以直接使用，否则使用{@link #combine(com.google.common.base.Supplier, com.google.common.base.Supplier)}
	 * @param fieldFilter {@link IFieldFilter 字段过滤器}
	 * @param valueFilter {@link IValueFilter 字段值过滤器}
	 * @return 如果<strong>fieldFilter</strong>是{@link SupplyFilter}则返回{@code fieldFilter}，
	 *         其次如果<strong>valueFilter</strong>是{@link SupplyFilter}则返回{@code valueFilter}，否则使用
	 *         {@link #combine(Supplier, Supplier)}返回{@link SupplyFilter}
	 * @see #combine(Supplier, Supplier)
	 */
	public static SupplyFilter combine(final IFieldFilter fieldFilter, final IValueFilter valueFilter) {
		// fieldFilter takes priority. When either argument is already a SupplyFilter, the other
		// argument is discarded entirely.
		if(fieldFilter instanceof SupplyFilter) {
			return (SupplyFilter) fieldFilter;
		}
		if(valueFilter instanceof SupplyFilter) {
			return (SupplyFilter) valueFilter;
		}
		return combine(Suppliers.ofInstance(fieldFilter), Suppliers.ofInstance(valueFilter));
	}

	/**
	 * 使用{@link Supplier}组合创建{@link SupplyFilter}
	 * <p>
	 * {@code fieldFilterSupplier}和{@code valueFilterSupplier}中为{@code null}的一方使用另一方代替
	 * @param fieldFilterSupplier {@link IFieldFilter 字段过滤器}的{@link Supplier}
	 * @param valueFilterSupplier {@link IValueFilter 字段值过滤器}的{@link Supplier}
	 * @return 如果两者相同则返回{@link #of(Supplier) of(fieldFilterSupplier)}，
	 *         否则返回分别持有两者的{@link SupplyFilter}
	 * @see #combine(IFieldFilter, IValueFilter)
	 * @see #combine(Supplier, Supplier)
	 */
	public static SupplyFilter combine2(final Supplier<? extends IFilter> fieldFilterSupplier, final Supplier<? extends IFilter> valueFilterSupplier) {
		// A null side borrows the other side. For example, combine2(s, null) gives
		// fieldSupplier == valueSupplier == s and returns of(s). When both are null, of(null)
		// reaches the constructor and throws NullPointerException.
		Supplier<? extends IFilter> fieldSupplier = fieldFilterSupplier != null ? fieldFilterSupplier : valueFilterSupplier;
		Supplier<? extends IFilter> valueSupplier = valueFilterSupplier != null ? valueFilterSupplier : fieldFilterSupplier;
		// This is reference identity, not equals, so two distinct but equal suppliers still
		// produce the two-supplier form.
		if(fieldSupplier == valueSupplier) {
			return of(fieldSupplier);
		}
		return new SupplyFilter(fieldSupplier, valueSupplier);
	}
}
