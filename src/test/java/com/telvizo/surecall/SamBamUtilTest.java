/*
 * Tests SamBamUtil against local files and a loopback HTTP server. getStreamReader is read to the
 * end for a plain path, an http URL and a drive-letter path. uploadFileS3 is aimed at a server
 * that records the method, path and body of each request, using endpoint and credential system
 * properties that are cleared afterwards.
 */
package com.telvizo.surecall;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SamBamUtilTest {

	@TempDir
	Path dir;

	static HttpServer serve(HttpHandler handler) throws Exception {
		// Port 0 lets the system pick a free port, which the tests read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	static String read(String location) throws Exception {
		try (InputStream in = SamBamUtil.getStreamReader(location)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void getStreamReaderOpensPathsUrlsAndDriveLetterPaths() throws Exception {
		assertEquals("local\n", read(Sam.write(dir, "local.txt", "local")));

		HttpServer server = serve(exchange -> {
			byte[] body = ("served " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		try {
			assertEquals("served /x.bed", read("http://127.0.0.1:" + server.getAddress().getPort() + "/x.bed"));
		} finally {
			server.stop(0);
		}

		// on Linux a drive-letter path is relative to the working folder
		Path drive = Path.of("C:");
		try {
			Sam.write(Path.of("."), "C:/agilent/Data/x.bed", "drive");
			assertEquals("drive\n", read("C:/agilent/Data/x.bed"));
		} finally {
			// Reverse path order puts each file before the folders that hold it, so the whole C:
			// tree can be deleted from the bottom up.
			Files.walk(drive).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
		}
	}

	@Test
	void uploadFileS3PutsTheFileUnderJobId() throws Exception {
		List<String> requests = new ArrayList<>();
		List<byte[]> bodies = new ArrayList<>();
		HttpServer server = serve(exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
			bodies.add(exchange.getRequestBody().readAllBytes());
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		byte[] content = "BAM\1 bytes of the file".getBytes(StandardCharsets.ISO_8859_1);
		Path file = Files.write(dir.resolve("sample.bam"), content);
		System.setProperty("s3.endpoint", "http://127.0.0.1:" + server.getAddress().getPort());
		System.setProperty("aws.region", "us-east-1");
		System.setProperty("aws.accessKeyId", "test");
		System.setProperty("aws.secretAccessKey", "test");
		try {
			SamBamUtil.uploadFileS3("bucket", "job1", file.toString());
		} finally {
			server.stop(0);
			// The properties are global to the JVM, so they are cleared even when the upload
			// fails, keeping them from other tests.
			for (String key : List.of("s3.endpoint", "aws.region", "aws.accessKeyId", "aws.secretAccessKey"))
				System.clearProperty(key);
		}
		// Exactly one PUT must arrive, at a key made from the bucket, the job id and the file
		// name, carrying the file's bytes unchanged.
		assertEquals(List.of("PUT /bucket/job1/sample.bam"), requests);
		assertArrayEquals(content, bodies.get(0));
	}
}
