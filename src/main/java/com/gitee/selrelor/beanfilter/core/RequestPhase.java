/*
 * Names the situation in which a filter is requested (unknown, serializing or deserializing) and
 * ties each case to its matching CodecPhase.
 */
package com.gitee.selrelor.beanfilter.core;

/**
 * IFilterProvider获取IBeanFilter的调用场景，支持序列化和反序列化的情况
 */
public enum RequestPhase {
	UNKNOWN(CodecPhase.NONE),
	SERIALIZING(CodecPhase.SERIALIZATION),
	DESERIALIZING(CodecPhase.DESERIALIZATION);
	
	/**
	 * 序列化/反序列化/未知的转化阶段
	 */
	public final CodecPhase phase;
	private RequestPhase(CodecPhase phase) {
		this.phase = phase;
	}
}
