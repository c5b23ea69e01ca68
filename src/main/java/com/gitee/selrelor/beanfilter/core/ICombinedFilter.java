/*
 * Contract for a group of filters looked up by filter type, with DEFAULT_INSTANCE as a stateless
 * implementation. It reports empty for every type, associates no classes and returns the default
 * field and value filters.
 */
package com.gitee.selrelor.beanfilter.core;

import java.util.Collections;
import java.util.Set;

/**
 * 组合过滤器,包括字段过滤器,值过滤器
 */
public interface ICombinedFilter {
	public static final ICombinedFilter DEFAULT_INSTANCE = new DefaultCombinedFilter();

	/**
	 * 指定类型的过滤器是否为空
	 *
	 * @param filterType 过滤器类型
	 * @return 若为空，则返回<code>true</code>
	 */
	boolean isEmpty(Class<? extends IFilter> filterType);

	/**
	 * 过滤器是否为空
	 */
	boolean isEmpty();

	Set<Class<?>> associateClasses(CodecPhase phase, CodecScope scope);

	public IFieldFilter getFieldFilterOrDefault();

	public IValueFilter getValueFilterOrDefault();

	static class DefaultCombinedFilter implements ICombinedFilter {

		@Override
		public boolean isEmpty(Class<? extends IFilter> filterType) {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return true;
		}

		@Override
		public Set<Class<?>> associateClasses(CodecPhase phase, CodecScope scope) {
			return Collections.emptySet();
		}

		@Override
		public IFieldFilter getFieldFilterOrDefault() {
			return IFieldFilter.DEFAULT_INSTANCE;
		}

		@Override
		public IValueFilter getValueFilterOrDefault() {
			return IValueFilter.DEFAULT_INSTANCE;
		}

		@Override
		public int hashCode() {
			// The class has no state, so all instances are equal and share the class's hash.
			return getClass().hashCode();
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
			return true;
		}

	}
}
