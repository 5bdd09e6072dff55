/*
 * Turns two JSON Lines logs into one standalone HTML page: one log holds a snapshot row per
 * session, the other holds repeated observation rows keyed by the same sessionId. main resolves
 * the paths, reads both row lists, optionally filters them by date and hands them to ReportData,
 * which rewrites numeric codes into readable names in place and indexes the static rows by
 * session. write then emits the header (all styles and page script), eleven tab panels of
 * aggregated tables, an overlay container and the closing tags, in that order. The page script
 * reads globals that the tab writers fill through embedded script blocks, so those blocks must
 * come after the header.
 */
package com.nortetix.layoutlogger.report;

import com.nortetix.layoutlogger.FmStaticContext;
import com.nortetix.layoutlogger.JsonLine;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Generates a self-contained HTML report from LayoutLogger static and dynamic JSON Lines
 * files.
 *
 * Usage:
 *   Zero-arg (defaults):
 *       LayoutLoggerReport [outputFile]            // reads LayoutLogger_static.json and LayoutLogger_dynamic.json in CWD
 *   Explicit paths:
 *       LayoutLoggerReport <staticFile> <dynamicFile> [startDateISO] [outputFile]
 */
public class LayoutLoggerReport {

	/**
	 * Inline SVG for the copy button in the Connectivity heading; it strokes with currentColor, so
	 * the .copy-btn colour and hover rules in header() tint it.
	 */
	private static final String COPY_ICON_SVG =
			"<svg viewBox='0 0 16 16' width='13' height='13' fill='none' stroke='currentColor' "
			+ "stroke-width='1.3'><rect x='5' y='5' width='9' height='9' rx='1.5'/>"
			+ "<path d='M3.5 11H2.5A1.5 1.5 0 0 1 1 9.5v-7A1.5 1.5 0 0 1 2.5 1h7A1.5 1.5 0 0 1 "
			+ "11 2.5v1'/></svg>";

	// -------------------------------------------------------------------------
	// Entry point
	// -------------------------------------------------------------------------

	public static void main(String[] args) throws IOException {
		// With two or more arguments they are the static path, the dynamic path, an optional start
		// date and an optional output path. With fewer, both inputs come from fixed names in the
		// working directory and a lone argument is the output path. An empty third or fourth
		// argument counts as absent, so a caller can pass an empty start date and still name the
		// output file.
		Path staticPath;
		Path dynamicPath;
		String startDateStr = null;
		String outputPathStr = null;

		// Decides which error text is printed when an input file is missing.
		boolean usingDefaults;
		if (args.length >= 2) {
			staticPath = Paths.get(args[0]);
			dynamicPath = Paths.get(args[1]);
			usingDefaults = false;
			if (args.length >= 3 && !args[2].isEmpty()) startDateStr = args[2];
			if (args.length >= 4 && !args[3].isEmpty()) outputPathStr = args[3];
		} else {
			staticPath  = new File("LayoutLogger_static.json").toPath();
			dynamicPath = new File("LayoutLogger_dynamic.json").toPath();
			usingDefaults = true;
			if (args.length == 1 && !args[0].isEmpty()) outputPathStr = args[0];
		}

		// Parse optional start date
		long startMs = 0L;
		// LocalDate.parse accepts only ISO yyyy-MM-dd and throws DateTimeParseException otherwise,
		// which ends main. The cutoff is midnight UTC of that day in epoch milliseconds, the unit
		// the rows' timestamps are compared in.
		if (startDateStr != null) {
			LocalDate date = LocalDate.parse(startDateStr);
			startMs = date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
		}

		// Without an output argument the report goes to LayoutLoggerReport.html in the working
		// directory; Files.newBufferedWriter truncates any existing file of that name.
		Path outputPath = outputPathStr != null
				? Paths.get(outputPathStr)
				: Paths.get("LayoutLoggerReport.html");

		// Read input files (NoSuchFileException lets us give a friendly message)
		List<Map<String, Object>> staticRows;
		List<Map<String, Object>> dynamicRows;
		// readJsonLines throws NoSuchFileException itself for a missing path, so this catch covers
		// both inputs. The static file is read first, so when both are missing only its path
		// appears in the explicit-path message.
		try {
			staticRows  = readJsonLines(staticPath);
			dynamicRows = readJsonLines(dynamicPath);
		} catch (NoSuchFileException e) {
			// In default mode both expected file names are printed, because the user gave no
			// paths; otherwise only the path carried by the exception is shown.
			if (usingDefaults) {
				System.err.printf(
						"Could not find LayoutLogger files. Make sure you have %s and %s in this same directory%n",
						staticPath.getFileName(), dynamicPath.getFileName());
				System.err.println("If the logs are somewhere else, run:");
				System.err.println("  LayoutLoggerReport <staticFile> <dynamicFile>");
			} else {
				System.err.println("File not found: " + e.getFile());
				System.err.println("Usage: LayoutLoggerReport <staticFile> <dynamicFile> [startDateISO] [outputFile]");
			}
			System.exit(1);
			// System.exit does not return, but the compiler cannot know that; this return keeps
			// staticRows and dynamicRows definitely assigned for the code below.
			return;
		}

		// Apply start-date filter if provided
		if (startMs > 0) {
			// startMs is reassigned above and so is not effectively final; this copy lets the
			// lambdas capture it. Filtering runs only for a positive startMs, so a start date at
			// or before the epoch turns it off. Rows lacking the timestamp read as 0 through
			// longVal and are dropped whenever the filter is on.
			final long sMs = startMs;
			staticRows  = staticRows.stream()
					.filter(r -> longVal(r, "writtenAt") >= sMs)
					.collect(Collectors.toList());
			// Static rows are cut by writtenAt and dynamic rows by start, independently, so a
			// session can keep its observations while losing its snapshot row; the Users tab then
			// builds that session from dynamic data alone.
			dynamicRows = dynamicRows.stream()
					.filter(r -> longVal(r, "start") >= sMs)
					.collect(Collectors.toList());
		}

		// Built after filtering, so the name enrichment and the session index cover only rows that
		// will be reported.
		ReportData data = new ReportData(staticRows, dynamicRows);

		// try-with-resources flushes and closes the writer even when write throws partway through.
		try (BufferedWriter w = Files.newBufferedWriter(outputPath, StandardCharsets.UTF_8)) {
			new LayoutLoggerReport().write(w, data);
		}

		System.out.println("Report written to " + outputPath.toAbsolutePath());
	}

	// -------------------------------------------------------------------------
	// Input reading
	// -------------------------------------------------------------------------

	private static List<Map<String, Object>> readJsonLines(Path path) throws IOException {
		// Reads one JSON object per line in file order, which the LinkedHashMap groupings later
		// keep. Blank lines and lines whose trimmed text does not start with '{' are skipped
		// silently; a line that JsonLine.parse rejects is reported on stderr and skipped, so one
		// bad line does not stop the read.
		List<Map<String, Object>> rows = new ArrayList<>();
		// Checked up front so a missing file surfaces as NoSuchFileException, which main turns
		// into a usage message.
		if (!Files.exists(path)) throw new NoSuchFileException(path.toString());
		try (BufferedReader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			String line;
			while ((line = r.readLine()) != null) {
				// Trimmed first so indented objects and lines with trailing whitespace still pass
				// the '{' test.
				line = line.trim();
				if (line.startsWith("{")) {
					try {
						rows.add(JsonLine.parse(line));
					} catch (Exception e) {
						System.err.println("Skipping unparseable line: " + e.getMessage());
					}
				}
			}
		}
		return rows;
	}

	// -------------------------------------------------------------------------
	// Data model
	// -------------------------------------------------------------------------

	static class ReportData {
		/**
		 * Shared input for every tab writer. The row maps are the same objects read from disk, and
		 * the constructor adds or rewrites keys in them, so every tab sees the enriched values.
		 */
		final List<Map<String, Object>> staticRows;   // includes sessionId
		final List<Map<String, Object>> dynamicRows;
		/** Maps sessionId -> static row for fast join. Built in constructor. */
		final Map<String, Map<String, Object>> staticBySession;

		/**
		 * Enrichment has to finish here, before any tab runs: Security reads layoutAccessName and
		 * recordAccessName, and Layouts reads windowModeName and layoutViewStateName through
		 * modeViewCombo.
		 */
		ReportData(List<Map<String, Object>> staticRows, List<Map<String, Object>> dynamicRows) {
			this.staticRows  = staticRows;
			this.dynamicRows = dynamicRows;
			// human-readable names for integer-coded fields in every static row
			for (Map<String, Object> row : staticRows) {
				// Static codes are replaced in place only when the value parses as an int, so a
				// row already holding a text name keeps it.
				mapIfNumeric(row, "device", FmStaticContext::deviceName);
				mapIfNumeric(row, "systemPlatform", FmStaticContext::systemPlatformName);
			}
			// Enrich dynamic rows with human-readable copies of integer-coded fields.
			for (Map<String, Object> row : dynamicRows) {
				// A missing code reads as 0 through longVal, so a row without layoutViewState is
				// labelled Form View and one without windowMode is labelled Browse; codes outside
				// the switch get generic labels such as View 5.
				row.put("layoutViewStateName",
						layoutViewStateName((int) longVal(row, "layoutViewState")));
				row.put("windowModeName",
						windowModeName((int) longVal(row, "windowMode")));
				// Access codes are read as strings; mapAccess passes anything other than 0, 1 or 2
				// through, so a missing field stays an empty string and later shows as (empty).
				row.put("layoutAccessName", mapAccess(str(row, "layoutAccess")));
				row.put("recordAccessName", mapAccess(str(row, "recordAccess")));
				row.put("idleStateName", idleStateName((int) longVal(row, "idleState")));
			}

			// Keyed by sessionId; when two static rows share a sessionId the later one replaces
			// the earlier, and a row without a sessionId is filed under the empty string.
			staticBySession = new LinkedHashMap<>();
			for (Map<String, Object> r : staticRows) {
				staticBySession.put(str(r, "sessionId"), r);
			}
		}
	}

	// -------------------------------------------------------------------------
	// Main builder
	// -------------------------------------------------------------------------

	private void write(Writer w, ReportData data) throws IOException {
		// header() must come first: it opens the body and declares the script globals
		// layoutDetailsData and externalIpList that tab writers later reassign in their own script
		// blocks. Panels are written in this order but shown by id, so the tab bar order comes
		// from TAB_IDS, not from these calls.
		w.write(header());

		writeUsersTab(w, data);
		writeSecurityTab(w, data);
		writeScriptsTab(w, data);
		writeLayoutsTab(w, data);
		writeFilesTab(w, data);
		writeEnvironmentTab(w, data);
		writeCustomMenusTab(w, data);
		writePluginsTab(w, data);
		writeScreensTab(w, data);
		writeRecordsTab(w, data);
		writeConnectivityTab(w, data);

		// The overlay follows all panels; the page script fills its title and content and toggles
		// its active class.
		writeDetailOverlay(w);
		w.write(footer());
	}

	// =========================================================================
	// Users & Sessions
	// =========================================================================

	private void writeUsersTab(Writer w, ReportData data) throws IOException {
		// Builds one SessionRow per sessionId: static rows seed identity fields and a start, then
		// dynamic rows add account data, pull the start earlier, and sum duration, distinct
		// layouts, distinct positive record IDs and positive pings. Times are shown in UTC to
		// match the column header.
		DateTimeFormatter sf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC);

		// seed sessions from static rows
		Map<String, SessionRow> sessions = new LinkedHashMap<>();
		// A later static row with the same sessionId overwrites the earlier SessionRow, so each
		// session appears once.
		for (Map<String, Object> row : data.staticRows) {
			String sid = str(row, "sessionId");
			SessionRow sr = new SessionRow();
			sr.sessionId    = sid;
			sr.sessionStart = longVal(row, "writtenAt");
			sr.device       = str(row, "device");
			sr.userName     = str(row, "userName");
			sr.persistentID = str(row, "persistentID");
			sessions.put(sid, sr);
		}

