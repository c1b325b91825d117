/*
 * Lists the player's captured, unit-assigned and spare pilots in one sortable table and turns
 * button presses into "/c ..." chat commands for the server. refresh rebuilds the rows list from
 * the player's captives, hangar and personal pilot queues, and the table model reads that list
 * directly. Each selection change calls updateButtons, which enables actions from the selected row
 * and the server configs and updates the portrait preview. The actions read the selected Row
 * through the sorter's model index and send commands that name a pilot by unit id, by queue
 * position or by captive id. The client never edits its own lists: changes show only after a later
 * refresh.
 */
package client.gui;

import client.MWClient;
import client.campaign.CPlayer;
import client.campaign.CUnit;

import common.House;
import common.Unit;
import common.campaign.pilot.Pilot;
import common.campaign.pilot.PilotFlu;
import common.campaign.pilot.PilotRansom;
import common.campaign.pilot.PilotUpgrades;
import common.campaign.pilot.skills.PilotSkill;
import common.util.MWLogger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * The player's pilots: the ones in units, the spare ones and the captured ones,
 * with buttons to buy skills, edit a pilot, hire, fire and pay ransoms.
 */
public class CBarracksPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Model column order; GUN_PIL_COLUMN, SKILLS_COLUMN and FLU_COLUMN below are indexes into this
     * array, and getValueAt, captiveValue and the tooltips all depend on the two staying in step.
     */
    private static final String[] COLUMNS = {"Pilot", "Unit", "Gun/Pil", "Skills", "Renown", "XP"};
    /** Two decimals for the Renown multipliers. */
    private static final DecimalFormat FLU = new DecimalFormat("0.00");
    /**
     * Model column indexes, not view ones, so they stay correct when the user drags columns
     * around; FLU_COLUMN is the "Renown" column.
     */
    private static final int GUN_PIL_COLUMN = 2;
    private static final int SKILLS_COLUMN = 3;
    private static final int FLU_COLUMN = 4;
    /**
     * Source of the player, of the server configs read by cfgBool, cfgInt and config, and the chat
     * channel every command goes through.
     */
    private final MWClient mwclient;
    /**
     * Backing list of the table model: a model row index is an index here. refresh replaces its
     * contents in one step, ordered as captives, then unit pilots, then spare pilots.
     */
    private final List<Row> rows = new ArrayList<>();
    private final RowModel model = new RowModel();
    /**
     * Table with per-cell tooltips and red captive rows; both overrides map view indexes back to
     * rows.
     */
    private final JTable table = new JTable(model) {
        private static final long serialVersionUID = 1L;

        @Override
        public String getToolTipText(MouseEvent e) {
            int viewRow = rowAtPoint(e.getPoint());
            int viewCol = columnAtPoint(e.getPoint());
            // The model indexes: a user can sort the rows and reorder the columns.
            if (viewRow < 0 || viewCol < 0) {
                return super.getToolTipText(e);
            }
            int r = convertRowIndexToModel(viewRow);
            // Bounds check on the model index, so a stale index gives no tooltip instead of an
            // exception.
            if (r < 0 || r >= rows.size()) {
                return null;
            }
            int c = convertColumnIndexToModel(viewCol);
            // A captured pilot's row has one tooltip, whatever the column.
            if (rows.get(r).captive != null) {
                return captiveTooltip(rows.get(r).captive);
            }
            if (c == FLU_COLUMN) {
                // How the Renown multiplier is made up.
                return fluBreakdown(rows.get(r));
            }
            if (c == SKILLS_COLUMN) {
                return skillsTooltip(rows.get(r).pilot);
            }
            if (c == GUN_PIL_COLUMN) {
                // The same tooltip for every pilot: it is built from the faction's base skills,
                // not from this row.
                return tooltipText(ceiling(baseSkills()));
            }
            // Other columns fall back to JTable's default, which is no tooltip unless one was set.
            return super.getToolTipText(e);
        }

        @Override
        public Component prepareRenderer(TableCellRenderer renderer, int viewRow, int viewCol) {
            // Reset to the defaults first: the renderer keeps the colors of the last cell
            // it drew.
            if (renderer instanceof DefaultTableCellRenderer) {
                ((DefaultTableCellRenderer) renderer).setBackground(null);
                ((DefaultTableCellRenderer) renderer).setForeground(null);
            }
            Component cell = super.prepareRenderer(renderer, viewRow, viewCol);
            // The model index: a user can sort the rows.
            int r = convertRowIndexToModel(viewRow);
            // Same bounds check as the tooltip; non-captive rows keep the renderer's usual colors.
            if (r >= 0 && r < rows.size() && rows.get(r).captive != null) {
                // Captured pilots are shown in red.
                cell.setBackground(isRowSelected(viewRow) ? CAPTIVE_SELECTED : CAPTIVE);
                // A fixed black foreground keeps the text readable on both red shades; otherwise a
                // selected cell would get the selection foreground.
                cell.setForeground(Color.BLACK);
            }
            return cell;
        }
    };
    /** Background of a captured pilot's row. */
    private static final Color CAPTIVE = new Color(255, 214, 214);
    /**
     * Darker shade, so a selected captive row is still distinguishable from the others.
     */
    private static final Color CAPTIVE_SELECTED = new Color(236, 150, 150);
    /**
     * The action buttons; their enabled state and tooltips are set only by updateButtons.
     */
    private final JButton buy = new JButton("Buy skill");
    private final JButton info = new JButton("Pilot Info");
    private final JButton hire = new JButton("Hire pilot");
    private final JButton fire = new JButton("Fire");
    private final JButton ransom = new JButton("Ransom");

    /** The portrait shown next to the table. */
    private static final int PREVIEW_WIDTH = 160;
    /**
     * Portrait beside the table, filled by updatePreview; clicking it opens Pilot Info.
     */
    private final JLabel preview = new JLabel();
    /** What is shown there, so an unchanged selection does not reload the image. */
    private String previewShown;

    /**
     * One table row: either a pilot, found by unit or by personal queue position, or a captive.
     * The two constructors keep these cases exclusive.
     */
    private static final class Row {
        final Pilot pilot;
        final CUnit unit;
        /**
         * Type, weight class and position in the personal pilot queue, which the queue forms of
         * the promote, portrait and donate commands send; all -1 for a pilot in a unit.
         */
        final int queueType;
        final int queueWeight;
        final int queueIndex;
        /** Not null: this is a prisoner of war, and the pilot fields above are empty. */
        final PilotRansom.Captive captive;

        /**
         * For a unit pilot, pass the unit and -1 for the queue fields; for a spare pilot, pass a
         * null unit and the queue position.
         */
        Row(Pilot pilot, CUnit unit, int queueType, int queueWeight, int queueIndex) {
            this.pilot = pilot;
            this.unit = unit;
            this.queueType = queueType;
            this.queueWeight = queueWeight;
            this.queueIndex = queueIndex;
            this.captive = null;
        }

        /**
         * A captive row has no Pilot object, so every use of pilot must check captive or pilot
         * first.
         */
        Row(PilotRansom.Captive captive) {
            this.pilot = null;
            this.unit = null;
            this.queueType = -1;
            this.queueWeight = -1;
            this.queueIndex = -1;
            this.captive = captive;
        }

        /** The unit's chassis and model as an Infamy key, or null without a unit. */
        String infamyKey() {
            // Null when there is no unit or the unit has no entity, which makes the Infamy level 0
            // in fluBreakdown and keeps Infamy out of buySkill.
            return unit == null || unit.getEntity() == null ? null
                    : Pilot.infamyKey(unit.getEntity().getChassis(), unit.getEntity().getModel());
        }
    }

    /**
     * Read-only view of rows: AbstractTableModel's cells are not editable by default, and every
     * change goes through refresh and fireTableDataChanged.
     */
    private final class RowModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int c) {
            return COLUMNS[c];
        }

        @Override
        public Object getValueAt(int r, int c) {
            // Dispatches on the row kind first, because a captive row has a null pilot.
            Row row = rows.get(r);
            if (row.captive != null) {
                return captiveValue(row.captive, c);
            }
            Pilot p = row.pilot;
            switch (c) {
                case 0 -> {
                    return p.getName();
                }
                case 1 -> {
                    // A unit pilot shows as "<infamy key> (#<unit id>)"; a spare pilot as "Queue:
                    // " followed by the weight class and type descriptions of its queue.
                    return row.unit != null ? row.infamyKey() + " (#" + row.unit.getId() + ")" :
                            "Queue: " + Unit.getWeightClassDesc(row.queueWeight) + " " +
                                    Unit.getTypeClassDesc(row.queueType);
                }
                case GUN_PIL_COLUMN -> {
                    // Shown as "gunnery/piloting", for example "4/5".
                    return p.getGunnery() + "/" + p.getPiloting();
                }
                case SKILLS_COLUMN -> {
                    return skills(p);
                }
                case FLU_COLUMN -> {
                    // The pilot's Renown multiplier.
                    int[] base = baseSkills();
                    return "×" + FLU.format(PilotFlu.multiplier(p, base[0], base[1],
                            row.infamyKey(), CBarracksPanel.this.config()));
                }
                default -> {
                    // Column 5, XP, and any other index.
                    return p.getExperience();
                }
            }
        }
    }

    public CBarracksPanel(MWClient client) {
        super(new BorderLayout());
        mwclient = client;
        // Single selection, because every button acts on exactly one row.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Sortable; the buttons read the model index.
        table.setAutoCreateRowSorter(true);
        // Every selection change, including the clear caused by fireTableDataChanged, recomputes
        // the buttons and the preview.
        table.getSelectionModel().addListSelectionListener(e -> updateButtons());
        add(new JScrollPane(table), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(buy);
        buttons.add(info);
        buttons.add(hire);
        buttons.add(fire);
        buttons.add(ransom);
        add(buttons, BorderLayout.SOUTH);
        buy.addActionListener(e -> buySkill());
        info.addActionListener(e -> pilotInfo());
        hire.addActionListener(e -> hirePilot());
        fire.addActionListener(e -> firePilot());
        ransom.addActionListener(e -> payRansom());
        // A double click opens Pilot Info.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // info.isEnabled() is true only when the selected row has a pilot, so
                // double-clicking a captive row does nothing.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)
                        && info.isEnabled()) {
                    pilotInfo();
                }
            }
        });
        // Portrait preview of the selected pilot.
        preview.setHorizontalAlignment(SwingConstants.CENTER);
        preview.setVerticalAlignment(SwingConstants.TOP);
        preview.setHorizontalTextPosition(SwingConstants.CENTER);
        preview.setVerticalTextPosition(SwingConstants.BOTTOM);
        // Width is the 160-pixel portrait plus the 8-pixel border on each side, 176 in all; with a
        // height of 0, BorderLayout.EAST sets the height from the container.
        preview.setPreferredSize(new Dimension(PREVIEW_WIDTH + 16, 0));
        preview.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        // Clicking the preview opens Pilot Info too.
        preview.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (info.isEnabled()) {
                    pilotInfo();
                }
            }
        });
        add(preview, BorderLayout.EAST);
        // Reloads whenever the panel becomes visible, for example on switching to its tab, so the
        // list is current when shown; hiding it triggers nothing.
        addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
                refresh();
            }
        });
        // Sets the initial state with no selection: buy, info, fire and ransom start disabled.
        updateButtons();
    }

    /** Rebuild the list while keeping the selection on the same pilot. */
    public void refresh() {
        // The table and rows are Swing state, so the rebuild always runs on the event dispatch
        // thread; calls from other threads are queued.
        if (SwingUtilities.isEventDispatchThread()) {
            // On failure, retry once.
            refresh(true);
        } else {
            SwingUtilities.invokeLater(this::refresh);
        }
    }

    /**
     * Builds the new list in fresh before touching rows, so an exception halfway through leaves
     * the old rows and table as they were.
     */
    private void refresh(boolean retry) {
        // Read before the rebuild, because fireTableDataChanged clears the selection.
        String wasSelected = key(selected());
        try {
            List<Row> fresh = new ArrayList<>();
            CPlayer player = mwclient.getPlayer();
            if (player != null) {
                // Captured pilots first.
                List<PilotRansom.Captive> captives = player.getCaptives();
                if (captives != null) {
                    // Each of the player's lists is copied before the loop, so the loops never
                    // walk the live collections.
                    for (PilotRansom.Captive c : new ArrayList<>(captives)) {
                        fresh.add(new Row(c));
                    }
                }
                // Pilots in units.
                for (CUnit u : new ArrayList<>(player.getHangar())) {
                    // Units with a vacant pilot are left out, so each listed unit has a real
                    // pilot.
                    if (u != null && u.getPilot() != null && !u.hasVacantPilot()) {
                        fresh.add(new Row(u.getPilot(), u, -1, -1, -1));
                    }
                }
                // Spare pilots, by unit type and weight class.
                if (player.getPersonalPilotQueue() != null) {
                    // Only these three type codes and weight classes 0 to 3 are listed. index
                    // counts each pilot's position within its own type-and-weight queue, which is
                    // the position the queue commands send.
                    for (int type : new int[] {0, 3, 5}) {
                        for (int weight = 0; weight <= 3; weight++) {
                            int index = 0;
                            for (Pilot p : new ArrayList<>(player.getPersonalPilotQueue()
                                    .getPilotQueue(type, weight))) {
                                fresh.add(new Row(p, null, type, weight, index++));
                            }
                        }
                    }
                }
            }
            rows.clear();
            rows.addAll(fresh);
            // Also re-sorts the view and clears the selection, which the loop below restores.
            model.fireTableDataChanged();
            // Put the selection back where the pilot is now.
            for (int r = 0; wasSelected != null && r < rows.size(); r++) {
                if (wasSelected.equals(key(rows.get(r)))) {
                    // Through the view: the list can be sorted by column.
                    int view = table.convertRowIndexToView(r);
                    if (view >= 0) {
                        table.getSelectionModel().setSelectionInterval(view, view);
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            // The first failure retries once on a later event-queue turn and returns early: the
            // retry calls updateButtons. A second failure logs, keeps whatever rows were set, and
            // falls through.
            if (retry) {
                SwingUtilities.invokeLater(() -> refresh(false));
                return;
            }
            MWLogger.errLog("Barracks: couldn't list pilots");
            MWLogger.errLog(ex);
        }
        updateButtons();
    }

    /**
     * Null when nothing is selected or the model index is outside rows.
     */
    private Row selected() {
        int view = table.getSelectedRow();
        if (view < 0) {
            return null;
        }
        // The model index: the table can be sorted by column.
        int r = table.convertRowIndexToModel(view);
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    /**
     * Recomputes every button's enabled state and tooltip from the selected row and the server
     * configs, then the preview; config changes show on the next selection change or refresh.
     */
    private void updateButtons() {
        Row row = selected();
        boolean captive = row != null && row.captive != null;
        // Buy needs a non-captive row, which guarantees buySkill a non-null pilot.
        buy.setEnabled(row != null && !captive && cfgBool("PlayersCanBuyPilotUpgrades"));
        buy.setToolTipText(cfgBool("PlayersCanBuyPilotUpgrades")
                ? "Spend the pilot's XP (spare pilots too, except Infamy and Weapon "
                + "Specialist, which need a unit)"
                : "This server doesn't sell pilot upgrades");
        info.setEnabled(row != null && row.pilot != null);
        info.setToolTipText("The pilot's name and portrait (free; double-click a pilot to open it)");
        updatePreview(row);
        // Hire does not depend on the selection, only on personal pilot queues being allowed.
        hire.setEnabled(cfgBool("AllowPersonalPilotQueues"));
        hire.setToolTipText("A new 'Mech pilot for your spare pilots, while you have "
                + (cfgBool("AllowPlayerToBuyPilotsFromHouseWhenPoolIsFull")
                        ? "fewer than " + cfgInt("MaxAllowedPilotsInQueueToBuyFromHouse") + " spare ones"
                        : "no spare one")
                + " of that weight class");
        // Only a spare pilot can be fired.
        boolean spare = row != null && row.pilot != null && row.unit == null && !captive;
        String cannotFire = whyCannotFire(mwclient);
        // Fire needs all three: a spare pilot, personal queues allowed, and no refusal from
        // whyCannotFire.
        fire.setEnabled(spare && cfgBool("AllowPersonalPilotQueues") && cannotFire == null);
        fire.setToolTipText(cannotFire != null ? cannotFire
                : spare ? "Send " + row.pilot.getName() + " to your faction's pilot pool "
                        + "(you're asked first)"
                : row != null && row.unit != null
                        ? "Only spare pilots can be fired: take this one out of their unit "
                        + "first"
                        : "Select a spare pilot to fire them");
        // Enabled only for a red captive row, so payRansom always finds a captive.
        ransom.setEnabled(captive);
        ransom.setToolTipText(captive
                ? "Pay to get " + row.captive.name + " back before their time runs out"
                : "Select a captured pilot (the red rows) to pay their ransom");
    }

    /** A prisoner in the columns the pilot ones mean something to: the rest stay empty. */
    private static Object captiveValue(PilotRansom.Captive c, int column) {
        switch (column) {
            case 0 -> {
                return c.name;
            }
            case 1 -> {
                return "CAPTURED by " + c.captor + ": ransom " + money(c.price) + ", "
                        + c.ticksLeft + (c.ticksLeft == 1 ? " tick" : " ticks") + " left";
            }
            case GUN_PIL_COLUMN -> {
                return c.gunnery + "/" + c.piloting;
            }
            case SKILLS_COLUMN -> {
                return c.skills;
            }
            case FLU_COLUMN -> {
                // A captive has no Renown multiplier, so the column stays blank.
                return "";
            }
            default -> {
                return "";
            }
        }
    }

    /**
     * The free-text fields are escaped because this is HTML; price and ticks are numbers and need
     * no escaping.
     */
    private static String captiveTooltip(PilotRansom.Captive c) {
        return "<html>" + escape(c.name) + " was taken prisoner when their " + escape(c.unit)
                + " went down, and is held by " + escape(c.captor) + ".<br>Pay "
                + money(c.price) + " within " + c.ticksLeft + " ticks to get them back with "
                + "your spare pilots.<br>If nobody pays, they're gone for good, or they may "
                + "join the enemy.</html>";
    }

    private static String money(int amount) {
        // Digit grouping follows the default locale; for example 1234567 becomes "1,234,567
        // C-bills" in an English locale.
        return NumberFormat.getIntegerInstance().format(amount) + " C-bills";
    }

    /** Pays the ransom after the player confirms the terms. */
    private void payRansom() {
        Row row = selected();
        PilotRansom.Captive c = row == null ? null : row.captive;
        if (c == null) {
            return;
        }
        CPlayer player = mwclient.getPlayer();
        // Without a loaded player the money check is skipped and the question is asked anyway; the
        // server decides.
        if (player != null && player.getMoney() < c.price) {
            // Not enough money: say so instead of asking.
            JOptionPane.showMessageDialog(this, "The ransom for " + c.name + " is "
                    + money(c.price) + "; you have " + money(player.getMoney()) + ".\n"
                    + "You have " + c.ticksLeft + " ticks to raise the rest.",
                    "Ransom a pilot", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        String have = player == null ? "" : " You have " + money(player.getMoney()) + ".";
        if (JOptionPane.showConfirmDialog(this, "Pay " + money(c.price) + " to ransom "
                + c.name + " back?" + have, "Ransom a pilot", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
            // Sends "/c ransompilot#<captive id>"; the row stays red until a later refresh brings
            // the updated list.
            mwclient.sendChat("/c ransompilot#" + c.id);
        }
    }

    /**
     * Relies on updateButtons: it is reachable only for a non-captive row, so row.pilot is not
     * null here.
     */
    private void buySkill() {
        Row row = selected();
        if (row == null) {
            return;
        }
        int[] base = baseSkills();
        // A spare pilot has no unit, so its queue's type code stands in for the unit type when
        // options are worked out.
        int unitType = row.unit != null ? row.unit.getType() : row.queueType;
        List<PilotUpgrades.Option> options = PilotUpgrades.options(row.pilot, base[0], base[1],
                row.infamyKey(), unitType, config());
        // Built once and added to the gunnery and piloting tooltips of every option.
        String ceiling = ceiling(base);
        // Options that can't be bought stay in the list, grayed with the reason.
        DefaultListModel<PilotUpgrades.Option> listModel = new DefaultListModel<>();
        for (PilotUpgrades.Option o : options) {
            // Infamy and Weapon Specialist need a unit.
            if (row.unit == null && (o.key.equals("INF") || o.key.equalsIgnoreCase("WS"))) {
                continue;
            }
            listModel.addElement(o);
        }
        JList<PilotUpgrades.Option> list = new JList<>(listModel);
        // A new label per cell; a refused option is drawn disabled but can still be selected, and
        // is handled after OK.
        list.setCellRenderer((jlist, option, index, isSelected, hasFocus) -> {
            JLabel label = new JLabel(option.label + " — " + option.cost + " XP"
                    + (option.refusal != null ? " (" + option.refusal + ")" : ""));
            // Opaque so the selection background below is actually painted.
            label.setOpaque(true);
            label.setEnabled(option.refusal == null);
            // A skill's tooltip adds the Gun/Pil ceiling.
            boolean skill = option.key.equals("gunnery") || option.key.equals("piloting");
            label.setToolTipText(tooltipText(PilotUpgrades.description(option.key)
                    + (skill ? " " + ceiling : "")));
            label.setBackground(isSelected
                    ? jlist.getSelectionBackground()
                    : jlist.getBackground());
            return label;
        });
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JLabel(row.pilot.getName() + " has " + row.pilot.getExperience() + " XP."), BorderLayout.NORTH);
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        // Cancel or closing the dialog sends nothing.
        if (JOptionPane.showConfirmDialog(this, panel, "Buy a skill",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        PilotUpgrades.Option choice = list.getSelectedValue();
        if (choice == null) {
            return;
        }
        // A refused choice is explained and nothing is sent, so the server never sees a known
        // refusal.
        if (choice.refusal != null) {
            JOptionPane.showMessageDialog(this, row.pilot.getName() + " can't buy "
                    + choice.label + ": " + choice.refusal + ".");
            return;
        }
        // A unit's pilot goes by unit id, a spare pilot by queue position.
        if (row.unit != null) {
            // Unit pilot: "/c promotepilot#<unit id>#<option key>".
            mwclient.sendChat("/c promotepilot#" + row.unit.getId() + "#" + choice.key);
        } else {
                // Spare pilot: "/c promotepilot#queue#<type>#<weight>#<position>#<name>#<key>";
                // the name goes with the position, as in the portrait and fire commands.
                mwclient.sendChat("/c promotepilot#queue#" + row.queueType
                        + "#" + row.queueWeight + "#" + row.queueIndex + "#" + row.pilot.getName()
                        + "#" + choice.key);
        }
    }

    /**
     * Shows the selected pilot's card and sends a changed name or portrait.
     * Only a pilot in a unit can be renamed.
     */
    private void pilotInfo() {
        // Captive rows have no pilot, so they return here even if the method is reached some other
        // way.
        Row row = selected();
        if (row == null || row.pilot == null) {
            return;
        }
        Pilot p = row.pilot;
        // The Unit column's text.
        String place = (String) model.getValueAt(rows.indexOf(row), 1);
        CPlayer player = mwclient.getPlayer();
        // Only a unit pilot gets an editable name; the faction is passed on for the service record
        // lines.
        InfoPanel panel = new InfoPanel(p,
                row.unit != null ? "Unit: " + place : "Spare pilot (" + place + ")",
                row.unit != null,
                player == null ? "" : player.getHouse());
        if (!showInfo(panel, "Pilot Info: " + p.getName())) {
            return;
        }
        // The trimmed name is used; an empty or unchanged name sends nothing.
        String newName = panel.name.getText().trim();
        if (row.unit != null && !newName.isEmpty() && !newName.equals(p.getName())) {
            mwclient.sendChat("/c namepilot#" + row.unit.getId() + "#" + newName);
        }
        // Portrait changes are sent for both unit and spare pilots, addressed like buySkill's
        // promote command.
        if (!panel.portrait.equals(p.getPortrait())) {
            // '-' stands for no portrait.
            String portraitToken = panel.portrait.isEmpty() ? "-" : panel.portrait;
            if (row.unit != null) {
                mwclient.sendChat("/c pilotportrait#" + row.unit.getId() + "#" + portraitToken);
            } else {
                mwclient.sendChat("/c pilotportrait#queue#" + row.queueType + "#" + row.queueWeight
                        + "#" + row.queueIndex + "#" + p.getName() + "#" + portraitToken);
            }
        }
    }

    /** Shows the panel, and says whether the player meant it (OK and not Cancel). */
    private boolean showInfo(InfoPanel panel, String title) {
        // The application-modal dialog blocks setVisible until it is disposed, so ok[0] is read
        // only after the player has closed it.
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), title,
                Dialog.ModalityType.APPLICATION_MODAL);
        // One-element array because the lambdas below can only capture effectively final locals.
        boolean[] ok = {false};
        JButton okButton = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        okButton.addActionListener(e -> {
            ok[0] = true;
            dialog.dispose();
        });
        cancel.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.add(okButton);
        buttons.add(cancel);
        JPanel content = new JPanel(new BorderLayout(0, 12));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 10, 12));
        content.add(panel, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.getRootPane().setDefaultButton(okButton);
        // Escape, like the window's close button, disposes without setting ok, so both count as
        // Cancel.
        dialog.getRootPane().registerKeyboardAction(e -> dialog.dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.pack();
        // The packed size becomes the minimum, so the dialog can't be shrunk and clip the card.
        dialog.setMinimumSize(dialog.getSize());
        PortraitChooser.placeOnScreen(dialog, this);
        dialog.setVisible(true);
        return ok[0];
    }

    /**
     * A pilot's card: name and portrait beside the pilot's figures and service
     * record. The name is editable while the pilot is in a unit.
     */
    static final class InfoPanel extends JPanel {
        private static final long serialVersionUID = 1L;
        /**
         * Read by pilotInfo after OK; it is disabled for spare pilots, so only a unit pilot's name
         * can differ.
         */
        final JTextField name;
        /** The chosen portrait. */
        String portrait;

        /**
         * Shows the portrait in the current portrait field, redrawn by showPicture after each
         * choice.
         */
        private final JLabel picture = new JLabel();
        /** How many service record lines fit before the scroll box begins. */
        static final int RECORD_LINES = 8;
        /** Beyond it the 'Awards:' line word-wraps (see 'awardsLabel'). */
        static final int AWARDS_WRAP = 60;

        /**
         * Left column has the picture and the change button, the center has the name field and the
         * figures, and the south has the service record.
         */
        InfoPanel(Pilot p, String place, boolean canRename, String house) {
            super(new BorderLayout(12, 0));
            portrait = p.getPortrait();
            picture.setHorizontalAlignment(SwingConstants.CENTER);
            showPicture();
            JButton change = new JButton("Change portrait...");
            // A null choice, meaning the chooser was cancelled, keeps the current portrait.
            change.addActionListener(e -> {
                String choice = PortraitChooser.choose(change, p.getName(), portrait);
                if (choice != null) {
                    portrait = choice;
                    showPicture();
                }
            });
            JPanel left = new JPanel(new BorderLayout(0, 6));
            left.add(picture, BorderLayout.CENTER);
            left.add(change, BorderLayout.SOUTH);
            name = new JTextField(p.getName(), 24);
            name.setEnabled(canRename);
            name.setToolTipText(canRename
                    ? "Up to 30 characters"
                    : "A spare pilot can be renamed once they're in a unit");
            // As wide as the column gives them.
            name.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                    name.getPreferredSize().height));
            JPanel right = new JPanel();
            right.setLayout(new BoxLayout(right, BoxLayout.Y_AXIS));
            right.add(leftAligned(new JLabel("Name:")));
            right.add(leftAligned(name));
            right.add(Box.createVerticalStrut(10));
            right.add(leftAligned(new JLabel(place)));
            right.add(leftAligned(new JLabel("Gunnery/Piloting: " + p.getGunnery()
                    + "/" + p.getPiloting())));
            right.add(leftAligned(new JLabel("XP: " + p.getExperience()
                    + ", kills: " + p.getKills() + ", battles won: "
                    + p.getAwards().getBattlesWon())));
            String abilities = skills(p);
            // Empty lines are left out, so a pilot without abilities or awards shows no such row.
            if (!abilities.isEmpty()) {
                right.add(leftAligned(new JLabel("Abilities: " + abilities)));
            }
            String awards = p.getAwards().describe();
            if (!awards.isEmpty()) {
                right.add(leftAligned(awardsLabel(awards)));
            }
            add(left, BorderLayout.WEST);
            add(right, BorderLayout.CENTER);
            // The service record below the columns.
            add(serviceRecord(p.getHistory().lines(house)), BorderLayout.SOUTH);
        }

        /** The awards line, wrapped as HTML when it is longer than AWARDS_WRAP. */
        static JLabel awardsLabel(String awards) {
            String text = "Awards: " + awards;
            // Example: text of 60 characters stays a plain label; 61 or more becomes HTML fixed at
            // 300 pixels wide, which wraps.
            if (text.length() <= AWARDS_WRAP) {
                return new JLabel(text);
            }
            // Escape for HTML.
            String html = text.replace("&", "&amp;").replace("<", "&lt;")
                    .replace(">", "&gt;");
            return new JLabel("<html><body style='width: 300px'>" + html + "</body></html>");
        }

        /** The pilot's history, scrolling once it is longer than RECORD_LINES lines. */
        private static JComponent serviceRecord(List<String> lines) {
            // Each history line gets its own left-aligned label in a vertical box.
            JPanel list = new JPanel();
            list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
            for (String line : lines) {
                list.add(leftAligned(new JLabel(line)));
            }
            JScrollPane scroll = new JScrollPane(list,
                    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scroll.setBorder(BorderFactory.createEmptyBorder());
            // Example: 8 lines take their natural height with no scrollbar; 9 lines get a box
            // exactly 8 label heights tall and scroll.
            if (lines.size() > RECORD_LINES) {
                // A fixed height of RECORD_LINES lines.
                int lineHeight = new JLabel("X").getPreferredSize().height;
                // The scrollbar's width is added so it does not cover the ends of the lines, since
                // horizontal scrolling is turned off.
                scroll.setPreferredSize(new Dimension(
                        list.getPreferredSize().width
                                + scroll.getVerticalScrollBar().getPreferredSize().width,
                        lineHeight * RECORD_LINES));
                // One wheel or arrow step moves one line.
                scroll.getVerticalScrollBar().setUnitIncrement(lineHeight);
            }
            JLabel title = new JLabel("Service record");
            title.setFont(title.getFont().deriveFont(Font.BOLD));
            JPanel box = new JPanel(new BorderLayout(0, 4));
            box.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
            box.add(title, BorderLayout.NORTH);
            box.add(scroll, BorderLayout.CENTER);
            return box;
        }

        private void showPicture() {
            // The same width as the table preview.
            ImageIcon icon = PortraitChooser.icon(portrait, PREVIEW_WIDTH);
            picture.setIcon(icon);
            picture.setText(icon == null ? "(no picture)" : null);
        }

        /** A BoxLayout stretches to the row's width, a label should keep its own. */
        private static JComponent leftAligned(JComponent c) {
            // Without this, BoxLayout would line components up by their differing alignment
            // values.
            c.setAlignmentX(Component.LEFT_ALIGNMENT);
            return c;
        }
    }

    /** Shows the selected pilot's portrait next to the table, or blanks it. */
    private void updatePreview(Row row) {
        // Name and portrait together identify what is shown, so renaming or changing the portrait
        // reloads the preview while a plain refresh does not.
        String shown = row == null || row.pilot == null ? null :
                row.pilot.getName() + "\n" + row.pilot.getPortrait();
        // Null-safe comparison: null equals null, otherwise String.equals.
        if (shown == null ? previewShown == null : shown.equals(previewShown)) {
            return;
        }
        previewShown = shown;
        if (shown == null) {
            preview.setIcon(null);
            preview.setText("");
            preview.setToolTipText(null);
        } else {
            preview.setIcon(PortraitChooser.icon(row.pilot.getPortrait(), PREVIEW_WIDTH));
            preview.setText(row.pilot.getName());
            preview.setToolTipText("Click for " + row.pilot.getName()
                    + "'s Pilot Info (name and portrait)");
        }
    }

    /**
     * Identity that survives a rebuild: a captive by id, a unit pilot by unit id, a spare pilot by
     * type, weight and name. The queue position is left out, so a pilot whose position shifted is
     * still found; with two equal names in one queue the first is reselected.
     */
    private static String key(Row row) {
        if (row == null) {
            return null;
        }
        if (row.captive != null) {
            return "captive " + row.captive.id;
        }
        return row.unit != null ? "unit " + row.unit.getId() :
                "queue " + row.queueType + " " + row.queueWeight + " " + row.pilot.getName();
    }

    private void hirePilot() {
        // Only one type entry is offered, and the command below never reads this box; the weight
        // box's index, 0 to 3, is what is sent.
        JComboBox<String> type = new JComboBox<>(new String[] {Unit.getTypeClassDesc(0)});
        String[] weights = new String[4];
        for (int w = 0; w <= 3; w++) {
            weights[w] = Unit.getWeightClassDesc(w);
        }
        JComboBox<String> weight = new JComboBox<>(weights);
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(new JLabel("Hire a pilot for a"));
        panel.add(weight);
        panel.add(type);
        // The price comes from CostToBuyNewPilot, with 0 when the setting is missing or
        // unreadable.
        panel.add(new JLabel("(" + mwclient.moneyOrFluMessage(true, true,
                cfgInt("CostToBuyNewPilot")) + ")"));
        if (JOptionPane.showConfirmDialog(this, panel, "Hire a pilot",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            // One 'Mech pilot of the chosen weight class.
            mwclient.sendChat("/c buypilotsfromhouse#0"
                    + "#" + weight.getSelectedIndex()
                    + "#1");
        }
    }

    private void firePilot() {
        Row row = selected();
        // Guards the same condition as the button: a spare pilot only, never a unit pilot or a
        // captive.
        if (row == null || row.pilot == null || row.unit != null || row.captive != null) {
            return;
        }
        firePilot(this, mwclient, row.pilot, row.queueType, row.queueWeight, row.queueIndex);
    }

    /** Why the player can't fire pilots, or null if they can. */
    static String whyCannotFire(MWClient mwclient) {
        String trainees = mwclient.getserverConfigs().getProperty("NewbieHouseName", "").trim();
        if (mwclient.getPlayer() != null && !trainees.isEmpty()
                && trainees.equalsIgnoreCase(mwclient.getPlayer().getHouse())) {
            return "Trainees can't fire pilots";
        }
        try {
            if (Integer.parseInt(mwclient.getserverConfigs()
                    .getProperty("DonationsAllowed", "1").trim()) > 0) {
                return null;
            }
            // A value of 0 or below refuses.
            return "This server doesn't take pilots back";
        } catch (NumberFormatException ignored) {
            // An unreadable setting: leave it to the server.
            return null;
        }
    }

    /** Asks first, then sends a spare pilot off to the faction's pilot pool. */
    static void firePilot(Component parent, MWClient mwclient, Pilot p,
                          int type, int weight, int position) {
        // Checked again at confirm time, since settings can change after the button was enabled.
        String cannotFire = whyCannotFire(mwclient);
        if (cannotFire != null) {
            JOptionPane.showMessageDialog(parent, cannotFire + ".", "Fire a pilot",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        String skills = p.getSkillString(true).trim();
        // Only changes the warning text; the command sent is the same either way.
        boolean charged = Boolean.parseBoolean(mwclient.getserverConfigs()
                .getProperty("DonatingCostsBills", "false").trim());
        String message = "Fire " + p.getName() + "?\n\n"
                + Unit.getWeightClassDesc(weight) + " " + Unit.getTypeClassDesc(type)
                + " pilot, " + p.getGunnery() + "/" + p.getPiloting() + ", "
                + p.getExperience() + " XP" + (skills.isEmpty() ? "" : ", " + skills) + ".\n\n"
                + "They leave your service for your faction's pilot pool, which may give "
                + "them to a housemate's new unit.\nYou can't get them back."
                + (charged ? " Your faction charges for the transfer." : "");
        Object[] options = {"Fire " + p.getName(), "Cancel"};
        // Cancel is the default button. YES_OPTION is the index of the first option, so only "Fire
        // <name>" sends; closing the dialog gives CLOSED_OPTION and sends nothing.
        int answer = JOptionPane.showOptionDialog(parent, message, "Fire a pilot",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options,
                options[1]);
        if (answer != JOptionPane.YES_OPTION) {
            return;
        }
        // Sends "/c donatepilot#<type>#<weight>#<position>#<name>"; the pilot stays listed until a
        // refresh.
        mwclient.sendChat("/c donatepilot#" + type + "#" + weight + "#" + position
                + "#" + p.getName());
    }

    /** Tooltip for the Renown column: how the pilot's multiplier is made up. */
    private String fluBreakdown(Row row) {
        // Only called for non-captive rows, because getToolTipText handles captives first.
        Pilot p = row.pilot;
        Function<String, String> cfg = config();
        int[] base = baseSkills();
        // levelsAbove works from both skills against the faction base; the ability levels add to
        // the skill part.
        int levels = PilotFlu.levelsAbove(p.getGunnery(), p.getPiloting(), base[0], base[1]);
        int abilities = PilotFlu.abilityLevels(p);
        double skill = PilotFlu.skillPart(levels + abilities, cfg);
        String key = row.infamyKey();
        // Without a unit the Infamy level counts as 0, which feeds infamyPart and infamyFlu with
        // level 0.
        int infamyLevel = key == null ? 0 : p.getInfamy(key);
        double infamy = PilotFlu.infamyPart(infamyLevel, cfg);
        int infamyFlu = PilotFlu.infamyFlu(infamyLevel, cfg);
        String skillWhy = levels == 0 ? "no levels"
                : levels + (levels == 1 ? " level" : " levels");
        String abilityWhy = abilities == 0 ? ""
                : "; abilities: " + abilities + (abilities == 1 ? " level" : " levels");
        String infamyLine;
        if (key == null) {
            infamyLine = "Infamy: not in a unit";
        } else if (infamyLevel == 0) {
            infamyLine = "Infamy: none in the " + key;
        } else {
            infamyLine = "Infamy ×" + FLU.format(infamy) + " on C-bills, +" + infamyFlu
                    + " flu (level " + infamyLevel + " in the " + key + ")";
        }
        // The total is the product of the two parts: for example skill ×1.10 and infamy ×1.20 give
        // Renown ×1.32.
        return "<html><div style='width:360px'><b>Renown ×" + FLU.format(skill * infamy)
                + "</b>: your C-bills from a battle are multiplied by the average Renown of "
                + "your pilots who come back from it in their units, your faction's flu by "
                + "the average of their skill part, and each one's Infamy adds its flu to a "
                + "battle that pays flu.<br>"
                + "Skill ×" + FLU.format(skill) + " (" + p.getGunnery() + "/" + p.getPiloting()
                + ": " + skillWhy + " better than " + base[0] + "/" + base[1]
                + ", your faction's new pilots" + abilityWhy + ")<br>"
                + infamyLine + "</div></html>";
    }

    /** How far a pilot can improve gunnery and piloting with XP. */
    private String ceiling(int[] base) {
        // The best gunnery, best piloting and best total come from the faction base and the server
        // config, so the text changes when either changes.
        Function<String, String> cfg = config();
        return "Your faction's new pilots are " + base[0] + "/" + base[1]
                + "; with XP a pilot can reach gunnery "
                + PilotUpgrades.bestGunnery(base[0], cfg) + " and piloting "
                + PilotUpgrades.bestPiloting(base[1], cfg) + ", at most "
                + PilotUpgrades.bestTotal(base[0], base[1], cfg)
                + " together. Each level better than " + base[0] + "/" + base[1]
                + " makes the next one dearer.";
    }

    /** The faction's base gunnery and piloting, 4/5 without a faction. */
    private int[] baseSkills() {
        // Falls back to 4/5 with no player or no faction, so the columns and tooltips can still be
        // drawn.
        CPlayer player = mwclient.getPlayer();
        House house = player == null ? null : player.getMyHouse();
        return house == null ? new int[] {4, 5} : new int[] {house.getBaseGunner(), house.getBasePilot()};
    }

    /** The column reads the abilities; the tooltip says what they do. */
    private static String skillsTooltip(Pilot p) {
        // Lists each ability with what it does, then Infamy once with a level per unit; all text
        // is escaped because the result is HTML.
        StringBuilder sb = new StringBuilder();
        for (PilotSkill s : p.getSkills().getPilotSkills()) {
            // Infamy is listed per unit below.
            if (s.getId() == PilotSkill.INFAMY) {
                // Skipped here so Infamy appears once, with its per-unit levels, instead of as a
                // plain ability.
                continue;
            }
            String what = PilotUpgrades.description(s.getId());
            sb.append("<b>").append(escape(s.getName())).append("</b>: ")
                    .append(escape(what == null ? "" : what)).append("<br>");
        }
        if (!p.getInfamyLevels().isEmpty()) {
            sb.append("<b>Infamy</b>: ").append(escape(PilotUpgrades.description(PilotSkill.INFAMY)));
            for (Map.Entry<String, Integer> e : p.getInfamyLevels().entrySet()) {
                sb.append("<br>&nbsp;&nbsp;").append(escape(e.getKey()))
                        .append(": level ").append(e.getValue());
            }
            sb.append("<br>");
        }
        // With no abilities and no Infamy the tooltip is plain text rather than an empty HTML box.
        return sb.length() == 0 ? "No abilities yet."
                : "<html><div style='width:360px'>" + sb + "</div></html>";
    }

    /** Wraps the text to a comfortable width (a null text stays no tooltip). */
    private static String tooltipText(String text) {
        // Escaped first, so a "<" in the text is shown and not read as markup.
        return text == null ? null
                : "<html><div style='width:320px'>" + escape(text) + "</div></html>";
    }

    private static String escape(String s) {
        // "&" is replaced first; otherwise the "&" in "&lt;" from the later replacements would be
        // escaped again into "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The pilot's abilities with their levels, then Infamy per unit. */
    private static String skills(Pilot p) {
        // Comma-separated; a level is shown only above 1, so an ability at level 2 reads "<name>
        // x2" and one at level 1 reads "<name>". Each unit's Infamy follows as "Infamy <key>
        // x<level>".
        StringBuilder sb = new StringBuilder();
        for (PilotSkill s : p.getSkills().getPilotSkills()) {
            // Infamy is listed per unit below.
            if (s.getId() == PilotSkill.INFAMY) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(s.getName());
            if (PilotFlu.abilityLevel(s) > 1) {
                sb.append(" x").append(PilotFlu.abilityLevel(s));
            }
        }
        for (Map.Entry<String, Integer> e : p.getInfamyLevels().entrySet()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append("Infamy ").append(e.getKey()).append(" x").append(e.getValue());
        }
        return sb.toString();
    }

    private Function<String, String> config() {
        // Reads the live configs on every lookup and gives null for a missing key, leaving the
        // default to PilotFlu and PilotUpgrades.
        return k -> mwclient.getserverConfigs().getProperty(k);
    }

    private boolean cfgBool(String key) {
        // Missing means false; Boolean.parseBoolean accepts "true" in any case and treats
        // everything else as false.
        return Boolean.parseBoolean(mwclient.getserverConfigs().getProperty(key, "false").trim());
    }

    private int cfgInt(String key) {
        try {
            // Missing or unreadable values both become 0.
            return Integer.parseInt(mwclient.getserverConfigs().getProperty(key, "0").trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
