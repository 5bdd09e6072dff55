/*
 * Tests the report generator end to end by writing static and dynamic log text to files, running
 * LayoutLoggerReport.main with four arguments, and reading back the HTML it writes. The expected
 * output is compared through two helpers: tab slices out one tab panel, and rows turns each body
 * row into its cell texts joined by " | ". Most tests share one report built once from the two
 * fixture logs. The rule tests build small logs of their own for rounding, medians and the top-25
 * cutoff. The start tests launch a separate JVM so they can check exit codes, stderr and the
 * default file names in a working folder.
 */
package com.nortetix.layoutlogger.report;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drives LayoutLoggerReport as its users do: two logs in a folder, main(), the HTML it writes.
 */
class LayoutLoggerReportTest {

	/**
	 * Two sessions. s1 lists two plugins and s2 lists one, so MBS is counted twice. s2's external
	 * address is a placeholder in angle brackets, which the connectivity test expects to be kept
	 * out of the external list.
	 */
	static final String STATIC = """
			{"sessionId":"s1","writtenAt":1793610000000,"userName":"Ana","persistentID":"D1","device":1,"systemPlatform":1,"applicationVersion":"21.1","applicationArchitecture":"arm64","systemVersion":"15.1","applicationLanguage":"English","clientTimeZone":"Europe/Lisbon","screenWidth":2560,"screenHeight":1440,"screenScaleFactor":2,"ipAddresses":["10.1.1.1","10.1.1.2"],"externalIpAddress":"198.51.100.7","pingTime":20,"installedPlugin_1":"MBS;14.5;Enabled","installedPlugin_2":"BE;4.2;Disabled"}
			{"sessionId":"s2","writtenAt":1793696400000,"userName":"Ben","persistentID":"D2","device":2,"systemPlatform":-2,"applicationVersion":"21.1","applicationArchitecture":"x86_64","systemVersion":"11","applicationLanguage":"Spanish","clientTimeZone":"America/Mexico_City","screenWidth":1920,"screenHeight":1080,"screenScaleFactor":1,"ipAddresses":["10.1.1.1"],"externalIpAddress":"<No external IP address>","pingTime":40,"installedPlugin_1":"MBS;14.5;Enabled"}
			""";
	/**
	 * Three s1 rows in file Inv (List, Detail, List) and one s2 row in Crm. For example, s1's
	 * durations 60000 + 120000 + 30000 ms give ana's 3m 30s, and its pings 10, 30, 21 give a
	 * median of 21 ms. The last s1 row has no menu set, field or modification count.
	 */
	static final String DYNAMIC = """
			{"sessionId":"s1","start":1793610001000,"duration":60000,"accountName":"ana","accountType":"FileMaker","accountGroupName":"[Full Access]","fileName":"Inv","hostIPAddress":"10.0.0.5","hostName":"fms","userCount":3,"layoutName":"List","layoutTableName":"Invoices","windowMode":0,"layoutViewState":1,"layoutAccess":2,"recordAccess":2,"foundCount":40,"recordID":101,"recordModificationCount":4,"windowZoomLevel":100,"pingTime":10,"customMenuSetName":"InvMenus","scriptName":"Post","scriptDuration":10000}
			{"sessionId":"s1","start":1793610061000,"duration":120000,"accountName":"ana","accountType":"FileMaker","accountGroupName":"[Full Access]","fileName":"Inv","hostIPAddress":"10.0.0.5","hostName":"fms","userCount":5,"layoutName":"Detail","layoutTableName":"Invoices","windowMode":0,"layoutViewState":0,"layoutAccess":1,"recordAccess":0,"foundCount":20,"blockedTime":3000,"recordID":101,"recordModificationCount":6,"activeFieldName":"Amount","windowZoomLevel":150,"pingTime":30,"customMenuSetName":"InvMenus","scriptName":"Post","scriptDuration":30000}
			{"sessionId":"s1","start":1793610181000,"duration":30000,"accountName":"ana","accountType":"FileMaker","accountGroupName":"[Full Access]","fileName":"Inv","hostIPAddress":"10.0.0.5","hostName":"fms","userCount":4,"layoutName":"List","layoutTableName":"Invoices","windowMode":1,"layoutViewState":1,"layoutAccess":2,"recordAccess":2,"foundCount":40,"blockedTime":1000,"recordID":102,"windowZoomLevel":100,"pingTime":21,"scriptName":"Post","scriptDuration":20000}
			{"sessionId":"s2","start":1793696405000,"duration":45000,"accountName":"ben","accountType":"External","accountGroupName":"Sales","fileName":"Crm","hostIPAddress":"10.0.0.6","hostName":"crm","userCount":1,"layoutName":"Card","layoutTableName":"Contacts","windowMode":0,"layoutViewState":0,"layoutAccess":0,"recordAccess":1,"foundCount":7,"recordID":7,"recordModificationCount":2,"activeFieldName":"Email","windowZoomLevel":100,"pingTime":50}
			""";

