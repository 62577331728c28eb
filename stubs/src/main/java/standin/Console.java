// Stand-in host for the Paper server (not the real thing): console start, one host action per line.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** java -jar paper-standin-1.0-host.jar <plugin jar>: the current directory is the server directory. */
public final class Console {
    private Console() {}

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Host host = new Host(new File(""));
        host.setOutput(System.out::println);
        // actions and ticks share this one thread
        ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
        main.submit(() -> host.load(new File(args[0]))).get();
        main.scheduleAtFixedRate(() -> host.tick(1), 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Here stop ends input and shuts the host down, rather than being dispatched as a command
        // as it is on a Paper console.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String l = line.trim();
            if (l.isEmpty()) continue;
            try {
                main.submit(() -> { run(host, l); return null; }).get();
            } catch (ExecutionException e) {
                System.out.println("! " + e.getCause());
            }
        }
        main.submit(host::shutdown).get();
        System.exit(0);
    }

    private static void run(Host h, String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        String rest = w.length > 2 ? w[2] : "";
        String[] r = rest.split("\\s+", 2);
        switch (w[0]) {
            case "join" -> h.join(w[1], rest.equals("bedrock"));
            case "chat" -> h.chat(w[1], rest);
            case "cmd" -> h.command(w[1], rest);
            case "console" -> h.console(line.substring(7).trim());
            case "button" -> h.button(w[1], Integer.parseInt(r[0]), r.length > 1 ? r[1] : "");
            case "click" -> h.click(w[1], Integer.parseInt(r[0]));
            case "custom" -> h.customClick(w[1], r[0], Map.of("signature", r.length > 1 ? r[1] : ""));
            case "portal" -> {
                h.portal(w[1]);
                System.out.println(w[1] + " @ " + h.player(w[1]).getLocation());
            }
            case "give", "pickup", "craft" -> {
                ItemStack it = new ItemStack(Material.valueOf(r[0].toUpperCase(Locale.ROOT)), r.length > 1 ? Integer.parseInt(r[1].trim()) : 1);
                if (w[0].equals("give")) h.give(w[1], it); else if (w[0].equals("pickup")) h.pickup(w[1], it); else h.craft(w[1], it);
                ItemStack[] inv = h.player(w[1]).getInventory().getContents();
                for (int i = 0; i < inv.length; i++) if (inv[i] != null) System.out.println(w[1] + " [slot " + i + "] " + inv[i]);
            }
            case "tick" -> h.tick(Integer.parseInt(w[1]));
            case "quit" -> h.quit(w[1]);
            default -> System.out.println("? join|chat|cmd|console|button|click|custom|portal|give|pickup|craft|tick|quit|stop");
        }
    }
}
