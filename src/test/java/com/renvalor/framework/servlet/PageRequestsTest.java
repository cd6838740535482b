/*
 * Drives the web app end to end over real HTTP: WebXmlServer serves the servlets and filters
 * joined in web.xml, and a java.net.http client with a cookie jar acts as the browser. Each test
 * loads a page, pulls what the page's script would send out of the HTML with regular expressions
 * or Jsoup, and sends that request itself. start() prepares the shared state once: the accounts
 * test database, a default storage team, a local HTTP server answering LLM generation calls with a
 * config file pointing the assistant at it, and LCFilter's host and port. stop() tears the servers
 * and that config down again. Uploads go through the progress page's XHR target, and their
 * incidents are then found on disk under uploadDir by UTC timestamp.
 */
package com.renvalor.framework.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.renvalor.dao.AccountsTestDB;
import com.renvalor.entity.User;
import com.renvalor.framework.notification.EmailSenderSMTP;
import com.renvalor.heaphero.HeapDumpSample;
import com.renvalor.util.FileUtil;
import com.renvalor.util.TContext;
import com.renvalor.web.WebXmlServer;
import com.renvalor.ycrash.api.m3.M3FinServlet;
import com.renvalor.ycrash.api.m3.M3ReceiverServlet;
import com.renvalor.ycrash.dao.YCIncidentsDAOFactory;
import com.renvalor.ycrash.entity.YCIncidentInfo;
import com.renvalor.ycrash.storage.StoreMan;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The jobs started from their pages, each value sent as the page sends it, through the servlets and filters as
 * web.xml joins them (WebXmlServer). What a page's script computes in the browser (its time zone, the reCAPTCHA
 * answer) is given here.
 */
class PageRequestsTest {

	/**
	 * Captures the URL that a progress page's script posts to; the caller appends the time zone to
	 * it.
	 */
	private static final Pattern XHR = Pattern.compile("xhr\\.open\\(\"POST\", \"([^\"]*)\"");
	private static WebXmlServer app;
	private static HttpServer llm;
	/**
	 * Holds the body of the last generation request the LLM server received, so the assistant test
	 * can check that the report text reached the prompt.
	 */
	private static final AtomicReference<String> prompt = new AtomicReference<>();
	private static Path llmConfig;
	/**
	 * An instance field, and JUnit makes one instance per test, so each test has its own cookies
	 * and session; creating another instance acts as a second user.
	 */
	private final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	@BeforeAll
	static void start() throws Exception {
		AccountsTestDB.init();
		TContext.getTContext().remove(TContext.IS_TEST);
		// incidents are filed under the default team, made when the storage has none yet (as IncidentCaptureTest does)
		StoreMan storeMan = StoreMan.getInstance(new MockHttpServletRequest());
		// Either a null or an empty default team makes the team folder under the storage root.
		if (storeMan.defaultOU(null) == null || storeMan.defaultOU(null).isEmpty()) {
			new File(storeMan.rootDir(), "ycrash-test-ou").mkdirs();
		}
		// the assistant's LLM: answers every generation and keeps the prompt it was sent
		llm = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Any path naming neither form of generateContent gets a 404 with no body. Every other
		// path gets one candidate whose text is Noted., and its request body is kept in prompt.
		llm.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (!exchange.getRequestURI().getPath().contains("GenerateContent") && !exchange.getRequestURI().getPath().contains("generateContent")) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			prompt.set(body);
			String chunk = "{\"candidates\":[{\"content\":{\"role\":\"model\",\"parts\":[{\"text\":\"Noted.\"}]},\"index\":0,\"finishReason\":\"STOP\"}]}";
			// Paths containing stream get the same chunk as one server-sent event (a data: prefix
			// and a blank line after it); the others get the plain JSON.
			byte[] answer = (exchange.getRequestURI().getPath().contains("stream") ? "data: " + chunk + "\r\n\r\n" : chunk).getBytes(StandardCharsets.UTF_8);
			// The length is the byte count of the UTF-8 answer, so the client reads exactly that
			// many bytes.
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		llm.start();
		// The assistant's provider settings are read from this file in the config folder; stop()
		// deletes it again.
		llmConfig = Path.of(FileUtil.configFilePath("brivetix-config.json"));
		Files.createDirectories(llmConfig.getParent());
		// llmBaseUrl carries the port the LLM server was given, so every generation call the app
		// makes lands on the handler above.
		Files.writeString(llmConfig, "{\"llmProvider\":\"gemini\",\"llmApiKey\":\"test-key\",\"llmBaseUrl\":\"http://127.0.0.1:"
				+ llm.getAddress().getPort() + "\",\"llmModelName\":\"gemini-2.0-flash\",\"llmEmbeddingModelName\":\"text-embedding-004\"}");
		app = new WebXmlServer();
		// what LCFilter sets on the container's first request, before its check
		MockHttpServletRequest first = new MockHttpServletRequest();
		// computeHostPort gets a mock request carrying only the real server's port, and
		// setHostPort stores the result before any request reaches the filter.
		first.setServerPort(app.uri("/").getPort());
		LCFilter.setHostPort(LCFilter.computeHostPort(first));
	}

