/*
 * The briefing example: reads a folder of op files and a server config file (key=value lines),
 * then writes the overview page and one page per op with OpBriefing into an output folder and
 * prints each file's name.
 */
package briefing;

import common.campaign.operations.OpBriefing;
import common.campaign.operations.Operation;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

/**
 * Writes the operation briefings:
 * {@code BriefingExample <ops folder> <server config> <output folder>}.
 */
public final class BriefingExample {

    private BriefingExample() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: BriefingExample <ops folder> <server config> "
                    + "<output folder>");
            return;
        }
        List<Operation> ops = Operation.loadAll(Paths.get(args[0]));
        Properties config = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(args[1]))) {
            config.load(in);
        }
        OpBriefing briefing = new OpBriefing(config::getProperty);
        Path out = Files.createDirectories(Paths.get(args[2]));
        write(out.resolve("index.html"), briefing.overviewHtml(ops));
        ops.sort(OpBriefing.ORDER);
        for (Operation op : ops) {
            write(out.resolve(op.getName() + ".html"), briefing.html(op, ops));
        }
    }

    private static void write(Path file, String html) throws IOException {
        Files.writeString(file, html);
        System.out.println(file);
    }
}
