// Stand-in for a Paper server (stubs/), not the real one: the host that runs SKHomes here.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * {@code [--folia] [--no-papi] FOLDER [PLUGIN.jar ...]}: copies the jars into FOLDER/plugins,
 * starts the host there and runs the console lines of standard input, 20 ticks a second.
 */
public final class Console {

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        boolean folia = false;
        boolean papi = true;
        File dir = null;
        for (String a : args) {
            if (a.equals("--folia")) {
                folia = true;
            } else if (a.equals("--no-papi")) {
                papi = false;
            } else if (dir == null) {
                dir = new File(a);
                new File(dir, "plugins").mkdirs();
            } else {
                Files.copy(new File(a).toPath(), new File(dir, "plugins/" + new File(a).getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        if (dir == null) {
            System.err.println("usage: [--folia] [--no-papi] FOLDER [PLUGIN.jar ...]");
            System.exit(2);
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l = in.readLine(); l != null; l = in.readLine()) {
                    lines.add(l);
                }
            } catch (IOException ignored) {
                // the end of the input stops the server, as below
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        Host host = Host.start(dir, folia, papi, System.out);
        reader.start();
        long resume = 0;
        while (true) {
            for (String l = null; host.ticks() >= resume && (l = lines.poll()) != null; ) {
                String[] w = l.strip().split(" +");
                if (w[0].equals("stop")) {
                    host.stop();
                    System.exit(0);
                } else if (w[0].equals("wait") && w.length > 1 && w[1].matches("\\d+(\\.\\d+)?")) {
                    resume = host.ticks() + Math.round(Double.parseDouble(w[1]) * 20);
                } else {
                    host.run(l);
                }
            }
            host.tick();
            Thread.sleep(50);
        }
    }
}
