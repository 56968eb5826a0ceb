package heartbeat;

import java.util.List;

public abstract class HeartBeatResult {
    /**
     * The only factory here; it builds a HeartBeatResultImpl, which rejects null arguments.
     */
    public static HeartBeatResult create(String str, List<String> list) {
        return new HeartBeatResultImpl(str, list);
    }

    public abstract List<String> getUsedDates();

    public abstract String getUserAgent();
}
