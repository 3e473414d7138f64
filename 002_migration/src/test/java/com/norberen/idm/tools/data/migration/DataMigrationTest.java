/*
 * Runs the DataMigration tool in a child JVM against local stub servers started on copies of
 * sample data. Each test checks the exit code, the console output and the ZIP file the tool writes
 * or reads. Export tests require the workflow engine to be paused before the download and set
 * running again afterwards, judged by the order of two output messages. The import test builds its
 * own ZIP and checks that the destination's workflow folder then holds exactly its entries. The
 * remaining tests cover help and bad options, silent and interactive modes, a bad timeout value
 * and wrong credentials.
 */
package com.norberen.idm.tools.data.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norberen.idm.tools.stub.StubServer;
import com.norberen.idm.tools.stub.StubServer.Result;

/**
 * Each job of DataMigration, run as a user runs it, against the server stand-in.
 */
class DataMigrationTest
{
   private static final String MAIN = DataMigration.class.getName();
   /**
    * Tests locate this message and the next in the output and compare their positions to check
    * that pausing came before resuming.
    */
   private static final String PAUSED = "Updated workflow engine status successfully. Engine status is paused.";
   private static final String RUNNING = "Updated workflow engine status successfully. Engine will take few moments to come to running state.";

   @TempDir
   Path dir;

   private Result run(String stdin, String... args) throws Exception
   {
      return StubServer.run(dir, stdin, MAIN, args);
   }

   /**
    * Extra options go after the fixed ones, so a repeated option overrides an earlier one; the
    * failed export below relies on a second -e taking effect.
    */
   private Result export(StubServer source, String password, String... more) throws Exception
   {
      List<String> args = new ArrayList<String>(List.of("-e", "wf.zip", "-sp", "http", "-ss", "localhost", "-spo",
         source.port, "-srctx", "IDMProv", "-su", StubServer.USER, "-spwd", password));
      args.addAll(List.of(more));
      return run("", args.toArray(new String[0]));
   }

   /** The exported ZIP holds the source's workflow files, and the engine was paused, then run again. */
   private void assertExported(Result result) throws Exception
   {
      assertEquals(0, result.exitCode());
      // The stub answers 409 to a workflow download while the engine runs, so the pause must come
      // first and the resume after.
      assertTrue(result.output().indexOf(PAUSED) < result.output().indexOf(RUNNING));
      try (ZipFile zip = new ZipFile(dir.resolve("wf.zip").toFile()))
      {
         // Names are sorted here so the check does not depend on entry order; the names are paths
         // relative to the source's workflow folder.
         assertEquals(List.of("manager-approval.xml", "provisioning-request.xml"),
            zip.stream().map(ZipEntry::getName).sorted().toList());
      }
   }

   @Test
   void helpAndBadOptionsPrintTheUsage() throws Exception
   {
      Result help = run("", "-help");
      assertEquals(1, help.exitCode());
      assertTrue(help.output().contains("Usage: java -jar datamigration-core.jar"));
      // Help must also list the -to connection timeout option used by the timeout tests.
      assertTrue(help.output().contains("-to                  Connection Timeout"));
      assertFalse(help.output().contains("Invalid option"));
      Result invalid = run("", "-x");
      assertEquals(1, invalid.exitCode());
      assertTrue(invalid.output().contains("Invalid option :-x"));
      Result noValue = run("", "-e");
      assertEquals(1, noValue.exitCode());
      assertTrue(noValue.output().contains("Could not parse the value for the option :-e"));
   }

   @Test
   void exportPausesTheEngineAndSavesTheWorkflowData() throws Exception
   {
      try (StubServer source = new StubServer(dir, "source"))
      {
         assertExported(export(source, StubServer.PASSWORD));
         // A ZIP that can't be written fails the export, but the engine still runs again.
         Result failed = export(source, StubServer.PASSWORD, "-e", "nodir/wf.zip");
         assertEquals(1, failed.exitCode());
         assertTrue(failed.output().indexOf(PAUSED) < failed.output().indexOf(RUNNING));
      }
   }

