/*
 * Stand-in for the campaign server (a game's server is not rebuilt here): it listens on a port,
 * sends the lines of a data file to each client that connects, and prints every line a client
 * sends. It applies nothing: the data stay as the file has them.
 */
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Serves a data file to campaign clients and prints what they send.
 */
public final class CampaignServer {
    private CampaignServer() {
    }

    /** Starts the stand-in: java server.CampaignServer port data-file. */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: CampaignServer <port> <data file>");
            System.exit(2);
        }
        List<String> data = Files.readAllLines(Path.of(args[1]), StandardCharsets.UTF_8);
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("Serving " + args[1] + " on port " + server.getLocalPort());
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client, data)).start();
            }
        }
    }

    private static void serve(Socket client, List<String> data) {
        String who = client.getRemoteSocketAddress().toString();
        System.out.println(who + " connected");
        try (client) {
            PrintWriter out = new PrintWriter(client.getOutputStream(), false,
                    StandardCharsets.UTF_8);
            // All at once, so the client takes the data in as one.
            data.forEach(out::println);
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(),
                    StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                System.out.println(who + ": " + line);
            }
        } catch (IOException ex) {
            System.out.println(who + ": " + ex.getMessage());
        }
        System.out.println(who + " left");
    }
}
