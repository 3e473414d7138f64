package com.norberen.idm.tools.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: a server stand-in on a free local port over a copy of a sample data folder, and a
 * tool's main run in a child JVM on the test class path.
 */
public final class StubServer implements AutoCloseable {
	public static final String USER = "admin";
	public static final String PASSWORD = "secret";

	public final Path data;
	public final String port;
	private final HttpServer server;

	/** Copies stubs/data/SAMPLE into workDir and starts a stand-in on it. */
	public StubServer(Path workDir, String sample) throws Exception {
		Path from = Paths.get("..", "stubs", "data", sample);
		data = workDir.resolve(sample);
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, data.resolve(from.relativize(file).toString()));
			}
		}
		server = RbpmStub.start(0, data, USER, PASSWORD, "IDMProv");
		port = String.valueOf(server.getAddress().getPort());
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public record Result(int exitCode, String output) {
	}

	/** Runs mainClass with args in workDir, with stdin as its standard input. */
	public static Result run(Path workDir, String stdin, String mainClass, String... args)
			throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), mainClass));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true).start();
		try (OutputStream in = process.getOutputStream()) {
			in.write(stdin.getBytes(StandardCharsets.UTF_8));
		}
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Result(process.waitFor(), output);
	}
}
