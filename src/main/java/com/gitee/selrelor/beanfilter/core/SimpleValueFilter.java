/*
 * Replaces the values of chosen bean properties with fixed constants during filtering. Constants
 * live in a concurrent map from property name to an Optional, so a null constant is stored as an
 * absent Optional and still counts as set. A black-list SimpleFieldFilter with no names carries
 * the bean class and the activation rules. process asks that filter whether it is active and
 * whether the field is permitted, and doProcess then looks the name up in the map. With autoCase,
 * names are converted by CaseSupport both when stored and when looked up, so both sides meet on
 * the same key.
 */
package com.gitee.selrelor.beanfilter.core;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.gitee.selrelor.aocache.annotations.AoWeakCacheable;
import com.gitee.selrelor.beanfilter.core.utils.CaseSupport;
import com.google.common.base.Optional;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 设置属性返回值为设定常量的过滤器
 */
public class SimpleValueFilter implements IValueFilter {
	/**
	 * Keyed by property name after any case conversion; values are wrapped because
	 * ConcurrentHashMap rejects null values.
	 */
	private final ConcurrentHashMap<String, Optional<Object>> constValues = new ConcurrentHashMap<>();
	private final SimpleFieldFilter fieldFilter;
	private final boolean autoCase;
	
	public SimpleValueFilter(Class<?> beanClass, boolean autoCase,
			String fieldName, String stringValue, Class<?> constantType) {
		this(beanClass, autoCase);
		withConstant(fieldName, stringValue, constantType);
	}

	public SimpleValueFilter(Class<?> beanClass, boolean autoCase) {
		this(beanClass, autoCase, null);
	}
	
	public SimpleValueFilter(Class<?> beanClass, boolean autoCase, Map<String, ?> constValues) {
		// Passes null activation arrays and and=true; the field filter receives those nulls as
		// given.
		this(beanClass, autoCase, constValues, null, null, true);
	}

	public SimpleValueFilter(Class<?> beanClass, boolean autoCase, Map<String, ?> constValues,
			Class<?>[] activeOnContextClasses, String[] activeOnClassNames, boolean and) {
		// A black list with no names: the field filter keeps the activation and bean-class rules,
		// and doProcess picks the fields from constValues, including those added by withConstant.
		this.fieldFilter = new SimpleFieldFilter(beanClass, autoCase, false,
				BaseFieldFilter.EMPTY_STRING_ARRAY, BaseFieldFilter.EMPTY_STRING_ARRAY,
				activeOnContextClasses, activeOnClassNames, and,
				BaseFieldFilter.EMPTY_STRING_ARRAY, BaseFieldFilter.EMPTY_STRING_ARRAY);
		// autoCase must be assigned before withConstants runs, because withConstant reads it to
		// convert the keys.
		this.autoCase = autoCase;
		withConstants(constValues);
	}

	public SimpleValueFilter(Class<?> beanClass, boolean autoCase, String fieldName,
			String consantValue, Class<?> constantType, Class<?>[] activeOnContextClasses,
			String[] activeOnClassNames, boolean and) {
		// The map passed above is null, so it stays empty and the single constant is added next.
		this(beanClass, autoCase, null, activeOnContextClasses, activeOnClassNames, and);
		withConstant(fieldName, consantValue, constantType);
	}

	/**
	 * 以key-value填充属性名-常量值的映射表<p>
	 * 
	 * 将删除对象中原有的所有属性名-常量值
	 * @param constValues 示例：<pre>
	 * SimpleValueFilter filter = new SimpleValueFilter(BeanClass.class, false);
	 * Map<String, Object> constValues = new HashMap<>();
	 * constValues.put("name1", "张三");
	 * constValues.put("name2", "张三2");
	 * filter.withConstants(constValues);</pre>
	 * @return
	 */
	public SimpleValueFilter withConstants(Map<String, ?> constValues) {
		// A null map leaves existing constants untouched; any non-null map, even an empty one,
		// clears them first, so this replaces the constants rather than merging.
		if(constValues != null) {
			this.constValues.clear();
			for(Map.Entry<String, ?> entry : constValues.entrySet()) {
				withConstant(entry.getKey(), entry.getValue());
			}
			return this;
		}
		return this;
	}

