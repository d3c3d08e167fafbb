/*
 * Holds the Well of Goodwill panel state decoded from the text message of interface DATA_ID.
 * current() reparses only when that message changes, and keeps the result in a static instance. A
 * message has six pipe fields: currency, window seconds, next perk, an optional current row,
 * active perks and boosts. Row lists are semicolon-separated, and each row has eight tilde fields.
 * left() counts timers down from when the instance was built.
 */
package com.ralranor.ui.components;

import com.ralranor.ui.RSInterface;

import java.util.ArrayList;
import java.util.List;

/** Parsed Well of Goodwill panel data. */
public final class WellOfGoodwillData {
	public static final int DATA_ID = 125009;
	public static final int COLLECTING = 0, ACTIVE = 1, COOLDOWN = 2;

	public static final class Row {
		public String id = "", name = "", description = "";
		public int state, seconds, fullSeconds;
		public long donated, required;
	}

	/**
	 * Kept as the currency when field 0 fails to parse.
	 */
	public int currency = 10835;
	public int windowSeconds;
	public String nextPerk = "";
	public Row current;
	public final List<Row> activePerks = new ArrayList<>();
	public final List<Row> boosts = new ArrayList<>();
	/**
	 * Set when parse builds the instance, so left() measures elapsed time from that moment.
	 */
	private long receivedAt = System.currentTimeMillis();

	private static String source;
	private static WellOfGoodwillData instance = new WellOfGoodwillData();

	public static WellOfGoodwillData current() {
		RSInterface rs = RSInterface.interfaceCache[DATA_ID];
		// A null message keeps the previous instance, and an equal string skips reparsing.
		if (rs != null && rs.message != null && !rs.message.equals(source)) {
			source = rs.message;
			instance = parse(source);
		}
		return instance;
	}

	public int left(int seconds) {
		// Example: seconds 90, parsed 30.7 s ago, gives elapsed 30 and a result of 60; the result
		// never drops below 0.
		int elapsed = (int) ((System.currentTimeMillis() - receivedAt) / 1000);
		return Math.max(0, seconds - elapsed);
	}

	private static WellOfGoodwillData parse(String message) {
		WellOfGoodwillData d = new WellOfGoodwillData();
		try {
			String[] f = message.split("\\|", -1);
			d.currency = Integer.parseInt(f[0]);
			d.windowSeconds = Integer.parseInt(f[1]);
			d.nextPerk = f[2];
			// An empty field leaves current null, which callers must handle.
			d.current = f[3].isEmpty() ? null : row(f[3]);
			rows(f[4], d.activePerks);
			rows(f[5], d.boosts);
		} catch (RuntimeException e) {
			// The instance is still returned, with fields and rows filled before the failure and
			// defaults for the rest.
			System.err.println(new StringBuilder("Bad Well of Goodwill data: ").append(e).toString());
		}
		return d;
	}

	private static void rows(String data, List<Row> out) {
		if (data.isEmpty())
			return;
		for (String part : data.split(";"))
			out.add(row(part));
	}

	private static Row row(String data) {
		String[] f = data.split("~", -1);
		Row r = new Row();
		r.id = f[0];
		r.name = f[1];
		r.description = f[2];
		r.state = Integer.parseInt(f[3]);
		r.donated = Long.parseLong(f[4]);
		r.required = Long.parseLong(f[5]);
		r.seconds = Integer.parseInt(f[6]);
		r.fullSeconds = Integer.parseInt(f[7]);
		return r;
	}
}
