/*
 * Runs a local HTTP server on a free loopback port and puts its address in the letsgohome.update
 * system property, which the tests expect AutoUpdateThread to use as its update base. The info
 * page returns whatever status and text serve() last set. new.jar counts its downloads, and
 * cut.jar declares one byte more than it sends. Each test calls serve() first to reset this shared
 * static state.
 */
package com.brasarix.letsgohome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AutoUpdateThreadTest {

	/**
	 * Fixed body served as the jar; saved files are compared against it byte for byte.
	 */
	private static final byte[] JAR = { 'P', 'K', 3, 4, 0, 1, 2, 3 };
	private static HttpServer server;
	/**
	 * These fields are volatile because server handler threads read or write them while test
	 * threads do the same.
	 */
	private static volatile int infoStatus;
	private static volatile String info;
	private static volatile int downloads;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/countdownupdate.html", exchange -> send(exchange, infoStatus, info.getBytes(StandardCharsets.UTF_8)));
		server.createContext("/resources/new.jar", exchange -> {
			downloads++;
			send(exchange, 200, JAR);
		});
		server.createContext("/resources/cut.jar", exchange -> {
			// The declared length is one more than the bytes written before close, so the response
			// ends one byte short.
			exchange.sendResponseHeaders(200, JAR.length + 1);
			exchange.getResponseBody().write(JAR);
			exchange.close();
		});
		server.start();
		// This is set after start so the actually bound port is known.
		System.setProperty("letsgohome.update", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		// body.length fixes the response length, and closing the stream ends the exchange.
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static void serve(int status, String version) {
		infoStatus = status;
		// The info line is comma-separated key:value pairs; some tests rewrite savename or
		// filename in it with String.replace.
		info = "name:letsgohome,version:" + version + ",filename:new.jar,savename:target/saved.jar,mainclass:com.brasarix.letsgohome.TipWindow";
		downloads = 0;
	}

	@Test
	public void newerVersionIsSavedUnderSavename() throws Exception {
		// The version is expected to count as newer than the running one.
		serve(200, "20990101");
		// Deleting first means the check below can only pass on a file written by this run.
		Files.deleteIfExists(Paths.get("target/saved.jar"));
		AutoUpdateThread update = new AutoUpdateThread();
		update.start();
		// closing the dialog instead of OK leaves the restart out
		assertEquals("更新成功！ ", TipWindowTest.dismissDialog().getMessage());
		// join returns without error on timeout, so the file check then decides the result.
		update.join(5000);
		assertArrayEquals(JAR, Files.readAllBytes(Paths.get("target/saved.jar")));
	}

	@Test
	public void sameVersionDownloadsNothing() throws Exception {
		// The served version is TipWindow.LAB_COPYRIGHT, which the test expects to mean no update,
		// so downloads must stay 0.
		serve(200, TipWindow.LAB_COPYRIGHT);
		AutoUpdateThread update = new AutoUpdateThread();
		assertNull(update.getXiheJarFormServer(update.isUpdater()));
		assertEquals(0, downloads);
	}

	@Test
	public void missingUpdateInfoGivesNone() throws Exception {
		serve(404, "");
		assertNull(new AutoUpdateThread().isUpdater());
	}

	@Test
	public void saveNameOutsideWorkingFolderIsRefused() {
		serve(200, "20990101");
		// savename now points above the working folder.
		info = info.replace("savename:target/", "savename:../");
		assertThrows(Exception.class, () -> new AutoUpdateThread().isUpdater());
	}

	@Test
	public void downloadCutShortIsRefused() {
		serve(200, "20990101");
		info = info.replace("new.jar", "cut.jar");
		AutoUpdateThread update = new AutoUpdateThread();
		// The body arrives one byte short of its declared length, and the whole call must throw
		// rather than yield a short jar.
		assertThrows(Exception.class, () -> update.getXiheJarFormServer(update.isUpdater()));
	}
}
