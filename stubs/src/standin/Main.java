// Stand-in for the game server's start: loads and enables the plug-in, ticks, reads console commands (test host).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Usage: Main [dataFolder]. Runs 20 ticks a second; stdin lines are console commands, "stop" ends. */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        Host host = new Host(new File(args.length > 0 ? args[0] : "run"));
        host.server().getConsoleSender().setEcho(true);
        host.enable();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l.trim());
            } catch (Exception ignored) {
                // stdin gone: the server keeps running until killed
            }
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            for (String l; (l = lines.poll()) != null; ) {
                if (l.isEmpty()) continue;
                // stop never reaches dispatch here, so plug-in listeners never see or cancel it,
                // unlike on a Bukkit server.
                if (l.equals("stop") || l.equals("/stop")) {
                    host.disable();
                    System.exit(0);
                }
                host.console(l);
            }
            host.tick(1);
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
    }
}
