/*
 * Tests FileDownloader against a local HTTP server on a free port that answers HEAD with length,
 * Last-Modified and Accept-Ranges headers, GET with the requested byte range, and a .md5.txt
 * companion. Fields set before serve() choose what the server does, and it records each GET's
 * Range header and the most GETs in flight at once. Each downloader starts work as soon as it is
 * built; download() waits for it to finish before the test checks state, file bytes and requests.
 */
package com.tordetix.scryer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	/**
	 * Sent as Last-Modified on every HEAD; the resume test writes the same instant, parsed with
	 * the HTTP date pattern, into its meta file.
	 */
	static final String MODIFIED = "Wed, 16 Dec 2026 10:00:00 GMT";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The game's file server: ranges, the MD5 companion and the HEAD status are set per test. */
	HttpServer server;
	/**
	 * 10000 bytes from a seeded Random, the same on every run.
	 */
	byte[] content = new byte[10000];
	{
		new Random(7).nextBytes(content);
	}
	boolean ranges = true;
	int headStatus = 200;
	boolean lengthKnown = true;
	/**
	 * 0 keeps the status worked out below; any other value replaces it on every GET, ranged or
	 * not.
	 */
	int getStatus;
	/**
	 * Null answers the .md5.txt request with 404 and no body.
	 */
	String md5;
	long delay;
	/**
	 * GETs run on the server's pool threads while the test reads, hence a concurrent list; a
	 * missing Range is stored as "null".
	 */
	final List<String> gets = new CopyOnWriteArrayList<String>();
	final AtomicInteger active = new AtomicInteger();
	int mostActive;

	String serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets GETs overlap, so mostActive can go above 1.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			byte[] body = content;
			int status = 200;
			if (exchange.getRequestURI().getPath().endsWith(".md5.txt")) {
				body = md5 == null ? new byte[0] : md5.getBytes("UTF-8");
				status = md5 == null ? 404 : 200;
			} else if (exchange.getRequestMethod().equals("HEAD")) {
				status = headStatus;
				if (lengthKnown)
					exchange.getResponseHeaders().set("Content-Length", String.valueOf(content.length));
				exchange.getResponseHeaders().set("Last-Modified", MODIFIED);
				if (ranges)
					exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
			} else {
				String range = exchange.getRequestHeaders().getFirst("Range");
				gets.add(String.valueOf(range));
				// Inside the lambda this is the test object; the lock keeps the increment and the
				// maximum update together.
				synchronized (this) {
					mostActive = Math.max(mostActive, active.incrementAndGet());
				}
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
				}
				active.decrementAndGet();
				if (range != null) {
					String[] bounds = range.substring("bytes=".length()).split("-");
					// The end in a Range header is inclusive: bytes=2048-3071 copies 2048 up to
					// but not including 3072, 1024 bytes.
					body = java.util.Arrays.copyOfRange(content, Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1]) + 1);
					status = 206;
				}
				status = getStatus == 0 ? status : getStatus;
			}
			exchange.sendResponseHeaders(status, exchange.getRequestMethod().equals("HEAD") ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/pack.bin";
	}

	@After
	public void stop() {
		if (server != null)
			server.stop(0);
	}

	FileDownloader download(File target, int threads, int blockSize) throws Exception {
		FileDownloader downloader = new FileDownloader(serve(), target.getPath(), threads, blockSize);
		// Waits until the state is past STATE_DOWNLOADING, which these tests treat as the end of
		// the download.
		Launcher.await(() -> downloader.getState() > FileDownloader.STATE_DOWNLOADING);
		return downloader;
	}

	String md5Of(byte[] bytes) throws Exception {
		return FileDownloader.getHexString(MessageDigest.getInstance("MD5").digest(bytes));
	}

	@Test
	public void rangedDownloadArrivesInBlocksOnSeveralThreads() throws Exception {
		File target = new File(folder.getRoot(), "dl/pack.bin");
		delay = 50;
		FileDownloader downloader = download(target, 3, 1024);
		assertEquals(FileDownloader.STATE_FINISHED, downloader.getState());
		assertArrayEquals(content, Files.readAllBytes(target.toPath()));
		assertFalse(new File(target.getPath() + ".meta").exists());
		List<String> expected = new ArrayList<String>();
		for (int start = 0; start < 10000; start += 1024)
			expected.add("bytes=" + start + "-" + (Math.min(start + 1024, 10000) - 1));
		// Threads finish in any order, so both lists are sorted before comparing.
		Collections.sort(gets);
		Collections.sort(expected);
		assertEquals(expected, gets);
		// The 50 ms delay makes GETs overlap, but no more than the 3 threads asked for.
		assertTrue(mostActive > 1 && mostActive <= 3);
		assertEquals(1.0, downloader.getProgress(), 0);
		assertEquals(10000, downloader.getDownloadedSize());
		assertArrayEquals(new int[] { 0, 10000, 10000 }, downloader.getProgressDetail().get(0));
		assertEquals(1, downloader.getProgressDetail().size());
	}

	@Test
	public void theMd5CompanionIsChecked() throws Exception {
		// Uppercase hex with a trailing newline must still match.
		md5 = md5Of(content).toUpperCase() + "\n";
		assertEquals(FileDownloader.STATE_FINISHED, download(new File(folder.getRoot(), "ok.bin"), 2, 4096).getState());
		stop();
		md5 = "0123456789abcdef0123456789abcdef";
		FileDownloader downloader = download(new File(folder.getRoot(), "bad.bin"), 2, 4096);
		assertEquals(FileDownloader.STATE_ERROR, downloader.getState());
		assertEquals("MD5 error", downloader.getErrorMessage());
	}

	@Test
	public void resumeFetchesOnlyTheBlocksTheMetaFileLists() throws Exception {
		File target = folder.newFile("resume.bin");
		byte[] partial = content.clone();
		java.util.Arrays.fill(partial, 2048, 3072, (byte) 0);
		java.util.Arrays.fill(partial, 8192, 10000, (byte) 0);
		Files.write(target.toPath(), partial);
		// Meta layout as written here: total length, last-modified millis, the count of pending
		// ranges, then a start and length for each.
		try (DataOutputStream meta = new DataOutputStream(new FileOutputStream(target.getPath() + ".meta"))) {
			meta.writeInt(10000);
			meta.writeLong(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(MODIFIED).getTime());
			meta.writeInt(2);
			// Pending ranges 2048 + 1024 and 8192 + 1808, the bytes zeroed above.
			for (int value : new int[] { 2048, 1024, 8192, 1808 })
				meta.writeInt(value);
		}
		FileDownloader downloader = download(target, 2, 1024);
		assertEquals(FileDownloader.STATE_FINISHED, downloader.getState());
		assertArrayEquals(content, Files.readAllBytes(target.toPath()));
		Collections.sort(gets);
		// The 1808-byte range splits at the block size into 8192-9215 and 9216-9999; the rest of
		// the file is not fetched.
		assertEquals(List.of("bytes=2048-3071", "bytes=8192-9215", "bytes=9216-9999"), gets);
	}

	@Test
	public void aServerWithoutRangesGivesOneThreadForTheWholeFile() throws Exception {
		ranges = false;
		File target = new File(folder.getRoot(), "whole.bin");
		assertEquals(FileDownloader.STATE_FINISHED, download(target, 4, 1024).getState());
		// Without Accept-Ranges one GET with no Range header fetches the whole file, though 4
		// threads were asked for.
		assertEquals(List.of("null"), gets);
		assertArrayEquals(content, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void aNewDownloadReplacesALongerOldFile() throws Exception {
		File target = folder.newFile("old.bin");
		// A 25000-byte old file must end at exactly the 10000 new bytes.
		Files.write(target.toPath(), new byte[25000]);
		assertEquals(FileDownloader.STATE_FINISHED, download(target, 2, 4096).getState());
		assertArrayEquals(content, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void aBlockThatKeepsFailingEndsTheDownloadAndCancelEndsItsRetries() throws Exception {
		getStatus = 500;
		File target = new File(folder.getRoot(), "failing.bin");
		FileDownloader downloader = download(target, 2, 1024);
		assertEquals(FileDownloader.STATE_ERROR, downloader.getState());
		assertEquals("Fail to download file", downloader.getErrorMessage());
		// Waits for the first downloader's control thread to end before its server is stopped.
		Launcher.await(() -> !downloader.controlThread.isAlive());
		stop();
		gets.clear();
		// getStatus is still 500, so this download keeps retrying until it is cancelled.
		FileDownloader cancelled = new FileDownloader(serve(), target.getPath(), 2, 1024);
		Launcher.await(() -> gets.size() >= 2);
		cancelled.cancel();
		Thread.sleep(1500);
		int tries = gets.size();
		Thread.sleep(1500);
		// The GET count must not grow between the two samples once cancel has had time to act.
		assertEquals(tries, gets.size());
		assertFalse(cancelled.controlThread.isAlive());
	}

	@Test
	public void missingInfoAndEmptyFilesAreErrors() throws Exception {
		headStatus = 404;
		FileDownloader downloader = download(new File(folder.getRoot(), "missing.bin"), 2, 1024);
		assertEquals(FileDownloader.STATE_ERROR, downloader.getState());
		assertEquals("Fail to get file information", downloader.getErrorMessage());
		stop();
		headStatus = 200;
		content = new byte[0];
		downloader = download(new File(folder.getRoot(), "empty.bin"), 2, 1024);
		assertEquals("Empty file", downloader.getErrorMessage());
		stop();
		// No Content-Length at all is reported like the 404.
		lengthKnown = false;
		downloader = download(new File(folder.getRoot(), "unknown.bin"), 2, 1024);
		assertEquals("Fail to get file information", downloader.getErrorMessage());
	}

	@Test
	public void cancelStopsAndDeletesTheFileAndItsMeta() throws Exception {
		delay = 300;
		File target = new File(folder.getRoot(), "cancel.bin");
		FileDownloader downloader = new FileDownloader(serve(), target.getPath(), 2, 1024);
		Launcher.await(() -> new File(target.getPath() + ".meta").exists());
		downloader.cancel();
		assertEquals(FileDownloader.STATE_CANCELED, downloader.getState());
		Thread.sleep(800);
		assertFalse(target.exists());
		assertFalse(new File(target.getPath() + ".meta").exists());
		// Workers that finish after cancel must not change the canceled state.
		assertEquals(FileDownloader.STATE_CANCELED, downloader.getState());
	}
}
