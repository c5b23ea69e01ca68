/*
 * Holds one SupplyFilter for a bean class in a given request phase and scene, guarded by a
 * read-write lock. A filter that has been set is exposed only while the thread's current filter
 * container associates the bean class with the phase and scope. Otherwise callers get
 * SupplyFilter.DEFAULT_INSTANCE.
 */
package com.gitee.selrelor.beanfilter.core;

import com.google.common.base.Preconditions;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 过滤器({@link SupplyFilter})本地存储类
 */
public class LocalSupplyFilter {
	private final Class<?> beanClass;
	private final RequestPhase phase;
	private final CodecScene scene;
	private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	/**
	 * Starts as DEFAULT_INSTANCE. Since setSupplyFilter ignores null and the default, once
	 * replaced it never returns to the default.
	 */
	private volatile SupplyFilter supplyFilter = SupplyFilter.DEFAULT_INSTANCE;

	public LocalSupplyFilter(Class<?> beanClass, RequestPhase phase, CodecScene scene) {
		this.beanClass = Preconditions.checkNotNull(beanClass, "beanClass is null");
		this.phase = Preconditions.checkNotNull(phase, "phase is null");
		this.scene = Preconditions.checkNotNull(scene, "scene is null");
	}

	/**
	 * 获取设置的{@link SupplyFilter},
	 * 当前过滤器容器未关联beanClass时返回{@link SupplyFilter#DEFAULT_INSTANCE}
	 */
	public SupplyFilter getSupplyFilter() {
		readWriteLock.readLock().lock();
		try {
			if (SupplyFilter.DEFAULT_INSTANCE != supplyFilter) {
				IFilterContainer localContainer = InterceptorContext.getCurrentFilterContainer();
				if (localContainer != null) {
					// Checked again on every call, so the same instance can switch between its
					// filter and the default as different containers are installed.
					boolean associated = localContainer
							.associateClasses(phase.phase, scene.scope).contains(beanClass);
					return associated ? supplyFilter : SupplyFilter.DEFAULT_INSTANCE;
				}
			}
			return supplyFilter;
		} finally {
			readWriteLock.readLock().unlock();
		}
	}

	/**
	 * 设置一个{@link SupplyFilter},
	 * 为{@code null}或{@link SupplyFilter#DEFAULT_INSTANCE}时忽略
	 */
	public void setSupplyFilter(SupplyFilter supplyFilter) {
		readWriteLock.writeLock().lock();
		try {
			if (supplyFilter != null && SupplyFilter.DEFAULT_INSTANCE != supplyFilter) {
				this.supplyFilter = supplyFilter;
			}
		} finally {
			readWriteLock.writeLock().unlock();
		}
	}

}
