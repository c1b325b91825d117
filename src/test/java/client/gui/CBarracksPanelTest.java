/*
 * The Barracks actions from the client's start: a real MWClient connects to a socket the test
 * listens on, is served the sample data, and each action's dialogs are answered from the test;
 * the command that reaches the socket is checked.
 */
package client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.MWClient;
import common.util.BuildInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CBarracksPanelTest {
    /**
     * The option pane's OK text comes from the look and feel, so press(OK) finds the right button.
     * press("OK") is for a button labelled literally "OK".
     */
    private static final String OK = UIManager.getString("OptionPane.okButtonText");
    private ServerSocket server;
    private Socket socket;
    private BufferedReader fromClient;
    private PrintWriter toClient;
    private JFrame frame;
    private JTable table;
    /**
     * Holds the dialogs that dialog() found, newest last. click() searches the newest one, press()
     * takes it off, and dialog() skips every dialog held here so it returns only a new one.
     */
    private final List<Window> answered = new ArrayList<>();

    @BeforeEach
    void connect() throws Exception {
        // Port 0 lets the system pick a free port, which the client is then told to connect to.
        server = new ServerSocket(0);
        new MWClient("localhost", server.getLocalPort());
        socket = server.accept();
        // A ten-second read timeout makes readLine throw instead of hanging when the client sends
        // nothing.
        socket.setSoTimeout(10_000);
        fromClient = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                StandardCharsets.UTF_8));
        // Autoflush acts only on println, so serve() prints and then flushes itself.
        toClient = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        serve(Files.readAllLines(Path.of("examples/barracks-data.txt")).toArray(String[]::new));
        // The main window is the showing frame titled with the product version. Polling waits
        // until the client has built and shown it.
        frame = await(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f.isShowing() && f.getTitle().equals(BuildInfo.productVersion())) {
                    return (JFrame) f;
                }
            }
            return null;
        });
        table = find(frame, JTable.class, t -> true);
        // Eight rows means the whole sample batch has been read and listed; every later check
        // relies on that.
        await(() -> table.getRowCount() == 8 ? table : null);
    }

    @AfterEach
    void close() throws Exception {
        socket.close();
        server.close();
        // Disposed windows stop showing, so the next test's searches, which all require isShowing,
        // find only that test's frame and dialogs.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    @Test
    void listsCaptivesUnitAndSparePilotsWithTooltipsAndKeepsTheSelection() throws Exception {
        // The captives come first (Tomas Okoye, Lena Varga), Kasumi Reyes is the pilot of unit
        // #12, and Jonas Weil, Ada Lind and Pim Okafor are spare pilots.
        assertEquals(List.of("Tomas Okoye", "Lena Varga", "Kasumi Reyes", "Olaf Brandt", "Mira Santos",
                "Jonas Weil", "Ada Lind", "Pim Okafor"), column(0));
        assertEquals("Warden WD-3 (#12)", table.getValueAt(2, 1));
        assertEquals("Queue: Light ProtoMek", table.getValueAt(7, 1));
        // The abilities column lists the skills, then one "Infamy <unit> xN" entry per unit in the
        // pilot's infamy map.
        assertEquals("Weapon Specialist, Dodge Maneuver, Infamy Warden WD-3 x2, Infamy Lancer LN-2 x1",
                table.getValueAt(2, 3));
        assertEquals("×1.44", table.getValueAt(2, 4));
        assertEquals("Tactical Genius x2, Infamy Bastion Heavy Tank x1", table.getValueAt(3, 3));
        // prepareRenderer must run on the event thread. A captive's row is tinted pink and a unit
        // pilot's row is not.
        onEdt(() -> {
            assertEquals(new Color(255, 214, 214), table.prepareRenderer(
                    table.getCellRenderer(0, 0), 0, 0).getBackground());
            assertFalse(new Color(255, 214, 214).equals(table.prepareRenderer(
                    table.getCellRenderer(2, 0), 2, 0).getBackground()));
        });
        assertTrue(tooltip(0, 3).contains("held by Red Talon"));
        // The renown cell's tooltip explains the ×1.44 shown in the cell, citing the infamy level
        // 2 in the Warden WD-3.
        assertTrue(tooltip(2, 4).contains("Renown ×1.44")
                && tooltip(2, 4).contains("+4 flu (level 2 in the Warden WD-3)"));
        assertTrue(tooltip(2, 3).contains("Warden WD-3: level 2"));
        assertEquals("No abilities yet.", tooltip(4, 3));
        assertTrue(tooltip(2, 2).contains("gunnery 2 and piloting 3, at most 6 together"));
        select("Olaf Brandt");
        // The preview is whatever component sits in the EAST slot of the frame's BorderLayout.
        JLabel preview = (JLabel) ((BorderLayout) frame.getContentPane().getLayout())
                .getLayoutComponent(BorderLayout.EAST);
        assertEquals("Olaf Brandt", preview.getText());
        // Olaf Brandt has no portrait to show, so the preview has text only. Kasumi Reyes has one,
        // so an icon appears.
        assertNull(preview.getIcon());
        select("Kasumi Reyes");
        assertNotNull(preview.getIcon());
        // The server sends everything again, with an unreadable line and one more captive.
        List<String> again = new ArrayList<>(Files.readAllLines(Path.of("examples/barracks-data.txt")));
        // The UNIT line with the non-numeric id "x" must be skipped without spoiling the batch.
        // The row count therefore grows by exactly one, for the extra captive.
        again.add("UNIT|x|0|Bad|Line|");
        again.add("CAPTIVE|3|Ike Moss|Red Talon|500|1|4|5||Sprinter SP-1");
        serve(again.toArray(String[]::new));
        await(() -> table.getRowCount() == 9 ? table : null);
        // The check reads the selected row's name, not its index, so it passes only if the rebuilt
        // table selects the same pilot again.
        onEdt(() -> assertEquals("Kasumi Reyes", table.getValueAt(table.getSelectedRow(), 0)));
    }

    @Test
    void buysASkillForAUnitPilotAndASparePilotAndExplainsARefusal() throws Exception {
        select("Kasumi Reyes");
        JList<?> options = openList("Buy skill", "Buy a skill");
        // Index 2 is an ability Kasumi Reyes already holds, so choosing it brings up the
        // explanation dialog instead of a command.
        onEdt(() -> options.setSelectedIndex(2));
        assertEquals("Dodge Maneuver — 250 XP (already has it)", label(options, 2));
        press(OK);
        JDialog refused = dialog();
        assertNotNull(find(refused, JLabel.class,
                l -> "Kasumi Reyes can't buy Dodge Maneuver: already has it.".equals(l.getText())));
        press(OK);
        JList<?> again = openList("Buy skill", "Buy a skill");
        onEdt(() -> again.setSelectedIndex(0));
        press(OK);
        // The first line the socket receives is the gunnery promotion, so the refused purchase
        // sent nothing. 12 is the unit id.
        assertEquals("/c promotepilot#12#gunnery", fromClient.readLine());
        select("Pim Okafor");
        JList<?> spare = openList("Buy skill", "Buy a skill");
        // The spare pilot's list has four entries, the last of them a skill already held.
        assertEquals(4, spare.getModel().getSize());
        assertEquals("Melee Specialist — 250 XP (already has it)", label(spare, 3));
        onEdt(() -> spare.setSelectedIndex(1));
        press(OK);
        // A spare pilot has no unit id, so the command names the queue, its numbers and the
        // pilot's name.
        assertEquals("/c promotepilot#queue#3#0#0#Pim Okafor#piloting", fromClient.readLine());
    }

    @Test
    void renamesAPilotAndChangesPortraits() throws Exception {
        select("Kasumi Reyes");
        click("Pilot Info");
        JDialog info = dialog();
        assertEquals("Pilot Info: Kasumi Reyes", info.getTitle());
        // The info dialog shows the awards as one HTML label and each history line as its own
        // label, with the other house noted.
        assertTrue(find(info, JLabel.class, l -> l.getText() != null
                && l.getText().startsWith("<html>") && l.getText().contains("Kessel Campaign Ribbon"))
                != null);
        assertNotNull(find(info, JLabel.class,
                l -> "Held the bridge at Marrow (under Harbor League)".equals(l.getText())));
        // The name is typed with spaces around it; the command is expected to carry it trimmed.
        onEdt(() -> find(info, JTextField.class, t -> true).setText(" Kasumi Reyes-Ito "));
        click("Change portrait...");
        JList<?> portraits = find(dialog(), JList.class, l -> true);
        onEdt(() -> portraits.setSelectedValue("portraits/Recruits/Green.png", false));
        press(OK);
        // After the portrait dialog closes, the info dialog is confirmed. The rename command is
        // expected before the portrait command.
        press("OK");
        assertEquals("/c namepilot#12#Kasumi Reyes-Ito", fromClient.readLine());
        assertEquals("/c pilotportrait#12#portraits/Recruits/Green.png", fromClient.readLine());
        select("Jonas Weil");
        click("Pilot Info");
        JDialog spare = dialog();
        // A spare pilot's name field is disabled, so only the portrait can change.
        assertFalse(find(spare, JTextField.class, t -> true).isEnabled());
        click("Change portrait...");
        JList<?> none = find(dialog(), JList.class, l -> true);
        // The portrait list opens on the pilot's current portrait. Choosing the first entry sends
        // "-" as the portrait.
        assertEquals("portraits/Recruits/Blue.png", none.getSelectedValue());
        onEdt(() -> none.setSelectedIndex(0));
        press(OK);
        press("OK");
        assertEquals("/c pilotportrait#queue#0#1#0#Jonas Weil#-", fromClient.readLine());
    }

    @Test
    void hiresAPilotOfTheChosenWeight() throws Exception {
        click("Hire pilot");
        JDialog hire = dialog();
        // The hire dialog shows the price "(2500 CB)", and its weight box is the combo with four
        // items.
        assertNotNull(find(hire, JLabel.class, l -> "(2500 CB)".equals(l.getText())));
        JComboBox<?> weight = find(hire, JComboBox.class, c -> c.getItemCount() == 4);
        onEdt(() -> weight.setSelectedItem("Heavy"));
        press(OK);
        assertEquals("/c buypilotsfromhouse#0#2#1", fromClient.readLine());
    }

    @Test
    void firesOnlySparePilotsWhenTheServerTakesThem() throws Exception {
        AbstractButton fire = find(frame, AbstractButton.class, b -> b.getText().equals("Fire"));
        select("Kasumi Reyes");
        // Fire stays disabled for a unit's pilot.
        assertFalse(fire.isEnabled());
        select("Ada Lind");
        // Config lines are read asynchronously, so each check waits for the button's tooltip to
        // change before testing whether it is enabled.
        serve("CONFIG|DonationsAllowed|0");
        awaitTooltip(fire, "This server doesn't take pilots back");
        assertFalse(fire.isEnabled());
        // The newbie house name matches the player's house only when case is ignored, which is
        // enough to mark the player a trainee.
        serve("CONFIG|DonationsAllowed|1", "CONFIG|NewbieHouseName|northwind guard");
        awaitTooltip(fire, "Trainees can't fire pilots");
        assertFalse(fire.isEnabled());
        serve("CONFIG|NewbieHouseName|Cadet Corps");
        awaitTooltip(fire, "Send Ada Lind to your faction's pilot pool (you're asked first)");
        click("Fire");
        // Fire first asks for confirmation; the command is sent only after "Fire Ada Lind" is
        // pressed.
        dialog();
        press("Fire Ada Lind");
        assertEquals("/c donatepilot#0#1#1#Ada Lind", fromClient.readLine());
    }

    @Test
    void ransomsACaptiveOnlyWithEnoughMoney() throws Exception {
        select("Lena Varga");
        click("Ransom");
        JDialog poor = dialog();
        // Lena Varga's ransom of 20,000 exceeds the 12,000 the player holds, so a dialog explains
        // the shortfall.
        assertNotNull(find(poor, JLabel.class, l -> l.getText() != null
                && l.getText().startsWith("The ransom for Lena Varga is 20,000 C-bills; you have 12,000")));
        press(OK);
        select("Tomas Okoye");
        click("Ransom");
        dialog();
        press(OK);
        // The first line to arrive: nothing was sent for the captive the player couldn't pay for.
        assertEquals("/c ransompilot#7", fromClient.readLine());
    }

    /** Sends lines to the client as one batch. */
    private void serve(String... lines) {
        // Lines are joined with newlines, and a final newline completes the last one, so the
        // client reads the whole batch.
        toClient.print(String.join("\n", lines) + "\n");
        toClient.flush();
    }

    private List<Object> column(int c) {
        List<Object> values = new ArrayList<>();
        // Reads every row's value in the column, top to bottom; select() looks a pilot up by name
        // in this list.
        for (int r = 0; r < table.getRowCount(); r++) {
            values.add(table.getValueAt(r, c));
        }
        return values;
    }

    private String tooltip(int row, int column) throws Exception {
        return edt(() -> {
            Rectangle cell = table.getCellRect(row, column, false);
            // A synthetic mouse-move two pixels inside the cell lets the table work out which row
            // and column the tooltip belongs to.
            return table.getToolTipText(new MouseEvent(table, MouseEvent.MOUSE_MOVED, 0, 0,
                    cell.x + 2, cell.y + 2, 0, false));
        });
    }

    private void awaitTooltip(AbstractButton button, String text) throws Exception {
        // The wait ends when the tooltip matches exactly.
        await(() -> text.equals(button.getToolTipText()) ? button : null);
    }

    private void select(String pilot) throws Exception {
        onEdt(() -> {
            // The first row whose name matches is selected.
            int r = column(0).indexOf(pilot);
            table.getSelectionModel().setSelectionInterval(r, r);
        });
    }

    private static String label(JList<?> list, int index) throws Exception {
        return edt(() -> ((JLabel) renderer(list, index)).getText());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Component renderer(JList list, int index) {
        // The renderer is asked for an unselected, unfocused cell, so the label holds the text the
        // list shows for that entry.
        return list.getCellRenderer().getListCellRendererComponent(list,
                list.getModel().getElementAt(index), index, false, false);
    }

    /** Clicks a button of the frame or of the dialog on top; the click may open a modal dialog. */
    private void click(String text) throws Exception {
        // Buttons are searched in the newest unanswered dialog, or in the frame when no dialog is
        // open.
        Container top = answered.isEmpty() ? frame : (Container) answered.get(answered.size() - 1);
        AbstractButton b = find(top, AbstractButton.class, x -> text.equals(x.getText()));
        // invokeLater rather than invokeAndWait is used because a click that opens a modal dialog
        // does not return until that dialog closes. Waiting on it would stall the test thread.
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Opens a dialog with a button and returns the list it holds. */
    private JList<?> openList(String button, String title) throws Exception {
        click(button);
        JDialog d = dialog();
        assertEquals(title, d.getTitle());
        return find(d, JList.class, l -> true);
    }

    /** Presses a button of the newest dialog, which then closes. */
    private void press(String text) throws Exception {
        click(text);
        // The newest dialog is dropped from the list, and the wait lasts until it is no longer
        // showing.
        Window d = answered.remove(answered.size() - 1);
        await(() -> d.isShowing() ? null : d);
    }

    /** Waits for a new dialog to show. */
    private JDialog dialog() throws Exception {
        // Each poll scans all windows for a showing JDialog not already held in answered.
        JDialog d = await(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && !answered.contains(w)) {
                    return (JDialog) w;
                }
            }
            return null;
        });
        // Recording the dialog keeps later dialog() calls from returning it again and makes it the
        // container that click() searches.
        answered.add(d);
        return d;
    }

    private static <T> T await(Callable<T> found) throws Exception {
        // Null means not found yet. There is one try plus up to 200 more, 50 ms apart, so about
        // ten seconds pass before "timed out" fails the test.
        T result = edt(found);
        for (int i = 0; i < 200 && result == null; i++) {
            Thread.sleep(50);
            result = edt(found);
        }
        assertNotNull(result, "timed out");
        return result;
    }

    private static <T> T find(Container root, Class<T> type, Predicate<T> test) {
        // Depth-first over the component tree, returning the first match in child order, or null
        // when there is none.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T inside = find((Container) c, type, test);
                if (inside != null) {
                    return inside;
                }
            }
        }
        return null;
    }

    /**
     * Like Runnable, but it may throw checked exceptions, so assertions and Callables can run
     * inside it.
     */
    private interface Action {
        void run() throws Exception;
    }

    private static <T> T edt(Callable<T> call) throws Exception {
        // The value crosses from the event thread to the caller through the AtomicReference.
        AtomicReference<T> result = new AtomicReference<>();
        onEdt(() -> result.set(call.call()));
        return result.get();
    }

    private static void onEdt(Action action) throws Exception {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // Anything thrown on the event thread is caught there and rethrown on the calling thread,
        // so a failed assertion (an Error) fails the test rather than being lost.
        SwingUtilities.invokeAndWait(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        if (failure.get() instanceof Error) {
            throw (Error) failure.get();
        } else if (failure.get() != null) {
            throw (Exception) failure.get();
        }
    }
}
