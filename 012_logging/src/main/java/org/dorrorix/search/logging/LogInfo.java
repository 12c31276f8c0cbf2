package org.dorrorix.search.logging;

/**
 * Base type for queued entries; fillInInsertCmd checks for the concrete subclass.
 */
public abstract class LogInfo {

}
