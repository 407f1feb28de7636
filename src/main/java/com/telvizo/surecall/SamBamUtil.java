package com.telvizo.surecall;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLStreamHandler;

public class SamBamUtil {
	/**
	 * Used only for the retry after an I/O failure in getStreamReader. A null handler falls back
	 * to the protocol's default.
	 */
	private static URLStreamHandler streamHandler;

	public static URLStreamHandler getStreamHandler() {
		return streamHandler;
	}

	public static void setStreamHandler(URLStreamHandler streamHandler) {
		SamBamUtil.streamHandler = streamHandler;
	}

	/**
	 * Creates a new {@link BufferedReader} for the location mentioned.
	 * 
	 * @param location
	 *            The location can be local file name, local absolute file path, remote HTTP/HTTPS url.
	 * @return A new {@link BufferedReader} if the location is correct else null is returned.
	 */
	public static BufferedReader getReader(String location) {
		// Null is returned when no stream could be opened. Text is decoded with the platform
		// default charset.
		BufferedReader br = null;
		InputStream stream = getStreamReader(location);
		if (stream != null) {
			br = new BufferedReader(new InputStreamReader(stream));
		}
		return br;
	}

	/**
	 * Tries the location as a URI first. A relative URI, which toURL rejects, is opened as a file
	 * path, and so is a URI whose scheme has no URL handler, such as the drive letter of
	 * "C:/data/x.bam". A string that is not valid URI syntax is opened with FileInputStream.
	 * Returns null when every attempt fails, and the errors are only printed.
	 */
	public static InputStream getStreamReader(String location) {
		InputStream stream = null;
		try {
			stream = new URI(location).toURL().openStream();
		} catch (IllegalArgumentException | MalformedURLException e) {
			// try local file path
			try {
				stream = new File(location).toURI().toURL().openStream();
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} catch (URISyntaxException e) {
			// try local file path
			try {
				stream = new FileInputStream(new File(location));
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		} catch (IOException e) {
			try {
				// After an I/O failure the same URL is opened once more through streamHandler.
				stream = new URL(new URI(location).toURL(), "", streamHandler).openConnection().getInputStream();
			} catch (IOException | URISyntaxException e1) {
				e1.printStackTrace();
			}
		}
		return stream;
	}

	private static void setProxy() {
		String domainName = "EXAMPLEDOMAIN";
		String user = "proxy_user";
		String password = "<PROXY_PASSWORD>";
		System.setProperty("proxySet", Boolean.TRUE.toString());
		System.setProperty("http.proxySet", Boolean.TRUE.toString());
		System.setProperty("https.proxySet", Boolean.TRUE.toString());
		System.setProperty("http.proxyHost", "proxy.corp.example");
		System.setProperty("https.proxyHost", "proxy.corp.example");
		System.setProperty("http.proxyPort", "8080");
		System.setProperty("https.proxyPort", "8080");
		System.setProperty("http.proxyUser", user.trim());
		System.setProperty("https.proxyUser", user.trim());
		System.setProperty("http.proxyPassword", password);
		System.setProperty("https.proxyPassword", password);
		if (domainName != null && user != null && password != null) {
			final String dN = domainName.trim();
			final String u = user.trim();
			final String pwd = password.trim();

			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(dN + "\\" + u, pwd.toCharArray());
				}
			});
		}
	}

	/**
	 * Puts the file into bucketName under the key jobId/file name. Credentials and region come from
	 * the SDK's default chains. The system property s3.endpoint, when set, points the client at
	 * another S3-compatible service.
	 */
	public static void uploadFileS3(String bucketName, String jobId, String pathToFile) {
		File file = new File(pathToFile);
		S3ClientBuilder builder = S3Client.builder();
		String endpoint = System.getProperty("s3.endpoint");
		if (endpoint != null) {
			builder.endpointOverride(URI.create(endpoint)).forcePathStyle(true)
					.serviceConfiguration(S3Configuration.builder().chunkedEncodingEnabled(false).build());
		}
		try (S3Client s3 = builder.build()) {
			s3.putObject(PutObjectRequest.builder().bucket(bucketName).key(jobId + "/" + file.getName()).build(), RequestBody.fromFile(file));
		} catch (SdkException | UncheckedIOException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		uploadFileS3("surecallap", "ServerPipelineJobTest", "D:/SureCallData/InputData/TrioData/L004_I003_chr22_childD20.bam");

	}
}
