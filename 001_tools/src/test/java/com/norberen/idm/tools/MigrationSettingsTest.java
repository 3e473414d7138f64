/*
 * Runs the MigrationSettings command-line tool in a child JVM through StubServer.run, against
 * local stub servers started on copies of sample data folders. Each test then checks the exit
 * code, the console output and the files the tool leaves behind. The per-test temporary directory
 * is both the child's working directory and the parent of the server data copies, so relative
 * names such as settings.json resolve there. Export tests compare the written JSON with the source
 * data folder. The import test exports from one server, imports into a second and inspects the
 * backup file and the destination's clients.json and stylesheets.
 */
package com.norberen.idm.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norberen.idm.tools.stub.StubServer;
import com.norberen.idm.tools.stub.StubServer.Result;

/** Each job of MigrationSettings, run as a user runs it, against the server stand-in. */
class MigrationSettingsTest {
	/**
	 * Passed by name because StubServer.run launches it as the main class of a separate java
	 * process on the test class path, so the tool's exit code and console output can be observed.
	 */
	private static final String MAIN = MigrationSettings.class.getName();

	/**
	 * JUnit makes a new directory for each test; relative file names in the tool's arguments
	 * resolve inside it, and StubServer copies its sample data under it.
	 */
	@TempDir
	Path dir;

	/**
	 * stdin is written to the child and then closed, so a prompt that reads past the supplied
	 * lines meets end of input instead of waiting.
	 */
	private Result run(String stdin, String... args) throws Exception {
		return StubServer.run(dir, stdin, MAIN, args);
	}

	/**
	 * Every source connection option is given so the tool has nothing to prompt for; the port is
	 * the free one the stub server took, and the password parameter lets a test send a wrong one.
	 */
	private Result export(StubServer source, String file, String password) throws Exception {
		return run("", "-e", file, "-sp", "http", "-ss", "localhost", "-spo", source.port, "-srctx", "IDMProv",
				"-su", StubServer.USER, "-spwd", password);
	}

	private Result importFile(StubServer destination, String file, String password) throws Exception {
		return run("", "-i", file, "-dp", "http", "-ds", "localhost", "-dpo", destination.port, "-drctx", "IDMProv",
				"-du", StubServer.USER, "-dpwd", password);
	}

	/**
	 * Both the tool's output files and the server's clients.json keep the client list under a
	 * top-level "clients" array, so one reader serves both.
	 */
	private JSONArray clients(Path file) throws Exception {
		return new JSONObject(Files.readString(file)).getJSONArray("clients");
	}

	/** The exported file holds both source clients with their config and stylesheet. */
	private void assertExported(StubServer source, String file) throws Exception {
		JSONArray clients = clients(dir.resolve(file));
		JSONArray sourceClients = clients(source.data.resolve("clients.json"));
		assertEquals(2, clients.length());
		// Clients are compared by position, so the export must keep the server's client order;
		// each config is compared through the toString of both sides.
		for (int i = 0; i < clients.length(); i++) {
			JSONObject client = clients.getJSONObject(i);
			assertEquals(sourceClients.getJSONObject(i).getJSONObject("config").toString(),
					client.getJSONObject("config").toString());
			// The stub serves idmdashcustom<id>.css from its data folder, so the exported
			// customCSS must equal that file's text exactly for the client's own id.
			assertEquals(Files.readString(source.data.resolve("idmdashcustom" + client.get("id") + ".css")),
					client.getString("customCSS"));
		}
	}

	@Test
	void helpAndBadOptionsPrintTheUsage() throws Exception {
		// -h prints the usage yet still exits with 1, the same code as a bad option, but without
		// the invalid-option line.
		Result help = run("", "-h");
		assertEquals(1, help.exitCode());
		assertTrue(help.output().contains("Usage: java -jar MigrationSettings.jar"));
		assertFalse(help.output().contains("Invalid option"));
		Result invalid = run("", "-x");
		assertEquals(1, invalid.exitCode());
		assertTrue(invalid.output().contains("Invalid option :-x"));
		assertTrue(invalid.output().contains("Usage:"));
		// -e as the last argument has no value, which is reported as a parse failure rather than
		// as an invalid option.
		Result noValue = run("", "-e");
		assertEquals(1, noValue.exitCode());
		assertTrue(noValue.output().contains("Could not parse the value for the option :-e"));
	}

	@Test
	void exportWritesClientsWithConfigAndStylesheets() throws Exception {
		try (StubServer source = new StubServer(dir, "source")) {
			assertEquals(0, export(source, "settings.json", StubServer.PASSWORD).exitCode());
			assertExported(source, "settings.json");
		}
	}

	@Test
	void silentModeReadsThePropertyFile() throws Exception {
		try (StubServer source = new StubServer(dir, "source")) {
			Files.writeString(dir.resolve("silent.properties"), "source.protocol=http\nsource.ip=localhost\nsource.port="
					+ source.port + "\nsource.rbpm.web.context=IDMProv\nsource.username=admin\nsource.password=secret\n");
			// -spo 1 is given alongside -f, yet the export still reaches the stub on the port from
			// the property file, so in silent mode the file's values win over this command-line
			// port.
			assertEquals(0, run("", "-e", "settings.json", "-f", "silent.properties", "-spo", "1").exitCode());
			assertExported(source, "settings.json");
		}
	}

