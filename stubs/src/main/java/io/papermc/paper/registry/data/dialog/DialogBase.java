// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import java.util.List;
import net.kyori.adventure.text.Component;

public record DialogBase(Component title, boolean canCloseWithEscape, DialogAfterAction afterAction,
                         List<DialogBody> body, List<DialogInput> inputs) {
    public enum DialogAfterAction { CLOSE, NONE, WAIT_FOR_RESPONSE }

    public static Builder builder(Component title) { return new Builder(title); }

    /**
     * Unlike Paper's builder, this one has no setter for pause or for an external title.
     */
    public static final class Builder {
        private final Component title;
        private boolean canCloseWithEscape = true;
        private DialogAfterAction afterAction = DialogAfterAction.CLOSE;
        private List<DialogBody> body = List.of();
        private List<DialogInput> inputs = List.of();

        private Builder(Component title) { this.title = title; }

        public Builder canCloseWithEscape(boolean b) { canCloseWithEscape = b; return this; }
        public Builder afterAction(DialogAfterAction a) { afterAction = a; return this; }
        public Builder body(List<? extends DialogBody> b) { body = List.copyOf(b); return this; }
        public Builder inputs(List<? extends DialogInput> i) { inputs = List.copyOf(i); return this; }
        public DialogBase build() { return new DialogBase(title, canCloseWithEscape, afterAction, body, inputs); }
    }
}
