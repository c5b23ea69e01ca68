package com.gitee.selrelor.beanfilter.core.json;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.FieldDeserializer;
import com.alibaba.fastjson.parser.deserializer.JavaBeanDeserializer;
import com.alibaba.fastjson.util.FieldInfo;
import com.alibaba.fastjson.util.TypeUtils;
import com.gitee.selrelor.beanfilter.core.CodecPhase;
import com.gitee.selrelor.beanfilter.core.CodecScene;
import com.gitee.selrelor.beanfilter.core.Filterable;
import com.gitee.selrelor.beanfilter.core.IFilter;
import com.gitee.selrelor.beanfilter.core.LocalSupplyFilter;
import com.gitee.selrelor.beanfilter.core.RequestPhase;
import com.gitee.selrelor.beanfilter.core.SupplyFilter;
import com.gitee.selrelor.beanfilter.core.context.LocalContext;
import com.gitee.selrelor.beanfilter.core.utils.CaseSupport;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Fastjson可动态过滤字段的反序列化实现
 */
public class FastjsonFilterableDeserializer extends JavaBeanDeserializer implements Filterable
{
	private final boolean autoCase;
	private final LocalSupplyFilter localSupplyFilter;

	/**
	 * @param config   {@link ParserConfig}
	 * @param beanClass 反序列化的目标类
	 * @param autoCase 自动转换蛇形<strong>snake-case</strong>字段为小驼峰<strong>camel-case</strong>
	 */
	public FastjsonFilterableDeserializer(ParserConfig config, final Class<?> beanClass, final boolean autoCase)
	{
		// beanClass is checked before super() uses it, so a null fails with a named message.
		super(config, Preconditions.checkNotNull(beanClass, "beanClass is null"));
		this.autoCase = autoCase;
		// The filter is bound to the target class and to the deserializing phase of the Fastjson
		// scene.
		localSupplyFilter = new LocalSupplyFilter(beanClass,
				RequestPhase.DESERIALIZING, CodecScene.FASTJSON);
	}
	public FastjsonFilterableDeserializer(final Class<?> beanClass, final boolean autoCase) {
		this(ParserConfig.getGlobalInstance(), beanClass, autoCase);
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
		// A call with both suppliers null leaves the current filter in place. Otherwise combine2
		// fills a missing side from the other.
		if(fieldFilterSupplier != null || valueFilterSupplier != null){
			SupplyFilter supplyFilter = SupplyFilter.combine2(fieldFilterSupplier, valueFilterSupplier);
			localSupplyFilter.setSupplyFilter(supplyFilter);
		}
	}

	/**
	 * @param json {@link JSONObject}
	 * @return 在创建类实例前处理{@link JSONObject}，默认直接返回{@code json}<br>
	 * Processes the {@link JSONObject} before creating the class instance, and
	 * the default implementation returns {@code json} itself
	 */
	protected JSONObject beforeCreateInstance(JSONObject json){
		return json;
	}

