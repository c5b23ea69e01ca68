/*
 * Filters the fields of one bean class and its subtypes by name, with either a white list or a
 * black list, and only while its ActivationConditions are met. At construction the name lists lose
 * their nulls and, with autoCase, snake-case names are turned into camel case. permitName applies
 * the same conversion to the queried name, so both sides are compared in one form. permit checks
 * activation first; an inactive filter, a null class or name, or a class outside beanClass's
 * hierarchy lets the field through, and only otherwise are the lists consulted.
 */
package com.gitee.selrelor.beanfilter.core;

import com.gitee.selrelor.aocache.annotations.AoWeakCacheable;
import com.gitee.selrelor.beanfilter.core.utils.CaseSupport;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;

import java.util.Objects;
import java.util.Set;

/**
 * 基础的字段过滤器，根据白、黑名单，按照类型匹配过滤器
 */
public class BaseFieldFilter implements IFieldFilter {
  /**
   * Shared empty arrays that stand in for null name arrays.
   */
  static final String[] EMPTY_STRING_ARRAY = new String[0];
  static final Class<?>[] EMPTY_CLASS_ARRAY = new Class<?>[0];

  /**
   * 过滤器控制的Bean类
   */
  private final Class<?> beanClass;

  /**
   * 是否为白名单模式，否则为黑名单模式
   */
  private final boolean whiteList;

  /**
   * 黑名单
   */
  private final Set<String> excludeNames;

  /**
   * 白名单
   */
  private final Set<String> includeNames;
  /**
   * 是否自动将snakecase字段名转换为驼峰命名
   */
  protected final boolean autoCase;

  /**
   * IFilter激活条件
   */
  protected final ActivationConditions activeOn;

  /**
   * 根据字段白、黑名单，按照类型构造IFilter实例。
   *
   * @param beanClass
   *          控制的Bean类型
   * @param autoCase
   *          是否自动将snakecase字段名转换为驼峰命名
   * @param whiteList
   *          是否为白名单
   * @param names
   *          字段名数组
   * @param activeOnClasses
   *          激活条件类列表（可空）
   * @param activeOnClassNames
   *          激活条件类名（可空）
   * @param and
   *          激活条件是否全部为“与”。true激活条件同为与条件，false激活条件同为“或”条件。
   * @see Activation
   *
   */
  public BaseFieldFilter(Class<?> beanClass, boolean autoCase, boolean whiteList, String[] names,
      Class<?>[] activeOnClasses, String[] activeOnClassNames, boolean and) {
    // The single names array goes to the list for the chosen mode and the other list stays empty;
    // for example whiteList true with {"id"} gives includeNames {"id"} and an empty excludeNames.
    this(beanClass, autoCase, whiteList, whiteList ? EMPTY_STRING_ARRAY : names,
        whiteList ? names : EMPTY_STRING_ARRAY, activeOnClasses, activeOnClassNames, and);
  }

  /**
   * 构造实例。接收字段黑名单、白名单、类型等信息。
   *
   * @param beanClass
   *          控制的Bean类型
   * @param autoCase
   *          是否自动将snakecase字段名转换为驼峰命名
   * @param whiteList
   *          是否为白名单
   * @param excludeNames
   *          黑名单（可空）
   * @param includeNames
   *          白名单（可空）
   * @param activeOnClasses
   *          激活条件类列表（可空）
   * @param activeOnClassNames
   *          激活条件类名（可空）
   * @param and
   *          激活条件是否全部为“与”。true激活条件同为与条件，false激活条件同为“或”条件。
   * @see Activation
   *
   */
  protected BaseFieldFilter(Class<?> beanClass, boolean autoCase, boolean whiteList,
      String[] excludeNames, String[] includeNames, Class<?>[] activeOnClasses,
      String[] activeOnClassNames, boolean and) {
    // A null beanClass is rejected with a NullPointerException carrying this message.
    this.beanClass = Preconditions.checkNotNull(beanClass, "beanClass is null");
    this.autoCase = autoCase;
    this.whiteList = whiteList;
    // The copy removes duplicates after normalization, so with autoCase the names "user_name" and
    // "userName" become one entry.
    this.excludeNames = ImmutableSet
        .copyOf(normalize(MoreObjects.firstNonNull(excludeNames, EMPTY_STRING_ARRAY), autoCase));
    this.includeNames = ImmutableSet
        .copyOf(normalize(MoreObjects.firstNonNull(includeNames, EMPTY_STRING_ARRAY), autoCase));
    // Activation classes and names are resolved once here, not on each permit call.
    this.activeOn = new ActivationConditions(activeOnClasses, activeOnClassNames, and);
  }

  public Class<?> getBeanClass() {
    return beanClass;
  }

