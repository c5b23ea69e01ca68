/*
 * Decides whether a filter applies to a bean class by running a list of Activation checks joined
 * by AND or by OR. The class-based constructor turns the given classes and class names into
 * Activation instances through asActiveConditions, and the array constructor stores the result.
 * isActive builds one FilterContext from the filter and the bean class and hands it to each check
 * it runs. equals and hashCode compare the condition array element by element, together with the
 * and flag.
 */
package com.gitee.selrelor.beanfilter.core;

import com.gitee.selrelor.aocache.Singleton;
import com.gitee.selrelor.beanfilter.core.context.FilterContext;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * IFilter激活条件集合
 */
public class ActivationConditions {
  private static final Activation[] EMPTY_PREDICATE = new Activation[0];
  private static final Class<?>[] EMPTY_CLASS_ARRAY = new Class<?>[0];
  private static final String[] EMPTY_STRING_ARRAY = new String[0];

  /**
   * 激活条件列表
   */
  private final Activation[] conditions;

  /**
   * 激活条件是否都为“与”条件
   */
  private final boolean and;

  /**
   * 通过IFilter激活条件列表构造实例
   *
   * @param conditions
   *          IFilter激活条件
   * @param and
   *          IFilter激活条件是否都为与条件
   */
  public ActivationConditions(Activation[] conditions, boolean and) {
    // Null or empty input becomes the shared empty array, so isActive never meets a null array and
    // a condition-less instance counts as always active.
    this.conditions = conditions == null || conditions.length == 0 ? EMPTY_PREDICATE : conditions;
    this.and = and;
  }

  /**
   * 构造实例。接收激活条件时可以指定若干激活条件类型、
   * 激活条件类名、激活条件是否全部为“与”等参数。
   *
   * @param activeOnClasses
   *          激活条件类列表（可空）
   * @param activeOnClassNames
   *          激活条件类名（可空）
   *
   * @param activeAnd
   *          激活条件是否全部为“与”。true激活条件同为与条件，false激活条件同为“或”条件。
   * @see Activation
   */
  public ActivationConditions(Class<?>[] activeOnClasses, String[] activeOnClassNames,
      boolean activeAnd) {
    this(asActiveConditions(activeOnClasses, activeOnClassNames), activeAnd);
  }

  /**
   * 根据激活条件和过滤器上下文判断是否激活过滤器。
   *
   * @param filter
   *          IFilter实例
   * @param beanClass
   *          Bean类型
   *
   * @return 返回是否激活过滤器
   */
  public boolean isActive(IFilter filter, Class<?> beanClass) {
    // Without conditions the filter is active in both AND and OR mode, for example when it was
    // built with no classes and no names.
    if (conditions == null || conditions.length <= 0) {
      return true;
    }
    // One context is built per call and shared by all checks of that call.
    FilterContext ctx = new FilterContext(filter, beanClass);
    // AND mode returns false at the first failing check; OR mode below returns true at the first
    // passing check and false when none passes.
    if (and) {
      for (Activation act : conditions) {
        if (!act.active(ctx)) {
          return false;
        }
      }
      return true;
    }
    for (Activation act : conditions) {
      if (act.active(ctx)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A name that Class.forName cannot load yields null instead of an exception, so one bad name
   * does not stop construction; the null is dropped in asActiveConditions.
   */
  private static final Function<String, Class<?>> AS_CLASS = new Function<String, Class<?>>() {
    @Override
    public Class<?> apply(String input) {
      try {
        return Class.forName(input);
      } catch (Exception e) {
      }
      return null;
    }
  };

  /**
   * If Singleton.singletonOf throws, the result is null and asActiveConditions drops it, so the
   * condition is silently left out.
   */
  private static final Function<Class<?>, Activation> AS_ACTIVATION =
      new Function<Class<?>, Activation>() {
        @Override
        public Activation apply(Class<?> input) {
          try {
            return (Activation) Singleton.singletonOf(input);
          } catch (Exception e) {
          }
          return null;
        }
      };

  /**
   * 将激活条件类或激活条件类名归一化为激活条件实例
   *
   * @param activeOnClasses
   *          激活条件类
   * @param activeOnClassNames
   *          激活条件类名
   *
   * @return 激活条件实例列表
   */
  private static Activation[] asActiveConditions(Class<?>[] activeOnClasses,
      String[] activeOnClassNames) {
    // Null arrays are replaced with empty ones so the streams below need no null checks.
    activeOnClasses = MoreObjects.firstNonNull(activeOnClasses, EMPTY_CLASS_ARRAY);
    activeOnClassNames = MoreObjects.firstNonNull(activeOnClassNames, EMPTY_STRING_ARRAY);
    final List<Activation> conditions =
        new ArrayList<>(activeOnClasses.length + activeOnClassNames.length);
    // The LinkedHashSet keeps classes first, then resolved names, in input order, and removes
    // duplicates; for example classes {A} with names {"A", "missing"} give the set {A, null}, so A
    // yields one condition only.
    Set<Class<?>> classes = Sets.newLinkedHashSet(FluentIterable.from(activeOnClasses));
    FluentIterable.from(activeOnClassNames).transform(AS_CLASS).copyInto(classes);
    // Only non-null classes that are subtypes of Activation are instantiated, and failed instances
    // are removed, so the result can be shorter than the two inputs combined.
    FluentIterable.from(classes)
        .filter(Predicates.and(Predicates.notNull(), Predicates.subtypeOf(Activation.class))).transform(AS_ACTIVATION)
        .filter(Predicates.notNull()).copyInto(conditions);
    return conditions.toArray(new Activation[conditions.size()]);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Uses the element-wise array hash so that it agrees with the Arrays.equals check in equals.
    result = prime * result + Arrays.hashCode(conditions);
    result = prime * result + Objects.hash(and);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    ActivationConditions other = (ActivationConditions) obj;
    if (and != other.and || !Arrays.equals(conditions, other.conditions)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("ActivationConditions [conditions=").append(Arrays.toString(conditions))
        .append(", and=").append(and).append("]");
    return builder.toString();
  }

}