	@Test
	void interactiveModePromptsAndTakesDefaults() throws Exception {
		try (StubServer source = new StubServer(dir, "source")) {
			// Blank lines accept a prompt's default; the third line gives the stub's port. The
			// username prompt has no default, so a blank answer there draws the error checked
			// below, and admin, the last line, is read on the retry; the password comes from
			// -spwd.
			Result result = run("\n\n" + source.port + "\n\n\nadmin\n", "-e", "settings.json", "-spwd", "secret");
			assertTrue(result.output().contains("Enter the source server protocol:(http/https default-http):"));
			assertTrue(result.output().contains("Source Username cannot be empty"));
			assertExported(source, "settings.json");
		}
	}

	@Test
	void importBacksUpThenCreatesAndUpdatesClientsByName() throws Exception {
		try (StubServer source = new StubServer(dir, "source");
				StubServer destination = new StubServer(dir, "destination")) {
			export(source, "settings.json", StubServer.PASSWORD);
			Result result = importFile(destination, "settings.json", StubServer.PASSWORD);
			assertEquals(0, result.exitCode());
			// The backup holds the destination's single original client, and the #808080 check
			// shows its stylesheet was captured before the import replaced it.
			JSONArray backup = clients(dir.resolve("backupDestinationSettings.json"));
			assertEquals(1, backup.length());
			assertTrue(backup.getJSONObject(0).getString("customCSS").contains("#808080"));
			// Default exists only on the source, so it is created on the destination and then
			// given its settings; Partners exists on both and is updated in place, so clients are
			// matched by name, not by id.
			assertTrue(result.output().contains("Updated Helpdesk settings successfully for client: Default"));
			assertTrue(result.output().contains("Updated customCSS settings successfully for client: Partners"));

			// The destination keeps its Partners (id 5) and gets Default as a new client (id 6).
			JSONArray sourceClients = clients(source.data.resolve("clients.json"));
			JSONArray destinationClients = clients(destination.data.resolve("clients.json"));
			assertEquals(2, destinationClients.length());
			// Source order is Default then Partners; on the destination Partners keeps index 0 and
			// the created Default is appended at 1, hence index 1 - i.
			for (int i = 0; i < 2; i++) {
				JSONObject expected = sourceClients.getJSONObject(i);
				JSONObject actual = destinationClients.getJSONObject(1 - i);
				assertEquals(expected.getString("name"), actual.getString("name"));
				assertEquals(expected.getJSONObject("config").toString(), actual.getJSONObject("config").toString());
				// Each server names a stylesheet by its own client id, so the files are looked up
				// under different ids on each side.
				assertEquals(Files.readString(source.data.resolve("idmdashcustom" + expected.get("id") + ".css")),
						Files.readString(destination.data.resolve("idmdashcustom" + actual.get("id") + ".css")));
			}
			// The stub gives a new client the highest existing id plus one; the matchCondition
			// comes from the exported client through the create request.
			assertEquals("6", destinationClients.getJSONObject(1).getString("id"));
			assertEquals("default", destinationClients.getJSONObject(1).getString("matchCondition"));
		}
	}

	@Test
	void wrongCredentialsAndMissingImportFileStopTheRun() throws Exception {
		try (StubServer server = new StubServer(dir, "source")) {
			Result wrongExport = export(server, "settings.json", "wrong");
			assertEquals(1, wrongExport.exitCode());
			assertTrue(wrongExport.output().contains("Failed to get server settings. Please Check your User Id and Password."));
			// A rejected login must leave no settings.json behind, not even an empty one.
			assertFalse(Files.exists(dir.resolve("settings.json")));
			Result missing = importFile(server, "missing.json", StubServer.PASSWORD);
			assertEquals(1, missing.exitCode());
			assertTrue(missing.output().contains("File not found in the current path"));
		}
	}

	@Test
	void propertyFileWithEmptyValueOrMissingKeyStopsTheRun() throws Exception {
		// No server is started here: "destination.ip=" gives an empty value, reported as null,
		// while a key that is absent gives a separate message, and both end the run with 1 before
		// any connection.
		Files.writeString(dir.resolve("empty.properties"), "destination.protocol=http\ndestination.ip=\n");
		Result empty = run("", "-i", "settings.json", "-f", "empty.properties");
		assertEquals(1, empty.exitCode());
		assertTrue(empty.output().contains("Value for destination.ip is null. Kindly provide the value and run again"));
		Files.writeString(dir.resolve("missing.properties"), "destination.protocol=http\n");
		Result missing = run("", "-i", "settings.json", "-f", "missing.properties");
		assertEquals(1, missing.exitCode());
		assertTrue(missing.output().contains("Property file doesn't have destination.ip"));
	}
}
