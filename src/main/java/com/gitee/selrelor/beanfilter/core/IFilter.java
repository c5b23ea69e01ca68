package com.gitee.selrelor.beanfilter.core;

/**
 * 过滤接口，用来标识IFieldFilter和IValueFilter
 */
public interface IFilter {

}
