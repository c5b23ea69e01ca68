/*
 * Stand-in for com.gitee.selrelor.aocache.Singleton, which no registry serves: only the member this
 * library calls, written from its callers.
 */
package com.gitee.selrelor.aocache;

import java.lang.reflect.Constructor;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 按类型提供单例：每个类一个实例，由无参构造器创建，每次调用返回同一实例
 */
public class Singleton {
	private static final ConcurrentMap<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

	/**
	 * @param clazz 类型
	 * @return clazz的唯一实例
	 * @throws IllegalArgumentException 无法以无参构造器创建实例时
	 */
	@SuppressWarnings("unchecked")
	public static <T> T singletonOf(Class<T> clazz) {
		return (T) INSTANCES.computeIfAbsent(clazz, c -> {
			try {
				Constructor<?> constructor = c.getDeclaredConstructor();
				constructor.setAccessible(true);
				return constructor.newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("cannot instantiate " + c.getName(), e);
			}
		});
	}
}