	/**
	 * Static, so every test in the class shares one folder; both the report outputs and the
	 * default-name logs land here.
	 */
	@TempDir
	static Path dir;
	static String html;

	@BeforeAll
	static void writeReport() throws IOException {
		// An empty start date keeps every row, as the full users table shows.
		html = report(STATIC, DYNAMIC, "");
	}

	// ---------------------------------------------------------------- starts

	@Test
	void defaultStartReadsTheLogsInTheWorkingFolder() throws Exception {
		// The default start looks for these two names in its working folder.
		Files.writeString(dir.resolve("LayoutLogger_static.json"), STATIC);
		Files.writeString(dir.resolve("LayoutLogger_dynamic.json"), DYNAMIC);
		// With no arguments it writes LayoutLoggerReport.html; with one argument, as below, that
		// argument names the output file.
		assertEquals(0, run("LayoutLoggerReport").exit);
		assertTrue(Files.readString(dir.resolve("LayoutLoggerReport.html")).contains("<td>ana</td>"));
		assertEquals(0, run("LayoutLoggerReport", "mine.html").exit);
		assertTrue(Files.readString(dir.resolve("mine.html")).contains("<td>ana</td>"));
	}

	@Test
	void explicitStartDateLeavesOutEarlierRows() throws IOException {
		// Only s2's row is on or after this day, so ana drops out of users and file Inv drops out
		// of layouts.
		String filtered = report(STATIC, DYNAMIC, "2026-11-03");
		assertEquals(List.of("ben | Ben | s2 | 2026-11-03 09:00 UTC | 45s | 1 | 1 | Windows | D2 | 50 ms"),
				rows(tab(filtered, "users")));
		assertFalse(tab(filtered, "layouts").contains("Inv"));
	}

	@Test
	void missingLogsExitWithAMessage(@TempDir Path empty) throws Exception {
		// In an empty folder the default start exits 1 and names both default files.
		Result defaults = run(empty, "LayoutLoggerReport");
		assertEquals(1, defaults.exit);
		assertTrue(defaults.err.contains("LayoutLogger_static.json and LayoutLogger_dynamic.json"), defaults.err);
		Result explicit = run(empty, "LayoutLoggerReport", "nope.json", "nope2.json");
		assertEquals(1, explicit.exit);
		assertTrue(explicit.err.contains("File not found: nope.json"), explicit.err);
		assertTrue(explicit.err.contains("Usage: LayoutLoggerReport <staticFile> <dynamicFile>"), explicit.err);
		// The $ form names the nested class; it reads a fixed server log path, so this expects
		// that path to be absent where tests run.
		Result example = run(empty, "LayoutLoggerReport$Example");
		assertEquals(1, example.exit);
		assertTrue(example.err.contains("File not found: /Library/FileMaker Server/Logs/LayoutLogger_static.json"),
				example.err);
	}

	@Test
	void unparseableLineIsSkipped() throws IOException {
		String[] lines = STATIC.split("\n");
		// main runs in this JVM here, so swapping System.err captures its warning; the finally
		// block restores it for later tests.
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
		String out;
		try {
			// The inserted middle line is not JSON because its value is unquoted.
			out = report(lines[0] + "\n{\"sessionId\": oops}\n" + lines[1], DYNAMIC, "");
		} finally {
			System.setErr(err);
		}
		assertTrue(captured.toString(StandardCharsets.UTF_8).contains("Skipping unparseable line"));
		// Both good lines still count, giving MBS a total of 2.
		assertEquals(List.of("MBS | 14.5 | Enabled | 2", "BE | 4.2 | Disabled | 1"), rows(tab(out, "plugins")));
	}

