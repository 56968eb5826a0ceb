/*
 * Contract for a source that hands out heartbeat information as a Task producing a string.
 */
package heartbeat;

import tasks.Task;

public interface HeartBeatInfoSupplier {
    Task<String> getHeartBeatInfo();
}
