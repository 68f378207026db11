/*
 * Tests the checker servlet's pages by running it in embedded Jetty beside a servlet that puts a
 * String, a Serializable Holder wrapping a non-serializable Plain, and a bare Plain into the
 * session. A shared cookie manager makes every later request carry that same session, so the
 * overview and drill-down pages can be asserted on their escaped values, serial sizes, CSS classes
 * and anchors. Plain's latches let one test pause a request mid-render while a second, cookieless
 * request runs.
 */
package br.com.sytemex.serializablechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.Serializable;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Serves the checker in embedded Jetty at the path of its own @WebServlet, beside a servlet that
 * fills the caller's session, and reads its pages over HTTP with that session's cookie.
 */
public class SerializableCheckerTest {

	private static final String PATH = SerializableChecker.class.getAnnotation(WebServlet.class).urlPatterns()[0];

	private static Server server;

	private static String base;

	public static class Plain {
		/**
		 * Static and volatile so that latches set by the test thread are seen by the server thread
		 * that calls toString; while entered is null, toString returns at once.
		 */
		private static volatile CountDownLatch entered;
		private static volatile CountDownLatch release;
		private int count = 7;

		@Override
		public String toString() {
			if (entered != null) {
				entered.countDown();
				try {
					// The wait is capped at one second, so a release that is never counted down
					// cannot hang the request.
					release.await(1, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
			return "<plain>";
		}
	}

	public interface Named extends Serializable {
	}

	/**
	 * Serializable only through the Named interface, yet its inner field holds a Plain, which is
	 * why the overview expects holder to be flagged notSerializable.
	 */
	public static class Holder implements Named {
		private static final long serialVersionUID = 1L;
		private Object inner = new Plain();
		private Integer number = 7;
	}

	public static class FillServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
			HttpSession session = req.getSession();
			// The angle brackets let the assertions check that values are HTML-escaped, as
			// &lt;bob&gt;.
			session.setAttribute("user", "<bob>");
			session.setAttribute("holder", new Holder());
			session.setAttribute("plain", new Plain());
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the OS pick a free port; the real one is read back from the connector below.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(SerializableChecker.class, PATH);
		context.addServlet(FillServlet.class, "/fill");
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		// HttpURLConnection stores cookies only through the default handler, so without this the
		// session cookie from /fill would be dropped and every request would see a new, empty
		// session.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		get("/fill");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static String get(String path) throws IOException {
		return get(base, path);
	}

	private static String get(String host, String path) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(host + path).openConnection();
		assertEquals(200, con.getResponseCode());
		// The \A delimiter makes the whole body one token; an empty body has no token and yields
		// "".
		Scanner scanner = new Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}

	@Test
	public void overviewListsAttributesSizesAndClasses() throws IOException {
		String page = get(PATH);
		// String is the only serializable attribute, so its 12 bytes are also the whole total
		// asserted below, the other two counting 0.
		assertTrue(page, page.contains("<li class=\"\"><a href=\"#class java.lang.String\">class java.lang.String</a> user = <a href=\"/serialcheck?sessionObj=user\">&lt;bob&gt;</a> --> Serial Size: 12 Serializable: true</li>"));
		assertTrue(page, page.contains("<li class=\"notSerializable\"><a href=\"#" + Holder.class + "\">" + Holder.class + "</a> holder = "));
		assertTrue(page, page.contains("<li class=\"notSerializable\"><a href=\"#" + Plain.class + "\">" + Plain.class + "</a> plain = <a href=\"/serialcheck?sessionObj=plain\">&lt;plain&gt;</a> --> Serial Size: 0 Serializable: false</li>"));
		assertTrue(page, page.contains("<p>Total Serial Size: 12</p>"));
		assertTrue(page, page.contains("<p class=\"notSerializableWarning\"><a name=\"" + Plain.class + "\">" + Plain.class + " extends "));
		assertTrue(page, page.contains("<li>private <a href=\"#int\">int</a> count</li>"));
		assertTrue(page, page.contains("<p class=\"primitive\"><a name=\"int\">int - implements Serializable: false - Primitive: true</p></a>"));
		assertTrue(page, page.contains("<p class=\"\"><a name=\"" + Holder.class + "\">"));
		assertTrue(page, page.contains("<p class=\"\"><a name=\"class java.lang.Integer\">"));
	}

	@Test
	public void overviewKeepsItsClassesWhileAnotherSessionIsChecked() throws Exception {
		// entered lets the test know the first request is inside Plain.toString; release holds it
		// there.
		Plain.entered = new CountDownLatch(1);
		Plain.release = new CountDownLatch(1);
		final String[] page = new String[1];
		Thread first = new Thread() {
			@Override
			public void run() {
				try {
					page[0] = get(PATH);
				} catch (IOException e) {
					page[0] = e.toString();
				}
			}
		};
		first.start();
		try {
			Plain.entered.await(5, TimeUnit.SECONDS);
			Plain.entered = null;
			get(base.replace("localhost", "127.0.0.1"), PATH);
		} finally {
			Plain.release.countDown();
			first.join();
		}
		// The paused page must still list Plain's class after the other request has run.
		assertTrue(page[0], page[0].contains("<a name=\"" + Plain.class + "\">"));
	}

	@Test
	public void drillDownShowsFieldsAndFollowsAttPath() throws IOException {
		String page = get(PATH + "?sessionObj=holder");
		assertTrue(page, page.contains("<p>Class: <a href=\"/serialcheck#" + Holder.class + "\">" + Holder.class + "</a></p>"));
		assertTrue(page, page.contains("<p>Serial Size: 0 - Serializable: false</p>"));
		assertTrue(page, page.contains("<li class=\"notSerializable\">private <a href=\"/serialcheck#class java.lang.Object\">class java.lang.Object</a> inner = <a href=\"/serialcheck?sessionObj=holder&att=inner\">&lt;plain&gt;</a> --> Serial Size: 0 Serializable: false</li>"));

		// att names the field to follow inside the attribute; deeper steps are joined with ';', as
		// in inner;count.
		page = get(PATH + "?sessionObj=holder&att=inner");
		assertTrue(page, page.contains("<p>Class: <a href=\"/serialcheck#" + Plain.class + "\">"));
		assertTrue(page, page.contains("<p>Value: &lt;plain&gt;</p>"));
		assertTrue(page, page.contains("<li class=\"\">private <a href=\"/serialcheck#int\">int</a> count = <a href=\"/serialcheck?sessionObj=holder&att=inner;count\">7</a> --> Serial Size: 81 Serializable: true</li>"));
	}

	@Test
	public void unknownNamesShowNoClassOrStayOnObjectReached() throws IOException {
		assertFalse(get(PATH + "?sessionObj=nobody").contains("Class:"));
		// The unknown segment after inner leaves the page on the Plain already reached instead of
		// showing no class.
		String page = get(PATH + "?sessionObj=holder&att=inner;missing");
		assertTrue(page, page.contains("<p>Class: <a href=\"/serialcheck#" + Plain.class + "\">"));
	}
}