	// ---------------------------------------------------------------- tabs

	@Test
	void usersAndSessions() {
		assertEquals(List.of(
				"ben | Ben | s2 | 2026-11-03 09:00 UTC | 45s | 1 | 1 | Windows | D2 | 50 ms",
				"ana | Ana | s1 | 2026-11-02 09:00 UTC | 3m 30s | 2 | 2 | Mac | D1 | 21 ms"),
				rows(tab(html, "users")));
	}

	@Test
	void securityAndAccess() {
		// Each file gets its own section, so the tab is cut at Crm's heading. Inv's layoutAccess
		// values 2, 1, 2 give Modifiable 2 of 3, which is 66.7%.
		String t = tab(html, "security");
		int crm = t.indexOf("Crm</h3>");
		assertEquals(List.of("FileMaker | 3 | 100.0%", "[Full Access] | 3 | 100.0%",
				"Modifiable | 2 | 66.7%", "View Only | 1 | 33.3%",
				"Modifiable | 2 | 66.7%", "No Access | 1 | 33.3%"), rows(t.substring(0, crm)));
		assertEquals(List.of("External | 1 | 100.0%", "Sales | 1 | 100.0%",
				"No Access | 1 | 100.0%", "View Only | 1 | 100.0%"), rows(t.substring(crm)));
	}

	@Test
	void scripts() {
		// Durations of 10, 30 and 20 s sum to 1m 0s, with an average and a median of 20s.
		assertEquals(List.of("Post | 3 | 1m 0s | 20s | 20s"), rows(tab(html, "scripts")));
	}

	@Test
	void layouts() {
		// List's two visits of 60 s and 30 s give 1m 30s total and 45s average. Its windowMode
		// values 0 and 1 with view state 1 split 50/50 between Browse and Find in List View. Card
		// has no blockedTime, so it shows 0s and an empty cell.
		assertEquals(List.of(
				"List | 2 | 1m 30s | 45s | 1s | 1000 ms | 40 | 50% Browse / List View, 50% Find / List View",
				"Detail | 1 | 2m 0s | 2m 0s | 3s | 3000 ms | 20 | 100% Browse / Form View",
				"Card | 1 | 45s | 45s | 0s |  | 7 | 100% Browse / Form View"),
				rows(tab(html, "layouts")));
		// Transitions are counted within a session: List to Detail once and Detail to List once,
		// while the final List row has no successor. List has no fields because neither of its
		// rows has activeFieldName.
		assertTrue(html.contains("\"Inv :: List\":{\"nextLayouts\":[[\"Inv :: Detail\",1]],"
				+ "\"fields\":[],\"topRecords\":[[101,1],[102,1]]}"));
		assertTrue(html.contains("\"Inv :: Detail\":{\"nextLayouts\":[[\"Inv :: List\",1]],"
				+ "\"fields\":[[\"Amount\",120000,1]],\"topRecords\":[[101,1]]}"));
	}

	@Test
	void files() {
		// The 5 and 4 match the largest and the median of Inv's userCount values 3, 5 and 4.
		assertEquals(List.of("Inv | 10.0.0.5 | fms | 1 | 3m 30s | 5 | 4", "Crm | 10.0.0.6 | crm | 1 | 45s | 1 | 1"),
				rows(tab(html, "files")));
	}

	@Test
	void environment() {
		List<String> env = rows(tab(html, "env"));
		// Environment counts are per static line, so with two sessions each value is 50%. The
		// codes are shown as names: systemPlatform -2 and device 2 both read Windows.
		assertEquals(List.of("21.1 | 2 | 100.0%", "arm64 | 1 | 50.0%", "x86_64 | 1 | 50.0%",
				"macOS | 1 | 50.0%", "Windows | 1 | 50.0%", "15.1 | 1 | 50.0%", "11 | 1 | 50.0%",
				"Mac | 1 | 50.0%", "Windows | 1 | 50.0%", "English | 1 | 50.0%", "Spanish | 1 | 50.0%"), env);
		// The session detail shows codes as names, keeps the log's key order and keeps writtenAt
		// as its raw digit string.
		assertTrue(html.contains("\"s2\": [[\"writtenAt\",\"1793696400000\"],[\"userName\",\"Ben\"],"
				+ "[\"persistentID\",\"D2\"],[\"device\",\"Windows\"],[\"systemPlatform\",\"Windows\"]"));
	}

