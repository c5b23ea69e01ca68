/*
 * Marks the serialization and deserialization stages a filter is for as two flags, and match tests
 * whether another phase covers every flag this phase sets.
 */
package com.gitee.selrelor.beanfilter.core;

/**
 * 编解码阶段<br>
 *
 */
public enum CodecPhase {
  /**
   * 未使用
   */
  NONE(false, false),

  /**
   * 编解码阶段
   */
  BOTH(true, true),
  /**
   * 序列化阶段
   */
  SERIALIZATION(true, false),

  /**
   * 反序列化阶段
   */
  DESERIALIZATION(false, true);

  /**
   * 是否处于序列化阶段
   */
  public final boolean serialization;
  /**
   * 是否处于反序列化阶段
   */
  public final boolean deserialization;

  CodecPhase(boolean serialization, boolean deserialization) {
    this.serialization = serialization;
    this.deserialization = deserialization;
  }

  /**
   * 是否单独处于序列化或反序列化阶段
   */
  public boolean singlePhase() {
    // True only for SERIALIZATION and DESERIALIZATION; NONE and BOTH return false.
    if (serialization && !deserialization || !serialization && deserialization) {
      return true;
    }
    return false;
  }

  /**
   * 判断输入编解码阶段是否包含当前阶段。例如当前阶段为{@link #SERIALIZATION}，输入为{@link #BOTH}，
   * 匹配成功
   *
   * @param target
   *          输入编解码阶段
   *
   * @return 输入编解码阶段是否包含当前阶段
   */
  public boolean match(CodecPhase target) {
    if (target == null) {
      return false;
    }
    // For example, SERIALIZATION.match(BOTH) is true, BOTH.match(SERIALIZATION) fails at the
    // deserialization check, and NONE matches any non-null target.
    if (serialization && !target.serialization) {
      return false;
    }
    if (deserialization && !target.deserialization) {
      return false;
    }
    return true;
  }
}
