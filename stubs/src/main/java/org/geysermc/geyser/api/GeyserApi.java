// Stand-in for the Geyser API (written from Taltara's call sites), not the real thing.
package org.geysermc.geyser.api;

import java.util.UUID;
import java.util.function.Predicate;

/** Answers for the players the host let in as Bedrock. */
public final class GeyserApi {
    private static final GeyserApi API = new GeyserApi();
    /** Set by the host. */
    public static volatile Predicate<UUID> bedrock = u -> false;

    private GeyserApi() {}

    public static GeyserApi api() { return API; }

    public boolean isBedrockPlayer(UUID uuid) { return bedrock.test(uuid); }
}