	@Test
	void customMenus() {
		// The third s1 row has no menu set, so List is counted once.
		assertEquals(List.of("Inv | InvMenus | List | 1", "Inv | InvMenus | Detail | 1"), rows(tab(html, "menus")));
	}

	@Test
	void plugins() {
		// Each plugin string is split on ';' into name, version and state, then counted across
		// sessions.
		assertEquals(List.of("MBS | 14.5 | Enabled | 2", "BE | 4.2 | Disabled | 1"), rows(tab(html, "plugins")));
	}

	@Test
	void screensAndZoom() {
		// Zoom is counted over the dynamic rows: 100 appears in three of four rows, which is 75%.
		assertEquals(List.of("2560 \u00d7 1440 | 1 | 50.0%", "1920 \u00d7 1080 | 1 | 50.0%",
				"2 | 1 | 50.0%", "1 | 1 | 50.0%", "100 | 3 | 75.0%", "150 | 1 | 25.0%"),
				rows(tab(html, "screens")));
	}

	@Test
	void records() {
		// The records tab has a most-modified table, then a second table after the "Most Accessed"
		// heading. Record 101 shows 6, the higher of its counts 4 and 6. Record 102 has no count,
		// so it is absent from the first table.
		String[] parts = tab(html, "records").split("Most Accessed");
		assertEquals(List.of("Inv :: Invoices :: record#101 | 6", "Crm :: Contacts :: record#7 | 2"), rows(parts[0]));
		assertEquals(List.of("Inv :: Invoices :: record#101 | 2", "Inv :: Invoices :: record#102 | 1",
				"Crm :: Contacts :: record#7 | 1"), rows(parts[1]));
	}

	@Test
	void connectivity() {
		// The first internal address appears in both sessions, so it is 2 of 3 listed entries. Its
		// 30 ms is the median of the static pings 20 and 40.
		assertEquals(List.of("10.1.1.1 | 2 | 66.7% | 198.51.100.7 | 30 ms | D1, D2",
				"10.1.1.2 | 1 | 33.3% | 198.51.100.7 | 20 ms | D1",
				"Europe/Lisbon | 1 | 50.0%", "America/Mexico_City | 1 | 50.0%"),
				rows(tab(html, "connectivity")));
		assertTrue(html.contains("externalIpList = [\"198.51.100.7\"];"));
	}

	// ---------------------------------------------------------------- rules

	@Test
	void modeViewPercentagesSumToOneHundred() throws IOException {
		// Three rows with windowMode 0, 1 and 2 and no view state are each 33.3%. The expected
		// text gives the spare point to the first, so the shown parts total 100.
		String dyn = "";
		for (int mode = 0; mode < 3; mode++) {
			dyn += "{\"sessionId\":\"s\",\"fileName\":\"F\",\"layoutName\":\"L\",\"windowMode\":" + mode + "}\n";
		}
		String row = rows(tab(report("", dyn, ""), "layouts")).get(0);
		assertTrue(row.endsWith("34% Browse / Form View, 33% Find / Form View, 33% Preview / Form View"), row);
	}

	@Test
	void mediansOfAnEvenCountAverageTheMiddleTwo() throws IOException {
		String dyn = "";
		// Sorted pings 10, 20, 40, 100 give a median of (20 + 40) / 2 = 30. The script durations
		// total 170 s (2m 50s), average 42.5 s (shown as 42s) and have a median of 30s.
		for (long v : new long[]{10, 100, 20, 40}) {
			dyn += "{\"sessionId\":\"s\",\"fileName\":\"F\",\"pingTime\":" + v
					+ ",\"scriptName\":\"S\",\"scriptDuration\":" + v * 1000 + "}\n";
		}
		String out = report("", dyn, "");
		assertTrue(rows(tab(out, "users")).get(0).endsWith("| 30 ms"));
		assertEquals(List.of("S | 4 | 2m 50s | 42s | 30s"), rows(tab(out, "scripts")));
	}

