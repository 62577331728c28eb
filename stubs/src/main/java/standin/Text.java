// Stand-in host for the Paper server (not the real thing): component text helpers.
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;

public final class Text {
    private Text() {}

    /** The text of a component and its children, legacy § codes kept. */
    public static String flat(Component c) {
        StringBuilder sb = new StringBuilder();
        append(c, sb);
        return sb.toString();
    }

    /** What the player reads: the flat text without § codes. */
    public static String plain(Component c) { return strip(flat(c)); }

    public static String strip(String s) { return s == null ? null : s.replaceAll("§.", ""); }

    private static void append(Component c, StringBuilder sb) {
        if (c instanceof TextComponent t) sb.append(t.content());
        else if (c instanceof TranslatableComponent t) sb.append(t.key());
        for (Component child : c.children()) append(child, sb);
    }
}
