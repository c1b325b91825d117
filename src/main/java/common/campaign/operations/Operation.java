/*
 * One campaign operation, read from its op file: a file named after the op (Raid.txt, Raid
 * (Clan).txt) holding key=value lines in the field names the briefings read. A field the op leaves
 * out falls back to the shipped defaults (defaults.txt beside this class), which hold only the
 * fields whose unset 0 or false would misstate an op. loadAll reads every op file of a folder.
 */
package common.campaign.operations;

import common.util.MWLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A campaign operation: its name and the fields of its op file, with the
 * shipped defaults behind them.
 */
public final class Operation {

	/** The ending of an op file; the rest of the file's name is the op's name. */
	private static final String SUFFIX = ".txt";

	/** The defaults every op falls back to, loaded once. */
	private static final Properties DEFAULTS = new Properties();

	static {
		try (InputStream in = Operation.class.getResourceAsStream("defaults.txt")) {
			DEFAULTS.load(in);
		} catch (IOException e) {
			MWLogger.errLog(e);
		}
	}

	private final String name;
	private final Properties values;

	private Operation(String name, Properties values) {
		this.name = name;
		this.values = values;
	}

	/**
	 * Reads every op file ({@code *.txt}) of a folder, one op a file, in no
	 * particular order.
	 */
	public static List<Operation> loadAll(Path folder) throws IOException {
		List<Operation> ops = new ArrayList<>();
		try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*" + SUFFIX)) {
			for (Path file : files) {
				Properties values = new Properties();
				try (Reader in = Files.newBufferedReader(file)) {
					values.load(in);
				}
				String fileName = file.getFileName().toString();
				ops.add(new Operation(fileName.substring(0, fileName.length() - SUFFIX.length()),
						values));
			}
		}
		return ops;
	}

	/** The op's name, from its file's name. */
	public String getName() {
		return name;
	}

	/**
	 * The op's own value of a field, or the default when {@code useDefault}
	 * and the op sets none; {@code null} when neither is set.
	 */
	public String getValue(String key, boolean useDefault) {
		String v = values.getProperty(key);
		return v == null && useDefault ? DEFAULTS.getProperty(key) : v;
	}

	/** The field as a whole number, else the default; 0 when unset or not a number. */
	public int getIntValue(String key) {
		try {
			return Integer.parseInt(text(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The field as a number, else the default; 0.0 when unset or not a number. */
	public double getDoubleValue(String key) {
		try {
			return Double.parseDouble(text(key));
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}

	/** Whether the field, else the default, is "true" in any case; false when unset. */
	public boolean getBooleanValue(String key) {
		return Boolean.parseBoolean(text(key));
	}

	/** The field or its default, trimmed; "" when neither is set. */
	private String text(String key) {
		String v = getValue(key, true);
		return v == null ? "" : v.trim();
	}
}