  public boolean isWhiteList() {
    return whiteList;
  }

  public Set<String> getExcludeNames() {
    return excludeNames;
  }

  public Set<String> getIncludeNames() {
    return includeNames;
  }

  /**
   * The conditions receive this filter and the class being queried, not the configured beanClass.
   */
  public boolean isActive(Class<?> beanClass) {
    return activeOn.isActive(this, beanClass);
  }

  /**
   * Nulls are removed because ImmutableSet.copyOf rejects null elements; the case conversion runs
   * lazily while copyOf iterates.
   */
  private static Iterable<String> normalize(String[] input, boolean autoCase) {
    FluentIterable<String> remain = FluentIterable.from(input).filter(Predicates.notNull());
    return autoCase ? remain.transform(CaseSupport.TO_CAMEL_CASE_IF_SNAKE) : remain;
  }

  @Override
  public boolean permit(Class<?> clazz, String fieldName) {
    // Uses the autoCase fixed at construction.
    return permit(clazz, fieldName, autoCase);
  }

  /**
   * 判断beanClass或fieldName否允许通过.
   *
   * @param clazz
   *          待判定属性类型
   * @param fieldName
   *          待判定属性名
   * @param autoCase
   *          Bean输出时原字段名是否自动进行驼峰与Snakecase命名转换
   *
   * @return 待判定字段是否允许通过
   */
  protected boolean permit(Class<?> clazz, String fieldName, boolean autoCase) {
    // When the conditions fail, every field passes whatever the list mode.
    if (isActive(clazz)) {
      return doPermit(clazz, fieldName, autoCase, whiteList);
    }
    return true;
  }

  /**
   * 判断beanClass或fieldName否允许通过.
   *
   * @param clazz
   *          待判定属性类型
   * @param fieldName
   *          待判定属性名
   * @param autoCase
   *          Bean输出时原字段名是否自动进行驼峰与Snakecase命名转换
   * @param whiteList
   *          是否为白名单
   *
   * @return 待判定字段是否允许通过
   */
  protected boolean doPermit(Class<?> clazz, String fieldName, boolean autoCase,
      boolean whiteList) {
    // Only classes assignable to beanClass are filtered; any other class, or a null class or name,
    // passes unchanged.
    if (clazz == null || fieldName == null || !getBeanClass().isAssignableFrom(clazz)) {
      return true;
    }

    // The whiteList argument is passed on instead of the field, so callers of doPermit can pick
    // the mode per call.
    return permitName(fieldName, autoCase, whiteList, getExcludeNames(), getIncludeNames());
  }

  /**
   * 根据黑、白名单判断字段是否允许通过。
   * <p>
   * 白名单模式时，如果字段在白名单中，则允许通过<br>
   * 黑名单模式时，如果字段不在黑名单中，则允许通过。
   * </p>
   *
   * @param fieldName
   *          待判定字段名
   * @param autoCase
   *          Bean输出时原字段名是否自动进行驼峰与Snakecase命名转换
   *
   * @param whiteList
   *          是否为白名单模式
   * @param excludeNames
   *          黑名单
   * @param includeNames
   *          白名单
   * @return 是否允许通过
   */
  @AoWeakCacheable
  protected boolean permitName(String fieldName, boolean autoCase, boolean whiteList,
      Set<String> excludeNames, Set<String> includeNames) {
    // Only names that CaseSupport sees as snake case are converted, which mirrors normalize; with
    // autoCase off, "user_name" does not match a stored "userName".
    if (autoCase && CaseSupport.isSnakecase(fieldName)) {
      fieldName = CaseSupport.toCamelcase(fieldName);
    }
    // An empty white list rejects every field of beanClass, and an empty black list accepts every
    // field.
    if (whiteList) {
      return includeNames.contains(fieldName);
    } else {
      return !excludeNames.contains(fieldName);
    }
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields that equals compares.
    return Objects.hash(activeOn, autoCase, beanClass, excludeNames, includeNames, whiteList);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    BaseFieldFilter other = (BaseFieldFilter) obj;
    // The name lists are compared as sets, so the order in which names were given does not matter.
    if (!Objects.equals(activeOn, other.activeOn) || autoCase != other.autoCase
        || !Objects.equals(beanClass, other.beanClass)
        || !Objects.equals(excludeNames, other.excludeNames)
        || !Objects.equals(includeNames, other.includeNames) || whiteList != other.whiteList)
      return false;
    return true;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("BaseFieldFilter [beanClass=").append(beanClass).append(", whiteList=")
        .append(whiteList).append(", excludeNames=").append(excludeNames).append(", includeNames=")
        .append(includeNames).append(", autoCase=").append(autoCase).append(", activeOn=")
        .append(activeOn).append("]");
    return builder.toString();
  }

}
