package com.gitee.selrelor.beanfilter.core;

import java.util.Collections;
import java.util.Set;

/**
 * 过滤器容器，按编解码阶段和范围提供组合过滤器及其关联的Bean类，由调用方实现
 */
public interface IFilterContainer {
	/**
	 * 空容器：组合过滤器为{@link ICombinedFilter#DEFAULT_INSTANCE}，没有关联的类
	 */
	public static final IFilterContainer DEFAULT_INSTANCE = new DefaultFilterContainer();

	/**
	 * 获取指定阶段和范围的组合过滤器
	 *
	 * @param phase 编解码阶段
	 * @param scope 编解码范围
	 * @return 组合过滤器
	 */
	ICombinedFilter getScenceFilter(CodecPhase phase, CodecScope scope);

	/**
	 * 获取指定阶段和范围关联的Bean类
	 *
	 * @param phase 编解码阶段
	 * @param scope 编解码范围
	 * @return 关联的Bean类
	 */
	Set<Class<?>> associateClasses(CodecPhase phase, CodecScope scope);

	static class DefaultFilterContainer implements IFilterContainer {

		@Override
		public ICombinedFilter getScenceFilter(CodecPhase phase, CodecScope scope) {
			return ICombinedFilter.DEFAULT_INSTANCE;
		}

		@Override
		public Set<Class<?>> associateClasses(CodecPhase phase, CodecScope scope) {
			return Collections.emptySet();
		}
	}
}
