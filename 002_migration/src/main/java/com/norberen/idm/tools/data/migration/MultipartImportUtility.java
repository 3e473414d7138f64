/*
 * Builds a multipart/form-data request body on an HttpURLConnection whose URL, method and
 * credentials the caller has already set. The constructor fixes the boundary and opens the output
 * stream, addFilePart streams one file into the body per call, and finish writes the closing
 * delimiter and reads the reply. Calls must go constructor, any number of addFilePart, then finish
 * once, because finish closes the writer and the stream under it.
 */
package com.norberen.idm.tools.data.migration;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends files as a multipart/form-data request body over a connection that the caller has already
 * opened with its URL, method and credentials.
 */
public class MultipartImportUtility
{
   private static final String LINE_FEED = "\r\n";

   private final String boundary;
   private final HttpURLConnection httpConn;
   private final String charset;
   private final OutputStream outputStream;
   private final PrintWriter writer;

   public MultipartImportUtility(HttpURLConnection conn, String requestURL, String charset, String basicAuth)
           throws IOException
   {
      this.charset = charset;
      boundary = "===" + System.currentTimeMillis() + "===";
      httpConn = conn;
      // Must come before getOutputStream, because request headers can no longer be changed once
      // the output stream is open; conn must also already allow output.
      httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
      outputStream = httpConn.getOutputStream();
      // Autoflush acts only on println, printf and format, not on append, which is why each part
      // flushes by hand.
      writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
   }

   public void addFilePart(String fieldName, File uploadFile) throws IOException
   {
      writer.append("--" + boundary).append(LINE_FEED);
      writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFile.getName() + "\"")
         .append(LINE_FEED);
      writer.append("Content-Type: application/octet-stream").append(LINE_FEED);
      writer.append(LINE_FEED);
      // The part headers sit in the writer's buffer and must reach outputStream before the file
      // bytes written straight to it, or they would land after the content.
      writer.flush();

      Files.copy(uploadFile.toPath(), outputStream);
      outputStream.flush();

      // CRLF ends the file content so that the next delimiter starts on its own line.
      writer.append(LINE_FEED);
      writer.flush();
   }

   /**
    * Ends the body and sends the request. Returns the response lines on status 200; any other
    * status throws an IOException naming it.
    */
   public List<String> finish() throws IOException
   {
      writer.append("--" + boundary + "--").append(LINE_FEED);
      // Closing the writer also closes outputStream, which ends the body; no part can be added
      // after this.
      writer.close();

      // Waits for the server's reply to the whole body; only status 200 goes on to read the
      // response lines.
      int status = httpConn.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK)
      {
         throw new IOException("Server returned non-OK status: " + status);
      }

      List<String> response = new ArrayList<String>();
      BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
      try
      {
         String line = null;
         while ((line = reader.readLine()) != null)
         {
            response.add(line);
         }
      }
      finally
      {
         reader.close();
      }
      return response;
   }
}
