/*
 * Reads a JSON object into a bean by setting each property as it is read, with no creator, using a
 * BeanDeserializer built for the target class. A per-instance SupplyFilter decides which
 * properties are permitted and may change each value before it is set. deserialize enters a
 * thread-local deserializing context, runs doDeserialize, and always exits the context. Once the
 * object's fields are read, permitted properties that were absent from the JSON get one more pass,
 * in which the filter may produce a value from null. Filter results of an incompatible type are
 * converted through a new ObjectMapper.
 */
package com.gitee.selrelor.beanfilter.core.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.BeanDeserializer;
import com.fasterxml.jackson.databind.deser.BeanDeserializerFactory;
import com.fasterxml.jackson.databind.deser.DefaultDeserializationContext;
import com.fasterxml.jackson.databind.deser.SettableBeanProperty;
import com.fasterxml.jackson.databind.deser.impl.NullsConstantProvider;
import com.gitee.selrelor.aocache.annotations.AoWeakCacheable;
import com.gitee.selrelor.beanfilter.core.CodecPhase;
import com.gitee.selrelor.beanfilter.core.CodecScene;
import com.gitee.selrelor.beanfilter.core.Filterable;
import com.gitee.selrelor.beanfilter.core.IFilter;
import com.gitee.selrelor.beanfilter.core.LocalSupplyFilter;
import com.gitee.selrelor.beanfilter.core.RequestPhase;
import com.gitee.selrelor.beanfilter.core.SupplyFilter;
import com.gitee.selrelor.beanfilter.core.context.LocalContext;
import com.gitee.selrelor.beanfilter.core.utils.CaseSupport;
import com.google.common.base.Supplier;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.aspectj.lang.JoinPoint;

/**
 * 以Vanilla方式读取Json内容并支持字段过滤与值过滤的deserializer。
 */
public class JacksonFilterableDeserializer extends BeanDeserializer implements Filterable{
	private static final long serialVersionUID = 7410414787512241455L;
	/**
	 * Holds the filter that getSupplyFilter reads; injectFilter replaces it.
	 */
	private final LocalSupplyFilter localSupplyFilter;
	private final boolean autoCase;


	/**
	 * 创建一个deserializer。
	 * @param beanClass 反序列化的目标类型。
	 * @param ignoreAllUnknown 如果属性名未匹配到bean属性，false：抛出异常，true：跳过。
	 * @param autoCase 是否启用自动大小写处理，snake-case属性名对应camel-case成员变量。
	 */
	public JacksonFilterableDeserializer(Class<?> beanClass, boolean ignoreAllUnknown
			, boolean autoCase) {
		// The base deserializer is built from a new ObjectMapper's default configuration.
		super(createBeanDeserializer(beanClass), ignoreAllUnknown);
		this.autoCase = autoCase;
		localSupplyFilter = new LocalSupplyFilter(beanClass
				, RequestPhase.DESERIALIZING, CodecScene.JACKSON);
	}

	/**
	 * 创建一个忽略未匹配到bean成员的请求属性的deserializer。
	 */
	public JacksonFilterableDeserializer(Class<?> beanClass) {
		this(beanClass, true, false);
	}

	/**
	 * 返回应用于当前deserializer的过滤器。
	 */
	protected SupplyFilter getSupplyFilter(){
		return localSupplyFilter.getSupplyFilter();
	}

	@Override
	public void injectFilter(Supplier<? extends IFilter> fieldFilterSupplier, Supplier<? extends IFilter> valueFilterSupplier, CodecPhase codecPhase) {
		// When both suppliers are null the current filter stays in place.
		if(fieldFilterSupplier != null || valueFilterSupplier != null){
			// 合并字段过滤器与值过滤器
			SupplyFilter supplyFilter = SupplyFilter.combine2(fieldFilterSupplier, valueFilterSupplier);
			localSupplyFilter.setSupplyFilter(supplyFilter);
		}
	}

	/**
	 * Method called to deserialize POJO value from a JSON Object. Object properties are assigned to POJO
	 * as they are found, without using a Creator.
	 */
	public Object deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException
    {
		// 设置当前线程的反序列化上下文
		try {
			// The bean does not exist yet, so null is passed as the context object.
			LocalContext.enteringEnv(null, RequestPhase.DESERIALIZING
					, CodecScene.JACKSON);
			return doDeserialize(jp, ctxt);
		} finally {
			LocalContext.exitingEnv();
		}
    }

	protected Object doDeserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException{
	    // The bean is created up front with the default instantiator, and properties are set on it
	    // as they stream in.
	    final Object bean = _valueInstantiator.createUsingDefault(ctxt);
	    // deserialized keeps the resolved property names seen in the JSON; modifiedSet receives
	    // the names filled in by the second pass.
	    Set<String> deserialized = new LinkedHashSet<>(), modifiedSet = new LinkedHashSet<>();
	    // Returns null once the parser reaches the object's END_OBJECT, which ends the loop.
	    String propName = jp.nextFieldName();
	    while (propName != null) {
	        // Skip field name:
	        jp.nextToken();
	        SettableBeanProperty prop = findProperty(this, propName);
	        if (prop != null) { // normal case
	        	// The name is recorded before the filter check, so a property that is present but
	        	// denied is also left out of the second pass.
	        	deserialized.add(prop.getName());
	        	try {
					deserializeProperty(jp, ctxt, bean, prop);
				} catch(Exception e) {
					// wrapAndThrow reports the failure with the bean and the JSON field name as
					// its path.
					wrapAndThrow(e, bean, propName, ctxt);
				}
	        } else {
	        	// Unmatched names are skipped or raise an error depending on the ignoreAllUnknown
	        	// flag given to the constructor.
	        	handleUnknownVanilla(jp, ctxt, bean, propName);
	        }
            propName = jp.nextFieldName();
	    }// while(propName != null)
	    return processUndeserialized(bean, deserialized, modifiedSet);
	}

