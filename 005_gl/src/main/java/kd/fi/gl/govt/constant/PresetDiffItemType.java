/*
 * Preset difference item types keyed by numeric id, with lookup by the id's decimal string and a
 * fixed four-member subset checked by isCreateChildType.
 */
package kd.fi.gl.govt.constant;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public enum PresetDiffItemType {

  T1(1L),
  T101(101L),
  T10101(10101L),
  T10102(10102L),
  T102(102L),
  T10201(10201L),
  T10202(10202L),
  T10203(10203L),
  T10204(10204L),
  T103(103L),
  T10301(10301L),
  T10302(10302L),
  T104(104L),
  T10401(10401L),
  T10402(10402L),
  T10403(10403L),
  T10404(10404L),
  T2(2L),
  ;

  private final Long id;

  /**
   * Keys are Long.toString of each id, so "101" finds T101; a duplicate id would make toMap throw
   * during class initialization.
   */
  private static final Map<String, PresetDiffItemType> id2Instance = Arrays.stream(values())
      .collect(Collectors.toMap(x -> x.getId().toString(), x -> x));

  /**
   * Holds the ids of T101, T102, T103 and T104 as strings; the set is unmodifiable, so callers of
   * getCreateChildTypes cannot change it.
   */
  private static final Set<String> CREATE_CHILD_TYPES = Collections.unmodifiableSet(Sets.newHashSet(
      T101.getId().toString(),
      T102.getId().toString(),
      T103.getId().toString(),
      T104.getId().toString()
  ));

  PresetDiffItemType(Long id) {
    this.id = id;
  }

  public static Optional<PresetDiffItemType> of(String id) {
    return Optional.ofNullable(id2Instance.get(id));
  }

  public Long getId() {
    return id;
  }

  public static boolean isCreateChildType(String s) {
    return CREATE_CHILD_TYPES.contains(s);
  }

  public static Set<String> getCreateChildTypes() {
    return CREATE_CHILD_TYPES;
  }
}
