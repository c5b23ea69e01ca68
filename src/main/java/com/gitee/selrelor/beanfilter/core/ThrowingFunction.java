package com.gitee.selrelor.beanfilter.core;

/**
 * 可抛出异常的函数接口
 * @param <T> 参数类型
 * @param <R> 返回值类型
 * @param <E> 异常的类型
 */
@FunctionalInterface
public interface ThrowingFunction<T, R, E extends Exception> {
	/**
	 * Applies this function to the given argument.
	 * @param t the function argument
	 * @return the function result
	 */
	R apply(T t) throws E;
}