	@Test
	void unnamedCodesAndLargeNumbersKeepTheirForm() throws IOException {
		// Device 9 and platform 7 have no names, so they pass through as text. writtenAt keeps
		// every digit.
		String out = report("{\"sessionId\":\"s\",\"writtenAt\":1793610000000,\"device\":9,\"systemPlatform\":7}", "", "");
		assertTrue(rows(tab(out, "users")).get(0).contains("| 2026-11-02 09:00 UTC |"));
		assertTrue(out.contains("\"s\": [[\"writtenAt\",\"1793610000000\"],[\"device\",\"9\"],[\"systemPlatform\",\"7\"]]"));
	}

	@Test
	void recordsKeepTheTop25PerFile() throws IOException {
		// File B's one record must survive the cut. Accessed rows are 25 from A plus 1 from B,
		// which is 26. Modified rows are only A's, 30 down to 6, because B has no modification
		// count.
		String dyn = "{\"sessionId\":\"s\",\"fileName\":\"B\",\"layoutTableName\":\"T\",\"recordID\":1}\n";
		for (int i = 1; i <= 30; i++) {
			dyn += "{\"sessionId\":\"s\",\"fileName\":\"A\",\"layoutTableName\":\"T\",\"recordID\":" + i
					+ ",\"recordModificationCount\":" + i + "}\n";
		}
		String[] parts = tab(report("", dyn, ""), "records").split("Most Accessed");
		List<String> modified = rows(parts[0]);
		assertEquals(25, modified.size());
		assertEquals("A :: T :: record#30 | 30", modified.get(0));
		assertEquals("A :: T :: record#6 | 6", modified.get(24));
		List<String> accessed = rows(parts[1]);
		assertEquals(26, accessed.size());
		assertTrue(accessed.contains("B :: T :: record#1 | 1"));
	}

	// ---------------------------------------------------------------- helpers

	static String report(String staticLog, String dynamicLog, String startDate) throws IOException {
		// Fresh temp files on each call keep tests from overwriting each other's logs.
		Path s = Files.writeString(Files.createTempFile(dir, "static", ".json"), staticLog);
		Path d = Files.writeString(Files.createTempFile(dir, "dynamic", ".json"), dynamicLog);
		Path out = Files.createTempFile(dir, "report", ".html");
		// The arguments are static log, dynamic log, start date and output path, in that order.
		LayoutLoggerReport.main(new String[]{s.toString(), d.toString(), startDate, out.toString()});
		return Files.readString(out);
	}

	/** The HTML of one tab panel, up to the next panel or the detail overlay. */
	static String tab(String page, String id) {
		int start = page.indexOf("<div id='tab-" + id + "'");
		// A panel ends at the next div carrying an id, so this assumes no id'd div is nested
		// inside a panel.
		int end = page.indexOf("<div id='", start + 1);
		return page.substring(start, end);
	}

	/** Each table body row as its cells' text joined by " | ". */
	static List<String> rows(String part) {
		List<String> out = new ArrayList<>();
		// The non-greedy match has no DOTALL flag, so each row must sit on one line. Rows whose
		// first cell is <th are headers and are skipped.
		Matcher tr = Pattern.compile("<tr>(.*?)</tr>").matcher(part);
		while (tr.find()) {
			if (tr.group(1).startsWith("<th")) continue;
			List<String> cells = new ArrayList<>();
			// Inner tags are stripped and only &lt; is unescaped, which the placeholder text in
			// angle brackets needs.
			Matcher td = Pattern.compile("<td>(.*?)</td>").matcher(tr.group(1));
			while (td.find()) cells.add(td.group(1).replaceAll("<[^>]+>", "").replace("&lt;", "<"));
			out.add(String.join(" | ", cells));
		}
		return out;
	}

	record Result(int exit, String err) {}

	static Result run(String mainClass, String... args) throws Exception {
		return run(dir, mainClass, args);
	}

	static Result run(Path workDir, String mainClass, String... args) throws Exception {
		// Starts the same java binary with this test's class path, so the child JVM sees the
		// compiled report classes.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "com.nortetix.layoutlogger.report." + mainClass));
		cmd.addAll(List.of(args));
		// stdout is discarded, and stderr is read to the end before waitFor, so the child cannot
		// block on a full pipe.
		Process p = new ProcessBuilder(cmd).directory(workDir.toFile())
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Result(p.waitFor(), err);
	}
}
