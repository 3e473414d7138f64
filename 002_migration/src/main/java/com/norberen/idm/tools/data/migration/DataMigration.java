/*
 * Command-line tool that copies workflow data between servers over REST: an export downloads a ZIP
 * from a source server into a local file, and an import uploads a local ZIP to a destination
 * server. main reads option/value pairs and fills the static connection fields from either a
 * properties file (-f) or the options plus console prompts, then hands off to startDataMigration.
 * That method runs doExport when -e was given and doImport when -i was given, export first. Each
 * path first pauses the workflow engine with a status POST, transfers the data only if the pause
 * succeeded, and resumes the engine in a finally block. Every request goes through getConnection
 * and setConnectionParameters, which read the shared static timeOut.
 */
package com.norberen.idm.tools.data.migration;

import jakarta.xml.bind.DatatypeConverter;

import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class DataMigration
{
   /**
    * Source connection settings, read only by doExport. They stay null until main fills them, and
    * the -f branch checks for null to find keys missing from the properties file.
    */
   private static String sourceProtocol = null;
   private static String sourceServer = null;
   private static String sourcePort = null;
   private static String sourceRBPMContext = null;
   private static String sourceUserName = null;
   private static String sourcePassword = null;

   /**
    * Destination counterparts of the source settings, read only by doImport; null again means not
    * supplied.
    */
   private static String destinationProtocol = null;
   private static String destinationServer = null;
   private static String destinationPort = null;
   private static String destinationRBPMContext = null;
   private static String destinationUserName = null;
   private static String destinationPassword = null;

   /**
    * Set only from the -e and -i options. A non-null value makes startDataMigration run that
    * direction, and exportFileName also replaces any file name the server suggests in
    * exportWorkflowData.
    */
   private static String exportFileName = null;
   private static String importFileName = null;

   /**
    * Connect and read timeout in milliseconds, applied to every connection in
    * setConnectionParameters. It changes only through setTimeOut, which falls back to 20000 on
    * input that does not parse.
    */
   private static int timeOut = 20000;

   /**
    * Sent as Content-Type by the engine-status POST. setConnectionParameters also sends it as
    * Accept whenever the caller passes a content type.
    */
   private static String JSON_CONTENT_TYPE = "application/json";
   private static String TEXT_CONTENT_TYPE = "text/plain";

   private static Map<String, String> destinationClients = new HashMap<String, String>();

   /**
    * Chunk size in bytes used when copying the export response body into the local file.
    */
   private static final int BUFFER_SIZE = 4096;
   /**
    * JSON field name of the engine-status request body; updateWfEngineStatus sends 1 to pause the
    * engine and 0 to resume it.
    */
   private static final String STATUS_KEY = "engineStatus";

   /**
    * Collects settings from arguments, a properties file or prompts, and never starts a transfer
    * for a direction whose settings are incomplete. Anything it rejects ends the process with exit
    * status 1 before any network call.
    */
   public static void main(String[] args)
   {
      // One Scanner on standard input serves every plain-text prompt; passwords are read through
      // System.console() instead so they are not echoed.
      Scanner sc = new Scanner(System.in);

      // Only these flags are accepted as option keys. Any other first-of-pair token, including -h
      // or -help, prints the usage text and exits with status 1.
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
      options.add("-to");

      HashMap<String, String> argums = new HashMap<String, String>();
      // Arguments are consumed in pairs, so i steps by 2: args[i] is the flag and args[i + 1] its
      // value. Example: "-E out.zip -to 5000" yields argums {-e=out.zip, -to=5000}, because flags
      // are lower-cased before lookup and storage. A flag that is the last argument has no value,
      // so args[i + 1] throws and the catch exits with status 1.
      for (int i = 0; i < args.length; i += 2)
         {
            if (options.contains(args[i].toLowerCase()) == true)
            {
               try
               {
                  argums.put(args[i].toLowerCase(), args[i + 1]);
                  if (args[i].toLowerCase().equalsIgnoreCase("-f") == false)
                  {
                  }

               }
               catch (ArrayIndexOutOfBoundsException e)
               {
                  System.out.println();
                  System.out.println("Could not parse the value for the option :" + args[i]);
                  System.exit(1);
               }
            }
            else
            {
               System.out.println();
               // -h and -help skip the "Invalid option" lines but still print the full usage and
               // exit with status 1, like any unknown flag.
               if (args[i].toLowerCase().equalsIgnoreCase("-h") == false && args[i].toLowerCase().equalsIgnoreCase("-help") == false)
               {
                  System.out.println("Invalid option :" + args[i]);
                  System.out.println();
                  System.out.println("Please check below for valid options");
                  System.out.println();
               }
               System.out.println("Usage: java -jar datamigration-core.jar [-option1] [value1]....[-optionN] [valueN]");
               System.out.println();
               System.out.println("Example 1: java -jar datamigration-core.jar -e wf_db_migration.zip -f silent.properties");
               System.out.println();
               System.out.println("Example 2: java -jar datamigration-core.jar -i wf_db_migration.zip -f silent.properties");
               System.out.println();
               System.out.println(
                  "Example 3: java -jar datamigration-core.jar -e wf_db_migration.zip -sp http -ss localhost -spo 8543 -srctx IDMProv -su cn=uaadmin,ou=sa,o=data -spwd password");
               System.out.println();
               System.out.println(
                  "Example 4: java -jar datamigration-core.jar -i wf_db_migration.zip -dp http -ds localhost -dpo 8543 -drctx IDMProv -du cn=uaadmin,ou=sa,o=data -dpwd password");
               System.out.println();

               System.out.println("where options include:");
               System.out.println("      -e                   Export to ZIP file name (Example: wf_db_migration.zip)");
               System.out.println("      -i                   Import data from ZIP file name (Example: wf_db_migration.zip)");
               System.out.println("      -sp                  Source Server protocol (http/https default: https)");
               System.out.println("      -ss                  Source Server IP adrress(default: localhost)");
               System.out.println("      -spo                 Source Server port (default: 8543)");
               System.out.println("      -srctx               Source Server RBPM Context (default: IDMProv)");
               System.out.println("      -su                  Source Username (Example: cn=uaadmin,ou=sa,o=data)");
               System.out.println("      -spwd                Source Password");
               System.out.println("      -dp                  Destination Server protocol (http/https default: https)");
               System.out.println("      -ds                  Destination Server IP adrress(default: localhost)");
               System.out.println("      -dpo                 Destination Server port (default: 8543)");
               System.out.println("      -drctx               Destination Server RBPM Context (default: IDMProv)");
               System.out.println("      -du                  Destination Username (Example: cn=uaadmin,ou=sa,o=data)");
               System.out.println("      -dpwd                Destination Password");
               System.out.println("      -to                  Connection Timeout");

               System.out.println(
                  "      -f <filename>       Use this option for silent mode,load values from property file. This will override other options passed to this utility");
               
               System.out.println();
               System.out.println();

               System.exit(1);
            }
         }

      System.out.println("\n\nUtility to migrate Workflow data from one server to another.");
      System.out.println("\nPre-Requisite:");
      System.out.println("1.Identity Manager 4.9 Installed.\n\n");

      // The file names come only from -e and -i, even in silent mode, because these are read
      // before the -f branch. Both may be given, and then export runs before import.
      if (argums.get("-e") != null)
      {
         exportFileName = argums.get("-e");
      }
      if (argums.get("-i") != null)
      {
         importFileName = argums.get("-i");
      }

      // With -f, connection settings come only from the properties file, and options such as -sp
      // or -to are not read in this branch. The timeout can then be set only through the
      // connection.timeout key.
      if (argums.get("-f") != null)
      {
         // Load the values from properties file
         FileInputStream fileInput = null;
         try
         {
            String fileName = argums.get("-f");
            File file = new File(fileName);
            fileInput = new FileInputStream(file);

            Properties properties = new Properties();

            // load the properties file
            properties.load(fileInput);
            // Each key is trimmed and matched case-insensitively; unrecognised keys are ignored.
            // The empty-value check runs before any matching, so an empty value under any key,
            // even an unrecognised one, exits with status 1.
            Enumeration enuKeys = properties.keys();
            while (enuKeys.hasMoreElements())
            {
               String key = (String) enuKeys.nextElement();
               String value = properties.getProperty(key);
               if (value == null || value.isEmpty())
               {
                  System.out.println("Value for " + key + " is null. Kindly provide the value and run again");
                  System.exit(1);
               }

               if (key.trim().equalsIgnoreCase("source.protocol"))
               {
                  sourceProtocol = value;

               }
               else if (key.trim().equalsIgnoreCase("source.ip"))
               {
                  sourceServer = value;

               }
               else if (key.trim().equalsIgnoreCase("source.port"))
               {
                  sourcePort = value;

               }
               else if (key.trim().equalsIgnoreCase("source.rbpm.web.context"))
               {
                  sourceRBPMContext = value;

               }
               else if (key.trim().equalsIgnoreCase("source.username"))
               {
                  sourceUserName = value;

               }
               else if (key.trim().equalsIgnoreCase("source.password"))
               {
                  sourcePassword = value;

               }

               // A separate if chain rather than a continuation of the source chain, so
               // destination keys and connection.timeout are still tested after the source
               // comparisons fail.
               if (key.trim().equalsIgnoreCase("destination.protocol"))
               {
                  destinationProtocol = value;

               }
               else if (key.trim().equalsIgnoreCase("destination.ip"))
               {
                  destinationServer = value;

               }
               else if (key.trim().equalsIgnoreCase("destination.port"))
               {
                  destinationPort = value;

               }
               else if (key.trim().equalsIgnoreCase("destination.rbpm.web.context"))
               {
                  destinationRBPMContext = value;

               }
               else if (key.trim().equalsIgnoreCase("destination.username"))
               {
                  destinationUserName = value;
               }
               else if (key.trim().equalsIgnoreCase("destination.password"))
               {
                  destinationPassword = value;
               }
               else if (key.trim().equalsIgnoreCase("connection.timeout"))
               {
                  setTimeOut(value);
               }

            }

            // Check if all the property values present in properties file

            if (sourceProtocol == null && argums.get("-e") != null)
            {
               System.out.println("Property file doesn't have source.protocol");
               System.exit(1);
            }
            if (sourceServer == null && argums.get("-e") != null)
            {
               System.out.println("Property file doesn't have source.ip");
               System.exit(1);
            }
            if (sourcePort == null && argums.get("-e") != null)
            {
               System.out.println("Property file doesn't have source.port");
               System.exit(1);
            }
            if (sourceRBPMContext == null && argums.get("-e") != null)
            {
               System.out.println("Property file doesn't have source.rbpm.web.context");
               System.exit(1);
            }
            if (sourceUserName == null && argums.get("-e") != null)
            {
               System.out.println("Property file doesn't have source.username");

               do
               {
                  System.out.println();
                  System.out.print("Enter the Source Username:(Example: cn=uaadmin,ou=sa,o=data):");
                  sourceUserName = sc.nextLine();
                  if (sourceUserName.isEmpty())
                  {
                     System.out.println();
                     System.out.println("Source Username cannot be empty");
                  }

               }
               while (sourceUserName.isEmpty());
            }
            // The password loop repeats until input is non-empty. System.console() returns null
            // when no console is attached, and then readPassword throws into the catch below,
            // which writes error.log.
            if (sourcePassword == null && argums.get("-e") != null)
            {
               System.out.println("Property file doesn't have source.password");
               do
               {
                  // get password from the user
                  Console cns = System.console();
                  System.out.println();
                  char[] pwd = cns.readPassword("Enter source password: ");
                  sourcePassword = new String(pwd);

                  if (sourcePassword.isEmpty())
                  {
                     System.out.println();
                     System.out.println("Source password cannot be empty");
                  }

               }
               while (sourcePassword.isEmpty());
            }

            if (destinationProtocol == null && argums.get("-i") != null)
            {
               System.out.println("Property file doesn't have destination.protocol");
               System.exit(1);
            }
            if (destinationServer == null && argums.get("-i") != null)
            {
               System.out.println("Property file doesn't have destination.ip");
               System.exit(1);
            }
            if (destinationPort == null && argums.get("-i") != null)
            {
               System.out.println("Property file doesn't have destination.port");
               System.exit(1);
            }
            if (destinationRBPMContext == null && argums.get("-i") != null)
            {
               System.out.println("Property file doesn't have destination.rbpm.web.context");
               System.exit(1);
            }
            if (destinationUserName == null && argums.get("-i") != null)
            {
               System.out.println("Property file doesn't have destination.username");

               do
               {
                  System.out.println();
                  System.out.print("Enter the destination Username:(Example: cn=uaadmin,ou=sa,o=data):");
                  destinationUserName = sc.nextLine();
                  if (destinationUserName.isEmpty())
                  {
                     System.out.println();
                     System.out.println("destination Username cannot be empty");
                  }

               }
               while (destinationUserName.isEmpty());
            }
            if (destinationPassword == null && argums.get("-i") != null)
            {
               System.out.println("Property file doesn't have destination.password");
               do
               {
                  // get password from the user
                  Console cns = System.console();
                  System.out.println();
                  char[] pwd = cns.readPassword("Enter destination password: ");
                  destinationPassword = new String(pwd);

                  if (destinationPassword.isEmpty())
                  {
                     System.out.println();
                     System.out.println("destination password cannot be empty");
                  }

               }
               while (destinationPassword.isEmpty());
            }
         }
         catch (Exception e)
         {
            File file = new File("error.log");
            PrintStream ps;
            try
            {
               ps = new PrintStream(file);
               e.printStackTrace(ps);
               ps.close();
               System.out.println();
               System.out.println("Exception while parsing the file . Please check error.log for more information.");
               System.exit(1);
            }
            catch (Exception e1)
            {
               e1.printStackTrace();
               System.exit(1);
            }

         }
         finally
         {
            // Closes the properties stream on normal completion; a failure to close is only
            // printed.
            if (fileInput != null)
            {
               try
               {
                  fileInput.close();
               }
               catch (Exception e)
               {
                  e.printStackTrace();
               }
            }
         }
      }
      else
      {

         // Without -f, the -to option applies to both export and import.
         if (argums.get("-to") != null)
         {
            setTimeOut(argums.get("-to"));
         }
         // For each source setting, a supplied option wins; otherwise the user is prompted, and an
         // empty answer takes the default: http, localhost, 8543 or IDMProv. Username and password
         // have no default, so their loops repeat until something is entered.
         if (argums.get("-e") != null)
         {

            if (argums.get("-sp") != null)
            {
               sourceProtocol = argums.get("-sp");
            }
            else
            {
               // Display message to user
               System.out.println();
               System.out.print("Enter the source server protocol:(http/https default-http):");
               String value = sc.nextLine();

               // If user does not provide any value (default-http)
               if (!value.isEmpty())
               {
                  sourceProtocol = value;
               }
               else
               {
                  sourceProtocol = "http";
               }
            }

            if (argums.get("-ss") != null)
            {
               sourceServer = argums.get("-ss");
            }
            else
            {
               // Display message to user
               System.out.println();
               System.out.print("Enter the Source server name or IP:(default-localhost):");
               String value = sc.nextLine();

               // If user does not provide any value (default-localhost)
               if (!value.isEmpty())
               {
                  sourceServer = value;
               }
               else
               {
                  sourceServer = "localhost";
               }
            }

            if (argums.get("-spo") != null)
            {
               sourcePort = argums.get("-spo");
            }
            else
            {
               // Display message to user
               System.out.println();
               System.out.print("Enter the source server port:(default-8543):");
               String value = sc.nextLine();

               // If user does not provide any value (default-8543)
               if (!value.isEmpty())
               {
                  sourcePort = value;
               }
               else
               {
                  sourcePort = "8543";
               }
            }

            if (argums.get("-srctx") != null)
            {
               sourceRBPMContext = argums.get("-srctx");
            }
            else
            {
               // Display message to user
               System.out.println();
               System.out.print("Enter the Source RBPM web context name:(default-IDMProv):");
               String value = sc.nextLine();

               // If user does not provide any value (default-IDMProv)
               if (!value.isEmpty())
               {
                  sourceRBPMContext = value;
               }
               else
               {
                  sourceRBPMContext = "IDMProv";
               }
            }

            // Like the other source settings, -su skips its prompt, but without it the loop forces
            // a non-empty username.
            if (argums.get("-su") != null)
            {
               sourceUserName = argums.get("-su");
            }
            else
            {
               do
               {
                  System.out.println();
                  System.out.print("Enter the Source Username:(Example: cn=uaadmin,ou=sa,o=data):");
                  sourceUserName = sc.nextLine();
                  if (sourceUserName.isEmpty())
                  {
                     System.out.println();
                     System.out.println("Source Username cannot be empty");
                  }

               }
               while (sourceUserName.isEmpty());
            }

            // A password given with -spwd is used as is; otherwise it is read from the console
            // without echo, and System.console() must be non-null for this to work.
            if (argums.get("-spwd") != null)
            {
               sourcePassword = argums.get("-spwd");
            }
            else
            {
               do
               {
                  // get password from the user
                  Console cns = System.console();
                  System.out.println();
                  char[] pwd = cns.readPassword("Enter Source password: ");
                  sourcePassword = new String(pwd);

                  if (sourcePassword.isEmpty())
                  {
                     System.out.println();
                     System.out.println("source password cannot be empty");
                  }

               }
               while (sourcePassword.isEmpty());
            }
         }

         // Mirrors the source block for the destination settings and runs only when -i was given,
         // so an export-only run never prompts for destination values.
         if (argums.get("-i") != null)
         {

            if (argums.get("-dp") != null)
            {
               destinationProtocol = argums.get("-dp");
            }
            else
            {
               // Display message to user
               System.out.println();
               System.out.print("Enter the destination server protocol:(http/https default-http):");
               String value = sc.nextLine();

               // If user does not provide any value (default-http)
               if (!value.isEmpty())
               {
                  destinationProtocol = value;
               }
               else
               {
                  destinationProtocol = "http";
               }
            }

            if (argums.get("-ds") != null)
            {
               destinationServer = argums.get("-ds");
            }
            else
            {
               // Display message to user
               System.out.println();
               System.out.print("Enter the destination server name or IP:(default-localhost):");
               String value = sc.nextLine();

               // If user does not provide any value (default-localhost)
               if (!value.isEmpty())
               {
                  destinationServer = value;
               }
               else
               {
                  destinationServer = "localhost";
               }
            }

            if (argums.get("-dpo") != null)
            {
               destinationPort = argums.get("-dpo");
            }
            else
            {
               // Display message to user
               System.out.println();
               System.out.print("Enter the destination server port:(default-8543):");
               String value = sc.nextLine();

               // If user does not provide any value (default-8543)
               if (!value.isEmpty())
               {
                  destinationPort = value;
               }
               else
               {
                  destinationPort = "8543";
               }
            }

            if (argums.get("-drctx") != null)
            {
               destinationRBPMContext = argums.get("-drctx");
            }
            else
            {
               // Display message to user
               System.out.println();
               System.out.print("Enter the Destination RBPM web context name:(default-IDMProv):");
               String value = sc.nextLine();

               // If user does not provide any value (default-IDMProv)
               if (!value.isEmpty())
               {
                  destinationRBPMContext = value;
               }
               else
               {
                  destinationRBPMContext = "IDMProv";
               }
            }

            if (argums.get("-du") != null)
            {
               destinationUserName = argums.get("-du");
            }
            else
            {
               do
               {
                  System.out.println();
                  System.out.print("Enter the destination Username:(Example: cn=uaadmin,ou=sa,o=data):");
                  destinationUserName = sc.nextLine();
                  if (destinationUserName.isEmpty())
                  {
                     System.out.println();
                     System.out.println("destination Username cannot be empty");
                  }

               }
               while (destinationUserName.isEmpty());
            }

            if (argums.get("-dpwd") != null)
            {
               destinationPassword = argums.get("-dpwd");
            }
            else
            {
               do
               {
                  // get password from the user
                  Console cns = System.console();
                  System.out.println();
                  char[] pwd = cns.readPassword("Enter destination password: ");
                  destinationPassword = new String(pwd);

                  if (destinationPassword.isEmpty())
                  {
                     System.out.println();
                     System.out.println("destination password cannot be empty");
                  }

               }
               while (destinationPassword.isEmpty());
            }
         }
      }
      // Reached only if no earlier check exited. With neither -e nor -i, nothing is prompted and
      // startDataMigration does nothing.
      startDataMigration();

   }

   /**
    * Parses the timeout as whole milliseconds. For example, "5000" gives 5000, while "5s" throws
    * NumberFormatException and resets timeOut to 20000 with a message.
    */
   private static void setTimeOut(String value)
   {
      try
      {
         timeOut = Integer.parseInt(value);
      }
      catch (Exception e)
      {
         System.out.println("Connection timeout value is invalid. Using default timeout (20 seconds)");
         timeOut = 20000;
      }
   }

   /**
    * Runs the export and then the import. Any exception escaping either ends the process with
    * status 1. If the message contains "HTTP response code: 403", the text HttpURLConnection puts
    * in its IOException for that status, a credentials hint is printed and error.log is not
    * written. Any other exception writes its trace to error.log.
    */
   private static void startDataMigration()
   {
      try
      {
         if (exportFileName != null)
         {
            doExport();
         }
         if (importFileName != null)
         {
            doImport();
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();

         if (e.getMessage() != null && e.getMessage().contains("HTTP response code: 403"))
         {
            System.out.println();
            System.out.println("Failed to get workflow data. Please Check your User Id and Password.");
            System.exit(1);
         }
         File file = new File("error.log");
         PrintStream ps;
         try
         {
            ps = new PrintStream(file);
            e.printStackTrace(ps);
            ps.close();
            System.out.println();
            System.out.println("Failed: Please check the error.log for more information.");
            System.exit(1);
         }
         catch (Exception e1)
         {
            e1.printStackTrace();
            System.exit(1);
         }
      }
   }

   /**
    * Wraps the download between a pause and a resume of the source engine. The download runs only
    * if the pause returned true, and the finally block resumes only in that case. Exceptions from
    * pausing or exporting are caught and printed here, but an exception from the resume call
    * propagates to startDataMigration. A null export file, whether from a refused pause, a non-200
    * response or a caught exception, exits with status 1.
    */
   private static void doExport() throws IOException, JSONException, KeyManagementException, NoSuchAlgorithmException
   {
      boolean engineStatusUpdated = false;
      String wfEngineStatusURL = sourceProtocol + "://" + sourceServer + ":" + sourcePort + "/" + sourceRBPMContext
         + "/rest/admin/workflowengines/status";
      // "user:password" form, which updateWfEngineStatus Base64-encodes into a Basic Authorization
      // header.
      String userpass = sourceUserName + ":" + sourcePassword;
      System.out.println("Starting Export...");
      System.out.println("\n\nConnecting to source server: " + sourceServer);

      File export = null;
      try
      {
         engineStatusUpdated =
            updateWfEngineStatus(true, wfEngineStatusURL, userpass, sourceProtocol, "POST", JSON_CONTENT_TYPE);
         if (engineStatusUpdated)
         {
            export = exportWorkflowData(sourcePort, sourceServer, sourceRBPMContext, sourceUserName, sourcePassword, sourceProtocol);
         }
         else
         {
            System.out.println("Failed to update engine status and hence exporting workflow data failed..");
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
         System.out.println("\n\nExport failed...");
      }
      finally
      {
         if (engineStatusUpdated == true)
         {
            engineStatusUpdated =
               updateWfEngineStatus(false, wfEngineStatusURL, userpass, sourceProtocol, "POST", JSON_CONTENT_TYPE);
         }
      }

      if (export == null)
      {
         System.exit(1);
      }
   }

   /**
    * Same pause/transfer/resume bracket as doExport, but against the destination server. Only an
    * exception sets importFailed and causes exit status 1. A refused pause or a non-200 import
    * response is reported by message only, so the process can still end normally.
    */
   private static void doImport() throws IOException, JSONException, KeyManagementException, NoSuchAlgorithmException
   {

      boolean engineStatusUpdated = false;
      boolean importFailed = false;
      // Upload endpoint; it is the same path that exportWorkflowData downloads from, but built
      // from the destination fields.
      String urlString = destinationProtocol + "://" + destinationServer + ":" + destinationPort + "/"
         + destinationRBPMContext + "/rest/access/data/migration/workflow";
      String wfEngineStatusURL = destinationProtocol + "://" + destinationServer + ":" + destinationPort + "/"
         + destinationRBPMContext + "/rest/admin/workflowengines/status";
      String userpass = destinationUserName + ":" + destinationPassword;

      System.out.println("\n\nStarting Import...");
      System.out.println("\n\nConnecting to destination server: " + destinationServer);

      try
      {
         engineStatusUpdated =
            updateWfEngineStatus(true, wfEngineStatusURL, userpass, destinationProtocol, "POST", JSON_CONTENT_TYPE);
         if (engineStatusUpdated)
         {
            // Passes a null content type, so setConnectionParameters sets neither Accept nor
            // Content-Type for the upload.
            importWfData(urlString, userpass, destinationProtocol, "POST", null);
         }
         else
         {
            System.out.println("Failed to update engine status and hence importing workflow data aborted..");
         }

      }
      catch (Exception e)
      {
         e.printStackTrace();
         System.out.println("\n\nImport failed...");
         importFailed = true;
      }
      finally
      {
         if (engineStatusUpdated == true)
         {
            engineStatusUpdated =
               updateWfEngineStatus(false, wfEngineStatusURL, userpass, destinationProtocol, "POST", JSON_CONTENT_TYPE);
         }
      }

      if (importFailed)
      {
         System.exit(1);
      }
   }

   /**
    * Downloads the export with a GET that carries Basic authentication. On HTTP 200 it streams the
    * body into a local file and returns that file. Every other outcome prints a reason and returns
    * null, including 401/403, other codes and any caught IOException. doExport relies on that null
    * to decide the exit status.
    */
   private static File exportWorkflowData(String port, String host, String rbpmContext, String userName,
                                            String password, String protocol)
           throws MalformedURLException, IOException, ProtocolException, KeyManagementException, NoSuchAlgorithmException, JSONException
   {

      // For https, this block replaces the JVM-wide default SSL socket factory and hostname
      // verifier. The trust manager's checks are empty, so any certificate chain is accepted, and
      // the verifier returns true for every host. Because these are defaults, they affect every
      // later HttpsURLConnection in the process, including those opened through getConnection.
      if (protocol.equalsIgnoreCase("https"))
      {
         // For disabling the certificate check within your private CA environment
         TrustManager[] trustAllCerts = new TrustManager[]
            {
               new X509TrustManager()
               {

                  @Override
                  public X509Certificate[] getAcceptedIssuers()
                  {
                     return null;
                  }

                  @Override
                  public void checkClientTrusted(X509Certificate[] certs, String authType)
                  {
                  }

                  @Override
                  public void checkServerTrusted(X509Certificate[] certs, String authType)
                  {
                  }
               }};

         // Install the all-trusting host verifier
         SSLContext sc = SSLContext.getInstance("SSL");
         // Null key managers mean no client certificate is presented; only the custom trust
         // manager is installed.
         sc.init(null, trustAllCerts, new SecureRandom());
         HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

         HostnameVerifier allHostsValid = new HostnameVerifier()
         {

            @Override
            public boolean verify(String hostname, SSLSession session)
            {
               return true;
            }
         };
         HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
      }
      String urlString = protocol + "://" + host + ":" + port + "/" + rbpmContext
         + "/rest/access/data/migration/workflow";

      String userpass = userName + ":" + password;
      String basicAuth = "Basic " + DatatypeConverter.printBase64Binary(userpass.getBytes());

      InputStream inputStream = null;
      FileOutputStream fw = null;
      try
      {
         URL url = new URL(urlString);

         // GET with a null content type, so no Accept or Content-Type header is added.
         HttpURLConnection uc = getConnection(protocol, basicAuth, url, "GET", null);

         int code = uc.getResponseCode();

         if (code == HttpURLConnection.HTTP_OK)
         {
            // Fallback name when the response has no usable Content-Disposition header.
            String fileName = "wf_db_migration.zip";
            String disposition = uc.getHeaderField("Content-Disposition");

            if (disposition != null)
            {
               // extracts file name from header field
               int index = disposition.indexOf("filename=");
               if (index > 0)
               {
                  // Skips the 9 characters of "filename=" plus an opening quote, and drops the
                  // final character as the closing quote. For example, 'attachment;
                  // filename="data.zip"' has index 12, so substring(22, 30) gives data.zip. The
                  // check index > 0 means a header that starts with "filename=" is not parsed.
                  fileName = disposition.substring(index + 10, disposition.length() - 1);
               }
            }

            // doExport calls this method only when exportFileName is set, so in this program the
            // -e name replaces the header-derived name.
            if (exportFileName != null)
            {
               fileName = exportFileName;
            }
            // opens input stream from the HTTP connection
            inputStream = uc.getInputStream();
            // A relative name resolves against the working directory, and FileOutputStream
            // overwrites any existing file of that name.
            File file = new File(fileName);
            fw = new FileOutputStream(file);
            // copies the response body into the file
            int bytesRead = -1;
            byte[] buffer = new byte[BUFFER_SIZE];
            // Writes only bytesRead bytes from each chunk, so a short final read does not copy
            // leftover bytes from the previous chunk.
            while ((bytesRead = inputStream.read(buffer)) != -1)
            {
               fw.write(buffer, 0, bytesRead);
            }

            System.out.println("Exported workflow data succesfully from " + host);
            System.out.println("fileName = " + fileName);
            // Returning from inside try still runs the finally block, so both streams are closed
            // before the caller gets the file.
            return file;
         }

         // HttpURLConnection reports these statuses through getResponseCode without throwing, so
         // 401 and 403 get a credentials message and other non-200 codes get a generic one. Both
         // cases then fall through to return null.
         if (code == HttpURLConnection.HTTP_FORBIDDEN ||
                 code == HttpURLConnection.HTTP_UNAUTHORIZED)
         {
            System.out.println();
            System.out.println("Failed to export workflow data. Please Check your User Id and Password.");
         }
         else
         {
            System.out.println();

            System.out.println("Failed to export workflow data.");
            System.out.println("Please export the data again or contact administrator");
         }
      }
      catch (IOException e)
      {
         // Connection failures, timeouts and stream errors land here. A message carrying the HTTP
         // 403 text gets the credentials hint; any other message is printed as the reason.
         e.printStackTrace();

         if (e.getMessage().contains("HTTP response code: 403"))
         {
            System.out.println("Failed to get workflow data. Please Check your User Id and Password.");
         }
         else
         {
            System.out.println("Failed to get workflow data. Reason: " + e.getMessage());
         }
      }
      finally
      {
         if (inputStream != null)
         {
            try
            {
               inputStream.close();
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }

         if (fw != null)
         {
            try
            {
               fw.close();
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
      }
      return null;
   }

   /**
    * Uploads the file named by importFileName as a multipart part called "file" over the
    * connection opened here, and prints each line that finish returns. An IOException during the
    * upload is printed to standard error and not rethrown, and the response code is still read
    * afterwards. Only a non-200 status decides which message is printed.
    */
   private static void importWfData(String urlString, String userpass, String protocol, String requestMethod,
                                      String contentType)
           throws IOException, JSONException
   {
      URL url = new URL(urlString);
      String charset = "UTF-8";

      File data = null;
      // A relative import path resolves against the working directory.
      data = new File(importFileName);

      String basicAuth =
         "Basic " + DatatypeConverter.printBase64Binary(userpass.getBytes());
      HttpURLConnection conn = getConnection(protocol, basicAuth, url, requestMethod, contentType);

      try
      {
         MultipartImportUtility multipart =
            new MultipartImportUtility(conn, url.toString(), charset, basicAuth);
         multipart.addFilePart("file", data);          // upload data file

         List<String> response = multipart.finish();
         for (String line : response)
         {
            System.out.println(line);
         }
      }
      catch (IOException ex)
      {
         System.err.println(ex);
      }

      // Read after the multipart exchange. A 401 or 403 prints the credentials message, and any
      // other non-200 code prints the generic failure; none of these throws.
      int code = conn.getResponseCode();
      if (code == HttpURLConnection.HTTP_OK)
      {
         System.out.println();
         System.out.println("Import of workflow data successfully completed.");
      }

      else if (code == HttpURLConnection.HTTP_FORBIDDEN ||
              code == HttpURLConnection.HTTP_UNAUTHORIZED)
      {
         System.out.println();

         System.out.println("Failed to import workflow data. Please Check your User Id and Password.");
      }
      else
      {
         System.out.println();
         System.out.println("Failed to import workflow data.");
         System.out.println("Please import the data again or contact administrator");
      }
   }

   /**
    * POSTs {"engineStatus":1} to pause or {"engineStatus":0} to resume, and returns true only on
    * HTTP 200. Any exception propagates to the caller, but the finally block still closes the
    * request stream and disconnects. Both export and import call this before and after their
    * transfer, and the https block here installs the same process-wide trust defaults as
    * exportWorkflowData.
    */
   private static boolean updateWfEngineStatus(boolean pause, String urlString, String userpass, String protocol,
                                                  String requestMethod, String contentType)
           throws IOException, JSONException, KeyManagementException, NoSuchAlgorithmException
   {
      HttpURLConnection conn = null;
      OutputStream os = null;

      try
      {
         if (protocol.equalsIgnoreCase("https"))
         {
            // For disabling the certificate check within your private CA environment
            TrustManager[] trustAllCerts = new TrustManager[]
               {
                  new X509TrustManager()
                  {

                     @Override
                     public X509Certificate[] getAcceptedIssuers()
                     {
                        return null;
                     }

                     @Override
                     public void checkClientTrusted(X509Certificate[] certs, String authType)
                     {
                     }

                     @Override
                     public void checkServerTrusted(X509Certificate[] certs, String authType)
                     {
                     }
                  }};

            // Install the all-trusting host verifier
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            HostnameVerifier allHostsValid = new HostnameVerifier()
            {

               @Override
               public boolean verify(String hostname, SSLSession session)
               {
                  return true;
               }
            };
            HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
         }
         URL url = new URL(urlString);

         int status = 0;
         if (pause)
         {
            System.out.println("Stopping Workflow engine for data migration...");
            // Status 1 means pause and 0 means resume, so a pause call sends the body
            // {"engineStatus":1}.
            status = 1;
         }
         else
         {
            System.out.println("Starting Workflow engine now...");
            status = 0;
         }

         JSONObject jsonObject = new JSONObject();
         jsonObject.put(STATUS_KEY, status);

         String basicAuth =
            "Basic " + DatatypeConverter.printBase64Binary(userpass.getBytes());
         // Passes JSON_CONTENT_TYPE, so this request carries both Content-Type and Accept set to
         // application/json.
         conn = getConnection(protocol, basicAuth, url, requestMethod, contentType);

         // getOutputStream works because setConnectionParameters enabled doOutput. The body must
         // be written before getResponseCode, because reading the response completes the request
         // and writing afterwards is not possible.
         os = conn.getOutputStream();
         byte[] input = jsonObject.toString().getBytes("utf-8");
         os.write(input, 0, input.length);

         int code = conn.getResponseCode();
         if (code == HttpURLConnection.HTTP_OK)
         {
            System.out.println();
            if (pause)
            {
               System.out.println("Updated workflow engine status successfully. Engine status is paused.");
               status = 1;
            }
            else
            {
               System.out.println("Updated workflow engine status successfully. Engine will take few moments to come to running state.");
               status = 0;
            }
            return true;
         }
         else if (code == HttpURLConnection.HTTP_FORBIDDEN ||
                 code == HttpURLConnection.HTTP_UNAUTHORIZED)
         {
            System.out.println();
            System.out.println("Failed to update workflow engine status. Please Check your User Id and Password.");
         }
         else
         {
            System.out.println();
            System.out.println("Failed to update workflow engine status");
            System.out.println("Please import settings from backup file");
         }
         // Both non-200 branches return false, which doExport and doImport treat as a refused
         // pause and use to skip both the transfer and the resume.
         return false;
      }
      finally
      {
         if (os != null)
         {
            os.close();
         }
         if (conn != null)
         {
            conn.disconnect();
         }
      }
   }

   /**
    * Opens a connection with the given method and shared settings. For https the connection is
    * cast to HttpsURLConnection and picks up whatever default socket factory and hostname verifier
    * were installed before it opened.
    */
   private static HttpURLConnection getConnection(String protocol, String basicAuth, URL url, String requestMethod,
                                                    String contentType)
           throws IOException
   {
      HttpURLConnection conn = null;
      if (protocol.equalsIgnoreCase("https"))
      {
         HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
         con.setRequestMethod(requestMethod);
         return setConnectionParameters(con, basicAuth, contentType);
      }
      conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod(requestMethod);
      return setConnectionParameters(conn, basicAuth, contentType);
   }

   /**
    * Applies the settings common to every request. Input and output are both enabled, and timeOut
    * is used for both the connect and read timeouts. Caches are disabled, and setDefaultUseCaches
    * also changes the default for connections created later. Authorization comes from the caller,
    * and the User-Agent is a fixed string.
    */
   private static HttpURLConnection setConnectionParameters(HttpURLConnection conn, String basicAuth, String contentType)
   {
      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setConnectTimeout(timeOut);
      conn.setReadTimeout(timeOut);
      conn.setUseCaches(false);
      conn.setDefaultUseCaches(false);
      conn.setRequestProperty("Authorization", basicAuth);
      conn.setRequestProperty("User-Agent", "Mozilla/4.76");
      // Only callers that pass a content type get JSON Accept and Content-Type headers: the status
      // POST does, while the export GET and the import upload pass null.
      if (contentType != null)
      {
         conn.setRequestProperty("Accept", JSON_CONTENT_TYPE);
         conn.setRequestProperty("Content-Type", contentType);
      }
      return conn;
   }

}
