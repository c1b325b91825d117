/*
 * The campaign client: connects to the campaign server, reads the lines it sends (CONFIG|key|value
 * into the server configs, PLAYER and the player's UNIT, QUEUE and CAPTIVE lines into the player),
 * shows the Barracks in a window and refreshes it as data arrives, and sends chat commands to the
 * server, one a line. Lines are applied on the event dispatch thread, where the Barracks reads
 * them.
 */
package client;

import client.campaign.CPlayer;
import client.gui.CBarracksPanel;
import common.util.BuildInfo;
import common.util.MWLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The client's connection to the campaign server, what the server has sent, and its window.
 */
public final class MWClient {
    private final Properties serverConfigs = new Properties();
    private final PrintWriter out;
    /** Null until the server sends the player. */
    private CPlayer player;
    private CBarracksPanel barracks;

    /** Connects to the server, opens the window, and starts reading what the server sends. */
    public MWClient(String host, int port) throws IOException {
        Socket socket = new Socket(host, port);
        out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(),
                StandardCharsets.UTF_8), true);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                StandardCharsets.UTF_8));
        // Queued before any line, so the Barracks exists when the first line is applied.
        SwingUtilities.invokeLater(this::showWindow);
        Thread reader = new Thread(() -> {
            try {
                // What has arrived together is applied together, with one refresh after it.
                List<String> batch = new ArrayList<>();
                for (String line; (line = in.readLine()) != null; ) {
                    batch.add(line);
                    if (!in.ready()) {
                        List<String> lines = batch;
                        batch = new ArrayList<>();
                        SwingUtilities.invokeLater(() -> received(lines));
                    }
                }
                MWLogger.infoLog("The server closed the connection.");
            } catch (IOException ex) {
                MWLogger.errLog(ex);
            }
        }, "server reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts the client: java client.MWClient host port. */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: MWClient <host> <port>");
            System.exit(2);
        }
        new MWClient(args[0], Integer.parseInt(args[1]));
    }

    private void showWindow() {
        JFrame frame = new JFrame(BuildInfo.productVersion());
        barracks = new CBarracksPanel(this);
        frame.setContentPane(barracks);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.setSize(1000, 480);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * Applies lines from the server, then refreshes the Barracks; a PLAYER line starts the player
     * afresh.
     */
    private void received(List<String> lines) {
        for (String line : lines) {
            String[] f = line.split("\\|", -1);
            try {
                switch (f[0]) {
                    case "CONFIG" -> serverConfigs.setProperty(f[1], f[2]);
                    case "PLAYER" -> player = new CPlayer(f);
                    default -> {
                        if (player != null) {
                            player.read(f);
                        }
                    }
                }
            } catch (RuntimeException ex) {
                MWLogger.errLog("Unreadable line from the server: " + line);
            }
        }
        barracks.refresh();
    }

    /** The player, or null until the server has sent them. */
    public CPlayer getPlayer() {
        return player;
    }

    /** The settings the server has sent. */
    public Properties getserverConfigs() {
        return serverConfigs;
    }

    /** Sends one line to the server. */
    public void sendChat(String text) {
        out.println(text);
    }

    /**
     * The amount with the server's name for money or influence, long or short: MoneyLongName,
     * MoneyShortName, FluLongName or FluShortName.
     */
    public String moneyOrFluMessage(boolean money, boolean shortName, int amount) {
        String key = (money ? "Money" : "Flu") + (shortName ? "ShortName" : "LongName");
        String dflt = money ? (shortName ? "CB" : "C-Bills") : (shortName ? "flu" : "Influence");
        return amount + " " + serverConfigs.getProperty(key, dflt);
    }
}
