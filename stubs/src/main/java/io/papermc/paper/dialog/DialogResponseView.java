// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package io.papermc.paper.dialog;

import java.util.Map;

/** The values the player typed into a dialog's inputs, by input key. */
public final class DialogResponseView {
    private final Map<String, String> texts;

    public DialogResponseView(Map<String, String> texts) { this.texts = texts; }

    public String getText(String key) { return texts.get(key); }
}
