/*
 * Copies per-client settings between two servers through their REST configuration API. An export
 * run reads the client list from a source server, adds each client's stylesheet and writes the
 * result to a JSON file. An import run reads such a file and pushes its clients onto a destination
 * server. main gathers connection values from command-line options, a properties file or console
 * prompts into static fields that the helpers read, and runs export before import when both are
 * requested. On import, the destination's current clients are first saved to
 * backupDestinationSettings.json and indexed by name, so existing clients are updated in place and
 * missing ones are created.
 */
package com.norberen.idm.tools;

import jakarta.xml.bind.DatatypeConverter;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Every field and method is static, so one run of the tool shares a single set of connection
 * values; iterateSourceSettings reads the destination fields directly instead of taking them as
 * parameters.
 */
public class MigrationSettings {
	
	/**
	 * Source connection values, set by main from options, the properties file or prompts, and read
	 * by the export step.
	 */
	private static String sourceProtocol = null;
	private static String sourceServer = null;
	private static String sourcePort = null;
	private static String sourceRBPMContext = null;
	private static String sourceUserName = null;
	private static String sourcePassword = null;
	/**
	 * Destination connection values, set the same way and read by the import step.
	 */
	private static String destinationProtocol = null;
	private static String destinationServer = null;
	private static String destinationPort = null;
	private static String destinationRBPMContext = null;
	private static String destinationUserName = null;
	private static String destinationPassword = null;
	/**
	 * Export target and import source file names; a null one skips its step at the end of main.
	 */
	private static String exportFileName = null;
	private static String importFileName = null;	
	/**
	 * JSON_CONTENT_TYPE is sent as Accept on every request and as Content-Type on all of them
	 * except the stylesheet upload, which sends TEXT_CONTENT_TYPE.
	 */
	private static String JSON_CONTENT_TYPE = "application/json"; 
	private static String TEXT_CONTENT_TYPE = "text/plain"; 
	/**
	 * Maps destination client name to destination client id. getDestinationClientMap fills it
	 * before iterateSourceSettings looks names up. It is never cleared, and a name listed twice
	 * keeps the id of its last occurrence.
	 */
	private static Map<String, String> destinationClients = new HashMap<String, String>();
	
