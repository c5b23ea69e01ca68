/*
 * Keeps a per-thread, immutable record of the bean being filtered, the request phase and the codec
 * scene. enteringEnv stores a new record in a ThreadLocal, and exitingEnv removes it.
 * getCurrentContext reads that record, or falls back to a shared default with a null bean and
 * UNKNOWN phase and scene when none is set. Callers pair entering with exiting in a finally block
 * so that no record outlives the call on that thread.
 */
package com.gitee.selrelor.beanfilter.core.context;

import com.gitee.selrelor.beanfilter.core.CodecScene;
import com.gitee.selrelor.beanfilter.core.RequestPhase;

import java.util.Objects;

/**
 * 过滤器使用的线程级别不可变上下文
 */
public class LocalContext {
	/** 代表{@code null}的被过滤对象 */
	private static final Object NULL_OBJECT = new Object(); 
	private final Object bean;
	private final RequestPhase requestPhase;
	private final CodecScene scene;
	
	/**
	 * 默认实例通常用于未调用{@link #enteringEnv(Object, RequestPhase, CodecScene)}的状况
	 */
	private LocalContext() {
		// 默认实例
		this(null, RequestPhase.UNKNOWN, CodecScene.UNKNOWN);
	}

	private LocalContext(Object bean, RequestPhase requestPhase, CodecScene scene) {
		this.bean = bean;
		this.requestPhase = requestPhase;
		this.scene = scene;
	}

	/**
	 * 获取Bean对象，可能为{@code null}
	 * @return 当前过滤的Bean，可能为{@code null}
	 * @see #getCurrentContext()
	 */
	public Object getBean() {
		// A null bean passed to enteringEnv is stored as NULL_OBJECT and mapped back here, so both
		// that case and the default context report null.
		return bean == NULL_OBJECT ? null : bean;
	}

	/**
	 * 获取过滤请求所属的阶段
	 * @return 当前过滤请求所属阶段，{@link RequestPhase#SERIALIZING serializing}序列化、
	 *         {@link RequestPhase#DESERIALIZING deserializing}反序列化或
	 *         {@link RequestPhase#UNKNOWN unknown}
	 * @see #getCurrentContext()
	 */
	public RequestPhase getRequestPhase() {
		return requestPhase;
	}

	/**
	 * @return 当前请求所属的{@link CodecScene}场景
	 */
	public CodecScene getScene() {
		return scene;
	}

	@Override
	public int hashCode() {
		// The scene takes no part in hashing or equality, so two contexts that differ only in
		// scene are equal.
		return Objects.hash(bean, requestPhase);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LocalContext other = (LocalContext) obj;
		if (Objects.equals(bean, other.bean) && requestPhase == other.requestPhase)
			return true;
		return false;
	}

	private final static LocalContext DEFAULT_CONTEXT = new LocalContext();
	/**
	 * Each thread has its own slot. enteringEnv overwrites the slot rather than stacking, so after
	 * an inner exitingEnv the thread sees DEFAULT_CONTEXT, not the outer context.
	 */
	private final static ThreadLocal<LocalContext> LOCAL_CONTEXT = new ThreadLocal<>();


	/**
	 * 获取当前线程的上下文，未设置时返回{@link #DEFAULT_CONTEXT 默认上下文}
	 * @return 当前LocalContext对象
	 */
	public static LocalContext getCurrentContext() {
		LocalContext ctx = LOCAL_CONTEXT.get();
		return ctx == null ? DEFAULT_CONTEXT : ctx;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("LocalContext [bean=").append(bean).append(", requestPhase=").append(requestPhase)
				.append(", scene=").append(scene).append("]");
		return builder.toString();
	}

	/**
	 * 进入过滤器运行环境，为当前线程设置上下文
	 * @param bean 当前被过滤对象
	 * @param requestPhase 当前过滤请求所属阶段，通常为{@link RequestPhase#SERIALIZING serializing}
	 *            序列化或{@link RequestPhase#DESERIALIZING deserializing}反序列化
	 * @param scene {@link CodecScene}过滤场景
	 */
	public static void enteringEnv(Object bean, RequestPhase requestPhase, CodecScene scene) {
		LOCAL_CONTEXT.set(new LocalContext(bean == null ? NULL_OBJECT : bean, requestPhase, scene));
	}

	/**
	 * 退出过滤器运行环境，移除当前线程的上下文
	 */
	public static void exitingEnv() {
		LOCAL_CONTEXT.remove();
	}
}
