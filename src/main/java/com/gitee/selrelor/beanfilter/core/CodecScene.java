/*
 * Links each codec scene to its CodecScope; UNKNOWN maps to NONE.
 */
package com.gitee.selrelor.beanfilter.core;

/**
 * 编解码场景
 */
public enum CodecScene {
  /**
   * 未知编解码场景
   */
  UNKNOWN(CodecScope.NONE),

  /**
   * thrift场景
   */
  THRIFT(CodecScope.THRIFT),
  /**
   * jackson场景
   */
  JACKSON(CodecScope.JACKSON),
  /**
   * fastjson场景
   */
  FASTJSON(CodecScope.FASTJSON);

  public final CodecScope scope;

  CodecScene(CodecScope scope) {
    this.scope = scope;
  }
}
