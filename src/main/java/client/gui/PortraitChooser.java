/*
 * Pilot portraits: a dialog to pick one of the images under data/images/portraits/ that PlayerLogo
 * accepts (or none), the scaled picture for a portrait path, and placing a dialog on the screen
 * next to the component it belongs to.
 */
package client.gui;

import common.campaign.PlayerLogo;
import common.util.MWLogger;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Chooses and shows pilot portraits.
 */
public final class PortraitChooser {
    /** Width of the pictures in the chooser's list. */
    private static final int THUMB_WIDTH = 48;

    private PortraitChooser() {
    }

    /**
     * Asks which portrait the pilot gets: its path under data/images/, "" for none, or null when
     * the player cancels.
     */
    public static String choose(Component parent, String pilotName, String current) {
        DefaultListModel<String> paths = new DefaultListModel<>();
        paths.addElement("");
        try (Stream<Path> files = Files.walk(Path.of(PlayerLogo.imagePath(PlayerLogo.PORTRAITS)))) {
            files.filter(Files::isRegularFile)
                    .map(f -> f.toString().replace(File.separatorChar, '/'))
                    .map(PlayerLogo::fromImagePath)
                    .filter(p -> !p.isEmpty()).sorted().forEach(paths::addElement);
        } catch (IOException ex) {
            MWLogger.errLog("No portraits to choose from: " + ex);
        }
        JList<String> list = new JList<>(paths);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer((jlist, path, index, isSelected, hasFocus) -> {
            JLabel label = new JLabel(path.isEmpty() ? "No portrait"
                    : path.substring(PlayerLogo.PORTRAITS.length()), icon(path, THUMB_WIDTH),
                    JLabel.LEFT);
            label.setOpaque(true);
            label.setBackground(isSelected ? jlist.getSelectionBackground()
                    : jlist.getBackground());
            return label;
        });
        list.setSelectedValue(current == null ? "" : current, true);
        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(320, 360));
        if (JOptionPane.showConfirmDialog(parent, scroll, "Portrait for " + pilotName,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return null;
        }
        return list.getSelectedValue();
    }

    /** The portrait at this path under data/images/, scaled to the width; null for none. */
    public static ImageIcon icon(String path, int width) {
        File file = path == null || path.isEmpty() ? null : new File(PlayerLogo.imagePath(path));
        if (file == null || !file.isFile()) {
            return null;
        }
        ImageIcon image = new ImageIcon(file.getPath());
        if (image.getIconWidth() <= 0) {
            return null;
        }
        return new ImageIcon(image.getImage().getScaledInstance(width,
                image.getIconHeight() * width / image.getIconWidth(), Image.SCALE_SMOOTH));
    }

    /** Centres the window on the component and keeps it inside the screen. */
    public static void placeOnScreen(Window window, Component near) {
        window.setLocationRelativeTo(near);
        Rectangle screen = window.getGraphicsConfiguration().getBounds();
        int right = screen.x + screen.width - window.getWidth();
        int bottom = screen.y + screen.height - window.getHeight();
        window.setLocation(Math.max(screen.x, Math.min(window.getX(), right)),
                Math.max(screen.y, Math.min(window.getY(), bottom)));
    }
}