	/**
	 * Parses options, resolves the connection values for whichever of export and import was
	 * requested, then performs them. Bad options, help, missing required properties and most
	 * errors end the process with System.exit(1).
	 */
	public static void main(String[] args) {
		// This one Scanner on standard input serves every non-password prompt; passwords are read
		// through the Console instead so they are not echoed.
		Scanner scanner = new Scanner(System.in);
		// Accepted flags are compared after lower-casing, so -E and -e name the same option.
		Set<String> options = new HashSet<String>();
		options.add("-sp");
		options.add("-ss");
		options.add("-spo");
		options.add("-srctx");
		options.add("-su");
		options.add("-spwd");
		options.add("-dp");
		options.add("-ds");
		options.add("-dpo");
		options.add("-drctx");
		options.add("-du");
		options.add("-dpwd");
		options.add("-f");
		options.add("-e");
		options.add("-i");

		HashMap<String, String> argums = new HashMap<String, String>();
	 
		// Walks the arguments two at a time, taking args[i] as a flag and args[i + 1] as its
		// value, even when that value itself looks like a flag. For example "-e out.json -su
		// admin" gives -e=out.json and -su=admin. A repeated flag keeps its last value.
		for (int i = 0; i < args.length; i = i + 2) {			
			if (options.contains(args[i].toLowerCase())) {
				try {
					// A flag in the last position has no value, so args[i + 1] throws and the tool
					// exits with a message naming that flag.
					argums.put(args[i].toLowerCase(), args[i + 1]);
					if( !args[i].toLowerCase().equalsIgnoreCase("-f")){
						
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					System.out.println();
					System.out.println("Could not parse the value for the option :" + args[i]);
					System.exit(1);
				}
			} else {
				System.out.println();
				// Any flag not in the set, including -h and -help, prints the usage text and exits
				// with status 1; the help flags only skip the "Invalid option" lines.
				if(!(args[i].toLowerCase().equalsIgnoreCase("-h")||args[i].toLowerCase().equalsIgnoreCase("-help") )){								
					System.out.println("Invalid option :" + args[i]);
					System.out.println();
					System.out.println("Please check below for valid options");
					System.out.println();
				}
				System.out.println("Usage: java -jar MigrationSettings.jar [-option1] [value1]....[-optionN] [valueN]");
				System.out.println();
				System.out.println("Example 1: java -jar MigrationSettings.jar -e settings.json -f silent.properties");
				System.out.println();
				System.out.println("Example 2: java -jar MigrationSettings.jar -i settings.json -f silent.properties");
				System.out.println();				
				System.out.println("Example 3: java -jar MigrationSettings.jar -e settings.json -sp http -ss localhost -spo 8180 -srctx IDMProv -su cn=uaadmin,ou=sa,o=data -spwd password");
				System.out.println();
				System.out.println("Example 4: java -jar MigrationSettings.jar -i settings.json -dp http -ds localhost -dpo 8180 -drctx IDMProv -du cn=uaadmin,ou=sa,o=data -dpwd password");
				System.out.println();
				System.out.println("where options include:");
				System.out.println("      -e                   Export to file name (Example: clients.json)");
				System.out.println("      -i                   Import settings from file name (Example: clients.json)");
				System.out.println("      -sp                  Source Server protocol (http/https default: http)");
				System.out.println("      -ss                  Source Server IP adrress(default: localhost)");
				System.out.println("      -spo                 Source Server port (default: 8180)");
				System.out.println("      -srctx               Source Server RBPM Context (default: IDMProv)");
				System.out.println("      -su                  Source Username (Example: cn=uaadmin,ou=sa,o=data)");
				System.out.println("      -spwd                Source Password");
				System.out.println("      -dp                  Destination Server protocol (http/https default: http)");
				System.out.println("      -ds                  Destination Server IP adrress(default: localhost)");
				System.out.println("      -dpo                 Destination Server port (default: 8180)");
				System.out.println("      -drctx               Destination Server RBPM Context (default: IDMProv)");
				System.out.println("      -du                  Destination Username (Example: cn=uaadmin,ou=sa,o=data)");
				System.out.println("      -dpwd                Destination Password");
				System.out.println("      -f <filename>       Use this option for silent mode,load values from property file. This will override other options passed to this utility");
				System.out.println();
				System.out.println();
				System.exit(1);
			}
		}
		System.out.println("\n\nUtility to Migrate Settings from one server to another.");
		System.out.println("\nPrerequisite:");
		System.out.println("1.Identity Manager 4.9 and above Installed.\n\n");
		
		// Export and import are independent and neither is required. With both flags, both steps
		// run; with neither, only the banner prints and nothing is contacted.
		if (argums.get("-e") != null) {
			exportFileName = argums.get("-e");
		}
		
		if (argums.get("-i") != null) {
			importFileName = argums.get("-i");
		}
		
		// With -f, every connection value comes from the properties file and any -sp through -dpwd
		// options are ignored, because the else branch that reads them is skipped.
		if (argums.get("-f") != null) {
			FileInputStream fileInput = null;
			try {
				String fileName = argums.get("-f");
				File file = new File(fileName);
				fileInput = new FileInputStream(file);
				Properties properties = new Properties();
				// Keys are matched case-insensitively after trimming, and unknown keys are
				// ignored. Any key, known or not, whose value is empty stops the tool before the
				// remaining keys are read.
				properties.load(fileInput);
				Enumeration enuKeys = properties.keys();
				while (enuKeys.hasMoreElements()) {
					String key = (String) enuKeys.nextElement();
					String value = properties.getProperty(key);
					if (value == null || value.isEmpty()) {
						System.out
								.println("Value for " + key + " is null. Kindly provide the value and run again");
						System.exit(1);
					}
					// Source and destination keys are tested in two separate chains, so each key
					// sets at most one field.
					if (key.trim().equalsIgnoreCase("source.protocol")) {
						sourceProtocol = value;
					} else if (key.trim().equalsIgnoreCase("source.ip")) {
						sourceServer = value;
					} else if (key.trim().equalsIgnoreCase("source.port")) {
						sourcePort = value;
					} else if (key.trim().equalsIgnoreCase("source.rbpm.web.context")) {
						sourceRBPMContext = value;
					} else if (key.trim().equalsIgnoreCase("source.username")) {
						sourceUserName = value;
					} else if (key.trim().equalsIgnoreCase("source.password")) {
						sourcePassword = value;
					}

					if (key.trim().equalsIgnoreCase("destination.protocol")) {
						destinationProtocol = value;
					} else if (key.trim().equalsIgnoreCase("destination.ip")) {
						destinationServer = value;
					} else if (key.trim().equalsIgnoreCase("destination.port")) {
						destinationPort = value;
					} else if (key.trim().equalsIgnoreCase("destination.rbpm.web.context")) {
						destinationRBPMContext = value;
					} else if (key.trim().equalsIgnoreCase("destination.username")) {
						destinationUserName = value;
					} else if (key.trim().equalsIgnoreCase("destination.password")) {
						destinationPassword = value;
					}
				}

				// Missing source values matter only when exporting. Protocol, host, port and
				// context abort the run, while username and password fall back to a console
				// prompt.
				if (sourceProtocol == null && argums.get("-e") != null) {
					System.out.println("Property file doesn't have source.protocol");
					System.exit(1);
				}
				if (sourceServer == null && argums.get("-e") != null) {
					System.out.println("Property file doesn't have source.ip");
					System.exit(1);
				}
				if (sourcePort == null && argums.get("-e") != null) {
					System.out.println("Property file doesn't have source.port");
					System.exit(1);
				}
				if (sourceRBPMContext == null && argums.get("-e") != null) {
					System.out.println("Property file doesn't have source.rbpm.web.context");
					System.exit(1);
				}
				// Asks again until a non-empty line is entered.
				if (sourceUserName == null && argums.get("-e") != null) {
					System.out.println("Property file doesn't have source.username");
					
					do {
						System.out.println();
						System.out.print("Enter the Source Username:(Example: cn=uaadmin,ou=sa,o=data):");
						sourceUserName = scanner.nextLine();
						if (sourceUserName.isEmpty()) {
							System.out.println();
							System.out.println("Source Username cannot be empty");
						}
					} while (sourceUserName.isEmpty());
				}
				if (sourcePassword == null && argums.get("-e") != null) {
					System.out.println("Property file doesn't have source.password");
					
					do {
						// System.console() returns null when there is no interactive terminal, so
						// this prompt requires the tool to be run from one.
						Console cns = System.console();
						System.out.println();
						char[] pwd = cns.readPassword("Enter source password: ");
						sourcePassword = new String(pwd);
						if (sourcePassword.isEmpty()) {
							System.out.println();
							System.out.println("Source password cannot be empty");
						}
					} while (sourcePassword.isEmpty());
				}
				// Destination values are checked the same way, and only when importing.
				if (destinationProtocol == null && argums.get("-i") != null) {
					System.out.println("Property file doesn't have destination.protocol");
					System.exit(1);
				}
				if (destinationServer == null && argums.get("-i") != null) {
					System.out.println("Property file doesn't have destination.ip");
					System.exit(1);
				}
				if (destinationPort == null && argums.get("-i") != null) {
					System.out.println("Property file doesn't have destination.port");
					System.exit(1);
				}
				if (destinationRBPMContext == null && argums.get("-i") != null) {
					System.out.println("Property file doesn't have destination.rbpm.web.context");
					System.exit(1);
				}
				if (destinationUserName == null && argums.get("-i") != null) {
					System.out.println("Property file doesn't have destination.username");
					
					do {
						System.out.println();
						System.out.print("Enter the destination Username:(Example: cn=uaadmin,ou=sa,o=data):");
						destinationUserName = scanner.nextLine();
						if (destinationUserName.isEmpty()) {
							System.out.println();
							System.out.println("destination Username cannot be empty");
						}
					} while (destinationUserName.isEmpty());
				}
				if (destinationPassword == null && argums.get("-i") != null) {
					System.out.println("Property file doesn't have destination.password");
					
					do {
						Console cns = System.console();
						System.out.println();
						char[] pwd = cns.readPassword("Enter destination password: ");
						destinationPassword = new String(pwd);
						if (destinationPassword.isEmpty()) {
							System.out.println();
							System.out.println("destination password cannot be empty");
						}
					} while (destinationPassword.isEmpty());
				}
			} catch (Exception e) {
				File file = new File("error.log");
				PrintStream ps;
				try {
					ps = new PrintStream(file);
					e.printStackTrace(ps);
					ps.close();
					System.out.println();
					System.out
							.println("Exception while parsing the file . Please check error.log for more information.");
					System.exit(1);
				} catch (Exception e1) {
					e1.printStackTrace();
					System.exit(1);
				}
			} finally {
				if (fileInput != null) {
					try {
						fileInput.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// Without -f, each option that was not given is prompted for. An empty answer takes
			// the shown default for protocol, host, port and context, while username and password
			// are asked for again until non-empty.
			if (argums.get("-e") != null) {
				if (argums.get("-sp") != null) {
					sourceProtocol = argums.get("-sp");
				} else {
					System.out.println();
					System.out.print("Enter the source server protocol:(http/https default-http):");
					String value = scanner.nextLine();
					if (!value.isEmpty())
						sourceProtocol = value;
					else
						sourceProtocol = "http";
				}
				if (argums.get("-ss") != null) {
					sourceServer = argums.get("-ss");
				} else {
					System.out.println();
					System.out.print("Enter the Source server name or IP:(default-localhost):");
					String value = scanner.nextLine();
					if (!value.isEmpty())
						sourceServer = value;
					else
						sourceServer = "localhost";
				}
				if (argums.get("-spo") != null) {
					sourcePort = argums.get("-spo");
				} else {
					System.out.println();
					System.out.print("Enter the source server port:(default-8180):");
					String value = scanner.nextLine();
					if (!value.isEmpty())
						sourcePort = value;
					else
						sourcePort = "8180";
				}
				if (argums.get("-srctx") != null) {
					sourceRBPMContext = argums.get("-srctx");
				} else {
					System.out.println();
					System.out.print("Enter the Source RBPM web context name:(default-IDMProv):");
					String value = scanner.nextLine();
					if (!value.isEmpty())
						sourceRBPMContext = value;
					else
						sourceRBPMContext = "IDMProv";
				}
				if (argums.get("-su") != null) {
					sourceUserName = argums.get("-su");
				} else {
					do {
						System.out.println();
						System.out.print("Enter the Source Username:(Example: cn=uaadmin,ou=sa,o=data):");
						sourceUserName = scanner.nextLine();
						if (sourceUserName.isEmpty()) {
							System.out.println();
							System.out.println("Source Username cannot be empty");
						}
					} while (sourceUserName.isEmpty());
				}
				if (argums.get("-spwd") != null) {
					sourcePassword = argums.get("-spwd");
				} else {
					do {
						// The same Console requirement applies as for the properties-file prompt.
						Console cns = System.console();
						System.out.println();
						char[] pwd = cns.readPassword("Enter Source password: ");
						sourcePassword = new String(pwd);
						if (sourcePassword.isEmpty()) {
							System.out.println();
							System.out.println("source password cannot be empty");
						}
					} while (sourcePassword.isEmpty());
				}

			}
			// Destination values are gathered only when importing, with the same defaults and
			// prompts as the source.
			if (argums.get("-i") != null) {
				if (argums.get("-dp") != null) {
					destinationProtocol = argums.get("-dp");
				} else {
					System.out.println();
					System.out.print("Enter the destination server protocol:(http/https default-http):");
					String value = scanner.nextLine();
					if (!value.isEmpty())
						destinationProtocol = value;
					else
						destinationProtocol = "http";
				}
				if (argums.get("-ds") != null) {
					destinationServer = argums.get("-ds");
				} else {
					System.out.println();
					System.out.print("Enter the destination server name or IP:(default-localhost):");
					String value = scanner.nextLine();
					if (!value.isEmpty())
						destinationServer = value;
					else
						destinationServer = "localhost";
				}
				if (argums.get("-dpo") != null) {
					destinationPort = argums.get("-dpo");
				} else {
					System.out.println();
					System.out.print("Enter the destination server port:(default-8180):");
					String value = scanner.nextLine();
					if (!value.isEmpty())
						destinationPort = value;
					else
						destinationPort = "8180";
				}
				if (argums.get("-drctx") != null) {
					destinationRBPMContext = argums.get("-drctx");
				} else {
					System.out.println();
					System.out.print("Enter the Destination RBPM web context name:(default-IDMProv):");
					String value = scanner.nextLine();
					if (!value.isEmpty())
						destinationRBPMContext = value;
					else
						destinationRBPMContext = "IDMProv";
				}
				if (argums.get("-du") != null) {
					destinationUserName = argums.get("-du");
				} else {
					do {
						System.out.println();
						System.out.print("Enter the destination Username:(Example: cn=uaadmin,ou=sa,o=data):");
						destinationUserName = scanner.nextLine();
						if (destinationUserName.isEmpty()) {
							System.out.println();
							System.out.println("destination Username cannot be empty");
						}
					} while (destinationUserName.isEmpty());
				}
				if (argums.get("-dpwd") != null) {
					destinationPassword = argums.get("-dpwd");
				} else {
					do {
						Console cns = System.console();
						System.out.println();
						char[] pwd = cns.readPassword("Enter destination password: ");
						destinationPassword = new String(pwd);
						if (destinationPassword.isEmpty()) {
							System.out.println();
							System.out.println("destination password cannot be empty");
						}
					} while (destinationPassword.isEmpty());
				}
			}
		}
		
		// Export runs before import, so a single run with both -e and -i writes one file and then
		// reads the other.
		try{
			if (exportFileName != null) {
				try{
					JSONObject sourceClientSettings = getSettings(sourcePort, sourceServer,
							sourceRBPMContext, sourceUserName, sourcePassword,sourceProtocol);
					// A null result, or one without a clients array, ends the run with status 1
					// and no further message from here.
					if(sourceClientSettings == null || !sourceClientSettings.has("clients"))
						System.exit(1);
					// Adds each source client's stylesheet under customCSS and writes {"clients":
					// [...]} to the export file.
					getCSSStyles(sourceClientSettings.getJSONArray("clients"),sourceProtocol, sourceServer,
							sourcePort, sourceRBPMContext, sourceUserName, sourcePassword, exportFileName);
					}catch (Exception e1) {
					e1.printStackTrace();
					System.exit(1);
				}
			}
	
			if (importFileName != null) {
				// readSettingsFromFileName exits by itself when the file is missing, and returns
				// null for an empty or unparsable file.
				JSONObject sourceClientSettingsForImport = readSettingsFromFileName(
						importFileName);
				if(sourceClientSettingsForImport == null || !sourceClientSettingsForImport.has("clients"))
					System.exit(1);
				// The destination is read before anything is written to it, so its current state
				// can be saved first.
				JSONObject destClientSettings = getSettings(destinationPort,
						destinationServer, destinationRBPMContext, destinationUserName,
						destinationPassword,destinationProtocol);
				// Saves the destination's present clients, with their stylesheets, to
				// backupDestinationSettings.json in the working directory before any change. The
				// file is overwritten on every import.
				getCSSStyles(destClientSettings.getJSONArray("clients"),destinationProtocol, destinationServer,
						destinationPort, destinationRBPMContext, destinationUserName, destinationPassword, "backupDestinationSettings.json");
				// The name-to-id map must exist before iterateSourceSettings runs, because it
				// decides for each imported client whether to create it or update it.
				getDestinationClientMap(destClientSettings);
				iterateSourceSettings(sourceClientSettingsForImport.getJSONArray("clients"));
			}
		} catch(Exception e){
			// An exception whose message reports HTTP 403 gets a credentials hint. Any other
			// exception is written to error.log, overwriting it, and the run exits with status 1.
			if(e.getMessage() != null && e.getMessage().contains("HTTP response code: 403")){
				System.out.println();
				System.out.println("Failed to get server settings. Please Check your User Id and Password.");
				System.exit(1);
			}	
				File file = new File("error.log");
				PrintStream ps;
				try {
					ps = new PrintStream(file);
					e.printStackTrace(ps);
					ps.close();
					System.out.println();
					System.out.println("Failed: Please check the error.log for more information.");
					System.exit(1);
				} catch (Exception e1) {
					e1.printStackTrace();
					System.exit(1);
				}
		}		
	}
	
	/**
	 * Reads the whole file into one string, joining lines without separators, and parses it as a
	 * JSON object. Returns null for an empty file or after printing any read or parse error. A
	 * missing file ends the process.
	 */
	private static JSONObject readSettingsFromFileName(String importFileName) {
		BufferedReader br = null;
		JSONObject obj;
		String result = "";
	
		try {
			br = new BufferedReader(new FileReader(importFileName));
			StringBuilder sb = new StringBuilder();
			String line = br.readLine();
	 
			while (line != null) {
				sb.append(line);
				line = br.readLine();
			}
			result = sb.toString();
			// An empty file returns null here instead of reaching the parser.
			if(!result.isEmpty()){
				obj = new JSONObject(result);
				System.out.println("Got all client settings from source file");
				return obj;
			}else{
				System.out.println();
				System.out.println("Failed to get client settings from source file");
				return null;
			}
		} catch (FileNotFoundException exception) {
			System.out.println();
			System.out.println("File not found in the current path");
			System.exit(1);
		}
		catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(br != null){
				try {
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}

	/**
	 * Records each destination client's name and id in destinationClients, adding to whatever the
	 * map already holds. Both fields are read with get(), so a client lacking either one throws
	 * JSONException to the caller.
	 */
	private static void getDestinationClientMap(JSONObject destClientSettings) throws JSONException {
		JSONArray destSettingsArray = destClientSettings.getJSONArray("clients");
		for (int i = 0; i < destSettingsArray.length(); i++) {
			destinationClients.put(destSettingsArray.getJSONObject(i).get("name").toString(),
					destSettingsArray.getJSONObject(i).get("id").toString());
		}
	}

	private static JSONObject getSettings(String port, String host, String rbpmContext, String userName, String password, String protocol) throws MalformedURLException, IOException, ProtocolException, KeyManagementException, NoSuchAlgorithmException, JSONException {

		String urlString = protocol+"://" + host + ":"+ port + "/" + rbpmContext+ "/rest/access/config/clients";
		String userpass = userName + ":" + password;
		// Basic authentication: the text "user:password" is Base64-encoded after getBytes()
		// converts it with the platform default charset.
		String basicAuth = "Basic " + DatatypeConverter.printBase64Binary(userpass.getBytes());	
		InputStreamReader reader = null;
		JSONObject obj;
		try {
			URL url = new URL(urlString);
			// getConnection already applies these same settings; they are set again here before
			// getInputStream sends the request.
			HttpURLConnection uc = getConnection(protocol, basicAuth, url,"GET",JSON_CONTENT_TYPE);
			uc.setDoInput(true);
			uc.setDoOutput(true);
			uc.setConnectTimeout(20000);
			uc.setReadTimeout(20000);
			uc.setUseCaches(false);
			uc.setDefaultUseCaches(false);
			uc.setRequestProperty("Authorization", basicAuth);
			uc.setRequestProperty("Accept", JSON_CONTENT_TYPE);
			uc.setRequestProperty("Content-Type", JSON_CONTENT_TYPE);

			reader = new InputStreamReader(uc.getInputStream());
			StringBuilder buf = new StringBuilder();
			// The 63-char buffer only limits how much each read returns; the loop still collects
			// the whole body.
			char[] cbuf = new char[63];
			int num;
			while (-1 != (num = reader.read(cbuf))) {
				buf.append(cbuf, 0, num);
			}
			String result = buf.toString();
			// The status is read after the body. For error statuses getInputStream has normally
			// already thrown an IOException, which the catch below handles.
			int code = uc.getResponseCode();
			// A 200 status with an empty body also returns null, with no message.
			if(!result.isEmpty() && code == HttpURLConnection.HTTP_OK){
				obj = new JSONObject(result);
				System.out.println("Got all client settings from " + host);
				return obj;
			}else{
				return null;
			}
		} catch (IOException e) {
			System.out.println();
			// Detects an authorization failure from the text HttpURLConnection puts in its
			// exception for status 403.
			if(e.getMessage().contains("HTTP response code: 403"))
				System.out.println("Failed to get server settings. Please Check your User Id and Password.");				
			else
				System.out.println("Failed to get server settings. Reason: " + e.getMessage());	
			System.exit(1);
			
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;

	}

	/**
	 * For each imported client, a name missing from destinationClients is first created on the
	 * destination with only name and matchCondition, and the new id is used. A known name reuses
	 * the destination's id. Either way updateClientSettings then pushes all sections. A
	 * JSONException, such as a client lacking name, matchCondition, config or customCSS, stops the
	 * loop with a stack trace; clients already processed stay written.
	 */
	private static void iterateSourceSettings(JSONArray sourceClients) throws IOException {
		try {
			for (int i = 0; i < sourceClients.length(); i++) {
				if (!destinationClients.containsKey(sourceClients.getJSONObject(i).get("name"))) {
					JSONObject clientDetails = new JSONObject();
					clientDetails.put("name", sourceClients.getJSONObject(i).get("name"));
					clientDetails.put("matchCondition", sourceClients.getJSONObject(i).get("matchCondition"));
					String clientId = createClient(clientDetails,destinationProtocol, destinationServer,
							destinationPort, destinationRBPMContext, destinationUserName, destinationPassword);
					// A client whose creation returned no id is skipped and the loop continues
					// with the next one.
					if (clientId == null)
						continue;
					updateClientSettings(sourceClients.getJSONObject(i).get("config"),
							sourceClients.getJSONObject(i).get("customCSS"),destinationProtocol,destinationServer, destinationPort,
							destinationRBPMContext, destinationUserName, destinationPassword, clientId, sourceClients.getJSONObject(i).get("name").toString());
				} else {
					// Source ids are never sent. Updates always target the id the destination
					// holds for that name.
					String clientId = destinationClients.get(sourceClients.getJSONObject(i).get("name"));		
						updateClientSettings(sourceClients.getJSONObject(i).get("config"),
								sourceClients.getJSONObject(i).get("customCSS"),destinationProtocol,destinationServer, destinationPort,
								destinationRBPMContext, destinationUserName, destinationPassword, clientId, sourceClients.getJSONObject(i).get("name").toString());
				}
				}
			} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Splits the client's config into separate POSTs to the access, branding and customization
	 * endpoints. It then posts helpdesk and dashboardAccess only when they are present, and
	 * finally PUTs the stylesheet. config must contain access, branding and customization, or a
	 * JSONException is thrown before any request. saveSettings returns normally after a failure,
	 * so later sections are still attempted.
	 */
	private static void updateClientSettings( Object jsonObject, Object jsonCSSsettings,String protocol, 
			String host ,String port , String rbpmContext, String user,
			String pass, String clientId, String clientName) throws JSONException, IOException {	
		
		String accessSettingURL = protocol + "://" + host + ":"+ port + "/" + rbpmContext+ "/rest/access/config/access?client=" + clientId;
		String brandingSettingURL = protocol + "://" + host + ":"+ port + "/" + rbpmContext+ "/rest/access/config/branding?client=" + clientId;
		String customizationSettingURL = protocol + "://" + host + ":"+ port + "/" + rbpmContext+ "/rest/access/config/custom?client=" + clientId;
		String customCSSUploadURL = protocol + "://" + host + ":"+ port + "/" + rbpmContext+ "/rest/access/config/uploadStyle?client=" + clientId ;
		String helpdeskSettingsURL = protocol + "://" + host + ":"+ port + "/" + rbpmContext+ "/rest/access/config/helpdesk?client=" + clientId;
		String dashboardSettingsURL = protocol + "://" + host + ":"+ port + "/" + rbpmContext+ "/rest/access/config/dashboard?client=" + clientId;
		String userpass = user + ":" + pass;
		// Round-tripping through toString() turns the untyped value taken from the source array
		// into a JSONObject.
		JSONObject obj = new JSONObject(jsonObject.toString());
		// Each section is wrapped under its own key, for example {"access": {...}}, and that
		// wrapper is the body its endpoint receives.
		JSONObject accessSettings = new JSONObject().put("access", obj.get("access"));
		JSONObject brandSettings = new JSONObject().put("branding", obj.get("branding"));
		JSONObject customizationSettings =  new JSONObject().put("customization", obj.get("customization"));
		JSONObject customCSSSettings = new JSONObject().put("customCSS", jsonCSSsettings);
		saveSettings(accessSettings, accessSettingURL, userpass, protocol, "Acess",clientName, "POST",JSON_CONTENT_TYPE);
		saveSettings(brandSettings, brandingSettingURL, userpass, protocol, "Branding",clientName, "POST",JSON_CONTENT_TYPE);
		saveSettings(customizationSettings, customizationSettingURL, userpass, protocol, "Customoziation",clientName, "POST",JSON_CONTENT_TYPE);
		if(obj.has("helpdesk")){
		JSONObject helpdeskSettings = new JSONObject().put("helpdesk", obj.get("helpdesk"));
		saveSettings(helpdeskSettings,helpdeskSettingsURL,userpass,protocol,"Helpdesk",clientName,"POST",JSON_CONTENT_TYPE);
		}
		if(obj.has("dashboardAccess")){
			JSONObject dashboardSettings = new JSONObject().put("dashboardAccess", obj.get("dashboardAccess"));
			saveSettings(dashboardSettings,dashboardSettingsURL,userpass,protocol,"Dashboard",clientName,"POST",JSON_CONTENT_TYPE);
			}
		// The stylesheet goes last, as a PUT with text/plain content.
		saveSettings(customCSSSettings, customCSSUploadURL, userpass, protocol, "customCSS",clientName, "PUT",TEXT_CONTENT_TYPE);
	}
	
	/**
	 * Sends one section to urlString with the given method and content type, then reads the whole
	 * response. When the body can be read, status 200 prints success, 401 or 403 prints a
	 * credentials message, and any other status advises restoring from the backup file. An error
	 * status makes getInputStream throw; that IOException is printed and not rethrown, so the
	 * caller carries on. Only a malformed URL escapes, because it is built before the try.
	 */
	private static void saveSettings(JSONObject settingsObject,String urlString,String userpass, String protocol, String section, String clientName, String requestMethod,String contentType) throws IOException, JSONException {
		URL url = new URL(urlString);
		HttpURLConnection conn = null;
		OutputStreamWriter writer = null;
		InputStreamReader reader = null;
		try {
			String basicAuth = "Basic " + DatatypeConverter.printBase64Binary(userpass.getBytes());
			conn = getConnection(protocol,basicAuth,url,requestMethod,contentType);
			// Opening the output stream sends the request line and headers, so getConnection must
			// already have set the method and content type.
			writer = new OutputStreamWriter(conn.getOutputStream());
			// the CSS upload endpoint takes the raw stylesheet text, not a JSON wrapper
			if ("customCSS".equals(section)){
				writer.write(settingsObject.get("customCSS").toString());
			}else{
			writer.write(settingsObject.toString());
			}
			writer.flush();
			reader = new InputStreamReader(conn.getInputStream());
			StringBuilder buf = new StringBuilder();
			char[] cbuf = new char[4096];
			int num;
			while (-1 != (num = reader.read(cbuf))) {
				buf.append(cbuf, 0, num);
			}
			// This point is reached only when getInputStream did not throw, which is what lets the
			// non-200 branches run.
			int code = conn.getResponseCode();
			if(code == HttpURLConnection.HTTP_OK){
				System.out.println();
				System.out.println("Updated " + section + " settings successfully for client: " + clientName); 
			}else if(code != HttpURLConnection.HTTP_FORBIDDEN && code != HttpURLConnection.HTTP_UNAUTHORIZED){
				System.out.println();
				System.out.println("Failed to update " + section + " settings for client: " + clientName);
				System.out.println("Please import settings from the backup file");
			}else {
				System.out.println();
				System.out.println("Failed to update settings. Please Check your User Id and Password.");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Reads saved clients from a backup file through readSettingsFromFileName and replays them
	 * onto the destination. It follows the same steps as an import: fetch the destination's
	 * current clients, rewrite backupDestinationSettings.json, index them by name, then create or
	 * update each saved client.
	 */
	@SuppressWarnings("unused")
	private static void restoreDestinationSettings() throws KeyManagementException, MalformedURLException, ProtocolException, NoSuchAlgorithmException, IOException, JSONException{
				JSONObject destinationClientSettingsForImport = readSettingsFromFileName(
						"backupDestinationSettings");
				if(destinationClientSettingsForImport == null || !destinationClientSettingsForImport.has("clients"))
					System.exit(1);
				JSONObject destClientSettings = getSettings(destinationPort,
						destinationServer, destinationRBPMContext, destinationUserName,
						destinationPassword,destinationProtocol);
				getCSSStyles(destClientSettings.getJSONArray("clients"),sourceProtocol, sourceServer,
						sourcePort, sourceRBPMContext, sourceUserName, sourcePassword, "backupDestinationSettings.json");
				getDestinationClientMap(destClientSettings);
				iterateSourceSettings(destinationClientSettingsForImport.getJSONArray("clients"));
	}
	
	/**
	 * POSTs {name, matchCondition} to the destination's clients endpoint and returns the id from
	 * the response. It returns null when the body is empty, when the body has no name, or when any
	 * IO or JSON error occurs; those errors are printed, not thrown.
	 */
	private static String createClient(JSONObject clientDetails, String protocol, String server, String port,
			String rbpmCtx, String user, String pass) throws IOException, JSONException {
		
		String urlString = protocol+"://" + server + ":"+ port + "/" + rbpmCtx+ "/rest/access/config/clients";
		URL url = null;
		String clientId = null;
		// The URL is built outside the try, so a malformed URL propagates to the caller and,
		// during import, reaches main's catch.
		url = new URL(urlString);
		System.out.println("Connecting to "+ server);
		String userpass = user + ":" + pass;
		String basicAuth = "Basic " + DatatypeConverter.printBase64Binary(userpass.getBytes());
		URLConnection conn = null;
		OutputStreamWriter writer = null;
		InputStreamReader reader = null;

		try {
			conn = getConnection(protocol,basicAuth,url,"POST",JSON_CONTENT_TYPE);

			writer = new OutputStreamWriter(conn.getOutputStream());
			writer.write(clientDetails.toString());
			writer.flush();

			reader = new InputStreamReader(conn.getInputStream());
			StringBuilder buf = new StringBuilder();
			char[] cbuf = new char[1024];
			int num;
			while (-1 != (num = reader.read(cbuf))) {
				buf.append(cbuf, 0, num);
			}
			String result = buf.toString();
			if (!result.isEmpty()) {
				JSONObject obj = new JSONObject(result);
				// The presence of name counts as success. id is then required, and if it is absent
				// the JSONException is caught below and clientId stays null.
				if (obj.has("name")) {
					clientId = obj.getString("id");
					System.out.println();
					System.out.println("Client created successfully " + obj.get("name"));
				}
			} else {
				System.out.println();
				System.out.println("Failed to create client");				
			}
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		} finally {

			if (writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return clientId;
	}
	
	/**
	 * Fetches each client's stylesheet without credentials and stores it in the passed array under
	 * "customCSS", changing the caller's objects. It then writes {"clients": [...]} to fileName,
	 * overwriting any existing file.
	 */
	private static void getCSSStyles(JSONArray sourceClients, String protocol,String server, String port, String rbpmCtx, String user, String pass, String fileName) throws IOException, JSONException {		
		FileWriter writer = null;
		for (int i = 0; i < sourceClients.length(); i++) {
			String cid = sourceClients.getJSONObject(i).get("id").toString();			
			String customCssURL = protocol +"://" + server + ":"+ port + "/" + rbpmCtx+ "/custom/css/idmdashcustom" + cid + ".css";
			URL url = new URL(customCssURL);
			 // openStream throws for an error response such as 404. One client without a
			 // stylesheet therefore ends the whole call before anything is written to fileName.
			 Scanner scanner = new Scanner( url.openStream() );
			 // The \\A delimiter matches only at the start of input, so next() returns the entire
			 // stream as one token. An empty stylesheet makes next() throw NoSuchElementException.
			 String text = scanner.useDelimiter("\\A").next();
			 scanner.close();
			 sourceClients.getJSONObject(i).put("customCSS", text);
			 System.out.println("Creating file...");
		}
		
		// A null fileName skips writing; the stylesheets are still added to the caller's array.
		if(fileName != null){
		File settingsFile = new File(fileName);
		try {
			try {
				writer = new FileWriter(settingsFile);
				JSONObject obj = new JSONObject();
				// The array is written as the value of a clients key, the same shape getSettings
				// returns and the import step in main checks for.
				obj.put("clients", sourceClients);
				writer.write(obj.toString());
			} finally {	
				if(writer != null){
					writer.flush();
					writer.close();
				}
			}
		} catch (IOException e) {
				e.printStackTrace();
				System.exit(1);
		}
	}
	}
	
	/**
	 * Opens the connection and sets the request method, which must happen before any stream is
	 * opened. The https branch applies exactly the same settings as the plain one. protocol must
	 * match url's scheme, otherwise a cast fails.
	 */
	private static HttpURLConnection getConnection(String protocol, String basicAuth, URL url,String requestMethod,String contentType) throws IOException {
		HttpURLConnection conn = null;
		if (protocol.equalsIgnoreCase("https")) {
			HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
			con.setRequestMethod(requestMethod);
			return setConnectionParameters(con, basicAuth, contentType);
		}
		conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod(requestMethod);
		return setConnectionParameters(conn, basicAuth,contentType);
	}

	/**
	 * Applies 20-second connect and read timeouts, turns off caching, enables input and output,
	 * and sets the Basic authorization, a JSON Accept header and the given Content-Type. It
	 * returns the same connection object. setDefaultUseCaches also changes the default for
	 * URLConnections created afterwards, not only this one.
	 */
	private static HttpURLConnection setConnectionParameters(final HttpURLConnection conn, String basicAuth, String contentType) {
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(20000);
		conn.setUseCaches(false);
		conn.setDefaultUseCaches(false);
		conn.setRequestProperty("Authorization", basicAuth);
		conn.setRequestProperty("Accept", JSON_CONTENT_TYPE);
		conn.setRequestProperty("Content-Type", contentType);
		return conn;
	}
}
