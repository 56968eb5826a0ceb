/*
 * A value pairing a user-agent string with a list of used-date strings. It is built through
 * create, which returns a HeartBeatResultImpl.
 */
package heartbeat;

import java.util.List;

public abstract class HeartBeatResult {
    public static HeartBeatResult create(String userAgent, List<String> usedDates) {
        return new HeartBeatResultImpl(userAgent, usedDates);
    }

    public abstract List<String> getUsedDates();

    public abstract String getUserAgent();
}
