/*
 * Builds a field filter for one bean class on top of BaseFieldFilter, working either as a black
 * list of excluded names or as a white list of included names. Every public constructor delegates
 * to the protected one, and the whiteList flag routes the given names into the exclude or the
 * include slot while blanking the other. A second, inner FlexibleContextFilter holds default names
 * and is built with no activation classes and and=true. The two name getters merge its names into
 * the base set, but only for the list mode in use. Equality and hashing cover both the base state
 * and that inner filter.
 */
package com.gitee.selrelor.beanfilter.core;

import com.google.common.collect.FluentIterable;

import java.util.Objects;
import java.util.Set;

/**
 * 黑名单/白名单模式的字段过滤器<p>
 * 用于黑名单模式的过滤，被过滤的字段将被忽略，未过滤的字段保持输出<br>
 * 或用于白名单模式的过滤，未过滤的字段将被忽略，被过滤的字段保持输出
 */
public class SimpleFieldFilter extends BaseFieldFilter{
	private final FlexibleContextFilter flexibleFilter;
	
	/**
	 * With whiteList true the names become include names, otherwise exclude names; autoCase is
	 * off, no activation classes are given and no default names are set.
	 */
	public SimpleFieldFilter(Class<?> beanClass, boolean whiteList, String... filterNames) {
		this(beanClass, false, whiteList, whiteList ? EMPTY_STRING_ARRAY : filterNames,
				whiteList ? filterNames : EMPTY_STRING_ARRAY,
				null,  null,true, EMPTY_STRING_ARRAY, EMPTY_STRING_ARRAY);
	}

	public SimpleFieldFilter(Class<?> beanClass, boolean autoCase, boolean whiteList,
			String... filterNames) {
		this(beanClass, autoCase, whiteList, whiteList ? EMPTY_STRING_ARRAY : filterNames,
			whiteList ? filterNames : EMPTY_STRING_ARRAY, 
				null,  null,true, EMPTY_STRING_ARRAY, EMPTY_STRING_ARRAY);
	}
	
	/**
	 * Default names follow the same routing: a white list keeps only defaultIncludeNames and a
	 * black list only defaultExcludeNames, so the inner filter gets no defaults of the unused kind
	 * from here.
	 */
	public SimpleFieldFilter(Class<?> beanClass, boolean autoCase, boolean whiteList,
			String[] filterNames, Class<?>[] activeOnClasses, String[] activeOnClassNames,
			boolean and, String[] defaultExcludeNames, String[] defaultIncludeNames) {
		this(beanClass, autoCase, whiteList, whiteList ? EMPTY_STRING_ARRAY : filterNames,
			whiteList ? filterNames : EMPTY_STRING_ARRAY, activeOnClasses, activeOnClassNames, and,
			whiteList ? EMPTY_STRING_ARRAY : defaultExcludeNames,
			whiteList ? defaultIncludeNames : EMPTY_STRING_ARRAY);
	}
	

	/**
	 * The mode is derived: a null or empty excludeNames makes a white list, e.g. excludeNames={}
	 * with includeNames={"id"} filters on id, while excludeNames={"pwd"} makes a black list and
	 * the include names are still passed on; null arrays become empty ones.
	 */
	public SimpleFieldFilter(Class<?> beanClass, boolean autoCase, String[] excludeNames, String[] includeNames) {
		this(beanClass, autoCase, excludeNames == null || excludeNames.length == 0,
				excludeNames == null ? EMPTY_STRING_ARRAY : excludeNames,
				includeNames == null ? EMPTY_STRING_ARRAY : includeNames,
				null,  null,true, EMPTY_STRING_ARRAY, EMPTY_STRING_ARRAY);
	}
	/**
	 * 构造一个与指定类相关的动态字段过滤器<p>
	 * @param beanClass
	 * @param autoCase
	 * @param whiteList
	 * @param excludeNames
	 * @param includeNames
	 * @param activeOnClasses
	 * @param activeOnClassNames 
	 * @param and
	 * @param defaultExcludeNames
	 * @param defaultIncludeNames
	 */
	protected SimpleFieldFilter(Class<?> beanClass, boolean autoCase, boolean whiteList,
			String[] excludeNames, String[] includeNames, Class<?>[] activeOnClasses, 
			String[] activeOnClassNames, boolean and,
			String[] defaultExcludeNames, String[] defaultIncludeNames) {
		super(beanClass, autoCase, whiteList, excludeNames, includeNames, activeOnClasses, activeOnClassNames, and);
		// The inner filter receives only the default names, an empty activation set and and=true;
		// in this class only its name sets and metas are read.
		this.flexibleFilter = new FlexibleContextFilter(beanClass, autoCase,
				whiteList, defaultExcludeNames, defaultIncludeNames,
				EMPTY_CLASS_ARRAY, EMPTY_STRING_ARRAY, true);
	}

	@Override
	public Set<String> getExcludeNames() {
		Set<String> _excludeNames = super.getExcludeNames();
		// Defaults are merged only in black-list mode and only when the inner filter holds exclude
		// entries; the result is a new Guava set with duplicates collapsed, e.g. base {pwd} plus
		// defaults {salt} gives {pwd, salt}.
		if(!isWhiteList() && !flexibleFilter.excludeMetas.isEmpty()) {
			_excludeNames = FluentIterable.from(_excludeNames).append(flexibleFilter.getExcludeNames()).toSet();
		}
		return _excludeNames; 
	}
	
	@Override
	public Set<String> getIncludeNames() {
		Set<String> _includeNames = super.getIncludeNames();
		// Mirror of getExcludeNames: defaults are merged only in white-list mode and only when the
		// inner filter holds include entries.
		if(isWhiteList() && !flexibleFilter.includeMetas.isEmpty()) {
			_includeNames = FluentIterable.from(_includeNames).append(flexibleFilter.getIncludeNames()).toSet();
		}
		return _includeNames; 
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// The inner filter's hash is folded into the base hash with the usual 31 multiplier, so
		// filters whose defaults differ usually hash apart.
		result = prime * result + Objects.hash(flexibleFilter);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		// This exact-class check means a subclass instance is never equal to a SimpleFieldFilter,
		// even when super.equals agrees.
		if (getClass() != obj.getClass()) {
			return false;
		}
		SimpleFieldFilter other = (SimpleFieldFilter) obj;
		return Objects.equals(flexibleFilter, other.flexibleFilter);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SimpleFieldFilter [dyamicFieldFilter=").append(flexibleFilter).append(", toString()=")
				.append(super.toString()).append("]");
		return builder.toString();
	}
}
