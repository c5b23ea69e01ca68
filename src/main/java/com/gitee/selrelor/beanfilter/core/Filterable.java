package com.gitee.selrelor.beanfilter.core;

import com.google.common.base.Supplier;

/**
 * 可加入过滤器控制的标识性接口。
 */
public interface Filterable {
  /**
   * 注入用于Bean编解码过滤的{@link IFilter}实例。可在序列化或反序列化阶段直接注入相同的过滤器实例，或者直接注入相应阶段的IFilter实例。
   *
   * @param serializationFilter
   *          用于序列化阶段的过滤器提供者。一般为以IFilter类型为值的lambda表达式
   * @param deserializationFilter
   *          用于反序列化阶段的过滤器提供者。一般为以IFilter类型为值的lambda表达式
   * @param codecPhase
   *          编解码阶段。用于标识将要在哪个阶段使用注入的过滤器
   *
   */
  void injectFilter(Supplier<? extends IFilter> serializationFilter,
      Supplier<? extends IFilter> deserializationFilter, CodecPhase codecPhase);
}
