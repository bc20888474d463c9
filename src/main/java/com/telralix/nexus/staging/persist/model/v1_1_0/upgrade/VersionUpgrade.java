package com.telralix.nexus.staging.persist.model.v1_1_0.upgrade;

/**
 * Marks the upgrade of a model version to 1.1.0.
 */
public interface VersionUpgrade
{
}
