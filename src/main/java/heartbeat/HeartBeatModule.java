/*
 * Offers a ComponentProvider that registers a fresh, empty anonymous HeartBeatSource under the
 * HeartBeatSource type each time it is called.
 */
package heartbeat;

import components.ComponentProvider;

public class HeartBeatModule {
    public static ComponentProvider<?> provideHeartBeatSource() {
        return ComponentProvider.of(
            new HeartBeatSource() {},
            HeartBeatSource.class
        );
    }
}
