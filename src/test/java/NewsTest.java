/*
 * Loads news files into a NewsScroller and checks which entries it keeps and how it steps through
 * them. load writes text to a temporary file and loads it by name, with the file's directory as
 * base URL; window builds a "[times]" line relative to the current time. Entries are made of
 * headline, url, target, days and times lines and are separated by blank lines.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class NewsTest {

	static NewsScroller load(String text) throws Exception {
		File news = File.createTempFile("news", ".txt");
		Files.write(news.toPath(), text.getBytes());
		NewsScroller t = new NewsScroller(Ui.start(), news.getParentFile().toURI().toURL(), "none");
		assertTrue(t.loadNews(news.getName()));
		return t;
	}

	static String window(int fromHours, int toHours) {
		// Offsets are whole hours from now, written as hours and minutes, so window(-1, 1) spans
		// the current moment.
		DateTimeFormatter hm = DateTimeFormatter.ofPattern("HH:mm");
		return "[times] " + LocalTime.now().plusHours(fromHours).format(hm) + "-"
				+ LocalTime.now().plusHours(toHours).format(hm) + "\n";
	}

	@Test
	public void entriesAreSeparatedByBlankLinesAndKeepTheirLinkAndTarget() throws Exception {
		NewsScroller t = load("\n\n[headline] One\n[url] http://a.example/1\n[target] top\n\n"
				+ "[headline] Two\n[url] no url\n");
		// Leading blank lines are skipped, and the headline array has null after the last entry.
		assertEquals("[One, Two, null]", Arrays.toString(Arrays.copyOf(t.headlines, 3)));
		assertEquals(new URL("http://a.example/1"), t.links[0]);
		// An unparsable url leaves no link, and a missing target defaults to "_blank".
		assertNull(t.links[1]);
		assertArrayEquals(new String[] {"top", "_blank"}, Arrays.copyOf(t.targets, 2));
		// A missing file makes loadNews return false.
		assertFalse(new NewsScroller(Ui.start(), new File("/").toURI().toURL(), "x").loadNews("no/such/file"));
	}

	@Test
	public void entriesOutsideTheirDaysOrTimesAreLeftOut() throws Exception {
		// getDay runs from 0 to 6, so "other" is tomorrow, wrapping from 6 to 0.
		String today = "" + new Date().getDay(), other = "" + (new Date().getDay() + 1) % 7;
		NewsScroller t = load("[headline] Today\n[days] " + today + "\n\n[headline] Other day\n[days] " + other
				+ "\n\n[headline] Now\n" + window(-1, 1) + "\n[headline] Later\n" + window(1, 2)
				+ "\n[headline] Round midnight\n" + window(2, 1) + "\n[headline] Not round midnight\n"
				+ window(1, -1) + "\n[headline] Last\n");
		// A range whose start is after its end runs through midnight: window(2, 1) holds now,
		// while window(1, -1), which runs from an hour ahead to an hour back, does not.
		assertEquals("[Today, Now, Round midnight, Last, null]", Arrays.toString(Arrays.copyOf(t.headlines, 5)));
		t = load("[headline] Other day\n[days] " + other + "\n\n[headline] Shown\n\n[headline] Last\n[days] " + other);
		// When the last entry is left out, an empty headline takes its place before the null.
		assertEquals("[Shown, , null]", Arrays.toString(Arrays.copyOf(t.headlines, 3)));
	}

	@Test
	public void aNewsFileArrivingInPartsIsReadToItsEnd() throws Exception {
		byte[] news = "[headline] One\n\n[headline] Two\n".getBytes();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			x.sendResponseHeaders(200, news.length);
			// The first 16 bytes go out, and the rest follows a second later, so the loader must
			// keep reading across the pause.
			x.getResponseBody().write(news, 0, 16);
			x.getResponseBody().flush();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			x.getResponseBody().write(news, 16, news.length - 16);
			x.close();
		});
		http.start();
		URL base = new URL("http://127.0.0.1:" + http.getAddress().getPort() + "/");
		NewsScroller t = new NewsScroller(Ui.start(), base, "none");
		assertTrue(t.loadNews("news.txt"));
		assertEquals("[One, Two, null]", Arrays.toString(Arrays.copyOf(t.headlines, 3)));
		http.stop(0);
	}

	@Test
	public void advanceWrapsPastTheEndOrAnEmptyHeadline() throws Exception {
		NewsScroller t = load("[headline] One\n\n[headline] Two\n");
		// The single target applies to the first entry, and an entry without a target keeps the
		// last target shown.
		t.setTargets(new String[] {"first"});
		assertEquals("One", t.text);
		t.advance(true);
		assertEquals("Two", t.text);
		t.advance(true);
		assertEquals("One first", t.text + " " + t.target);
		t.advance(true);
		assertEquals("Two first", t.text + " " + t.target); // no target of its own: the last stays
		// After setHeadlines, advancing wraps back to the only entry.
		t.setHeadlines(new String[] {"Only"});
		t.advance(true);
		assertEquals("Only", t.text);
	}
}
