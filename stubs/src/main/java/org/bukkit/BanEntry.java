// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit;

import java.util.Date;

public class BanEntry<T> {
    private final T target;
    private final String reason, source;
    private final Date created = new Date(), expiration;

    public BanEntry(T target, String reason, Date expiration, String source) {
        this.target = target; this.reason = reason; this.expiration = expiration; this.source = source;
    }

    public T getBanTarget() { return target; }
    public String getTarget() { return String.valueOf(target); }
    public String getReason() { return reason; }
    public String getSource() { return source; }
    public Date getCreated() { return created; }
    public Date getExpiration() { return expiration; }
}
