/*
 * Stand-in for the identity-management server (not the real server): a small working replacement of
 * the REST calls that MigrationSettings and DataMigration make, on the JDK's HTTP server. Its state
 * lives in a data folder, read at start and written back on each change: clients.json,
 * idmdashcustom<ID>.css per client, and workflow/ (the workflow data, plain files).
 */
package com.norberen.idm.tools.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RbpmStub {
	private static final String CSS_PATH = "custom/css/";
	private static final String SECTIONS = "access|branding|custom|helpdesk|dashboard";

	private final Path dataDir;
	private final Path workflowDir;
	private final String basicAuth;
	private final JSONObject clients;
	private boolean enginePaused = false;

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.out.println("Usage: java -jar rbpm-stub.jar PORT DATA_DIR USER PASSWORD [CONTEXT]");
			System.exit(1);
		}
		String context = args.length > 4 ? args[4] : "IDMProv";
		start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3], context);
		System.out.println("Stand-in server on port " + args[0] + ", context /" + context + ", data in " + args[1]);
	}

	/** Starts a stand-in on the port (0 takes a free one); stop it with stop(0). */
	public static HttpServer start(int port, Path dataDir, String user, String password, String context)
			throws IOException, JSONException {
		RbpmStub stub = new RbpmStub(dataDir, user, password);
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/" + context + "/", stub::handle);
		server.start();
		return server;
	}

	private RbpmStub(Path dataDir, String user, String password) throws IOException, JSONException {
		this.dataDir = dataDir;
		this.workflowDir = dataDir.resolve("workflow");
		this.basicAuth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		Path clientsFile = dataDir.resolve("clients.json");
		clients = Files.exists(clientsFile) ? new JSONObject(Files.readString(clientsFile)) : new JSONObject().put("clients", new JSONArray());
		Files.createDirectories(workflowDir);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
			String method = ex.getRequestMethod();
			String query = ex.getRequestURI().getQuery();
			String clientId = query != null && query.startsWith("client=") ? query.substring(7) : null;
			if (method.equals("GET") && path.matches(CSS_PATH + "idmdashcustom[^/]+\\.css")) {
				Path css = dataDir.resolve(path.substring(CSS_PATH.length()));
				if (Files.exists(css)) {
					send(ex, 200, "text/css", Files.readAllBytes(css));
				} else {
					send(ex, 404, "Not found");
				}
			} else if (!path.startsWith("rest/")) {
				send(ex, 404, "Not found");
			} else if (!basicAuth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				send(ex, 403, "Forbidden");
			} else {
				route(ex, method + " " + path.substring(5), clientId, ex.getRequestBody().readAllBytes());
			}
		} catch (JSONException | ZipException e) {
			send(ex, 400, "Bad request: " + e.getMessage());
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex, String call, String clientId, byte[] body) throws IOException, JSONException {
		String text = new String(body, StandardCharsets.UTF_8);
		if (call.equals("GET access/config/clients")) {
			sendJson(ex, clients);
		} else if (call.equals("POST access/config/clients")) {
			createClient(ex, new JSONObject(text));
		} else if (call.matches("POST access/config/(" + SECTIONS + ")")) {
			JSONObject client = findClient(clientId);
			JSONObject settings = new JSONObject(text);
			if (client == null) {
				send(ex, 404, "No client " + clientId);
			} else if (settings.length() == 0) {
				send(ex, 400, "Empty settings");
			} else {
				JSONObject config = client.getJSONObject("config");
				for (Iterator<?> keys = settings.keys(); keys.hasNext();) {
					String key = (String) keys.next();
					config.put(key, settings.get(key));
				}
				saveClients();
				sendJson(ex, config);
			}
		} else if (call.equals("PUT access/config/uploadStyle")) {
			if (findClient(clientId) == null) {
				send(ex, 404, "No client " + clientId);
			} else {
				Files.write(dataDir.resolve("idmdashcustom" + clientId + ".css"), body);
				send(ex, 200, "Stylesheet saved");
			}
		} else if (call.equals("POST admin/workflowengines/status")) {
			int status = new JSONObject(text).getInt("engineStatus");
			if (status != 0 && status != 1) {
				send(ex, 400, "engineStatus must be 0 or 1");
			} else {
				enginePaused = status == 1;
				sendJson(ex, new JSONObject().put("engineStatus", status));
			}
		} else if (call.endsWith(" access/data/migration/workflow") && !enginePaused) {
			send(ex, 409, "The workflow engine is running");
		} else if (call.equals("GET access/data/migration/workflow")) {
			ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"wf_db_migration.zip\"");
			send(ex, 200, "application/zip", zipWorkflow());
		} else if (call.equals("POST access/data/migration/workflow")) {
			importWorkflow(ex, filePart(ex.getRequestHeaders().getFirst("Content-Type"), body));
		} else {
			send(ex, 404, "Not found");
		}
	}

	private void createClient(HttpExchange ex, JSONObject request) throws IOException, JSONException {
		if (!request.has("name")) {
			send(ex, 400, "A client needs a name");
			return;
		}
		JSONArray list = clients.getJSONArray("clients");
		int id = 1;
		for (int i = 0; i < list.length(); i++) {
			id = Math.max(id, Integer.parseInt(list.getJSONObject(i).get("id").toString()) + 1);
		}
		JSONObject created = new JSONObject().put("id", id).put("name", request.get("name"))
				.put("matchCondition", request.opt("matchCondition"));
		list.put(new JSONObject(created.toString()).put("config", new JSONObject()));
		saveClients();
		sendJson(ex, created);
	}

	private JSONObject findClient(String clientId) throws JSONException {
		JSONArray list = clients.getJSONArray("clients");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).get("id").toString().equals(clientId)) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	private void saveClients() throws IOException, JSONException {
		Files.writeString(dataDir.resolve("clients.json"), clients.toString(1));
	}

	private byte[] zipWorkflow() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(workflowDir)) {
			for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
				zip.putNextEntry(new ZipEntry(workflowDir.relativize(file).toString().replace('\\', '/')));
				zip.write(Files.readAllBytes(file));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/** Replaces workflow/ with the entries of the uploaded ZIP, answering a line per entry. */
	private void importWorkflow(HttpExchange ex, byte[] zipBytes) throws IOException {
		if (zipBytes == null || zipBytes.length < 4 || zipBytes[0] != 'P' || zipBytes[1] != 'K') {
			send(ex, 400, "The part file is not a ZIP");
			return;
		}
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				if (!entry.isDirectory()) {
					entries.put(entry.getName(), zip.readAllBytes());
				}
			}
		}
		try (Stream<Path> old = Files.walk(workflowDir)) {
			List<Path> paths = old.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
			for (Path p : paths) {
				Files.delete(p);
			}
		}
		StringBuilder answer = new StringBuilder();
		Files.createDirectories(workflowDir);
		for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
			Path target = workflowDir.resolve(entry.getKey());
			Files.createDirectories(target.getParent());
			Files.write(target, entry.getValue());
			answer.append("Imported ").append(entry.getKey()).append('\n');
		}
		send(ex, 200, answer.toString());
	}

	/** The body of the multipart/form-data part named "file", or null when there is none. */
	private static byte[] filePart(String contentType, byte[] body) {
		int at = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (at < 0) {
			return null;
		}
		String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		for (int start = indexOf(body, delimiter, 0); start >= 0;) {
			int next = indexOf(body, delimiter, start + delimiter.length);
			int content = indexOf(body, headersEnd, start);
			if (next < 0 || content < 0 || content > next) {
				return null;
			}
			String headers = new String(body, start, content - start, StandardCharsets.ISO_8859_1);
			if (headers.contains("name=\"file\"")) {
				return Arrays.copyOfRange(body, content + headersEnd.length, next - 2);
			}
			start = next;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static void sendJson(HttpExchange ex, JSONObject json) throws IOException {
		send(ex, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String text) throws IOException {
		send(ex, status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}
}
