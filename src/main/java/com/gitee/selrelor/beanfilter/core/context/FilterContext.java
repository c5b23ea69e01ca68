package com.gitee.selrelor.beanfilter.core.context;

import com.gitee.selrelor.beanfilter.core.CodecScene;
import com.gitee.selrelor.beanfilter.core.IFilter;
import com.gitee.selrelor.beanfilter.core.RequestPhase;

import java.util.Objects;

/**
 * 记录着当前过滤器和被过滤的类的上下文<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Context of current filter and filtered bean class
 * @see IFilter
 */
public class FilterContext {
	private final IFilter filter;
	private final Class<?> beanClass;
	
	/**
	 * 
	 * @param filter      当前过滤器字段过滤器或字段值过滤器<br>
	 *                    Current field filter/value filter
	 * @param parentClass 当前过滤器关联的被过滤的类<br>
	 *                    The bean class bound to the filter
	 */
	public FilterContext(IFilter filter, Class<?> parentClass) {
		// Neither argument is checked, so both the filter and the bean class may be null.
		this.filter = filter;
		this.beanClass = parentClass;
	}

	/**
	 * @return 返回当前过滤器<br>
	 *         Returns the current filter
	 */
	public IFilter getFilter() {
		return filter;
	}

	/**
	 * @return 返回当前过滤器关联的被过滤的类<br>
	 *         Returns the bean class bound to the current filter
	 */
	public Class<?> getBeanClass() {
		return beanClass;
	}

	/**
	 * 获取当前被过滤对象，等价于LocalContext.{@linkplain LocalContext#getCurrentContext() getCurrentContext()}.
	 * {@linkplain LocalContext#getBean() getBean()}<br>
	 * Gets the currently filtered bean, which is equal to
	 * LocalContext.{@linkplain LocalContext#getCurrentContext() getCurrentContext()}.
	 * {@linkplain LocalContext#getBean() getBean()}
	 * @return 当前被过滤对象，可能为{@code null}<br>
	 *         The currently filtered object, which may be {@code null} 
	 */
	public Object getBean() {
		// Reads the calling thread's context at call time, not anything captured at construction.
		// Outside enteringEnv/exitingEnv it yields the default context, with a null bean and
		// UNKNOWN phase and scene.
		return LocalContext.getCurrentContext().getBean();
	}

	/**
	 * 与{@link #getBean()}类似，获取当前请求所属阶段
	 * @return 当前过滤请求所属阶段，{@link RequestPhase#SERIALIZING serializing}序列化、
	 *         {@link RequestPhase#DESERIALIZING deserializing}反序列化或
	 *         {@link RequestPhase#UNKNOWN unknown}
	 */
	public RequestPhase getRequestPhase() {
		return LocalContext.getCurrentContext().getRequestPhase();
	}

	/**
	 * 与{@link #getBean()}和{@link #getRequestPhase()}类似，获取当前请求所属的{@link CodecScene}场景
	 * @return 当前请求所属场景
	 */
	public CodecScene getScene() {
		return LocalContext.getCurrentContext().getScene();
	}

	@Override
	public int hashCode() {
		// Identity is the bean class and filter only. The thread-bound bean, phase and scene do
		// not affect equality, so one instance can serve as a key across requests.
		return Objects.hash(beanClass, filter);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means a subclass instance is never equal to a FilterContext.
		if (getClass() != obj.getClass())
			return false;
		FilterContext other = (FilterContext) obj;
		if (Objects.equals(beanClass, other.beanClass) && Objects.equals(filter, other.filter))
			return true;
		return false;
	}
	
}
