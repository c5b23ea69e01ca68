package com.gitee.selrelor.beanfilter.core;

/**
 * 字段过滤器，判断Bean的字段是否允许参与序列化/反序列化
 */
public interface IFieldFilter extends IFilter {
	/**
	 * 允许所有字段通过的默认实例
	 */
	public static final IFieldFilter DEFAULT_INSTANCE = new DefaultFieldFilter();

	/**
	 * 判断字段是否允许通过
	 *
	 * @param clazz 字段所属的类
	 * @param fieldName 字段名
	 * @return 允许通过返回<code>true</code>
	 */
	boolean permit(Class<?> clazz, String fieldName);

	static class DefaultFieldFilter implements IFieldFilter {
		@Override
		public boolean permit(Class<?> clazz, String fieldName) {
			return true;
		}
	}
}
