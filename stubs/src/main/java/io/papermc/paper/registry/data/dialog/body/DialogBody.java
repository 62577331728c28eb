// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public record DialogBody(Component contents, int width) {
    public static DialogBody plainMessage(Component contents, int width) { return new DialogBody(contents, width); }
}
