/*
 * Serializes a Java bean with Fastjson while an injected filter drops properties and rewrites
 * values. The constructor registers the serializer as its own property and value filter. During
 * write, Fastjson then calls apply for each property and process for each value, and both delegate
 * to the SupplyFilter kept by LocalSupplyFilter for the bean type. write publishes the bean in the
 * thread's LocalContext for the whole call, so filters can read it.
 */
package com.gitee.selrelor.beanfilter.core.json;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.JavaBeanSerializer;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.gitee.selrelor.beanfilter.core.CodecPhase;
import com.gitee.selrelor.beanfilter.core.CodecScene;
import com.gitee.selrelor.beanfilter.core.Filterable;
import com.gitee.selrelor.beanfilter.core.IFilter;
import com.gitee.selrelor.beanfilter.core.LocalSupplyFilter;
import com.gitee.selrelor.beanfilter.core.RequestPhase;
import com.gitee.selrelor.beanfilter.core.SupplyFilter;
import com.gitee.selrelor.beanfilter.core.context.LocalContext;
import com.google.common.base.Supplier;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Fastjson可动态过滤字段的序列化实现
 */
public class FastjsonFilterableSerializer extends JavaBeanSerializer implements PropertyFilter,
        ValueFilter, Filterable
{
	private final LocalSupplyFilter localSupplyFilter;

	public FastjsonFilterableSerializer(Class<?> beanType)
	{
		super(beanType);
		localSupplyFilter = new LocalSupplyFilter(beanType,
				RequestPhase.SERIALIZING, CodecScene.FASTJSON);
		// Without this registration Fastjson never calls apply or process, and the injected filter
		// is never consulted.
		addFilter(this);
	}
	@Override
	public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
		try {
			LocalContext.enteringEnv(object, RequestPhase.SERIALIZING, CodecScene.FASTJSON);
			super.write(serializer, object, fieldName, fieldType, features);
		} finally {
			// Runs even when writing throws, so no context is left on the thread.
			LocalContext.exitingEnv();
		}
	}

	protected SupplyFilter getSupplyFilter() {
		return localSupplyFilter.getSupplyFilter();
	}

	/**
	 * 注入过滤器，两个{@link Supplier}都为{@code null}时忽略
	 */
	@Override
	public void injectFilter(final Supplier<? extends IFilter> fieldFilterSupplier,
			final Supplier<? extends IFilter> valueFilterSupplier, CodecPhase codecPhase) {
		// When both suppliers are null, the current filter is kept. When only one is null,
		// combine2 uses the other supplier for both field and value filtering.
		if(fieldFilterSupplier != null || valueFilterSupplier != null){
			SupplyFilter supplyFilter = SupplyFilter.combine2(fieldFilterSupplier, valueFilterSupplier);
			localSupplyFilter.setSupplyFilter(supplyFilter);
		}
	}
	/**
	 * @see com.alibaba.fastjson.serializer.PropertyFilter#apply(java.lang.Object, java.lang.String, java.lang.Object)
	 */
	@Override
	public boolean apply(Object object, String name, Object value) {
		// Returning false makes Fastjson skip the property. The class passed to permit comes from
		// getType(), independent of the object argument.
		return getSupplyFilter().permit(getType(), name);
	}

	/**
	 * @see com.alibaba.fastjson.serializer.ValueFilter#process(java.lang.Object, java.lang.String, java.lang.Object)
	 */
	@Override
	public Object process(Object object, String name, Object value) {
		return getSupplyFilter().process(getType(), name, value);
	}
}