		// enrich with dynamic data
		for (Map<String, Object> row : data.dynamicRows) {
			String sid = str(row, "sessionId");

			// Sessions seen only in dynamic rows are created on demand, starting at that first
			// observation's start and copying identity fields from staticBySession when a snapshot
			// exists; they are listed in the map after the static-seeded ones.
			SessionRow sr = sessions.computeIfAbsent(sid, k -> {
				SessionRow s = new SessionRow();
				s.sessionId    = sid;
				s.sessionStart = longVal(row, "start");
				// fill static fields if a static row exists
				Map<String, Object> st = data.staticBySession.get(sid);
				if (st != null) {
					s.device   = str(st, "device");
					s.userName = str(st, "userName");
					s.persistentID = str(st, "persistentID");
				}
				return s;
			});

			// accountName and accountType are taken together from the session's first dynamic row
			// with a non-empty accountName, so both columns come from one observation.
			if (sr.accountName.isEmpty()) {
				sr.accountName = str(row, "accountName");
				sr.accountType = str(row, "accountType");
			}
			// Only a positive start can pull the session start earlier, so a missing start (0)
			// does not drag it to the epoch. Example: seeded at writtenAt 5000, observations at
			// 4000 and 6000 leave sessionStart at 4000.
			long start = longVal(row, "start");
			if (start > 0 && start < sr.sessionStart) {
				sr.sessionStart = start;
			}
			// Duration is summed over every observation; layouts and records are sets, so
			// revisiting a layout or record does not raise the Visited counts.
			sr.totalDuration += longVal(row, "duration");
			sr.layouts.add(str(row, "layoutName"));
			long recordId = longVal(row, "recordID");
			if (recordId > 0) sr.records.add(recordId);
			long pt = longVal(row, "pingTime");
			if (pt > 0) sr.pingTimes.add(pt);
		}

		List<SessionRow> sorted = new ArrayList<>(sessions.values());
		// Descending by start, newest session first; sessions with start 0 sink to the bottom and
		// show a blank start cell.
		sorted.sort(Comparator.comparingLong((SessionRow s) -> s.sessionStart).reversed());

		List<String[]> tableRows = new ArrayList<>();
		for (SessionRow s : sorted) {
			String startStr = s.sessionStart > 0
					? sf.format(Instant.ofEpochMilli(s.sessionStart)) + " UTC"
					: "";
			// medianOf gives 0 when there are no pings, and 0 renders as an empty cell rather than
			// 0 ms.
			long medianPing = medianOf(s.pingTimes);
			// Cell order must match the ten headers and ten numeric flags passed to writeTable
			// below; an account never seen in dynamic rows prints as (unknown).
			tableRows.add(new String[]{
					s.accountName.isEmpty() ? "(unknown)" : s.accountName,
					s.userName,
					s.sessionId,
					startStr,
					formatDuration(s.totalDuration),
					String.valueOf(s.layouts.size()),
					String.valueOf(s.records.size()),
					s.device,
					s.persistentID,
					medianPing > 0 ? medianPing + " ms" : ""
			});
		}

