/*
 * Log severities, lowest first; AppCore.log filters by declaration order.
 */
package com.norbedor.beachhead.core;

public enum LogType
{
    VERBOSE,
    WARN,
    FATAL;
}
