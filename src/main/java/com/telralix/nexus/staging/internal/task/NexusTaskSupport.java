package com.telralix.nexus.staging.internal.task;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Support for tasks the host schedules by name, with the parameters of their descriptor's form.
 */
public abstract class NexusTaskSupport
    implements Callable<Object>
{
  protected final Logger logger = LoggerFactory.getLogger(getClass());

  private final Map<String, String> parameters = Maps.newHashMap();

  private String name;

  public void setName(final String name) {
    this.name = name;
  }

  /**
   * The name the task was scheduled under.
   */
  public String getName() {
    return name;
  }

  public void addParameter(final String key, final String value) {
    parameters.put(key, value);
  }

  public String getParameter(final String key) {
    return parameters.get(key);
  }

  public boolean getBooleanParameter(final String key) {
    return Boolean.parseBoolean(getParameter(key));
  }

  @Override
  public Object call() throws Exception {
    logger.info("{}: {}", getName(), getMessage());
    beforeRun();
    execute();
    return null;
  }

  protected void beforeRun() throws Exception {
    // nothing by default
  }

  protected abstract void execute() throws Exception;

  protected abstract String getMessage();
}
