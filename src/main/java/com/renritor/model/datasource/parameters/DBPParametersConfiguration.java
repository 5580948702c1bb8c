package com.renritor.model.datasource.parameters;

/**
 * Configuration parameters of a provider.
 */
public interface DBPParametersConfiguration {
}