	@AfterAll
	static void stop() throws Exception {
		app.close();
		llm.stop(0);
		Files.deleteIfExists(llmConfig);
	}

	/**
	 * All requests of an instance share one client, so the cookie set at sign-in goes with every
	 * later call. A null body sends none and a null type sets no header.
	 */
	private HttpResponse<String> send(String method, String path, String contentType, byte[] body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(app.uri("/" + path));
		if (contentType != null) {
			request.header("Content-Type", contentType);
		}
		request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
		return browser.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private HttpResponse<String> get(String path) throws Exception {
		return send("GET", path, null, null);
	}

	/** A multipart form: name, value pairs, a value of type Path being the file of that field. */
	private HttpResponse<String> postForm(String path, Object... fields) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Fields come as name, value pairs, so the array must have an even length; each pair
		// becomes one part delimited by the b16 boundary.
		for (int i = 0; i < fields.length; i += 2) {
			// A Path value becomes a file part with its file name and an octet-stream type and its
			// bytes as content; any other value is sent as its String.valueOf text.
			boolean file = fields[i + 1] instanceof Path;
			body.write(("--b16\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\""
					+ (file ? "; filename=\"" + ((Path) fields[i + 1]).getFileName() + "\"\r\nContent-Type: application/octet-stream" : "")
					+ "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(file ? Files.readAllBytes((Path) fields[i + 1]) : String.valueOf(fields[i + 1]).getBytes(StandardCharsets.UTF_8));
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// Two dashes after the boundary close the multipart body.
		body.write("--b16--\r\n".getBytes(StandardCharsets.UTF_8));
		return send("POST", path, "multipart/form-data; boundary=b16", body.toByteArray());
	}

	/** Uploads the file as the upload page's form does, then sends the request its progress page makes; its answer. */
	private String uploadThroughProgressPage(String uploadPath, String field, Path file) throws Exception {
		// The upload answers with a progress page whose script opens a POST to the job's URL.
		HttpResponse<String> progressPage = postForm(uploadPath, field, file);
		Matcher xhr = XHR.matcher(progressPage.body());
		assertTrue(xhr.find(), progressPage.body());
		// the browser adds its own zone as timezone
		return send("POST", xhr.group(1) + "UTC", null, null).body();
	}

	/** The incident folder the upload at page time ts (yyyy-MM-dd'T'HH-mm-ss, this server's zone) is filed in. */
	private static Path incidentFile(String ts, String fileName) throws Exception {
		// ts is in the server's own zone, while folders are named in UTC. For example, 01-30-00 in
		// a zone two hours ahead of UTC falls in the previous day's folder, at 23-30-00.
		LocalDateTime utc = LocalDateTime.parse(ts, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss")).atZone(ZoneId.systemDefault())
				.withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
		String tail = File.separator + utc.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) + File.separator;
		String end = File.separator + "yc" + File.separator + utc.format(DateTimeFormatter.ofPattern("HH-mm-ss")) + File.separator + fileName;
		// Walks every file under uploadDir/ycrash and returns the first whose path holds the UTC
		// date folders and ends with yc, the UTC time folder and the file name. It returns null
		// when none matches.
		try (Stream<Path> files = Files.walk(Paths.get(System.getProperty("uploadDir"), "ycrash"))) {
			return files.filter(p -> p.toString().endsWith(end) && p.toString().contains(tail)).findFirst().orElse(null);
		}
	}

	/** The incident of that folder, as the dashboard's calendar lists it. */
	private static YCIncidentInfo incident(Path file) {
		// Incidents are looked up by their folder path with a trailing separator; a null path
		// gives null, so the caller's assertNotNull reports the missing incident.
		return file == null ? null : YCIncidentsDAOFactory.getYCIncidentsDAO().selectIncidentByFilepath(file.getParent() + File.separator);
	}

	@Test
	void gcLogAndThreadDumpUploadedThroughTheirPagesAreFiledAsIncidents() throws Exception {
		String gcReport = uploadThroughProgressPage("diamondGCUpload", "file", Paths.get("src/test/resources/gc/g1-unified.log"));
		assertTrue(gcReport.startsWith("./diamondgc-report.jsp?ts="), gcReport);
		// The report link carries the upload's page time after ts=, which incidentFile turns into
		// folder names.
		String gcTs = gcReport.substring(gcReport.indexOf("ts=") + 3);
		Path gc = incidentFile(gcTs, "gc-api-response.json");
		assertTrue(gc != null && Files.readString(gc).contains("G1 Evacuation Pause"), "no analysis filed for " + gcReport);
		assertNotNull(incident(gc), "no incident listed for " + gcReport);

		// the thread dump's incident in a folder of its own
		while (LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss")).equals(gcTs)) {
			Thread.sleep(100);
		}
		String tdReport = uploadThroughProgressPage("fastthreadUpload", "fileInputs[]", Paths.get("src/test/resources/thread/jstack-jdk17-deadlock.txt"));
		assertTrue(tdReport.startsWith("./ft-thread-report.jsp?dumpId=1&ts="), tdReport);
		assertNotNull(incident(incidentFile(tdReport.substring(tdReport.indexOf("ts=") + 3), "td-api-response.json")), "no incident listed for " + tdReport);
	}

	/** The report of the incident in that folder (.../yyyy/MM/dd/host/app/HH-mm-ss), as its GC link opens it. */
	private String gcReportOf(Path dir) throws Exception {
		// For a folder ending yyyy/MM/dd/host/app/HH-mm-ss, names n-6 to n-4 are the date parts,
		// n-3 is the host and n-1 is the time. These give de=host and ts=yyyy-MM-ddTHH-mm-ss.
		int n = dir.getNameCount();
		HttpResponse<String> report = get("yc-load-report-gc?de=" + dir.getName(n - 3) + "&ts=" + dir.getName(n - 6) + "-" + dir.getName(n - 5)
				+ "-" + dir.getName(n - 4) + "T" + dir.getName(n - 1));
		assertEquals(200, report.statusCode(), report.headers().toString());
		return report.body();
	}

	@Test
	void gcReportOpenedAfterAnotherUsersNativeMemoryUploadIsTheGCReport() throws Exception {
		String gcReport = uploadThroughProgressPage("diamondGCUpload", "file", Paths.get("src/test/resources/gc/g1-unified.log"));
		String gcTs = gcReport.substring(gcReport.indexOf("ts=") + 3);
		// The parent of the response file is the GC incident's folder.
		Path gc = incidentFile(gcTs, "gc-api-response.json").getParent();
		// the native memory report, uploaded by another user, in a folder of its own
		while (LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss")).equals(gcTs)) {
			Thread.sleep(100);
		}
		// A new instance has its own cookie jar, so this upload comes from another session. A
		// native memory summary sent to the GC upload is answered with the native memory report
		// page.
		assertEquals("./nm-report.jsp", new PageRequestsTest().uploadThroughProgressPage("diamondGCUpload", "file",
				Paths.get("src/test/resources/heap/nmt-summary.txt")));
		// Opening the earlier GC incident must still render the GC report, not the report of the
		// latest upload.
		assertTrue(gcReportOf(gc).contains("<h1>GC Report</h1>"));
		// the native memory incident, the last one filed, still opens its own report
		try (Stream<Path> dirs = Files.list(gc.getParent())) {
			// Sibling folders are named HH-mm-ss, so the greatest name belongs to the latest
			// incident, the native memory one.
			assertTrue(gcReportOf(dirs.max(Path::compareTo).get()).contains("<h1>Native Memory Report</h1>"));
		}
	}

	@Test
	void heapDumpSentByTheUploadIncidentPageIsAnalysed() throws Exception {
		Path dump = Paths.get(HeapDumpSample.makeDump(Files.createTempDirectory("heap")));
		// key-registry.xml under uploadDir is written with the single entry pages-team to k-pages;
		// the finally block deletes it so no other test finds it.
		File registry = new File(System.getProperty("uploadDir"), "key-registry.xml");
		Properties keys = new Properties();
		keys.setProperty("pages-team", "k-pages");
		try (OutputStream out = new FileOutputStream(registry)) {
			keys.storeToXML(out, null);
		}
		try {
			Element form = Jsoup.parse(get("yc-dashboard-upload-incident.jsp").body()).selectFirst("form[action=yc-hd-upload]");
			// Each input of the rendered form becomes a name, value pair as postForm expects: the
			// file input gets the dump, apiKey gets the registry's key, and every other input
			// keeps the value the page rendered.
			Object[] fields = form.select("input").stream().flatMap(input -> Stream.of(input.attr("name"),
					// the key a licensed install renders here (the licence's user number) is the registry's key
					input.attr("type").equals("file") ? dump : input.attr("name").equals("apiKey") ? "k-pages" : input.attr("value"))).toArray();
			HttpResponse<String> answer = postForm("yc-hd-upload", fields);
			// A successful upload is a redirect to the heap report page with a p parameter; the
			// client does not follow redirects, so the 302 itself is seen.
			assertEquals(302, answer.statusCode());
			assertTrue(answer.headers().firstValue("Location").orElse("").contains("/heap-report-wc.jsp?p="), answer.headers().toString());
		} finally {
			registry.delete();
		}
	}

	/**
	 * The session attribute and the parameter both carry apiKey k. de is the host, and ts is a
	 * capture time at twenty past eleven, inside the 11-00 to 12-00 range the dashboard is asked
	 * for below.
	 */
	private static MockHttpServletRequest m3Request(String host) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/m3");
		request.getSession().setAttribute("apiKey", "k");
		request.setParameter("apiKey", "k");
		request.setParameter("de", host);
		request.setParameter("ts", "2026-12-14T11-20-00");
		return request;
	}

	/** The name: 'value' pairs of an object literal in a page's script. */
	private static Map<String, String> literal(String text) {
		Map<String, String> values = new LinkedHashMap<>();
		// Only single-quoted values are picked up, so double-quoted or unquoted values are left
		// out; a repeated name keeps its last value in the first position.
		Matcher field = Pattern.compile("(\\w+): '([^']*)'").matcher(text);
		while (field.find()) {
			values.put(field.group(1), field.group(2));
		}
		return values;
	}

	/** Those pairs as URLSearchParams sends them. */
	private static String query(Map<String, String> values) {
		// Values are form-encoded (a space becomes +) while keys are sent as they are, joined with
		// & in map order.
		return values.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
	}

	@Test
	void m3HistoryFollowedFromTheAppDashboardAnswersItsRange() throws Exception {
		// A random host keeps this run's JVM apart from rows left by earlier runs; the app token
		// is built from the host.
		String host = "m3pages" + new Random().nextInt(1_000_000), app3 = "m3-pages-" + host;
		// the M3 agent's top output and fin call for one process, as M3CaptureTest sends them
		MockHttpServletRequest top = m3Request(host);
		top.setParameter("dt", "top");
		top.setContent(Files.readAllBytes(Paths.get("src/test/resources/ycrash/top.txt")));
		// The servlets are called directly, not over HTTP, to file the top output and then finish
		// the capture of pid 21639 with 8 CPUs.
		new M3ReceiverServlet().doProcess(top, new MockHttpServletResponse());
		MockHttpServletRequest fin = m3Request(host);
		fin.setParameter("pids", "21639");
		fin.setParameter("m3apptoken", app3);
		fin.setParameter("cpuCount", "8");
		// The zone ID travels Base64-encoded.
		fin.setParameter("timezoneID", java.util.Base64.getEncoder().encodeToString("UTC".getBytes()));
		new M3FinServlet().doPost(fin, new MockHttpServletResponse());

		// the app's dashboard for that hour: its script's values, the JVM's row as it loads it, and the link of that row
		String dashboard = get("yc-dashboard-m3-app.jsp?app=" + app3 + "&startDate=2026-12-14T11-00-00&endDate=2026-12-14T12-00-00").body();
		// params is the dashboard's query object; link captures the history page prefix and the
		// object literal that m3Actions turns into its query.
		Matcher params = Pattern.compile("var params = \\{([^}]*)\\}").matcher(dashboard);
		Matcher link = Pattern.compile("'(yc-m3-action-history\\.jsp\\?)' \\+ new URLSearchParams\\(\\{([^}]*)\\}\\)").matcher(dashboard);
		assertTrue(params.find() && link.find(), dashboard);
		Map<String, String> values = literal(params.group(1));
		// The JVM id is host-pid; the answer's tableRow HTML holds the m3Actions call carrying
		// that id.
		String row = new JSONObject(get("m3-app?" + query(values) + "&JVM=" + host + "-21639").body()).getString("tableRow");
		Matcher jvm = Pattern.compile("m3Actions\\('([^']*)'\\)").matcher(row);
		assertTrue(jvm.find(), row);
		// what m3Actions(jvm) sends: params.name the value above, jvm the row's, the pieces joined
		String fields = Pattern.compile("params\\.(\\w+)").matcher(link.group(2)).replaceAll(p -> "'" + values.get(p.group(1)) + "'")
				.replaceAll("\\bjvm\\b", "'" + jvm.group(1) + "'").replace("' + '", "");
		String page = get(link.group(1) + query(literal(fields))).body();
		Matcher fetch = Pattern.compile("fetch\\('(m3-history\\?[^']*)'\\)").matcher(page);
		assertTrue(fetch.find(), page);
		// The page embeds the URL in a script string with escaped slashes, which are undone before
		// the request.
		HttpResponse<String> history = get(fetch.group(1).replace("\\/", "/"));
		assertEquals(200, history.statusCode(), history.body());
		JSONObject json = new JSONObject(history.body());
		// status must be true, the first result must come from the filed top output of pid 21639,
		// and cpuJSON must hold a point with y:25.0.
		assertTrue(json.getBoolean("status"), history.body());
		assertTrue(json.getJSONArray("results").getJSONObject(0).getString("content").contains("Process Id: 21639"), history.body());
		assertTrue(json.getString("cpuJSON").contains("y:25.0"), history.body());
	}

	@Test
	void reportPagesOpenTheAssistantOnTheirReport() throws Exception {
		// Signing in sets the session cookie on this instance's client, which every request below
		// then carries.
		User user = AccountsTestDB.newUser("secret", true);
		send("POST", "yc-signin", "application/x-www-form-urlencoded",
				("emailId=" + URLEncoder.encode(user.getEmail(), StandardCharsets.UTF_8) + "&password=secret").getBytes(StandardCharsets.UTF_8));
		// Each row holds the upload path, the file field, the sample file, the report type
		// expected in the prompt's heading, and a text from the sample expected in the prompt.
		String[][] reports = {{"diamondGCUpload", "file", "src/test/resources/gc/g1-unified.log", "GC LOG", "G1 Evacuation Pause"},
				{"fastthreadUpload", "fileInputs[]", "src/test/resources/thread/jstack-jdk17-deadlock.txt", "THREAD DUMP", "Reference Handler"}};
		for (String[] r : reports) {
			String report = uploadThroughProgressPage(r[0], r[1], Paths.get(r[2]));
			// the report page's own link to the assistant
			Element link = Jsoup.parse(get(report.substring(2)).body()).selectFirst("a#ai-assistant");
			assertNotNull(link, report);
			HttpResponse<String> opened = get(link.attr("href"));
			// The assistant link answers with a redirect, and the client does not follow
			// redirects, so its Location is read instead.
			String location = opened.headers().firstValue("Location").orElse("");
			assertTrue(location.contains("/yc-buddy.jsp?"), opened.body());
			String page = get(location.substring(location.indexOf("yc-buddy.jsp"))).body();
			// what the page's script reads: its own values, and reportName/reportSessionKey from its URL
			Matcher userId = Pattern.compile("var userId = parseInt\\('(\\d*)'").matcher(page);
			Matcher appName = Pattern.compile("get\\('appName'\\) \\|\\| '([^']*)'").matcher(page);
			assertTrue(userId.find() && appName.find(), page);
			assertEquals(String.valueOf(user.getUserId()), userId.group(1));
			Map<String, String> url = new LinkedHashMap<>();
			// Decodes each name=value pair of the redirect's query, as the page's script reads
			// reportName and reportSessionKey from its URL.
			for (String pair : location.substring(location.indexOf('?') + 1).split("&")) {
				url.put(pair.split("=")[0], URLDecoder.decode(pair.split("=")[1], StandardCharsets.UTF_8));
			}
			JSONObject conversation = new JSONObject().put("userId", Integer.parseInt(userId.group(1))).put("appName", appName.group(1))
					.put("title", "Why?").put("reportName", url.get("reportName")).put("reportSessionKey", url.get("reportSessionKey"));
			// Checks that the page's own script sends the two values from its URL, just as this
			// conversation body does.
			assertTrue(page.contains("reportName: reportName, reportSessionKey: reportSessionKey"), page);
			String created = send("POST", "conversations", "application/json", conversation.toString().getBytes(StandardCharsets.UTF_8)).body();
			// The chat needs the conversation id, taken from data.conversationId of the create
			// answer.
			int conversationId = new JSONObject(created).getJSONObject("data").getInt("conversationId");

			JSONObject chat = new JSONObject().put("message", "Please analyze this report").put("userId", user.getUserId())
					.put("conversationId", conversationId).put("appName", appName.group(1));
			String answer = send("POST", "chat", "application/json", chat.toString().getBytes(StandardCharsets.UTF_8)).body();
			assertTrue(answer.contains("Noted."), answer);
			// The LLM server's last request must carry the heading (for example GC LOG REPORT FOR
			// ANALYSIS) and a text from the uploaded sample, showing that the report itself went
			// into the prompt.
			assertTrue(prompt.get().contains(r[3] + " REPORT FOR ANALYSIS") && prompt.get().contains(r[4]), "no report in the prompt: " + report);
		}
	}

	@Test
	void signingOutEndsTheSession() throws Exception {
		User user = AccountsTestDB.newUser("secret", true);
		send("POST", "yc-signin", "application/x-www-form-urlencoded",
				("emailId=" + URLEncoder.encode(user.getEmail(), StandardCharsets.UTF_8) + "&password=secret").getBytes(StandardCharsets.UTF_8));
		HttpResponse<String> out = get("logout");
		// Logout answers with a redirect to the thank-you page, seen here without being followed.
		assertEquals(302, out.statusCode(), out.body());
		assertTrue(out.headers().firstValue("Location").orElse("").contains("yc-thankyou.jsp"));
	}

	@Test
	void logReportErrorsOpenTheAssistantOnTheirStackTrace() throws Exception {
		User user = AccountsTestDB.newUser("secret", true);
		send("POST", "yc-signin", "application/x-www-form-urlencoded",
				("emailId=" + URLEncoder.encode(user.getEmail(), StandardCharsets.UTF_8) + "&password=secret").getBytes(StandardCharsets.UTF_8));
		// Registry entry pages-team to k-pages, so that the log API accepts apiKey k-pages;
		// deleted once the analysis call returns.
		File registry = new File(System.getProperty("uploadDir"), "key-registry.xml");
		Properties keys = new Properties();
		keys.setProperty("pages-team", "k-pages");
		try (OutputStream out = new FileOutputStream(registry)) {
			keys.storeToXML(out, null);
		}
		String webReport;
		try {
			// sent by an API client of its own, as the agents send it
			webReport = new JSONObject(HttpClient.newHttpClient().send(HttpRequest.newBuilder(app.uri("/analyze-log-api?apiKey=k-pages"))
					.header("Content-Type", "text/plain").POST(HttpRequest.BodyPublishers.ofFile(Paths.get("src/test/resources/logs/order-service.log"))).build(),
					HttpResponse.BodyHandlers.ofString()).body()).getString("webReport");
		} finally {
			registry.delete();
		}
		// webReport is a report URL; only its query is reused, both for the report page and for
		// log-observation.
		String query = webReport.substring(webReport.indexOf('?') + 1);
		String page = get("yc-report-applog.jsp?" + query).body();
		// what the page's script opens for a trigger: the URL up to its filePath, then the trigger's data
		Matcher open = Pattern.compile("ctx \\+ '/(brivetix-context\\?ctxType=APP_LOG_ERROR&appName=[^']*&filePath=)'").matcher(page);
		assertTrue(open.find(), page);
		// results is itself a JSON string and is parsed a second time; each logErrors entry holds
		// its log statement and a link whose anchor carries the trigger's data attributes.
		JSONObject observed = new JSONObject(new JSONObject(get("log-observation?" + query).body()).getString("results"));
		Map<String, String> stacks = new LinkedHashMap<>();
		String filePath = "";
		for (Object e : observed.getJSONArray("logErrors")) {
			Element trigger = Jsoup.parse(((JSONObject) e).getString("link")).selectFirst("a.hyperlink-ai");
			filePath = trigger.attr("data-filepath");
			// The context request answers with a redirect to the assistant page, whose script
			// holds the stack trace between backticks.
			String opened = get(open.group(1) + URLEncoder.encode(filePath, StandardCharsets.UTF_8) + "&applogErrorId="
					+ trigger.attr("data-applog-error-id")).headers().firstValue("Location").orElse("");
			Matcher stack = Pattern.compile("var applogStacktrace = `([^`]*)`").matcher(get(opened.substring(opened.indexOf("yc-buddy.jsp"))).body());
			assertTrue(stack.find(), opened);
			stacks.put(((JSONObject) e).getString("logStatement"), stack.group(1));
		}
		String npe = stacks.get("java.lang.NullPointerException: customer is null");
		// Each of the sample log's two errors must open only its own stack: the
		// NullPointerException shows OrderService.load but not charge, and the
		// IllegalStateException the reverse.
		assertTrue(npe != null && npe.contains("OrderService.load") && !npe.contains("OrderService.charge"), stacks.toString());
		assertTrue(stacks.entrySet().stream().anyMatch(s -> s.getKey().startsWith("java.lang.IllegalStateException")
				&& s.getValue().contains("OrderService.charge") && !s.getValue().contains("OrderService.load")), stacks.toString());

		// An error id not in the log gives 400 with this message; filePath is the last trigger's
		// path.
		HttpResponse<String> unknown = get(open.group(1) + URLEncoder.encode(filePath, StandardCharsets.UTF_8) + "&applogErrorId=999999");
		assertEquals(400, unknown.statusCode());
		assertTrue(unknown.body().contains("Unable to build context for the requested item."), unknown.body());
	}

	@Test
	void forgotPasswordPageSendsTheMail() throws Exception {
		User user = AccountsTestDB.newUser("secret", true);
		// A separate SMTP server for this test. mail.xml under uploadDir carries its host and
		// port, and resetProperties runs once that file is written and again in finally after it
		// is deleted.
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		File mailXml = new File(System.getProperty("uploadDir"), "mail.xml");
		Properties mail = new Properties();
		mail.setProperty("mail.smtp.host", "127.0.0.1");
		mail.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		try (OutputStream out = new FileOutputStream(mailXml)) {
			mail.storeToXML(out, null);
		}
		EmailSenderSMTP.resetProperties();
		// no reCAPTCHA answer can be had here: the account is one of the test addresses, which the servlet lets through
		System.setProperty("testEmailIds", user.getEmail());
		try {
			assertTrue(get("yc-signin.jsp").body().contains("href=\"yc-forgot-password.jsp\""));
			Element form = Jsoup.parse(get("yc-forgot-password.jsp").body()).selectFirst("form#forgot");
			StringBuilder fields = new StringBuilder();
			// Every input of the form is sent, all with empty values except emailid, which carries
			// the user's address.
			for (Element input : form.select("input")) {
				fields.append(fields.length() == 0 ? "" : "&").append(input.attr("name")).append('=')
						.append(input.attr("name").equals("emailid") ? URLEncoder.encode(user.getEmail(), StandardCharsets.UTF_8) : "");
			}
			String answer = send("POST", form.attr("action"), "application/x-www-form-urlencoded", fields.toString().getBytes(StandardCharsets.UTF_8)).body();
			assertTrue(new JSONObject(answer).getBoolean("status"), answer);
			assertTrue(new JSONObject(answer).getString("message").contains(user.getEmail()), answer);
			// Exactly one message must arrive, sent to the user, with a reset-password link in its
			// body.
			assertEquals(1, smtp.getReceivedMessages().length);
			assertEquals(user.getEmail(), smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
			assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).contains("/reset-password-link?id="));
		} finally {
			// The property, the server, mail.xml and the mail settings are undone even when an
			// assertion fails.
			System.clearProperty("testEmailIds");
			smtp.stop();
			mailXml.delete();
			EmailSenderSMTP.resetProperties();
		}
	}
}
