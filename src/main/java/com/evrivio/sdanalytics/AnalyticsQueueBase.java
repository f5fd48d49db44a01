package com.evrivio.sdanalytics;

/**
 * Empty abstract class with no members for subclasses to inherit.
 */
public abstract class AnalyticsQueueBase
{
}
