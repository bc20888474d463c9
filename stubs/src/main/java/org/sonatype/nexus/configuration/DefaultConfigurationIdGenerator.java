/*
 * Stand-in for the host: its id generator. Ids are the current time in milliseconds (hexadecimal),
 * raised past the last id handed out, so no two ids of a host are alike.
 */
package org.sonatype.nexus.configuration;

import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class DefaultConfigurationIdGenerator
    implements ConfigurationIdGenerator
{
  private final AtomicLong last = new AtomicLong();

  @Override
  public String generateId() {
    return Long.toHexString(last.accumulateAndGet(System.currentTimeMillis(), (prev, now) -> Math.max(prev + 1, now)));
  }
}
