/*
 * One object serves as both the filter container and its combined filter. It returns itself for
 * every phase and scope, exposes the field and value filters it was given, and associates the
 * classes passed in. It reports itself as non-empty for any filter type, so tests can drive
 * InterceptorContext with any pair of filters.
 */
package com.gitee.selrelor.beanfilter.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 测试用过滤器容器：每个阶段与范围都给出同一组合过滤器，并关联给定的类
 */
public class TestContainer implements IFilterContainer, ICombinedFilter {
	private final IFieldFilter fieldFilter;
	private final IValueFilter valueFilter;
	private final Set<Class<?>> classes;

	public TestContainer(IFieldFilter fieldFilter, IValueFilter valueFilter, Class<?>... classes) {
		this.fieldFilter = fieldFilter;
		this.valueFilter = valueFilter;
		// The varargs are copied into a HashSet, so duplicates collapse and no classes give an
		// empty association.
		this.classes = new HashSet<>(Arrays.asList(classes));
	}

	@Override
	public ICombinedFilter getScenceFilter(CodecPhase phase, CodecScope scope) {
		// Returning this shares one filter across every phase and scope.
		return this;
	}

	@Override
	public Set<Class<?>> associateClasses(CodecPhase phase, CodecScope scope) {
		return classes;
	}

	@Override
	public boolean isEmpty(Class<? extends IFilter> filterType) {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public IFieldFilter getFieldFilterOrDefault() {
		return fieldFilter;
	}

	@Override
	public IValueFilter getValueFilterOrDefault() {
		return valueFilter;
	}
}
