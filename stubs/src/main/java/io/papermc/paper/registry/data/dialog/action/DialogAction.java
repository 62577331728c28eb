// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.dialog.DialogResponseView;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.event.ClickCallback;

/** A button callback; it runs at most options.uses() times (-1: no limit). */
public final class DialogAction {
    private final DialogActionCallback callback;
    private final ClickCallback.Options options;
    private int used;

    private DialogAction(DialogActionCallback callback, ClickCallback.Options options) { this.callback = callback; this.options = options; }

    public static DialogAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new DialogAction(callback, options);
    }

    public void click(DialogResponseView response, Audience audience) {
        synchronized (this) {
            if (options.uses() != ClickCallback.UNLIMITED_USES && used >= options.uses()) return;
            used++;
        }
        callback.accept(response, audience);
    }
}
