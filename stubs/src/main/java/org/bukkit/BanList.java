// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Names are kept case-insensitively; expired entries count as absent; saved to file (if any) on each change. */
public class BanList {
    public enum Type { NAME, IP }

    private final Map<String, BanEntry<String>> entries = new ConcurrentHashMap<>();
    private final File file;

    public BanList(File file) { this.file = file; }

    public BanEntry<String> addBan(String target, String reason, Instant expires, String source) {
        BanEntry<String> e = new BanEntry<>(target, reason, expires == null ? null : Date.from(expires), source);
        entries.put(target.toLowerCase(Locale.ROOT), e);
        save();
        return e;
    }

    public BanEntry<String> getBanEntry(String target) {
        String k = target.toLowerCase(Locale.ROOT);
        BanEntry<String> e = entries.get(k);
        if (e != null && e.getExpiration() != null && e.getExpiration().before(new Date())) { entries.remove(k); return null; }
        return e;
    }

    public boolean isBanned(String target) { return getBanEntry(target) != null; }

    public void pardon(String target) { entries.remove(target.toLowerCase(Locale.ROOT)); save(); }

    /**
     * Saved objects lack the created time and uuid found in the server's banned-players.json. The
     * expiry is written with Date.toString, not the server's yyyy-MM-dd HH:mm:ss Z format.
     */
    private void save() {
        if (file == null) return;
        JsonArray a = new JsonArray();
        for (BanEntry<String> e : entries.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", e.getTarget());
            o.addProperty("source", e.getSource());
            o.addProperty("expires", e.getExpiration() == null ? "forever" : e.getExpiration().toString());
            o.addProperty("reason", e.getReason());
            a.add(o);
        }
        try { Files.writeString(file.toPath(), a.toString()); } catch (IOException ex) { throw new UncheckedIOException(ex); }
    }

    public Set<BanEntry<String>> getEntries() {
        Set<BanEntry<String>> out = new HashSet<>();
        for (String k : entries.keySet()) { BanEntry<String> e = getBanEntry(k); if (e != null) out.add(e); }
        return out;
    }
}