	/**
	 * @param json {@link JSONObject}
	 * @param instance 待后处理的对象
	 * @param modifiedReset 因过滤被移除的字段
	 * @param modifiedSet 因字段值过滤而新写入的字段
	 * @param <T> 待后处理对象的类
	 * @return 创建类实例后对其进行后操作，默认直接返回实例本身<br>
	 * Processes the instance after instantiation, and the default
	 * implementation returns the instance itself
	 */
	protected <T> T afterDeserialize(final JSONObject json, final T instance, 
			Set<String> modifiedReset, Set<String> modifiedSet){
		return instance;
	}
	@SuppressWarnings("unchecked")
	@Override
	public <T> T deserialze(final DefaultJSONParser parser, final Type type,
			final Object fieldName) {
		try {
			// The bean is null because no instance exists yet. The context is entered before
			// parsing so filters called from smartMatch already see the DESERIALIZING phase.
			LocalContext.enteringEnv(null, RequestPhase.DESERIALIZING, CodecScene.FASTJSON);
			// Parsing into a JSONObject first lets keys be renamed, dropped or rewritten before
			// the bean is created.
			final JSONObject json = super.deserialze(parser,
					JSONObject.class, fieldName);
			// A plain JSON null gives no object, and so no bean.
			if(json == null) {
				return null;
			}
			if(autoCase) {
				// The keys are copied because the loop adds and removes keys of json.
				for(String key: Lists.newArrayList(json.keySet())) {
					if(CaseSupport.isSnakecase(key)) {
						final String camelcase = CaseSupport.toCamelcase(key);
						// For example, "user_name" becomes "userName". If "userName" is already
						// present, the snake-case key is left untouched.
						if(!json.containsKey(camelcase)) {
							json.put(camelcase, json.get(key));
							json.remove(key);
						}
					}
				}
			}
			// 记录成功反序列化字段集合
			// Records successfully deserialized field collections
			final Set<String> deserialzied = json.keySet();
			// 由于过滤字段可能最终导致反序列化失败，需要把这些字段移除
			// The filtered fields may eventually result in deserialization failure, so these fields need to be removed
			final Set<String> modifiedReset = new LinkedHashSet<>();
			// 记录因过滤导致新添加字段，其中使用{@link IValueFilter}过滤可能导致字段新增的
			// Record new fields due to filtering. Among them, fields may be added by filtering with {@link IValueFilter}
			final Set<String> modifiedSet = new LinkedHashSet<>();
			// Only a non-default, non-empty value filter triggers this pass. Without one, keys
			// rejected by the field filter are not removed here.
			if(getSupplyFilter().getValueFilter() != null) {
				for(String key: new ArrayList<String>(json.keySet())) {
					final Object value = json.get(key);
					// smartMatch returns null both for unknown keys and for keys the field filter
					// rejects. Either way the key is dropped and recorded in modifiedReset.
					final FieldDeserializer deserializer = smartMatch(key);
					if(deserializer != null) {
						// Cast value obtained by key to the fieldType of the matched FieldInfo
						Object casted = TypeUtils.cast(value, deserializer.fieldInfo.fieldType, parser.getConfig());
						process(json, key, value, casted, deserializer, parser);
						continue;
					}
					modifiedReset.add(key);
					json.remove(key);
				}
			}
			// 处理未反序列化的字段
			processUndeserialized(json, deserialzied, modifiedSet, parser);
			
			// The instance is built from the filtered json, and afterDeserialize sees that same
			// json.
			return (T) afterDeserialize(json, createInstance(beforeCreateInstance(json), parser.getConfig()), modifiedReset, modifiedSet);
		} catch (Exception e) {
			// Every failure, including JSONException, is rewrapped as a new JSONException that
			// keeps the original as its cause.
			throw new JSONException(e.getMessage(), e);
		}finally{
			// The thread context is cleared on both success and failure.
			LocalContext.exitingEnv();
		}
	}
	private boolean process(final JSONObject json, String key,
			final Object value, Object casted, final FieldDeserializer deserializer,
			final DefaultJSONParser parser) {
		Object processed = getSupplyFilter().process(clazz, key, casted);
		// The filter result is compared with the raw value, not the cast one. For example, a raw
		// Integer 1 for a long field is cast to 1L, and an unchanged 1L still differs from Integer
		// 1, so it is written back in converted form.
		if(!Objects.equal(value, processed)){
			// The filter result is cast again because a value filter may return any type.
			Object fieldValue = TypeUtils.cast(processed, deserializer.fieldInfo.fieldType, parser.getConfig());
			json.put(key, fieldValue);
			return true;
		}
		return false;
	}

	/**
	 * 处理未反序列化的字段，默认为逐一对缺失字段以{@code null}值调用字段值过滤器，
	 * 结果不为{@code null}时写入<strong>json</strong><br>
	 * Processes the undeserialized fields. The missing fields are processed through
	 * the value filter one by one, and non-null results are put into json.
	 * @param json {@link JSONObject}
	 * @param deserialized 已反序列化的字段集合
	 * @param additionalSet 在修改字段值时对新增字段的写入
	 * @param parser {@link DefaultJSONParser}
	 */
	protected void processUndeserialized(final JSONObject json, 
			final Set<String> deserialized, final Set<String> additionalSet, final DefaultJSONParser parser){
		if(getSupplyFilter().getValueFilter() == null){
			return;
		}
		for(FieldInfo info: beanInfo.sortedFields){
			if(!deserialized.contains(info.name)){
				FieldDeserializer deserializer = smartMatch(info.name);
				// With a null original value, process returns true exactly when the filter
				// produces a non-null value for the missing field.
				if(deserializer != null && process(json, info.name, null, null, deserializer, parser)){
					additionalSet.add(info.name);
				}
			}
		}
	}
	@Override
	public FieldDeserializer smartMatch(String key) {
	    // The field filter gates matching, so a rejected key behaves like an unknown field for
	    // every caller of smartMatch.
	    if(getSupplyFilter().permit(clazz, key)) {
	        return super.smartMatch(key);
	    }
	    return null;
	}
}
