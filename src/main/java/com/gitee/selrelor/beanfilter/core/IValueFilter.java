package com.gitee.selrelor.beanfilter.core;

/**
 * 字段值过滤器，对Bean的字段值进行处理
 */
public interface IValueFilter extends IFilter {
	/**
	 * 原样返回字段值的默认实例
	 */
	public static final IValueFilter DEFAULT_INSTANCE = new DefaultValueFilter();

	/**
	 * 处理字段值
	 *
	 * @param clazz 字段所属的类
	 * @param fieldName 字段名
	 * @param value 字段值
	 * @return 处理后的字段值
	 */
	Object process(Class<?> clazz, String fieldName, Object value);

	static class DefaultValueFilter implements IValueFilter {
		@Override
		public Object process(Class<?> clazz, String fieldName, Object value) {
			return value;
		}
	}
}
