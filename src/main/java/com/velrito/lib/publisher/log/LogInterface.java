/*
 * Callback that receives a level, a tag and a message for each log line.
 */
package com.velrito.lib.publisher.log;

public interface LogInterface {
    void logPrint(int level, String tag, String msg);
}
