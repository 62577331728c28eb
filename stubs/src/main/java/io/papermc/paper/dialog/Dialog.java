// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import java.util.function.Consumer;
import net.kyori.adventure.dialog.DialogLike;

public final class Dialog implements DialogLike {
    private final DialogBase base;
    private final DialogType type;

    private Dialog(DialogBase base, DialogType type) { this.base = base; this.type = type; }

    public static Dialog create(Consumer<Builder> factory) {
        Builder b = new Builder();
        factory.accept(b);
        return new Dialog(b.base, b.type);
    }

    public DialogBase base() { return base; }
    public DialogType type() { return type; }

    public static final class Builder {
        private DialogBase base;
        private DialogType type;

        /**
         * Returns this builder, keeping any base or type already set; Paper's empty() gives a
         * fresh empty builder.
         */
        public Builder empty() { return this; }
        public Builder base(DialogBase base) { this.base = base; return this; }
        public Builder type(DialogType type) { this.type = type; return this; }
    }
}
