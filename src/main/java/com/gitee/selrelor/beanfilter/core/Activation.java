package com.gitee.selrelor.beanfilter.core;

import com.gitee.selrelor.beanfilter.core.context.FilterContext;

/**
 * 激活IFilter的判断条件
 */
public interface Activation {
  /**
   * FilterContext条件下是否激活IFilter
   *
   * @param context
   *          FilterContext实例
   * @return FilterContext条件下是否激活
   */
  boolean active(FilterContext context);
}