	protected <T> T processUndeserialized(final T bean, Set<String> deserialized, Set<String> additional) throws IOException{
	    final Iterator<SettableBeanProperty> itor = properties();
		while(itor.hasNext()){
	    	SettableBeanProperty prop = itor.next();
	    	// The checks short-circuit. For a bean with a and b and JSON {"a":1}, only b reaches
	    	// process(Bean.class, "b", null). If the filter returns "x", b is set and recorded; if
	    	// it returns null, b is left untouched.
	    	if(!deserialized.contains(prop.getName())
	    			&& getSupplyFilter().permit(handledType(), prop.getName())
	    			&& process(handledType(), bean, prop, null, true)){
	    		additional.add(prop.getName());
	    	}
	    }
		return bean;
	}

	private boolean process(Class<?> beanClass, Object bean, SettableBeanProperty prop, Object value, boolean ignoreNull)  throws IOException{
		Object processed = getSupplyFilter().process(beanClass, prop.getName(), value);
		// With ignoreNull set, the setter is skipped only when both the input and the filtered
		// result are null.
		if(ignoreNull && value == null && processed == null) return false;
		// A result that is not of the property's declared type or a subtype of it is converted.
		// For example, a String "12" returned for an Integer property becomes 12.
		if(processed != null && !prop.getType().isTypeOrSuperTypeOf(processed.getClass())){
			processed = convertValue(processed, prop.getType());
		}
		// When the property's null provider is the skipping one, a null result leaves the field as
		// it is.
		if(processed == null && NullsConstantProvider.isSkipper(prop.getNullValueProvider())){
			return false;
		}
		// 最终为bean属性设值
		prop.set(bean, processed);
		return true;
	}
	protected boolean deserializeProperty(JsonParser jp, DeserializationContext ctxt, Object bean, SettableBeanProperty prop) throws IOException{
		// Returns true when the value was read and passed to process, and false when it was
		// skipped.
		if(getSupplyFilter().permit(handledType(), prop.getName())){
			// 反序列化属性值
			Object value = prop.deserialize(jp, ctxt);
			process(handledType(), bean, prop, value, false);
			return true;
		} else {// 重要，跳过不必要的属性内容以及对应的子对象,否则本行代码以后的指令将无法正常执行
    		// The denied value is consumed so that the parser ends on that value's last token and
    		// the next nextFieldName reads the following field.
    		jp.skipChildren();
    		return false;
    	}
	}

	protected SettableBeanProperty findProperty(BeanDeserializer beanDeserializer, String propName){
		SettableBeanProperty prop = beanDeserializer.findProperty(propName);
    	// Falls back to the camel-case form only when autoCase is on, the exact name found
    	// nothing, and the name is snake-case.
    	if(autoCase && prop == null
    			&& CaseSupport.isSnakecase(propName)){
    		prop = beanDeserializer.findProperty(CaseSupport.toCamelcase(propName));
    	}
    	return prop;
	}

	@AoWeakCacheable
	private static Object convertValue(Object fromValue, JavaType toValueType){
		// Each call builds a new ObjectMapper with default settings.
		ObjectMapper mapper = new ObjectMapper();
		return mapper.convertValue(fromValue, toValueType);
	}

	/**
	 * 类型转换实现，供{@link JacksonFilterableDeserializer$AjcClosure1}调用。
	 */
	static final Object convertValue_aroundBody0(Object fromValue, JavaType toValueType, JoinPoint point) {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.convertValue(fromValue, toValueType);
	}

	private static BeanDeserializer createBeanDeserializer(Class<?> beanClass) {
		try{
			ObjectMapper mapper = new ObjectMapper();
			DefaultDeserializationContext defctx = (DefaultDeserializationContext) mapper.getDeserializationContext();
			DefaultDeserializationContext ctxt = defctx.createInstance(mapper.getDeserializationConfig(), null, null);
			JavaType type = ctxt.constructType(beanClass);
			BeanDescription beanDesc = ctxt.getConfig().introspect(type);
			
			BeanDeserializerFactory factory = (BeanDeserializerFactory) ctxt.getFactory();
			BeanDeserializer beanDeserializer = (BeanDeserializer)factory.buildBeanDeserializer(ctxt, type, beanDesc );
	        // Resolving links the property deserializers before the instance is handed to the
	        // super constructor.
	        beanDeserializer.resolve(ctxt);
	        return beanDeserializer;
		}catch(Exception e){
			// Any failure becomes an ExceptionInInitializerError, which is an Error and so escapes
			// callers that catch only Exception.
			throw new ExceptionInInitializerError(e);
		}
	}
}
