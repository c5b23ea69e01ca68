/*
 * Keeps each scope as a bit set: bit 0 is fastjson, bit 1 is jackson and bit 2 is thrift, while
 * JSON and ALL are unions of these bits. match is a subset test on the bits.
 */
package com.gitee.selrelor.beanfilter.core;

import java.util.BitSet;

/**
 * 编解码器序列化范围，支持多种范围的或组合。
 *
 */
public enum CodecScope {
  /**
   * 未使用
   */
  NONE(0b00000000),

  /**
   * 范围所有
   */
  ALL(0b00000111),
  /**
   * thrift解析范围
   */
  THRIFT(0b00000100),

  /**
   * json解析范围
   */
  JSON(0b00000011),

  /**
   * jackson解析范围
   */
  JACKSON(0b00000010),

  /**
   * fastjson解析范围
   */
  FASTJSON(0b00000001);

  private final BitSet bitSet;

  CodecScope(int bit) {
    // Bit i of the low byte becomes index i of the BitSet.
    bitSet = BitSet.valueOf(new byte[] {(byte) bit});
  }

  /**
   * 是否单一解析范围
   */
  public boolean singleScope() {
    // True for THRIFT, JACKSON and FASTJSON; NONE has no bits, JSON has two and ALL has three.
    if (bitSet.cardinality() == 1) {
      return true;
    }
    return false;
  }

  /**
   * 判断输入范围是否包含当前范围。例如当前范围为{@link #FASTJSON}，输入为{@link #JSON}，
   * 匹配成功
   *
   * @param target
   *          输入范围
   * @return 输入范围是否包含当前范围
   *
   */
  public boolean match(CodecScope target) {
    if (target == null) {
      return false;
    }
    // Walks the set bits from highest to lowest; FASTJSON against JSON passes, while JSON against
    // FASTJSON fails at bit 1, and NONE sets no bits, so it matches any non-null target.
    for (int i = bitSet.length(); (i = bitSet.previousSetBit(i - 1)) >= 0;) {
      if (!target.bitSet.get(i)) {
        return false;
      }
    }
    return true;
  }

  /**
   * 是否包含thrift解析范围
   */
  public boolean thriftUsed() {
    return bitSet.get(2);
  }

  /**
   * 是否包含jackson解析范围
   */
  public boolean jacksonUsed() {
    return bitSet.get(1);
  }

  /**
   * 是否包含fastjson解析范围
   */
  public boolean fastjsonUsed() {
    return bitSet.get(0);
  }
}
