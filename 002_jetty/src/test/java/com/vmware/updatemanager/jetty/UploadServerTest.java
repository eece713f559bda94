/*
 * Runs the upload server as a separate Java process on a free port and drives it over HTTP. The
 * tests log in, upload multipart files, poll job status and check the statusCode, job-id,
 * percent-complete and product-id elements of the XML replies. The server is started once for the
 * whole class, and its startup output is kept for one check. Each client has its own cookie store
 * and so holds its own HTTP session. jetty.home comes from the test JVM's system property, while
 * the classpath and jetty base are relative to the working directory.
 */
package com.vmware.updatemanager.jetty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the upload server as its README does and talks to it over HTTP. */
public class UploadServerTest {
	private static Process _server;
	/**
	 * Holds everything the server printed before its Running line.
	 */
	private static final StringBuilder _output = new StringBuilder();
	private static String _url;

	@BeforeClass
	public static void start() throws Exception {
		int port;
		// Port 0 lets the operating system pick a free port, and the socket is closed again so the
		// server can bind to it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		_url = "http://localhost:" + port + "/fileupload/";
		_server = new ProcessBuilder("java", "-cp", "target/classes" + File.pathSeparator + "target/lib/*",
				"com.vmware.updatemanager.jetty.start", "jetty.home=" + System.getProperty("jetty.home"),
				"jetty.base=jetty-base", "jetty.http.port=" + port).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(_server.getInputStream()));
		// Reads until the server prints Running. If the process ends first, readLine gives null
		// and the loop stops, and the tests then fail on isAlive or on their first request.
		for (String line; (line = out.readLine()) != null && !line.equals("Running");) {
			_output.append(line).append('\n');
		}
		// Keeps draining the merged output in the background so the server never stalls while
		// writing to a full pipe.
		new Thread(() -> { try { out.transferTo(java.io.Writer.nullWriter()); } catch (Exception e) { } }).start();
	}

	@AfterClass
	public static void stop() throws Exception {
		_server.getOutputStream().close();
		_server.waitFor();
	}

	private static HttpClient client() {
		// A new CookieManager for each client keeps each test's session apart from the others.
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	private static String post(HttpClient client, String path, String type, byte[] body) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(_url + path)).header("Content-Type", type)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	private static String get(HttpClient client, String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(_url + path)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	private static String login(HttpClient client, String form) throws Exception {
		return post(client, "login", "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
	}

	private static String upload(HttpClient client, String type, String fileName, byte[] data) throws Exception {
		// Builds the multipart body by hand: file-type and file-size come before file-data, and
		// file-size is the byte count of data.
		String b = "----b0undary";
		String head = "--" + b + "\r\nContent-Disposition: form-data; name=\"file-type\"\r\n\r\n" + type + "\r\n"
				+ "--" + b + "\r\nContent-Disposition: form-data; name=\"file-size\"\r\n\r\n" + data.length + "\r\n"
				+ "--" + b + "\r\nContent-Disposition: form-data; name=\"file-data\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n";
		byte[] tail = ("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8);
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		body.write(head.getBytes(StandardCharsets.UTF_8));
		body.write(data);
		body.write(tail);
		return post(client, "upload", "multipart/form-data; boundary=" + b, body.toByteArray());
	}

	private static String tag(String xml, String name) {
		// The match is non-greedy and takes only the first element; '.' does not cross line
		// breaks, and a missing element gives null.
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	/** Polls the job until it stops running and returns its last status reply. */
	private static String finished(HttpClient client, String jobId) throws Exception {
		String status;
		// Polls every 100 ms while the reply's statusCode is 1012, for at most 100 tries (about 10
		// s). It then returns the last reply whatever its code.
		for (int i = 0; "1012".equals(tag(status = get(client, "status?job-id=" + jobId), "statusCode")) && i < 100; i++) {
			Thread.sleep(100);
		}
		return status;
	}

	@Test
	public void startPrintsItsConfigurationThenRunning() {
		assertTrue(_output.toString(), _output.toString().contains("jetty.base"));
		assertTrue(_server.isAlive());
	}

	@Test
	public void loginSetsTheSessionOrSaysWhyNot() throws Exception {
		CookieManager cookies = new CookieManager();
		HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();
		// A login without sessionid, then one with an empty sessionid, then an upload before any
		// successful login must each fail with its own code.
		assertEquals("1008", tag(login(client, "username=root"), "statusCode"));
		assertEquals("1003", tag(login(client, "username=root&sessionid="), "statusCode"));
		assertEquals("1010", tag(upload(client, "Host", "a.zip", new byte[] {1}), "statusCode"));
		assertEquals("1001", tag(login(client, "username=root&sessionid=52b1"), "statusCode"));
		String session = cookies.getCookieStore().getCookies().toString();
		// A second login gives a new session cookie, because LoginServlet invalidates the old
		// session.
		assertEquals("1001", tag(login(client, "username=root&sessionid=52b1"), "statusCode"));
		assertNotEquals(session, cookies.getCookieStore().getCookies().toString());
		// The new session holds no jobs, so any job id is unknown.
		assertEquals("1011", tag(get(client, "status?job-id=unknown"), "statusCode"));
	}

	@Test
	public void uploadedFileIsImportedOnceAndItsJobReportsTheProduct() throws Exception {
		HttpClient client = client();
		login(client, "username=root&sessionid=52b1");
		// Random bytes; the same array is uploaded again below under other names.
		byte[] data = new byte[4096];
		new Random().nextBytes(data);

		String reply = upload(client, "Host", "upgrade.zip", data);
		assertEquals(reply, "1001", tag(reply, "statusCode"));
		String status = finished(client, tag(reply, "job-id"));
		assertEquals(status, "1001", tag(status, "statusCode"));
		assertEquals("100", tag(status, "percent-complete"));
		assertTrue(status, tag(status, "product-id").startsWith("Host-"));

		// The same bytes are sent under another .zip name and then under a .txt name. Each job is
		// polled to its end and must finish with its own code rather than 1001.
		assertEquals("1002", tag(finished(client, tag(upload(client, "Host", "again.zip", data), "job-id")), "statusCode"));
		assertEquals("1016", tag(finished(client, tag(upload(client, "Host", "notes.txt", data), "job-id")), "statusCode"));
	}

	@Test
	public void uploadRefusesAGetAndAFileBeforeItsFields() throws Exception {
		HttpClient client = client();
		login(client, "username=root&sessionid=52b1");
		// A GET on the upload path is refused with the same code as a login that lacks its fields.
		assertEquals("1008", tag(get(client, "upload"), "statusCode"));
		assertEquals("1013", tag(upload(client, "Guest", "a.zip", new byte[] {1}), "statusCode"));
	}
}
