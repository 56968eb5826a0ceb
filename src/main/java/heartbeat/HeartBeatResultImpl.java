/*
 * Holds the two values, rejecting null for either one at construction. Equality, hashing and
 * printing all use both values. equals accepts any HeartBeatResult and reads the other side
 * through its getters.
 */
package heartbeat;

import java.util.List;
import java.util.Objects;

final class HeartBeatResultImpl extends HeartBeatResult {
    private final String userAgent;
    private final List<String> usedDates;

    HeartBeatResultImpl(String userAgent, List<String> usedDates) {
        // requireNonNull throws NullPointerException with the given message, so a null argument
        // fails before the field is set.
        Objects.requireNonNull(userAgent, "Null userAgent");
        this.userAgent = userAgent;
        Objects.requireNonNull(usedDates, "Null usedDates");
        // The list is stored as given, so later changes to it show through getUsedDates and affect
        // equals and hashCode.
        this.usedDates = usedDates;
    }

    @Override
    public List<String> getUsedDates() {
        return this.usedDates;
    }

    @Override
    public String getUserAgent() {
        return this.userAgent;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof HeartBeatResult)) {
            return false;
        }
        HeartBeatResult heartBeatResult = (HeartBeatResult) obj;
        if (!this.userAgent.equals(heartBeatResult.getUserAgent()) || !this.usedDates.equals(heartBeatResult.getUsedDates())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the user-agent hash with the constant 1000003 and then XORs in the list hash.
        // Results that are equal by equals therefore share a hash.
        return ((this.userAgent.hashCode() ^ 1000003) * 1000003) ^ this.usedDates.hashCode();
    }

    @Override
    public String toString() {
        return "HeartBeatResult{userAgent=" + this.userAgent + ", usedDates=" + this.usedDates + "}";
    }
}