	/**
	 * 以key-value填充属性名-常量值的映射表<p>
	 * 
	 * @param name 示例：<pre>
	 * SimpleValueFilter filter = new SimpleValueFilter(BeanClass.class, false);
	 * filter.withConstant("name1", "张三");
	 * filter.withConstant("name2", 1234);</pre>
	 * @param value
	 * @return
	 */
	public SimpleValueFilter withConstant(String name, Object value) {
		// A null name is ignored. Names that convert to the same key share one entry, and the
		// later put overwrites the earlier constant.
		if(name != null) {
			if(autoCase) {
				name = CaseSupport.toCamelcaseIfSnake(name);
			}
			constValues.put(name, Optional.fromNullable(value));
		}
		return this;
	}

	/**
	 * 以key-value填充属性名-常量值的映射表<p>
	 * 
	 * @param name 属性名称,autoCase为true时下划线命名的名称转为驼峰命名,示例：<pre>
	 * filter.withConstant("field1", 1234, BigDecimal.class);</pre>
	 * @param value
	 * @param constantType 常量类型，不为null且不为Object时将value转换为该类型，示例：<pre>
	 * filter.withConstant("field1", 1234, BigDecimal.class);</pre>
	 * @return
	 */
	public SimpleValueFilter withConstant(String name, Object value, Class<?> constantType) {
		// Conversion happens once, at storage time, through fastjson TypeUtils with the global
		// parser config, e.g. the integer 1234 with BigDecimal.class is stored as a BigDecimal; a
		// null value, a null type or Object keeps the value as given.
		if(value != null && constantType != null && !constantType.equals(Object.class)) {
			value = TypeUtils.cast(value, constantType, ParserConfig.getGlobalInstance());
		}
		return withConstant(name, value);
	}

	public Class<?> getBeanClass() {
		return fieldFilter.getBeanClass();
	}

	/**
	 * 获取属性名-常量值的映射表<p>
	 * 修改属性名-常量值的映射表请使用{@linkplain #withConstants(Map)}
	 * @see #withConstants(Map)
	 * @see #withConstant(String, Object)
	 * @return
	 */
	public Map<String, Optional<Object>> getConstValues() {
		// Returns the live map rather than a copy; an absent Optional in it means the constant is
		// null.
		return constValues;
	}

	@AoWeakCacheable
	protected Object doProcess(Class<?> clazz, String name, Object value) {
		if(autoCase) {
			name = CaseSupport.toCamelcaseIfSnake(name);
		}
		// The Optional separates "set to null" from "not set": a present key returns orNull, which
		// may be null, while a missing key returns the original value.
		if(constValues.containsKey(name)) {
			return constValues.get(name).orNull();
		}
		return value;
	}
	
	@Override
	public Object process(Class<?> clazz, String name, Object value) {
		// isActive receives clazz before clazz is checked for null; a null class or name returns
		// the value unchanged, as does a field the field filter does not permit.
		if(this.fieldFilter.isActive(clazz) && clazz != null && name != null) {
			return this.fieldFilter.permit(clazz, name) ? doProcess(clazz, name, value) : value;
		}
		return value;
	}

	@Override
	public int hashCode() {
		// Hash and equality cover the constants and the field filter but not autoCase.
		return Objects.hash(constValues, fieldFilter);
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
		SimpleValueFilter other = (SimpleValueFilter) obj;
		return Objects.equals(constValues, other.constValues) && Objects.equals(fieldFilter, other.fieldFilter);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SimpleValueFilter [constValues=").append(constValues).append(", fieldFilter=")
				.append(fieldFilter).append("]");
		return builder.toString();
	}
	
}