		startTab(w, "users", "Users & Sessions");
		tabDesc(w, "Each row is one session \u2014 a single running instance of FileMaker Pro."
				+ " A session begins when FileMaker launches and ends when it quits;"
				+ " it is not the same as logging in to a database."
				+ " One user may have multiple sessions if they run FileMaker"
				+ " on more than one device simultaneously."
				+ " Median Ping Time is calculated from Get(UserCount) round-trips during the session.");
		// Only the two visit counts and the ping column sort numerically in the page; parseFloat
		// reads the leading number, so 42 ms sorts as 42, while duration cells such as 1h 2m sort
		// as text.
		writeTable(w,
				new String[]{"Account", "User Name", "Session ID", "Session Start (UTC)",
						"Active Duration", "Layouts Visited", "Records Visited", "Device",
						"Device ID", "Median Ping Time"},
				new boolean[]{false, false, false, false, false, true, true, false, false, true},
				tableRows);
		endTab(w);
	}

	// =========================================================================
	// Scripts
	// =========================================================================

	private void writeScriptsTab(Writer w, ReportData data) throws IOException {
		// per-file, per-script aggregation
		Map<String, Map<String, List<Long>>> fileScripts = new LinkedHashMap<>();

		// Groups script durations by file name, then script name, in first-seen order. Only rows
		// with both a script name and a scriptDuration value count; a non-numeric duration counts
		// as 0 through longVal. Rows without a file name go under (unknown).
		for (Map<String, Object> row : data.dynamicRows) {
			String script = str(row, "scriptName");
			if (script == null || script.isEmpty()) continue;
			if (row.get("scriptDuration") == null) continue;

			String file = str(row, "fileName");
			if (file.isEmpty()) file = "(unknown)";

			fileScripts.computeIfAbsent(file, k -> new LinkedHashMap<>())
			           .computeIfAbsent(script, k -> new ArrayList<>())
			           .add(longVal(row, "scriptDuration"));
		}

		startTab(w, "scripts", "Scripts");
		tabDesc(w, "Script durations recorded when each script call completes, grouped by file."
				+ " Wait times reflect the actual measured time from script start to script end.");

		// One heading and one table per file; each table row sums up one script of that file.
		for (Map.Entry<String, Map<String, List<Long>>> fe : fileScripts.entrySet()) {
			w.write("<h3 class='file-heading'>" + esc(fe.getKey()) + "</h3>\n");

			List<String[]> rows = new ArrayList<>();
			for (Map.Entry<String, List<Long>> se : fe.getValue().entrySet()) {
				List<Long> durations = se.getValue();
				// Total, integer average and median. Example: 100, 300 and 800 ms give total 1200,
				// average 400, median 300, all rendered by formatDuration, so anything under a
				// second shows as 0s.
				long total  = durations.stream().mapToLong(Long::longValue).sum();
				long avg    = durations.isEmpty() ? 0 : total / durations.size();
				long median = medianOf(durations);
				rows.add(new String[]{
						se.getKey(),
						String.valueOf(durations.size()),
						formatDuration(total),
						formatDuration(avg),
						formatDuration(median)
				});
			}
			// sort by run count descending
			rows.sort(Comparator.comparingLong((String[] r) -> -parseLong(r[1])));

			// Script and file names pass through writeTable, which escapes every cell, so these
			// cells cannot carry markup.
			writeTable(w,
					new String[]{"Script Name", "Run Count", "Total Wait Time",
							"Average Wait Time", "Median Wait Time"},
					new boolean[]{false, true, false, false, false},
					rows);
		}
		endTab(w);
	}

	// =========================================================================
	// Layouts
	// =========================================================================

	private void writeLayoutsTab(Writer w, ReportData data) throws IOException {
		// group dynamic rows by sessionId and order by start
		Map<String, List<Map<String, Object>>> bySession = new LinkedHashMap<>();
		// Works per session so that navigation edges only join observations of the same session in
		// time order. Each row feeds two aggregates keyed by 'file :: layout': LayoutStats for the
		// table and LayoutDetail for the overlay data.
		for (Map<String, Object> row : data.dynamicRows) {
			bySession.computeIfAbsent(str(row, "sessionId"), k -> new ArrayList<>()).add(row);
		}
		for (List<Map<String, Object>> rows : bySession.values()) {
			// Sorting each session by start gives its visit sequence; rows with equal start keep
			// file order because List.sort is stable.
			rows.sort(Comparator.comparingLong(r -> longVal(r, "start")));
		}

		Map<String, LayoutStats>  layoutStats   = new LinkedHashMap<>();
		Map<String, LayoutDetail> layoutDetails = new LinkedHashMap<>();

		for (List<Map<String, Object>> sessionRows : bySession.values()) {
			Map<String, Object> prev = null;
			for (Map<String, Object> row : sessionRows) {
				String fileName   = str(row, "fileName");
				String layoutName = str(row, "layoutName");
				// The composite key is later split at the first ' :: ' to recover file and layout
				// name, and it is also the lookup key in layoutDetailsData, so both sides must
				// build it the same way.
				String key = fileName + " :: " + layoutName;
				long duration   = longVal(row, "duration");
				long foundCount = longVal(row, "foundCount");

				LayoutStats ls = layoutStats.computeIfAbsent(key, k -> new LayoutStats());
				// count is observations, not distinct visits; foundCountTotal and blockedTimeTotal
				// feed the average and total columns, while blockedTimes keeps only positive
				// values so the median ignores rows without blocking.
				ls.count++;
				ls.durations.add(duration);
				ls.foundCountTotal += foundCount;
				long bt = longVal(row, "blockedTime");
				ls.blockedTimeTotal += bt;
				if (bt > 0) ls.blockedTimes.add(bt);
				// Counts each mode and view label, e.g. Browse / List View, for the percentage
				// column built by formatComboPercentages.
				ls.modeViewCombos.merge(modeViewCombo(row), 1L, Long::sum);

				LayoutDetail ld = layoutDetails.computeIfAbsent(key, k -> new LayoutDetail());

				// navigation edge: prev layout → current
				if (prev != null) {
					// An edge from the previous row's layout to this one is counted only when they
					// differ, so repeated observations of one layout are not transitions. Example:
					// A, A, B, A in one session gives A to B once and B to A once.
					String prevKey = str(prev, "fileName") + " :: " + str(prev, "layoutName");
					if (!prevKey.equals(key)) {
						layoutDetails.computeIfAbsent(prevKey, k -> new LayoutDetail())
						             .nextLayouts.merge(key, 1L, Long::sum);
					}
				}

				String activeField = str(row, "activeFieldName");
				if (!activeField.isEmpty()) {
					// fv[0] sums the durations of rows where this field was active and fv[1]
					// counts those rows; the overlay shows them as Total Time and Visits.
					long[] fv = ld.fields.computeIfAbsent(activeField, k -> new long[2]);
					fv[0] += duration;
					fv[1] += 1L;
				}

				long recId = longVal(row, "recordID");
				// Record visits are counted per layout key for positive IDs only; the overlay
				// shows the ten most frequent.
				if (recId > 0) ld.records.merge(recId, 1L, Long::sum);

				// prev starts as null for each session, so a session's first row never produces an
				// edge.
				prev = row;
			}
		}

		// group layout stats by file
		Map<String, Map<String, LayoutStats>> byFile = new LinkedHashMap<>();
		// Regroups the stats by the text before the first ' :: ', giving one heading per file in
		// first-seen order.
		for (Map.Entry<String, LayoutStats> e : layoutStats.entrySet()) {
			String ek = e.getKey();
			int sep = ek.indexOf(" :: ");
			String file = sep >= 0 ? ek.substring(0, sep) : "(unknown)";
			byFile.computeIfAbsent(file, k -> new LinkedHashMap<>()).put(ek, e.getValue());
		}

		// build JS data for detail overlay using full key
		StringBuilder js = new StringBuilder();
		// Builds a script block that replaces the layoutDetailsData global declared in the header.
		// Each entry maps a layout key to nextLayouts as [key, count] pairs by count, fields as
		// [name, totalMs, visits] by total time, and topRecords as [recordId, count] pairs capped
		// at ten. Strings pass through escJs so quotes, backslashes and '</' cannot end the string
		// or the script element.
		js.append("<script>\nlayoutDetailsData = {\n");
		boolean firstLayout = true;
		for (Map.Entry<String, LayoutDetail> e : layoutDetails.entrySet()) {
			if (!firstLayout) js.append(",\n");
			firstLayout = false;
			String layoutKey = e.getKey();
			LayoutDetail ld  = e.getValue();

			// A comma is written before every entry but the first, keeping the object literal
			// valid JavaScript.
			js.append('"').append(escJs(layoutKey)).append("\":{");

			// nextLayouts
			js.append("\"nextLayouts\":[");
			List<Map.Entry<String,Long>> nexts = new ArrayList<>(ld.nextLayouts.entrySet());
			// Negated counts give descending order; ties keep LinkedHashMap insertion order
			// because List.sort is stable.
			nexts.sort(Comparator.comparingLong((Map.Entry<String,Long> x) -> -x.getValue()));
			boolean f = true;
			for (Map.Entry<String,Long> nx : nexts) {
				if (!f) js.append(",");
				f = false;
				js.append("[\"").append(escJs(nx.getKey())).append("\",").append(nx.getValue()).append("]");
			}
			js.append("],");

			// fields
			js.append("\"fields\":[");
			List<Map.Entry<String,long[]>> flds = new ArrayList<>(ld.fields.entrySet());
			flds.sort((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));  // by total duration desc
			f = true;
			for (Map.Entry<String,long[]> fe : flds) {
				if (!f) js.append(",");
				f = false;
				js.append("[\"").append(escJs(fe.getKey())).append("\",")
				  .append(fe.getValue()[0]).append(",").append(fe.getValue()[1]).append("]");
			}
			js.append("],");

			// topRecords (top 10)
			js.append("\"topRecords\":[");
			List<Map.Entry<Long,Long>> recs = new ArrayList<>(ld.records.entrySet());
			recs.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
			f = true;
			int rc = 0;
			for (Map.Entry<Long,Long> re : recs) {
				// rc++ compares before incrementing, so entries 0 through 9 are written and the
				// eleventh ends the loop.
				if (rc++ >= 10) break;
				if (!f) js.append(",");
				f = false;
				js.append("[").append(re.getKey()).append(",").append(re.getValue()).append("]");
			}
			js.append("]}");
		}
		js.append("\n};\n</script>\n");

		// Panel content is the description, the per-file tables, then the overlay data script;
		// that data only has to exist before a user clicks, so its place inside the panel does not
		// matter.
		startTab(w, "layouts", "Layouts");
		tabDesc(w, "Time users spent on each layout, grouped by file."
				+ " Access Count is the number of idle-state observations on that layout."
				+ " Click a layout name to see field usage, navigation patterns, and top records for that layout.");

		for (Map.Entry<String, Map<String, LayoutStats>> fe : byFile.entrySet()) {
			w.write("<h3 class='file-heading'>" + esc(fe.getKey()) + "</h3>\n");
			List<String[]> rows = new ArrayList<>();
			for (Map.Entry<String, LayoutStats> e : fe.getValue().entrySet()) {
				String ek = e.getKey();
				int sep = ek.indexOf(" :: ");
				// The display name is everything after the first ' :: ', so a layout name that
				// itself contains ' :: ' stays whole.
				String layoutName = sep >= 0 ? ek.substring(sep + 4) : ek;
				LayoutStats ls = e.getValue();
				long total    = ls.durations.stream().mapToLong(Long::longValue).sum();
				long median   = medianOf(ls.durations);
				// Integer average found count. Example: found counts 10, 20 and 25 over three
				// observations give 55 / 3 = 18.
				long avgFound = ls.count > 0 ? ls.foundCountTotal / ls.count : 0;
				// The link holds the full key in data-key, HTML-escaped by esc; getAttribute
				// decodes it, so openLayoutDetailFromEl looks up exactly the key used in
				// layoutDetailsData.
				String linked = "<a href='#' class='layout-link' data-key=\"" + esc(ek)
				        + "\" onclick='openLayoutDetailFromEl(this); return false;'>"
				        + esc(layoutName) + "</a>";
				rows.add(new String[]{
						linked,
						String.valueOf(ls.count),
						formatDuration(total),
						formatDuration(median),
						formatDuration(ls.blockedTimeTotal),
						ls.blockedTimes.isEmpty() ? "" : medianOf(ls.blockedTimes) + " ms",
						String.valueOf(avgFound),
						formatComboPercentages(ls.modeViewCombos)
				});
			}
			// Sorted by Access Count descending; parseLong keeps only the digits of the cell.
			rows.sort(Comparator.comparingLong((String[] r) -> -parseLong(r[1])));
			// Column 0 holds the prebuilt anchor and is written raw, its text parts having been
			// escaped when it was built. Header and flag counts must match the eight cells per row
			// and the eight width rules for #tab-layouts in header().
			writeTableRaw(w,
					new String[]{"Layout", "Access Count", "Total Duration", "Median Duration",
							"Total Blocked Time", "Median Blocked Time", "Avg Found Count", "Mode / View"},
					new boolean[]{false, true, false, false, false, false, true, false},
					rows,
					0);
		}

		w.write(js.toString());
		endTab(w);
	}

	// =========================================================================
	// Files
	// =========================================================================

	private record FileHostKey(String fileName, String hostIPAddress, String hostName) {}

	/**
	 * Groups dynamic rows by the exact triple of file name, host IP and host name; FileHostKey is
	 * a record, so equal triples share one map entry. Rows without a file name are dropped. Three
	 * maps share these keys, and the durations map drives the output because every kept row adds
	 * to it.
	 */
	private void writeFilesTab(Writer w, ReportData data) throws IOException {
		// group by (fileName, hostIPAddress, hostName)
		Map<FileHostKey, List<Long>> durations  = new LinkedHashMap<>();
		Map<FileHostKey, List<Long>> userCounts = new LinkedHashMap<>();
		Map<FileHostKey, LinkedHashSet<String>> sessionIds = new LinkedHashMap<>();

		for (Map<String, Object> row : data.dynamicRows) {
			String file = str(row, "fileName");
			if (file.isEmpty()) continue;
			FileHostKey key = new FileHostKey(
					file,
					str(row, "hostIPAddress"),
					str(row, "hostName"));
			// Each kept row adds its duration, even 0; user counts are kept only when positive, so
			// Max and Median User Count read 0 for a key whose rows never reported one.
			durations.computeIfAbsent(key, k -> new ArrayList<>()).add(longVal(row, "duration"));
			long uc = longVal(row, "userCount");
			if (uc > 0) userCounts.computeIfAbsent(key, k -> new ArrayList<>()).add(uc);

			// A set of session ids per key, so Access Count is distinct sessions, not
			// observations.
			sessionIds.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(str(row, "sessionId"));
		}

		List<String[]> rows = new ArrayList<>();
		for (Map.Entry<FileHostKey, List<Long>> e : durations.entrySet()) {
			FileHostKey key = e.getKey();
			long total = e.getValue().stream().mapToLong(Long::longValue).sum();
			LinkedHashSet<String> sids = sessionIds.getOrDefault(key, new LinkedHashSet<>());
			List<Long> ucList = userCounts.getOrDefault(key, Collections.emptyList());
			long maxUc = ucList.stream().mapToLong(Long::longValue).max().orElse(0);
			long medianUc = medianOf(ucList);
			// The file name becomes a link to these sessions: one session opens its detail
			// directly, several open a list.
			String fileLink = sidsLink(key.fileName(), sids);
			rows.add(new String[]{
					fileLink,
					key.hostIPAddress(),
					key.hostName(),
					String.valueOf(sids.size()),
					formatDuration(total),
					String.valueOf(maxUc),
					String.valueOf(medianUc)
			});
		}
		// Sorted by Access Count, column 3, descending; this longVal overload keeps only digits
		// before parsing.
		rows.sort(Comparator.comparingLong((String[] r) -> -longVal(r, 3)));

		startTab(w, "files", "Files");
		tabDesc(w, "One row per unique combination of database file,"
				+ " host IP address, and host name observed across all sessions."
				+ " Access Count is the number of unique sessions that opened this file from this host."
				+ " Click a filename to see the sessions that opened it.");
		writeTableRaw(w,
				new String[]{"File Name", "Host IP Address", "Host Name", "Access Count",
						"Total Duration", "Max User Count", "Median User Count"},
				new boolean[]{false, false, false, true, false, true, true},
				rows, 0);
		endTab(w);
	}

	// =========================================================================
	// Environment
	// =========================================================================

	private void writeEnvironmentTab(Writer w, ReportData data) throws IOException {
		// embed session detail data for JS overlay
		writeSessionDetailsData(w, data.staticRows);

		// The session data script comes before this panel and is read by the links in the Plugins,
		// Files, Connectivity and Environment tabs; it only needs to exist before a click. Every
		// table here uses the plain heading form, since toggle is false.
		startTab(w, "env", "Environment");
		tabDesc(w, "Static characteristics captured once per session at connect time."
				+ " Each section shows how sessions are distributed across FileMaker"
				+ " versions, operating systems, device types, and languages."
				+ " Click any value to see the sessions behind it.");
		// Platform and Device values were already turned into names by ReportData, so they group
		// by name. Counts are distinct sessions per value, and a missing value is grouped as
		// (empty).
		writeEnvDistributionTable(w, "FileMaker Version",    data.staticRows, "applicationVersion", false);
		writeEnvDistributionTable(w, "Architecture",         data.staticRows, "applicationArchitecture", false);
		writeEnvDistributionTable(w, "Platform",             data.staticRows, "systemPlatform", false);
		writeEnvDistributionTable(w, "System Version",       data.staticRows, "systemVersion", false);
		writeEnvDistributionTable(w, "Device",               data.staticRows, "device", false);
		writeEnvDistributionTable(w, "Application Language",  data.staticRows, "applicationLanguage", false);
		endTab(w);
	}

	/** Emits a JS object mapping sessionId → array of [key, displayValue] pairs. */
	private void writeSessionDetailsData(Writer w, List<Map<String, Object>> staticRows) throws IOException {
		// Writes sessionDetailsData as an object from sessionId to [field, value] string pairs in
		// the static row's key order. Only the first static row of each sessionId is written, so
		// the literal never repeats a key. There is no let declaration for this name, so the plain
		// assignment makes it a global that openEnvValueDetail and openSessionDetail read.
		Set<String> seenSess = new LinkedHashSet<>();
		w.write("<script>\nsessionDetailsData = {\n");
		boolean firstEntry = true;
		for (Map<String, Object> row : staticRows) {
			String sid = str(row, "sessionId");
			if (!seenSess.add(sid)) continue;
			if (!firstEntry) w.write(",\n");
			firstEntry = false;
			w.write("\"" + escJs(sid) + "\": [");
			boolean f = true;
			for (Map.Entry<String, Object> e : row.entrySet()) {
				if ("sessionId".equals(e.getKey())) continue;
				if (!f) w.write(",");
				f = false;
				// Every value, lists and numbers included, is stringified with toString; the
				// overlay later formats writtenAt through fmtTs.
				String val = e.getValue() == null ? "" : e.getValue().toString();
				w.write("[\"" + escJs(e.getKey()) + "\",\"" + escJs(val) + "\"]");
			}
			w.write("]");
		}
		w.write("\n};\n</script>\n");
	}

	private void writeEnvDistributionFromList(Writer w, String title,
	        List<Map<String, Object>> staticRows, String field) throws IOException {
		// Like writeEnvDistributionTable but for a field holding a list: each non-blank item
		// counts the session once, so a session with two items counts under both and the
		// percentages are shares of item-session pairs, not of sessions.
		Map<String, LinkedHashSet<String>> counts = new LinkedHashMap<>();
		for (Map<String, Object> row : staticRows) {
			String sid = str(row, "sessionId");
			Object val  = row.get(field);
			if (!(val instanceof List<?> list)) continue;
			for (Object item : list) {
				String v = item == null ? "" : item.toString().trim();
				if (v.isEmpty()) continue;
				counts.computeIfAbsent(v, k -> new LinkedHashSet<>()).add(sid);
			}
		}
		long total = counts.values().stream().mapToLong(LinkedHashSet::size).sum();
		List<String[]> rows = new ArrayList<>();
		for (Map.Entry<String, LinkedHashSet<String>> e : counts.entrySet()) {
			long count = e.getValue().size();
			double pct = total > 0 ? 100.0 * count / total : 0;
			rows.add(new String[]{sidsLink(e.getKey(), e.getValue()), String.valueOf(count),
			        String.format("%.1f%%", pct)});
		}
		rows.sort(Comparator.comparingLong((String[] r) -> -parseLong(r[1])));
		w.write("<details open><summary class='section-title'>" + esc(title) + "</summary>\n");
		writeTableRaw(w, new String[]{"Value", "Count", "%"},
				new boolean[]{false, true, false}, rows, 0);
		w.write("</details>\n");
	}

	private void writeEnvDistributionTable(Writer w, String title,
	        List<Map<String, Object>> rows, String field) throws IOException {
		// The four-argument form defaults to a collapsible details section.
		writeEnvDistributionTable(w, title, rows, field, true);
	}

	private void writeEnvDistributionTable(Writer w, String title,
	        List<Map<String, Object>> rows, String field, boolean toggle) throws IOException {
		// Counts distinct sessionIds per value, so two static rows of one session with the same
		// value add one. The percentage divides by the sum of these counts. Example: X for three
		// sessions and Y for one give 75.0% and 25.0%.
		Map<String, LinkedHashSet<String>> counts = new LinkedHashMap<>();
		for (Map<String, Object> row : rows) {
			String val = str(row, field);
			if (val == null || val.isEmpty()) val = "(empty)";
			counts.computeIfAbsent(val, k -> new LinkedHashSet<>()).add(str(row, "sessionId"));
		}
		long total = counts.values().stream().mapToLong(LinkedHashSet::size).sum();
		List<String[]> tableRows = new ArrayList<>();
		for (Map.Entry<String, LinkedHashSet<String>> e : counts.entrySet()) {
			long count = e.getValue().size();
			double pct = total > 0 ? 100.0 * count / total : 0;
			tableRows.add(new String[]{sidsLink(e.getKey(), e.getValue()), String.valueOf(count),
			        String.format("%.1f%%", pct)});
		}
		tableRows.sort(Comparator.comparingLong((String[] r) -> -parseLong(r[1])));

		// toggle picks a collapsible details block or a plain h3 heading; the closing tag is
		// written only in the first case.
		if (toggle) {
			w.write("<details open><summary class='section-title'>" + esc(title) + "</summary>\n");
		} else {
			w.write("<h3 class='section-title'>" + esc(title) + "</h3>\n");
		}
		writeTableRaw(w, new String[]{"Value", "Count", "%"},
		        new boolean[]{false, true, false}, tableRows, 0);
		if (toggle) w.write("</details>\n");
	}

	/** Returns an HTML string for a session link. */
	private String sidsLink(String displayText, Collection<String> sids) {
		// Builds a JSON array of the session ids with escJs, then HTML-escapes it into data-sids.
		// Example: ids a1 and b2 give data-sids="[&quot;a1&quot;,&quot;b2&quot;]"; the browser
		// decodes the entities and openEnvValueDetail passes the text to JSON.parse, which also
		// accepts the \/ escapes escJs emits. Duplicates are not removed here, so callers pass
		// sets.
		StringBuilder json = new StringBuilder("[");
		boolean first = true;
		for (String s : sids) {
			if (!first) json.append(',');
			json.append('"').append(escJs(s)).append('"');
			first = false;
		}
		json.append(']');
		return "<a href='#' class='session-env-link' data-sids=\"" + esc(json.toString())
				+ "\" onclick='openEnvValueDetail(this);return false;'>"
				+ esc(displayText) + "</a>";
	}

	// =========================================================================
	// Security & Access
	// =========================================================================

	private void writeSecurityTab(Writer w, ReportData data) throws IOException {
		// group dynamic rows by fileName
		Map<String, List<Map<String, Object>>> byFile = new LinkedHashMap<>();
		// Groups all observations by file, using (unknown) when no file name is present, and emits
		// four distributions per file in a two-column grid: account type and privilege set on the
		// left, layout and record access on the right.
		for (Map<String, Object> row : data.dynamicRows) {
			String file = str(row, "fileName");
			if (file.isEmpty()) file = "(unknown)";
			byFile.computeIfAbsent(file, k -> new ArrayList<>()).add(row);
		}

		startTab(w, "security", "Security & Access");
		tabDesc(w, "Access levels and privilege sets observed during sessions, grouped by file."
				+ " Layout Access and Record Access reflect the values returned by"
				+ " Get(LayoutAccess) and Get(RecordAccess) at each observation point"
				+ " and may vary within a session as the user navigates.");

		for (Map.Entry<String, List<Map<String, Object>>> fe : byFile.entrySet()) {
			w.write("<h3 class='file-heading'>" + esc(fe.getKey()) + "</h3>\n");
			w.write("<div class='security-grid'>\n<div>\n");
			// These tables count observations, not sessions, so a long session weighs more than a
			// short one.
			writeInlineDistributionTable(w, "Account Type",  fe.getValue(), "accountType");
			writeInlineDistributionTable(w, "Privilege Sets", fe.getValue(), "accountGroupName");
			w.write("</div>\n<div>\n");
			writeInlineDistributionTable(w, "Layout Access", fe.getValue(), "layoutAccessName");
			writeInlineDistributionTable(w, "Record Access", fe.getValue(), "recordAccessName");
			w.write("</div>\n</div>\n");
		}

		endTab(w);
	}

	private void writeInlineDistributionTable(Writer w, String title,
	        List<Map<String, Object>> rows, String field) throws IOException {
		// Counts rows per value with an (empty) bucket for missing ones, sorted by count
		// descending. Cells are plain text escaped by writeTable, so values here do not link to
		// sessions.
		Map<String, Long> counts = new LinkedHashMap<>();
		for (Map<String, Object> row : rows) {
			String val = str(row, field);
			if (val == null || val.isEmpty()) val = "(empty)";
			counts.merge(val, 1L, Long::sum);
		}
		long total = counts.values().stream().mapToLong(Long::longValue).sum();
		List<String[]> tableRows = new ArrayList<>();
		for (Map.Entry<String, Long> e : counts.entrySet()) {
			double pct = total > 0 ? 100.0 * e.getValue() / total : 0;
			tableRows.add(new String[]{e.getKey(), String.valueOf(e.getValue()),
			        String.format("%.1f%%", pct)});
		}
		tableRows.sort(Comparator.comparingLong((String[] r) -> -parseLong(r[1])));
		w.write("<h3 class='section-title'>" + esc(title) + "</h3>\n");
		writeTable(w, new String[]{"Value", "Count", "%"},
				new boolean[]{false, true, false}, tableRows);
	}

	// =========================================================================
	// Custom Menus
	// =========================================================================

	private void writeCustomMenusTab(Writer w, ReportData data) throws IOException {
		// count (fileName, customMenuSetName, layoutName)
		Map<String, Long> counts = new LinkedHashMap<>();
		// Counts observations per file, menu set and layout, skipping rows with no menu set. The
		// triple is packed into one string joined by ' || ' and split back below.
		for (Map<String, Object> row : data.dynamicRows) {
			String menuSet = str(row, "customMenuSetName");
			if (menuSet == null || menuSet.isEmpty()) continue;
			String key = str(row, "fileName") + " || " + menuSet + " || " + str(row, "layoutName");
			counts.merge(key, 1L, Long::sum);
		}

		List<String[]> rows = new ArrayList<>();
		for (Map.Entry<String, Long> e : counts.entrySet()) {
			// Limit 3 keeps any further ' || ' inside the last part, so the layout column receives
			// the remainder.
			String[] parts = e.getKey().split(" \\|\\| ", 3);
			rows.add(new String[]{
					parts[0],
					parts[1],
					parts.length > 2 ? parts[2] : "",
					String.valueOf(e.getValue())
			});
		}
		rows.sort(Comparator.comparingLong((String[] r) -> -parseLong(r[3])));

		startTab(w, "menus", "Custom Menus");
		tabDesc(w, "Custom menu sets observed in use,"
				+ " showing which menu set was active on each layout. Observations is"
				+ " the number of idle-state samples where that combination was seen."
				+ " Layouts with no custom menu set assigned are excluded.");
		writeTable(w,
				new String[]{"File", "Custom Menu Set", "Layout", "Observations"},
				new boolean[]{false, false, false, true},
				rows);
		endTab(w);
	}

	// =========================================================================
	// Plugins
	// =========================================================================

	private void writePluginsTab(Writer w, ReportData data) throws IOException {
		// each composite key is a unique plugin instance (name;version;status)
		Map<String, LinkedHashSet<String>> sessByPlugin = new LinkedHashMap<>();
		// componentsByKey holds the trimmed name, version and status of each distinct plugin
		// string, taken from its first occurrence; sessByPlugin holds the distinct sessions that
		// reported it.
		Map<String, String[]> componentsByKey           = new LinkedHashMap<>();

		for (Map<String, Object> row : data.staticRows) {
			String sid = str(row, "sessionId");
			for (Map.Entry<String, Object> e : row.entrySet()) {
				// Each static key starting with installedPlugin_ holds one plugin string; the rest
				// of the key is ignored.
				if (!e.getKey().startsWith("installedPlugin_")) continue;
				String key = e.getValue() == null ? "" : e.getValue().toString().trim();
				if (key.isEmpty()) continue;
				// Split with limit 3 into name, version and status, so a status containing ';'
				// stays whole. Example: 'Alpha;1.2;Enabled' gives Alpha, 1.2 and Enabled.
				String[] parts = key.split(";", 3);
				sessByPlugin.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(sid);
				componentsByKey.putIfAbsent(key, new String[]{parts[0].trim(), parts[1].trim(), parts[2].trim()});
			}
		}

		List<String[]> rows = new ArrayList<>();
		for (Map.Entry<String, LinkedHashSet<String>> e : sessByPlugin.entrySet()) {
			String[] parts = componentsByKey.get(e.getKey());
			// The plugin name is the session link in raw column 0; version and status are escaped
			// by writeTableRaw.
			rows.add(new String[]{sidsLink(parts[0], e.getValue()), parts[1], parts[2],
					String.valueOf(e.getValue().size())});
		}
		rows.sort(Comparator.comparingLong((String[] r) -> -parseLong(r[3])));

		startTab(w, "plugins", "Plugins");
		tabDesc(w, "FileMaker plugins installed on client machines,"
				+ " as reported by Get(InstalledFMPlugins). Each row is a distinct plugin"
				+ " name, version, and status combination. Session Count shows how many"
				+ " sessions had that plugin installed.");
		writeTableRaw(w, new String[]{"Plugin Name", "Version", "Status", "Session Count"},
		        new boolean[]{false, false, false, true}, rows, 0);
		endTab(w);
	}

	// =========================================================================
	// Screens & Zoom (combined)
	// =========================================================================

	private void writeScreensTab(Writer w, ReportData data) throws IOException {
		// Three separate distributions: screen size and scale factor from each static row, zoom
		// level from every observation. Counts are rows, not distinct sessions.
		Map<String, Long> screenSizes  = new LinkedHashMap<>();
		Map<String, Long> zoomLevels   = new LinkedHashMap<>();
		Map<String, Long> scaleFactors = new LinkedHashMap<>();

		for (Map<String, Object> row : data.staticRows) {
			String width = str(row, "screenWidth");
			String height = str(row, "screenHeight");
			// Width and height are joined even when absent, so a row missing both is counted under
			// ' × '.
			screenSizes.merge(width + " \u00d7 " + height, 1L, Long::sum);
			String sf = str(row, "screenScaleFactor");
			if (!sf.isEmpty()) scaleFactors.merge(sf, 1L, Long::sum);
		}
		for (Map<String, Object> row : data.dynamicRows) {
			String val = str(row, "windowZoomLevel");
			if (val.isEmpty()) continue;
			zoomLevels.merge(val, 1L, Long::sum);
		}

		startTab(w, "screens", "Screens & Zoom");
		tabDesc(w, "Display characteristics reported by the FileMaker client at connect time."
				+ " Screen size and scale factor reflect the primary monitor."
				+ " Zoom level is the FileMaker window zoom at the time of each observation and"
				+ " may vary within a session.");
		writeDistributionFromMap(w, "Screen Sizes (W \u00d7 H)", screenSizes);
		writeDistributionFromMap(w, "Screen Scale Factors",      scaleFactors);
		writeDistributionFromMap(w, "Window Zoom Levels",        zoomLevels);
		endTab(w);
	}

	// =========================================================================
	// Records
	// =========================================================================

	private void writeRecordsTab(Writer w, ReportData data) throws IOException {
		// Two rankings keyed by 'file :: table :: record#id', counting only positive record IDs.
		// The modified ranking keeps the largest modification count seen per key; the accessed
		// ranking counts observations.
		Map<String, Long> modifiedCounts = new LinkedHashMap<>();
		Map<String, Long> accessedCounts = new LinkedHashMap<>();

		for (Map<String, Object> row : data.dynamicRows) {
			long recId = longVal(row, "recordID");
			if (recId <= 0) continue;
			String record = str(row, "fileName") + " :: "
					+ str(row, "layoutTableName") + " :: record#" + recId;

			long modCount = longVal(row, "recordModificationCount");
			// Math::max as the merge function keeps the highest value. Example: counts 3, 7 and 5
			// for one record leave 7. Zero or missing counts never create an entry, so a record
			// can be listed as accessed but not as modified.
			if (modCount > 0) modifiedCounts.merge(record, modCount, Math::max);
			accessedCounts.merge(record, 1L, Long::sum);
		}

		List<String[]> modRows = top25PerFile(modifiedCounts);
		List<String[]> accRows = top25PerFile(accessedCounts);

		startTab(w, "records", "Records");
		tabDesc(w, "Records most frequently accessed or modified during observed sessions."
				+ " Record identity is approximate \u2014 the key is (file, table, record ID),"
				+ " which can be reused if records are deleted and recreated."
				+ " Modification count is the maximum Get(RecordModificationCount) seen for that"
				+ " record, not a count of edits observed.");
		w.write("<details open><summary class='section-title'>Most Modified Records (top 25 per file)</summary>\n");
		writeTable(w,
				new String[]{"File :: Table :: Record ID", "Max Modification Count"},
				new boolean[]{false, true},
				modRows);
		w.write("</details>\n");

		w.write("<details open><summary class='section-title'>Most Accessed Records (top 25 per file)</summary>\n");
		writeTable(w,
				new String[]{"File :: Table :: Record ID", "Access Count"},
				new boolean[]{false, true},
				accRows);
		w.write("</details>\n");

		endTab(w);
	}

	/**
	 * Splits each key at the first ' :: ' to find its file, keeps each file's 25 highest counts,
	 * then sorts the combined list by count. Example: a file with 30 records and one with 4
	 * contribute 25 and 4 rows. Ties keep map order because the sorts are stable.
	 */
	private static List<String[]> top25PerFile(Map<String, Long> counts) {
		Map<String, List<String[]>> byFile = new LinkedHashMap<>();
		for (Map.Entry<String, Long> e : counts.entrySet()) {
			String composite = e.getKey();
			int sep = composite.indexOf(" :: ");
			String file = sep >= 0 ? composite.substring(0, sep) : composite;
			byFile.computeIfAbsent(file, k -> new ArrayList<>())
			      .add(new String[]{composite, String.valueOf(e.getValue())});
		}
		// sort each file's list by count desc, clip to 25, re-combine
		List<String[]> out = new ArrayList<>();
		for (List<String[]> fileRows : byFile.values()) {
			fileRows.sort(Comparator.comparingLong((String[] r) -> -parseLong(r[1])));
			out.addAll(fileRows.subList(0, Math.min(25, fileRows.size())));
		}
		// final sort by count desc across all files
		out.sort(Comparator.comparingLong((String[] r) -> -parseLong(r[1])));
		return out;
	}

	// =========================================================================
	// Connectivity
	// =========================================================================

	private void writeConnectivityTab(Writer w, ReportData data) throws IOException {
		// Aggregates per internal IP from static rows: the sessions that reported it, their device
		// IDs, their external addresses and their ping times. A session listing several IPs counts
		// under each.
		startTab(w, "connectivity", "Connectivity");
		tabDesc(w, "Network characteristics of client sessions."
				+ " Internal IP addresses are reported by FileMaker (Get(SystemIPAddress))"
				+ " and may be private/NAT addresses. External IP is the address observed by"
				+ " the server at connect time. Ping time is round-trip latency measured at"
				+ " session connect. Device IDs are FileMaker's persistent identifier"
				+ " (Get(PersistentID)), stable across logins on the same machine.");

		Map<String, LinkedHashSet<String>> ipSessions  = new LinkedHashMap<>();
		Map<String, LinkedHashSet<String>> ipDeviceIDs = new LinkedHashMap<>();
		Map<String, LinkedHashSet<String>> ipExternals = new LinkedHashMap<>();
		Map<String, List<Long>>            ipPings     = new LinkedHashMap<>();
		Set<String>                        allExternalIPs = new LinkedHashSet<>();

		for (Map<String, Object> row : data.staticRows) {
			String sid       = str(row, "sessionId");
			String deviceID  = str(row, "persistentID");
			String external  = str(row, "externalIpAddress");
			long   pingTime  = longVal(row, "pingTime");
			// The placeholder text for a missing external address is treated like an empty value.
			boolean hasExt   = !external.isEmpty() && !external.equals("<No external IP address>");

			// Collected before the ipAddresses check, so the copy list also holds external
			// addresses from rows that report no internal IPs.
			if (hasExt) allExternalIPs.add(external);

			Object ipObj = row.get("ipAddresses");
			// Rows whose ipAddresses value is not a list add nothing to the table.
			if (!(ipObj instanceof List<?> ips)) continue;

			for (Object o : ips) {
				String ip = o == null ? "" : o.toString().trim();
				if (ip.isEmpty()) continue;

				ipSessions.computeIfAbsent(ip, k -> new LinkedHashSet<>()).add(sid);
				if (!deviceID.isEmpty()) {
					ipDeviceIDs.computeIfAbsent(ip, k -> new LinkedHashSet<>()).add(deviceID);
				}
				if (hasExt) {
					ipExternals.computeIfAbsent(ip, k -> new LinkedHashSet<>()).add(external);
				}
				if (pingTime > 0) {
					ipPings.computeIfAbsent(ip, k -> new ArrayList<>()).add(pingTime);
				}
			}
		}

		// Percentages divide by the sum of per-IP session counts, so they add up to 100 even when
		// a session appears under several IPs. Example: two sessions on one IP, one of them also
		// on a second IP, give 66.7% and 33.3%.
		long totalRowSessions = ipSessions.values().stream().mapToLong(LinkedHashSet::size).sum();
		String externalIPsJson = allExternalIPs.stream()
				.map(ip -> "\"" + escJs(ip) + "\"")
				.collect(Collectors.joining(","));

		List<String[]> rows = new ArrayList<>();
		for (Map.Entry<String, LinkedHashSet<String>> e : ipSessions.entrySet()) {
			String ip = e.getKey();
			long count = e.getValue().size();
			double pct = totalRowSessions > 0 ? 100.0 * count / totalRowSessions : 0;
			String external = String.join(", ", ipExternals.getOrDefault(ip, new LinkedHashSet<>()));
			List<Long> pings = ipPings.get(ip);
			String avgPing = "";
			if (pings != null && !pings.isEmpty()) {
				// Average ping rounded to whole milliseconds. Example: 40, 45 and 46 average
				// 43.67, shown as 44 ms.
				long avg = Math.round(pings.stream().mapToLong(Long::longValue).average().orElse(0));
				avgPing = avg + " ms";
			}
			String deviceIds = String.join(", ", ipDeviceIDs.getOrDefault(ip, new LinkedHashSet<>()));
			rows.add(new String[]{sidsLink(ip, e.getValue()), String.valueOf(count),
			        String.format("%.1f%%", pct), external, avgPing, deviceIds});
		}
		rows.sort(Comparator.comparingLong((String[] r) -> -parseLong(r[1])));

		// Replaces the externalIpList global declared by the header script; copyExternalIps joins
		// it with carriage returns.
		w.write("<script>externalIpList = [" + externalIPsJson + "];</script>\n");
		// The button handler stops the click so pressing copy inside the summary does not also
		// toggle the details section.
		w.write("<details open><summary class='section-title'>IP Addresses"
				+ " <button type='button' class='copy-btn' title='Copy all external IP addresses'"
				+ " onclick='event.preventDefault();event.stopPropagation();copyExternalIps(this);'>"
				+ COPY_ICON_SVG + "</button></summary>\n");
		writeTableRaw(w,
				new String[]{"IP Address", "Count", "%", "External IP", "Avg Ping Time", "Device IDs"},
				new boolean[]{false, true, false, false, true, false},
				rows, 0);
		w.write("</details>\n");

		// Uses the collapsible four-argument form, counting distinct sessions per time zone.
		writeEnvDistributionTable(w, "Client Time Zones", data.staticRows, "clientTimeZone");
		endTab(w);
	}

	// =========================================================================
	// Detail overlay
	// =========================================================================

	private void writeDetailOverlay(Writer w) throws IOException {
		// Fixed full-page container, hidden until showOverlay adds the active class. Back calls
		// history.back(), which fires popstate, and that handler closes the overlay instead of
		// switching tabs.
		w.write("<div id='detail-overlay' class='detail-overlay'>\n");
		w.write("<button class='detail-back-btn' onclick='history.back()'>\u2190 Back</button>\n");
		w.write("<h2 id='detail-title' style='margin-bottom:16px'></h2>\n");
		w.write("<div id='detail-content'></div>\n");
		w.write("</div>\n");
	}

	// =========================================================================
	// Shared distribution helpers
	// =========================================================================

	private void writeDistributionTable(Writer w, String title,
	        List<Map<String, Object>> rows, String field) throws IOException {
		// Counts rows per field value, mapping missing values to (empty), and renders them through
		// writeDistributionFromMap.
		Map<String, Long> counts = new LinkedHashMap<>();
		for (Map<String, Object> row : rows) {
			String val = str(row, field);
			if (val == null || val.isEmpty()) val = "(empty)";
			counts.merge(val, 1L, Long::sum);
		}
		writeDistributionFromMap(w, title, counts);
	}

	private void writeDistributionFromMap(Writer w, String title,
	        Map<String, Long> counts) throws IOException {
		// Each value's share of the map's total with one decimal, sorted by count descending;
		// values are escaped plain text.
		List<String[]> rows = new ArrayList<>();
		long total = counts.values().stream().mapToLong(Long::longValue).sum();
		for (Map.Entry<String, Long> e : counts.entrySet()) {
			double pct = total > 0 ? 100.0 * e.getValue() / total : 0;
			rows.add(new String[]{e.getKey(), String.valueOf(e.getValue()), String.format("%.1f%%", pct)});
		}
		// sort by count descending
		rows.sort(Comparator.comparingLong((String[] r) -> -parseLong(r[1])));
		w.write("<details open><summary class='section-title'>" + esc(title) + "</summary>\n");
		writeTable(w, new String[]{"Value", "Count", "%"}, new boolean[]{false, true, false}, rows);
		w.write("</details>\n");
	}

	// =========================================================================
	// HTML table builder
	// =========================================================================

	/** @param numeric per-column flag indicating whether to do numeric sort */
	private void writeTable(Writer w, String[] headers, boolean[] numeric,
	        List<String[]> rows) throws IOException {
		// Each header calls sortTable(this, i) with its own column index, and a true flag adds
		// data-num='1' so the page sorts that column with parseFloat. A null or short flags array
		// leaves the remaining columns as text. Every cell is HTML-escaped and null becomes empty.
		w.write("<div class='table-wrap'><table>\n<thead><tr>");
		for (int i = 0; i < headers.length; i++) {
			w.write("<th" + (numeric != null && i < numeric.length && numeric[i] ? " data-num='1'" : "")
					+ " onclick='sortTable(this," + i + ")'>"
					+ esc(headers[i]) + " <span class='sort-icon'>\u21c5</span></th>");
		}
		w.write("</tr></thead>\n<tbody>");
		for (String[] row : rows) {
			w.write("<tr>");
			for (String cell : row) {
				w.write("<td>" + esc(cell == null ? "" : cell) + "</td>");
			}
			w.write("</tr>\n");
		}
		w.write("</tbody></table></div>\n");
	}

	/** Same as writeTable but does not HTML-escape cells in {@code rawCol}. */
	private void writeTableRaw(Writer w, String[] headers, boolean[] numeric,
	        List<String[]> rows, int rawCol) throws IOException {
		// Only column rawCol is written without escaping, so callers must build its HTML from
		// already-escaped parts, as sidsLink and the layout links do.
		w.write("<div class='table-wrap'><table>\n<thead><tr>");
		for (int i = 0; i < headers.length; i++) {
			w.write("<th" + (numeric != null && i < numeric.length && numeric[i] ? " data-num='1'" : "")
					+ " onclick='sortTable(this," + i + ")'>"
					+ esc(headers[i]) + " <span class='sort-icon'>\u21c5</span></th>");
		}
		w.write("</tr></thead>\n<tbody>");
		for (String[] row : rows) {
			w.write("<tr>");
			for (int i = 0; i < row.length; i++) {
				String cell = row[i] == null ? "" : row[i];
				if (i == rawCol) {
					w.write("<td>" + cell + "</td>");
				} else {
					w.write("<td>" + esc(cell) + "</td>");
				}
			}
			w.write("</tr>\n");
		}
		w.write("</tbody></table></div>\n");
	}

	// =========================================================================
	// Tab panel helpers
	// =========================================================================

	private void startTab(Writer w, String id, String title) throws IOException {
		// The id after 'tab-' must match an entry of TAB_IDS, because showTab finds the panel by
		// that id.
		w.write("<div id='tab-" + id + "' class='tab-panel'>\n<h2>" + esc(title) + "</h2>\n");
	}

	private void tabDesc(Writer w, String text) throws IOException {
		// The description is escaped, so it cannot carry markup.
		w.write("<p class='tab-desc'>" + esc(text) + "</p>\n");
	}

	private void endTab(Writer w) throws IOException {
		w.write("</div>\n");
	}

	// =========================================================================
	// Layout skeleton
	// =========================================================================

	private static final String[] TAB_IDS = {
			"users", "env", "plugins", "connectivity", "screens", "files", "layouts",
			"scripts", "records", "security", "menus"
	};
	/**
	 * Parallel to TAB_IDS: index i of each names the same tab, both hold eleven entries, and their
	 * order is the tab bar order.
	 */
	private static final String[] TAB_LABELS = {
			"Users & Sessions", "Environment", "Plugins", "Connectivity", "Screens & Zoom", "Files",
			"Layouts", "Scripts", "Records", "Security & Access", "Custom Menus"
	};

	/**
	 * Builds everything before the first panel: the head with all CSS, the page header with the
	 * generation time, the tab bar, and one script holding the whole client behaviour. That script
	 * declares layoutDetailsData and externalIpList with let and defines handlers for tabs,
	 * sorting, overlays, history and copying.
	 */
	private String header() {
		StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE html>\n<html lang='en'>\n<head>\n<meta charset='UTF-8'>\n");
		sb.append("<meta name='viewport' content='width=device-width, initial-scale=1'>\n");
		sb.append("<title>LayoutLogger Report</title>\n");
		sb.append("<style>\n");
		sb.append("*{box-sizing:border-box;margin:0;padding:0}\n");
		sb.append("body{font-family:-apple-system,BlinkMacSystemFont,'Segoe UI',Roboto,sans-serif;");
		sb.append("font-size:14px;color:#1a1a2e;background:#f5f7fa}\n");
		sb.append("header{background:#1a1a2e;color:#fff;padding:16px 24px}\n");
		sb.append("header h1{font-size:22px;font-weight:600}\n");
		sb.append("header p{font-size:12px;opacity:.7;margin-top:4px}\n");
		sb.append(".tab-bar{background:#fff;border-bottom:2px solid #e0e0e0;padding:0 16px;");
		sb.append("display:flex;flex-wrap:wrap;gap:0;position:sticky;top:0;z-index:10;");
		sb.append("box-shadow:0 1px 4px rgba(0,0,0,.06)}\n");
		sb.append(".tab-btn{background:none;border:none;border-bottom:3px solid transparent;");
		sb.append("cursor:pointer;padding:10px 14px;font-size:13px;color:#555;");
		sb.append("transition:color .15s,border-color .15s;margin-bottom:-2px}\n");
		sb.append(".tab-btn:hover{color:#1a1a2e}\n");
		sb.append(".tab-btn.active{color:#2563eb;border-bottom-color:#2563eb;font-weight:600}\n");
		sb.append(".tab-panel{display:none;padding:24px}\n");
		sb.append(".tab-panel.active{display:block}\n");
		sb.append(".tab-panel h2{font-size:18px;margin-bottom:16px;color:#1a1a2e}\n");
		sb.append(".table-wrap{overflow-x:auto;border-radius:8px;box-shadow:0 1px 4px rgba(0,0,0,.08);");
		sb.append("margin-bottom:24px}\n");
		sb.append("table{border-collapse:collapse;width:100%;background:#fff}\n");
		sb.append("th{background:#1a1a2e;color:#fff;text-align:left;padding:9px 12px;");
		sb.append("font-size:12px;font-weight:600;cursor:pointer;white-space:nowrap;user-select:none}\n");
		sb.append("th:hover{background:#2d2d4e}\n");
		sb.append(".sort-icon{opacity:.5;font-size:10px}\n");
		sb.append("th.asc .sort-icon::after{content:'\u25b2';opacity:1}\n");
		sb.append("th.desc .sort-icon::after{content:'\u25bc';opacity:1}\n");
		sb.append("td{padding:7px 12px;border-bottom:1px solid #f0f0f0;vertical-align:top;");
		sb.append("word-break:break-all}\n");
		sb.append("tr:last-child td{border-bottom:none}\n");
		sb.append("tr:hover td{background:#f8faff}\n");
		sb.append("details{margin-bottom:20px;background:#fff;border-radius:8px;");
		sb.append("box-shadow:0 1px 4px rgba(0,0,0,.08);overflow:hidden}\n");
		sb.append("details[open] summary{border-bottom:1px solid #eee}\n");
		sb.append("summary.section-title{padding:10px 16px;font-weight:600;font-size:14px;");
		sb.append("cursor:pointer;list-style:none;background:#f8f9fa;color:#1a1a2e}\n");
		sb.append("summary.section-title::-webkit-details-marker{display:none}\n");
		sb.append("summary.section-title::before{content:'\u25b6 ';font-size:10px;color:#888}\n");
		sb.append("details[open] summary.section-title::before{content:'\u25bc '}\n");
		sb.append(".stat-row{display:flex;gap:16px;margin-bottom:20px;flex-wrap:wrap}\n");
		sb.append(".stat{background:#fff;border-radius:8px;box-shadow:0 1px 4px rgba(0,0,0,.08);");
		sb.append("padding:16px 24px;min-width:180px}\n");
		sb.append(".stat-label{font-size:12px;color:#888;margin-bottom:4px}\n");
		sb.append(".stat-value{font-size:28px;font-weight:700;color:#2563eb}\n");
		sb.append("a.layout-link{color:#2563eb;text-decoration:none;cursor:pointer}\n");
		sb.append("a.layout-link:hover{text-decoration:underline}\n");
		sb.append(".copy-btn{background:none;border:none;color:#888;cursor:pointer;padding:2px 4px;");
		sb.append("vertical-align:middle;display:inline-flex}\n");
		sb.append(".copy-btn:hover{color:#2563eb}\n");
		sb.append(".detail-overlay{display:none;position:fixed;top:0;left:0;right:0;bottom:0;");
		sb.append("background:#f5f7fa;z-index:100;overflow-y:auto;padding:24px}\n");
		sb.append(".detail-overlay.active{display:block}\n");
		sb.append(".detail-back-btn{background:#1a1a2e;color:#fff;border:none;");
		sb.append("padding:8px 16px;border-radius:6px;cursor:pointer;font-size:13px;margin-bottom:16px}\n");
		sb.append(".detail-back-btn:hover{background:#2d2d4e}\n");
		sb.append(".detail-section{margin-bottom:24px}\n");
		sb.append(".detail-section h3{font-size:16px;margin-bottom:12px;color:#1a1a2e;");
		sb.append("padding-bottom:6px;border-bottom:2px solid #e0e0e0}\n");
		sb.append("h3.section-title{font-size:14px;font-weight:600;color:#1a1a2e;");
		sb.append("margin:0 0 8px;padding:0}\n");
		sb.append("h3.file-heading{font-size:15px;font-weight:600;color:#2563eb;");
		sb.append("margin:20px 0 12px;padding-bottom:6px;border-bottom:2px solid #e0e0e0}\n");
		sb.append("h3.file-heading:first-child{margin-top:0}\n");
		sb.append(".tab-desc{font-size:13px;color:#555;margin-bottom:20px;max-width:760px;line-height:1.5}\n");
		sb.append(".security-grid{display:grid;grid-template-columns:1fr 1fr;gap:24px;margin-bottom:24px}\n");
		sb.append(".security-grid .table-wrap{box-shadow:none;border:1px solid #e8e8e8;");
		sb.append("margin-bottom:16px}\n");
		// scripts tab
		sb.append("#tab-scripts table{table-layout:fixed;width:100%}\n");
		// Fixed table layout applies these header widths to every table in the panel; the five
		// script columns add up to 100%.
		sb.append("#tab-scripts th:nth-child(1){width:40%}\n");
		sb.append("#tab-scripts th:nth-child(2){width:10%}\n");
		sb.append("#tab-scripts th:nth-child(3){width:16.67%}\n");
		sb.append("#tab-scripts th:nth-child(4){width:16.67%}\n");
		sb.append("#tab-scripts th:nth-child(5){width:16.66%}\n");
		// layouts tab
		sb.append("#tab-layouts table{table-layout:fixed;width:100%}\n");
		// Eight widths summing to 100%, one per Layouts column; a new column needs a new rule and
		// rebalanced widths.
		sb.append("#tab-layouts th:nth-child(1){width:24%}\n");
		sb.append("#tab-layouts th:nth-child(2){width:9%}\n");
		sb.append("#tab-layouts th:nth-child(3){width:10%}\n");
		sb.append("#tab-layouts th:nth-child(4){width:10%}\n");
		sb.append("#tab-layouts th:nth-child(5){width:10%}\n");
		sb.append("#tab-layouts th:nth-child(6){width:10%}\n");
		sb.append("#tab-layouts th:nth-child(7){width:9%}\n");
		sb.append("#tab-layouts th:nth-child(8){width:18%}\n");
		// env tab
		sb.append("#tab-env table{table-layout:fixed;width:100%}\n");
		// Three widths for the Value, Count and % tables of the Environment tab.
		sb.append("#tab-env th:nth-child(1){width:65%}\n");
		sb.append("#tab-env th:nth-child(2){width:15%}\n");
		sb.append("#tab-env th:nth-child(3){width:20%}\n");
		sb.append("</style>\n</head>\n<body>\n");

		sb.append("<header style='display:flex;align-items:center;gap:0'>");
		sb.append("<a href='https://vendor.example' target='_blank' style='flex-shrink:0'>"
				+ "<img src='https://static.vendor.example/layoutlogger/images/logo.png' alt='Example Vendor' "
				+ "style='height:48px;opacity:.9;display:block'>"
				+ "</a>");
		sb.append("<div style='margin-left:100px'>");
		sb.append("<h1>LayoutLogger Report</h1>");
		// The generation time is the current UTC time in RFC 1123 form.
		sb.append("<p>Generated ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC))).append("</p>");
		sb.append("<p style='font-size:11px;opacity:.6;margin-top:4px'>");
		sb.append("<a href='https://vendor.example/LayoutLogger' target='_blank' "
				+ "style='color:#7eb3ff'>LayoutLogger</a> is a free product from "
				+ "<a href='https://vendor.example' target='_blank' style='color:#7eb3ff'>Example Vendor</a>");
		sb.append("</p>");
		sb.append("</div>");
		sb.append("</header>\n");

		// tab bar
		sb.append("<nav class='tab-bar'>\n");
		// The first button is marked active in the markup; on load showTab shows a panel and moves
		// the active mark to match the URL hash.
		for (int i = 0; i < TAB_IDS.length; i++) {
			sb.append("<button class='tab-btn").append(i == 0 ? " active" : "")
			  .append("' onclick='showTab(\"").append(TAB_IDS[i]).append("\")'>")
			  .append(esc(TAB_LABELS[i])).append("</button>\n");
		}
		sb.append("</nav>\n");

		// JavaScript
		sb.append("<script>\n");
		// Placeholders; the scripts written by the Layouts and Connectivity tabs assign new values
		// to these names further down the page.
		sb.append("let layoutDetailsData = {};\n");
		sb.append("let currentTab = 'users';\n\n");
		// showTab ignores unknown ids, shows the matching panel, and marks the button whose
		// onclick text equals showTab("id") exactly, so the onclick markup built above must keep
		// that form. push set to false skips adding a history entry, for restoring from history or
		// the hash.
		sb.append("function showTab(id, push) {\n");
		sb.append("\tif (!document.getElementById('tab-' + id)) return;\n");
		sb.append("\tcurrentTab = id;\n");
		sb.append("\tdocument.querySelectorAll('.tab-panel').forEach(p => p.classList.remove('active'));\n");
		sb.append("\tdocument.querySelectorAll('.tab-btn').forEach(b => b.classList.remove('active'));\n");
		sb.append("\tdocument.getElementById('tab-' + id).classList.add('active');\n");
		sb.append("\tdocument.querySelectorAll('.tab-btn').forEach(b => {\n");
		sb.append("\t\tif(b.getAttribute('onclick') === 'showTab(\"' + id + '\")')\n");
		sb.append("\t\t\tb.classList.add('active');\n");
		sb.append("\t});\n");
		sb.append("\tif (push !== false) history.pushState({tab: id}, '', '#' + id);\n");
		sb.append("}\n");
		// Pushes a history entry for the current tab, so the browser Back button, like the
		// overlay's Back button, closes the overlay.
		sb.append("function showOverlay(title, html) {\n");
		sb.append("\tdocument.getElementById('detail-title').textContent = title;\n");
		sb.append("\tdocument.getElementById('detail-content').innerHTML = html;\n");
		sb.append("\tdocument.getElementById('detail-overlay').classList.add('active');\n");
		sb.append("\thistory.pushState({tab: currentTab, overlay: true}, '', '#' + currentTab);\n");
		sb.append("}\n");
		// On popstate an open overlay is closed and nothing else happens; otherwise the tab from
		// the state, or users, is shown without pushing.
		sb.append("window.addEventListener('popstate', e => {\n");
		sb.append("\tconst overlay = document.getElementById('detail-overlay');\n");
		sb.append("\tif (overlay.classList.contains('active')) { overlay.classList.remove('active'); return; }\n");
		sb.append("\tshowTab((e.state && e.state.tab) || 'users', false);\n");
		sb.append("});\n");
		// Clicking toggles direction: first click ascending, then descending, then ascending
		// again. Numeric columns compare parseFloat of the cell text with empty cells as 0; others
		// use localeCompare. Rows are reattached in the new order.
		sb.append("function sortTable(th, col) {\n");
		sb.append("\tconst table = th.closest('table');\n");
		sb.append("\tconst tbody = table.querySelector('tbody');\n");
		sb.append("\tconst rows = Array.from(tbody.querySelectorAll('tr'));\n");
		sb.append("\tconst asc = th.classList.contains('desc') || !th.classList.contains('asc');\n");
		sb.append("\ttable.querySelectorAll('th').forEach(h => h.classList.remove('asc', 'desc'));\n");
		sb.append("\tth.classList.add(asc ? 'asc' : 'desc');\n");
		sb.append("\tconst isNum = th.closest('table').querySelectorAll('th')[col]?.dataset.num === '1';\n");
		sb.append("\trows.sort((a, b) => {\n");
		sb.append("\t\tconst av = a.cells[col]?.textContent.trim() ?? '';\n");
		sb.append("\t\tconst bv = b.cells[col]?.textContent.trim() ?? '';\n");
		sb.append("\t\tif (isNum) return asc ? parseFloat(av || 0) - parseFloat(bv || 0) : parseFloat(bv || 0) - parseFloat(av || 0);\n");
		sb.append("\t\treturn asc ? av.localeCompare(bv) : bv.localeCompare(av);\n");
		sb.append("\t});\n");
		sb.append("\ttbody.replaceChildren(...rows);\n");
		sb.append("}\n");
		sb.append("function openLayoutDetailFromEl(el) {\n");
		sb.append("\topenLayoutDetail(el.getAttribute('data-key'));\n");
		sb.append("}\n");
		// Looks up the overlay data by the exact key; next-layout links inside the overlay reopen
		// it for another layout, each opening adding a history entry.
		sb.append("function openLayoutDetail(key) {\n");
		sb.append("\tconst d = layoutDetailsData[key];\n");
		sb.append("\tif (!d) return;\n");
		sb.append("\tdocument.getElementById('detail-title').textContent = key;\n");
		sb.append("\tlet html = '';\n\n");

		// next layouts
		sb.append("\thtml += \"<div class='detail-section'><h3>Next Layouts</h3>\";\n");
		sb.append("\tif (d.nextLayouts.length === 0) {\n");
		sb.append("\t\thtml += \"<p style='color:#888;font-style:italic;padding:8px 0'>No navigation data recorded.</p>\";\n");
		sb.append("\t} else {\n");
		sb.append("\t\thtml += buildDetailTable(\n");
		sb.append("\t\t\t['Next Layout', 'Transitions'],\n");
		sb.append("\t\t\td.nextLayouts.map(x => [\n");
		sb.append("\t\t\t\t`<a href='#' class='layout-link' data-key=\"${escHtml(x[0])}\" onclick='openLayoutDetailFromEl(this);return false;'>${escHtml(x[0])}</a>`,\n");
		sb.append("\t\t\t\tx[1]\n");
		sb.append("\t\t\t]),\n");
		// Column 0 holds link markup and is inserted raw; column 1 sorts numerically.
		sb.append("\t\t\t[0], [1]\n");
		sb.append("\t\t);\n");
		sb.append("\t}\n");
		sb.append("\thtml += \"</div>\";\n\n");

		// field usage
		sb.append("\tif (d.fields.length > 0) {\n");
		sb.append("\t\thtml += \"<div class='detail-section'><h3>Field Usage</h3>\";\n");
		sb.append("\t\thtml += buildDetailTable(\n");
		sb.append("\t\t\t['Field', 'Total Time', 'Visits'],\n");
		sb.append("\t\t\td.fields.map(x => [x[0], fmtMs(x[1]), x[2]]),\n");
		// Field names are escaped and the visits column sorts numerically; total time is formatted
		// by fmtMs, so it sorts as text.
		sb.append("\t\t\t[], [2]\n");
		sb.append("\t\t);\n");
		sb.append("\t\thtml += \"</div>\";\n");
		sb.append("\t}\n\n");

		// top records
		sb.append("\thtml += \"<div class='detail-section'><h3>Top 10 Records</h3>\";\n");
		sb.append("\tif (d.topRecords.length === 0) {\n");
		sb.append("\t\thtml += \"<p style='color:#888;font-style:italic;padding:8px 0'>No record data recorded.</p>\";\n");
		sb.append("\t} else {\n");
		sb.append("\t\thtml += buildDetailTable(\n");
		sb.append("\t\t\t['Record ID', 'Access Count'],\n");
		sb.append("\t\t\td.topRecords.map(x => [x[0], x[1]]),\n");
		sb.append("\t\t\t[], [0, 1]\n");
		sb.append("\t\t);\n");
		sb.append("\t}\n");
		sb.append("\thtml += \"</div>\";\n\n");

		sb.append("\tshowOverlay(key, html);\n");
		sb.append("}\n");
		sb.append("function closeDetail() {\n");
		sb.append("\thistory.back();\n");
		sb.append("}\n");
		// One session opens its detail directly; several are listed one row each, labelled by user
		// name or the first eight characters of the id, with a link to that session's detail.
		sb.append("function openEnvValueDetail(el) {\n");
		sb.append("\tconst sids = JSON.parse(el.getAttribute('data-sids'));\n");
		sb.append("\tif (!sids || sids.length === 0) return;\n");
		sb.append("\tif (sids.length === 1) { openSessionDetail(sids[0]); return; }\n");
		sb.append("\tconst rows = sids.map(sid => {\n");
		// Ids without an entry in sessionDetailsData, such as sessions seen only in dynamic rows,
		// fall back to an empty list and blank cells.
		sb.append("\t\tconst d = sessionDetailsData[sid] || [];\n");
		sb.append("\t\tconst get = k => { const e = d.find(x => x[0] === k); return e ? e[1] : ''; };\n");
		sb.append("\t\tconst label = escHtml(get('userName') || sid.substring(0, 8));\n");
		sb.append("\t\treturn [\n");
		sb.append("\t\t\t`<a href='#' data-sid=\"${escHtml(sid)}\" onclick='openSessionDetail(this.getAttribute(\"data-sid\")); return false;'>${label}</a>`,\n");
		sb.append("\t\t\tget('device'),\n");
		sb.append("\t\t\tget('applicationVersion'),\n");
		sb.append("\t\t\tget('persistentID'),\n");
		sb.append("\t\t\tfmtTs(get('writtenAt'))\n");
		sb.append("\t\t];\n");
		sb.append("\t});\n");
		sb.append("\tconst html = \"<div class='detail-section'>\" +\n");
		sb.append("\t\tbuildDetailTable(['User', 'Device', 'FM Version', 'Persistent ID', 'Connected At'], rows, [0]) +\n");
		sb.append("\t\t\"</div>\";\n");
		sb.append("\tshowOverlay(sids.length + ' Sessions', html);\n");
		sb.append("}\n");
		// Shows every [field, value] pair of the session; values are escaped here because column 1
		// is passed as raw.
		sb.append("function openSessionDetail(sid) {\n");
		sb.append("\tconst d = sessionDetailsData[sid];\n");
		sb.append("\tif (!d) return;\n");
		sb.append("\tconst userName = (d.find(x => x[0] === 'userName') || ['',''])[1];\n");
		sb.append("\tconst rows = d.map(([k, v]) => {\n");
		sb.append("\t\tconst label = k === 'writtenAt' ? fmtTs(v) : escHtml(String(v));\n");
		sb.append("\t\treturn [escHtml(k), label];\n");
		sb.append("\t});\n");
		sb.append("\tconst html = \"<div class='detail-section'>\" +\n");
		sb.append("\t\tbuildDetailTable(['Field', 'Value'], rows, [1]) +\n");
		sb.append("\t\t\"</div>\";\n");
		sb.append("\tshowOverlay(userName || sid, html);\n");
		sb.append("}\n");
		// Values that are not numbers or are below 10^12 are shown as given; larger ones are read
		// as epoch milliseconds and shown in the browser's local time.
		sb.append("function fmtTs(v) {\n");
		sb.append("\tconst n = parseInt(v);\n");
		sb.append("\tif (!n || n < 1000000000000) return escHtml(String(v));\n");
		sb.append("\treturn escHtml(new Date(n).toLocaleString());\n");
		sb.append("}\n");
		// rawCols lists column indexes inserted without escaping; numericCols marks headers with
		// data-num so sortTable treats these tables like the server-built ones.
		sb.append("function buildDetailTable(headers, rows, rawCols, numericCols) {\n");
		sb.append("\trawCols = rawCols || [];\n");
		sb.append("\tnumericCols = numericCols || [];\n");
		sb.append("\tlet h = \"<div class='table-wrap' style='margin-bottom:0'><table>\\n<thead><tr>\";\n");
		sb.append("\theaders.forEach((hdr, i) => {\n");
		sb.append("\t\tconst numAttr = numericCols.includes(i) ? ' data-num=\"1\"' : '';\n");
		sb.append("\t\th += '<th' + numAttr + ' onclick=\"sortTable(this,' + i + ')\">' + escHtml(String(hdr)) + ' <span class=\"sort-icon\">\u21c5</span></th>';\n");
		sb.append("\t});\n");
		sb.append("\th += '</tr></thead>\\n<tbody>';\n");
		sb.append("\trows.forEach(row => {\n");
		sb.append("\t\th += '<tr>';\n");
		sb.append("\t\trow.forEach((cell, i) => {\n");
		sb.append("\t\t\th += rawCols.includes(i) ? '<td>' + cell + '</td>' : '<td>' + escHtml(String(cell)) + '</td>';\n");
		sb.append("\t\t});\n");
		sb.append("\t\th += '</tr>';\n");
		sb.append("\t});\n");
		sb.append("\th += '</tbody></table></div>';\n");
		sb.append("\treturn h;\n");
		sb.append("}\n");
		// Mirrors esc on the server side, replacing & first.
		sb.append("function escHtml(s) {\n");
		sb.append("\treturn String(s).replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/>/g,'&gt;').replace(/\"/g,'&quot;');\n");
		sb.append("}\n");
		sb.append("function escJs(s) {\n");
		sb.append("\treturn String(s).replace(/\\\\/g,'\\\\\\\\').replace(/'/g,\"\\\\'\");\n");
		sb.append("}\n");
		// Same bucketing as formatDuration: under a minute as seconds, under an hour as minutes
		// and seconds, otherwise hours and minutes; 0 gives 0s.
		sb.append("function fmtMs(ms) {\n");
		sb.append("\tconst s = Math.floor(ms / 1000);\n");
		sb.append("\tif (s < 60) return s + 's';\n");
		sb.append("\tconst m = Math.floor(s / 60);\n");
		sb.append("\tif (m < 60) return m + 'm ' + (s % 60) + 's';\n");
		sb.append("\treturn Math.floor(m / 60) + 'h ' + (m % 60) + 'm';\n");
		sb.append("}\n");
		sb.append("let externalIpList = [];\n");
		// The async clipboard API is used only in a secure context; otherwise, or when it rejects,
		// the text goes through a hidden textarea and execCommand('copy').
		sb.append("function copyToClipboard(text) {\n");
		sb.append("\tif (navigator.clipboard && window.isSecureContext) {\n");
		sb.append("\t\tnavigator.clipboard.writeText(text).catch(() => fallbackCopy(text));\n");
		sb.append("\t} else {\n");
		sb.append("\t\tfallbackCopy(text);\n");
		sb.append("\t}\n");
		sb.append("}\n");
		sb.append("function fallbackCopy(text) {\n");
		sb.append("\tconst ta = document.createElement('textarea');\n");
		sb.append("\tta.value = text;\n");
		sb.append("\tta.style.position = 'fixed';\n");
		sb.append("\tta.style.opacity = '0';\n");
		sb.append("\tdocument.body.appendChild(ta);\n");
		sb.append("\tta.focus();\n");
		sb.append("\tta.select();\n");
		sb.append("\ttry { document.execCommand('copy'); } catch (e) { /* ignore */ }\n");
		sb.append("\tdocument.body.removeChild(ta);\n");
		sb.append("}\n");
		// Swaps the icon for a check mark for 1.2 seconds, then restores the saved markup.
		sb.append("function copyExternalIps(btn) {\n");
		sb.append("\tcopyToClipboard(externalIpList.join('\\r'));\n");
		sb.append("\tconst original = btn.innerHTML;\n");
		sb.append("\tbtn.innerHTML = '\u2713';\n");
		sb.append("\tsetTimeout(() => { btn.innerHTML = original; }, 1200);\n");
		sb.append("}\n");
		// On load the hash picks the first tab and replaceState records it, so going Back to this
		// entry restores that tab.
		sb.append("document.addEventListener('DOMContentLoaded', () => {\n");
		sb.append("\tconst hash = location.hash.replace('#', '');\n");
		sb.append("\tshowTab(hash || 'users', false);\n");
		sb.append("\thistory.replaceState({tab: hash || 'users'}, '', location.href);\n");
		sb.append("});\n");
		sb.append("</script>\n");

		return sb.toString();
	}

	private String footer() {
		return "</body>\n</html>\n";
	}

	// =========================================================================
	// Utility helpers
	// =========================================================================

	private static String str(Map<String, Object> row, String key) {
		// Never returns null: a missing key or null value gives an empty string, anything else its
		// toString, so lists print in their toString form.
		Object v = row.get(key);
		return v == null ? "" : v.toString();
	}

	private static long longVal(Map<String, Object> row, String key) {
		// Numbers are truncated by longValue, e.g. 12.9 becomes 12; other values are parsed as a
		// decimal long, and anything unparsable, such as 'abc' or '1.5', gives 0.
		Object v = row.get(key);
		if (v == null) return 0L;
		if (v instanceof Number n) return n.longValue();
		try { return Long.parseLong(v.toString()); } catch (NumberFormatException e) { return 0L; }
	}

	private static long longVal(String[] row, int col) {
		// Keeps only digits before parsing, e.g. '1,234' gives 1234 and '-5' gives 5; a missing
		// column or an empty result gives 0.
		try { return Long.parseLong(row[col].replaceAll("[^0-9]", "")); } catch (Exception e) { return 0L; }
	}

	private static long parseLong(String s) {
		// Same digit stripping as the String[] form, used as a sort key for count cells. Example:
		// '12 ms' gives 12. Null, no digits or a value too long for a long give 0.
		if (s == null) return 0L;
		String digits = s.replaceAll("[^0-9]", "");
		if (digits.isEmpty()) return 0L;
		try { return Long.parseLong(digits); } catch (NumberFormatException e) { return 0L; }
	}

	private static String modeViewCombo(Map<String, Object> row) {
		// Label such as 'Browse / Form View', built from the names ReportData stored.
		return str(row, "windowModeName") + " / " + str(row, "layoutViewStateName");
	}

	private static String windowModeName(int v) {
		// Codes 3 and 4 both map to Printing; other codes keep their number, e.g. 7 gives Mode 7.
		switch (v) {
			case 0: return "Browse";
			case 1: return "Find";
			case 2: return "Preview";
			case 3: case 4: return "Printing";
			default: return "Mode " + v;
		}
	}

	private static String layoutViewStateName(int v) {
		// Codes outside 0 to 2 keep their number, e.g. 5 gives View 5.
		switch (v) {
			case 0: return "Form View";
			case 1: return "List View";
			case 2: return "Table View";
			default: return "View " + v;
		}
	}

	private static String idleStateName(int v) {
		// Codes outside 0 to 4 keep their number, e.g. 9 gives State 9.
		switch (v) {
			case 0: return "Idle";
			case 1: return "NotIdle";
			case 2: return "ScriptPaused";
			case 3: return "ScriptRunning";
			case 4: return "Unsafe";
			default: return "State " + v;
		}
	}

	/**
	 * Converts raw combo counts to percentages that always sum to 100%.
	 * Uses the largest-remainder method: each value is floored to an integer,
	 * then the floor shortfall is distributed to entries with the highest
	 * fractional remainder.
	 */
	private static String formatComboPercentages(Map<String, Long> combos) {
		// Example: Browse 2 and Find 1 give 66.67 and 33.33, floored to 66 and 33; the deficit of
		// 1 goes to the larger remainder, giving '67% Browse, 33% Find'. Entries are listed by
		// count, descending, and an empty or all-zero map gives an empty string.
		long total = combos.values().stream().mapToLong(Long::longValue).sum();
		if (total == 0) return "";

		// sort descending by count
		List<Map.Entry<String, Long>> sorted = new ArrayList<>(combos.entrySet());
		sorted.sort(Comparator.<Map.Entry<String, Long>>comparingLong(Map.Entry::getValue).reversed());

		int n = sorted.size();
		int[] base = new int[n];
		double[] frac = new double[n];
		int sumBase = 0;
		for (int i = 0; i < n; i++) {
			double pct = 100.0 * sorted.get(i).getValue() / total;
			base[i] = (int) Math.floor(pct);
			frac[i] = pct - base[i];
			sumBase += base[i];
		}

		// indices sorted by fractional remainder descending
		Integer[] order = new Integer[n];
		for (int i = 0; i < n; i++) order[i] = i;
		// Arrays.sort on objects is stable, so equal remainders are topped up in count order.
		// Example: three equal counts floor to 33 each, and the missing point goes to the first,
		// giving 34, 33, 33.
		Arrays.sort(order, Comparator.comparingDouble((Integer idx) -> frac[idx]).reversed());

		int deficit = 100 - sumBase;
		// Each floor loses less than one point, so the deficit is below n and each entry gains at
		// most one point.
		for (int i = 0; i < deficit && i < n; i++) base[order[i]]++;

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			if (i > 0) sb.append(", ");
			sb.append(base[i]).append("% ").append(sorted.get(i).getKey());
		}
		return sb.toString();
	}

	private static String mapAccess(String code) {
		// Trims before matching, so ' 1' maps to View Only; other values, empty included, are
		// returned unchanged and untrimmed.
		switch (code.trim()) {
			case "0": return "No Access";
			case "1": return "View Only";
			case "2": return "Modifiable";
			default:  return code;
		}
	}

	private static void mapIfNumeric(Map<String, Object> row, String key, Function<String, String> mapper) {
		// Replaces the value only when it parses as an int, and the mapper receives the original
		// string. Example: '2' goes to the mapper, while a text name or an empty value stays as it
		// is.
		String val = str(row, key);
		if (val.isEmpty()) return;
		try { Integer.parseInt(val); } catch (NumberFormatException e) { return; }
		row.put(key, mapper.apply(val));
	}

	private static long medianOf(List<Long> values) {
		// Sorts a copy, so the caller's list keeps its order. Odd sizes return the middle value;
		// even sizes average the two middle values with integer division, e.g. 10, 20, 25 and 40
		// give 22. Null or empty gives 0.
		if (values == null || values.isEmpty()) return 0L;
		List<Long> sorted = new ArrayList<>(values);
		Collections.sort(sorted);
		int n = sorted.size();
		int mid = n / 2;
		return n % 2 == 1 ? sorted.get(mid) : (sorted.get(mid - 1) + sorted.get(mid)) / 2;
	}

	private static String formatDuration(long ms) {
		// Truncates to whole seconds and drops seconds once hours appear. Example: 3723000 ms is
		// 3723 s, that is 62 m 3 s, shown as 1h 2m; 999 ms shows as 0s.
		if (ms <= 0) return "0s";
		long s = ms / 1000;
		if (s < 60) return s + "s";
		long m = s / 60;
		s = s % 60;
		if (m < 60) return m + "m " + s + "s";
		long h = m / 60;
		m = m % 60;
		return h + "h " + m + "m";
	}

	private static String esc(String s) {
		// & is replaced first so the entities added by the later replacements are not escaped
		// again; null and empty give an empty string.
		if (s == null || s.isEmpty()) return "";
		return s.replace("&", "&amp;")
		        .replace("<", "&lt;")
		        .replace(">", "&gt;")
		        .replace("\"", "&quot;");
	}

	/** Escapes a string for embedding in a double-quoted JavaScript string. */
	private static String escJs(String s) {
		if (s == null) return "";
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"':  sb.append("\\\""); break;
				case '\n': sb.append("\\n");  break;
				case '\r': sb.append("\\r");  break;
				case '\t': sb.append("\\t");  break;
				case '/':  sb.append("\\/");  break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	// =========================================================================
	// Aggregation holder classes
	// =========================================================================

	static class SessionRow {
		/**
		 * Accumulator for one Users row; text fields start empty so isEmpty checks and table cells
		 * never see null, and sessionStart stays 0 until set.
		 */
		String sessionId;
		String accountName = "";
		String userName    = "";
		String accountType = "";
		String device      = "";
		String persistentID = "";
		long   sessionStart;
		long   totalDuration;
		Set<String> layouts     = new LinkedHashSet<>();
		Set<Long>   records     = new LinkedHashSet<>();
		List<Long>  pingTimes   = new ArrayList<>();
	}

	/**
	 * Accumulator for one Layouts table row; durations keeps every observation's duration for the
	 * median, while blockedTimes holds only positive values.
	 */
	static class LayoutStats {
		long        count;
		List<Long>  durations          = new ArrayList<>();
		long        foundCountTotal;
		long        blockedTimeTotal;
		List<Long>  blockedTimes       = new ArrayList<>();
		Map<String, Long> modeViewCombos = new LinkedHashMap<>();   // "mode / view" -> count
	}

	/**
	 * Accumulator for one layout's overlay; nextLayouts maps a destination key to the number of
	 * direct transitions into it.
	 */
	static class LayoutDetail {
		Map<String, Long>   nextLayouts = new LinkedHashMap<>();
		/** fieldName -> [totalDurationMs, visitCount] */
		Map<String, long[]> fields      = new LinkedHashMap<>();
		/** recordId -> access count */
		Map<Long, Long>     records     = new LinkedHashMap<>();
	}

	// =========================================================================
	// Example entry point
	// =========================================================================

	public static class Example {
		public static void main(String[] args) throws IOException {
			// Runs the report on two absolute paths with no start date, so the output lands in
			// LayoutLoggerReport.html in the working directory.
			LayoutLoggerReport.main(new String[]{
					"/Library/FileMaker Server/Logs/LayoutLogger_static.json",
					"/Library/FileMaker Server/Logs/LayoutLogger_dynamic.json"
			});
		}
	}
}
