/*
 * Stand-in for the host: a length of time.
 */
package org.sonatype.sisu.goodies.common;

import java.util.concurrent.TimeUnit;

public final class Time
{
  private final long millis;

  private Time(final long millis) {
    this.millis = millis;
  }

  public static Time millis(final long value) {
    return new Time(value);
  }

  public static Time days(final long value) {
    return new Time(TimeUnit.DAYS.toMillis(value));
  }

  public long toMillis() {
    return millis;
  }

  public long asDays() {
    return TimeUnit.MILLISECONDS.toDays(millis);
  }

  @Override
  public String toString() {
    return millis + " ms";
  }
}
