package com.telralix.nexus.staging.internal;

import java.util.List;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Valid staging repository states.
 *
 */
public enum RepositoryState
{

  /**
   * Constant names double as the stored state strings, because the static matches methods use
   * valueOf. Renaming a constant breaks matching of existing values.
   */
  open,
  group,
  closed,
  promoted,
  released;

  /**
   * Check using name-based string value.
   */
  public boolean matches(final String value) {
    // Unlike the static variants, this returns false for null or unknown strings instead of
    // throwing.
    return name().equals(value);
  }

  /**
   * Check using states
   */
  public boolean matches(final RepositoryState... states) {
    return matches(name(), states);
  }

  /**
   * Check using name-based string value and states.
   */
  public static boolean matches(final String value, final RepositoryState... states) {
    checkNotNull(value);
    checkNotNull(states);

    // valueOf throws IllegalArgumentException for any string that is not an exact constant name,
    // such as "Open". It never returns false for such input.
    RepositoryState have = RepositoryState.valueOf(value);
    // An empty states array yields false.
    for (final RepositoryState want : states) {
      if (have == want) {
        return true;
      }
    }

    return false;
  }

  /**
   * Check using name-based string value and list of states.
   */
  public static boolean matches(final String value, final List<RepositoryState> states) {
    checkNotNull(value);
    checkNotNull(states);

    RepositoryState have = RepositoryState.valueOf(value);
    for (final RepositoryState want : states) {
      if (have == want) {
        return true;
      }
    }

    return false;
  }
}
