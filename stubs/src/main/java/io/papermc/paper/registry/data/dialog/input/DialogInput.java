// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public record DialogInput(String key, int width, Component label, boolean labelVisible, String initial, int maxLength) {
    public static DialogInput text(String key, int width, Component label, boolean labelVisible, String initial,
                                   int maxLength, Object multilineOptions) {
        return new DialogInput(key, width, label, labelVisible, initial, maxLength);
    }
}