   @Test
   void importUploadsTheZipAndReplacesTheWorkflowData() throws Exception
   {
      // A hand-made ZIP with one entry keeps this test independent of the export path.
      try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("wf.zip"))))
      {
         zip.putNextEntry(new ZipEntry("approval.xml"));
         zip.write("<process/>".getBytes(StandardCharsets.UTF_8));
      }
      try (StubServer destination = new StubServer(dir, "destination"))
      {
         Result result = run("", "-i", "wf.zip", "-dp", "http", "-ds", "localhost", "-dpo", destination.port,
            "-drctx", "IDMProv", "-du", StubServer.USER, "-dpwd", StubServer.PASSWORD);
         assertEquals(0, result.exitCode());
         // The stub answers one "Imported <name>" line per entry, and the tool prints that reply.
         assertTrue(result.output().contains("Imported approval.xml"));
         assertTrue(result.output().contains("Import of workflow data successfully completed."));
         // The engine may only be set running again once the upload has finished.
         assertTrue(result.output().indexOf("Imported") < result.output().indexOf(RUNNING));
         try (var files = Files.list(destination.data.resolve("workflow")))
         {
            // Only the uploaded entry may remain, which shows the destination's earlier workflow
            // files were removed, not merged.
            assertEquals(List.of("approval.xml"), files.map(f -> f.getFileName().toString()).toList());
         }
         assertEquals("<process/>", Files.readString(destination.data.resolve("workflow/approval.xml")));
      }
   }

   @Test
   void silentModeReadsThePropertyFileAndTheTimeout() throws Exception
   {
      try (StubServer source = new StubServer(dir, "source"))
      {
         Files.writeString(dir.resolve("silent.properties"), "source.protocol=http\nsource.ip=localhost\nsource.port="
            + source.port + "\nsource.rbpm.web.context=IDMProv\nsource.username=admin\nsource.password=secret\n"
            + "connection.timeout=abc\n");
         Result result = run("", "-e", "wf.zip", "-f", "silent.properties");
         assertTrue(result.output().contains("Connection timeout value is invalid. Using default timeout (20 seconds)"));
         assertExported(result);
      }
   }

   @Test
   void invalidTimeoutOptionFallsBackToTheDefault() throws Exception
   {
      try (StubServer source = new StubServer(dir, "source"))
      {
         // The same fallback applies when the bad value comes from the -to option instead of the
         // property file.
         Result result = export(source, StubServer.PASSWORD, "-to", "abc");
         assertTrue(result.output().contains("Connection timeout value is invalid. Using default timeout (20 seconds)"));
         assertExported(result);
      }
   }

   @Test
   void interactiveModePromptsAndTakesDefaults() throws Exception
   {
      try (StubServer source = new StubServer(dir, "source"))
      {
         // Blank lines take defaults; the third answers the port prompt, whose default is 8543,
         // with the stub's port, and a blank username draws the error before admin is read.
         Result result = run("\n\n" + source.port + "\n\n\nadmin\n", "-e", "wf.zip", "-spwd", "secret");
         assertTrue(result.output().contains("Enter the source server port:(default-8543):"));
         assertTrue(result.output().contains("Source Username cannot be empty"));
         assertExported(result);
      }
   }

   @Test
   void wrongCredentialsStopTheExport() throws Exception
   {
      try (StubServer source = new StubServer(dir, "source"))
      {
         Result result = export(source, "wrong");
         assertEquals(1, result.exitCode());
         // Setting the engine status is the first authenticated call, so the stub's 403 stops the
         // run there and no ZIP is written.
         assertTrue(result.output().contains("Failed to update workflow engine status. Please Check your User Id and Password."));
         assertFalse(Files.exists(dir.resolve("wf.zip")));
      }
   }

   @Test
   void propertyFileWithEmptyValueOrMissingKeyStopsTheRun() throws Exception
   {
      // No server is started: the missing or empty source.ip is caught while reading the property
      // file, before any connection.
      Files.writeString(dir.resolve("empty.properties"), "source.protocol=http\nsource.ip=\n");
      Result empty = run("", "-e", "wf.zip", "-f", "empty.properties");
      assertEquals(1, empty.exitCode());
      assertTrue(empty.output().contains("Value for source.ip is null. Kindly provide the value and run again"));
      Files.writeString(dir.resolve("missing.properties"), "source.protocol=http\n");
      Result missing = run("", "-e", "wf.zip", "-f", "missing.properties");
      assertEquals(1, missing.exitCode());
      assertTrue(missing.output().contains("Property file doesn't have source.ip"));
   }
}
