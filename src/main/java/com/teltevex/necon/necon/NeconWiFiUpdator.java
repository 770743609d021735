/*
 * Uploads one file to a URL as a multipart/form-data POST and returns the body of a 200 response
 * as a list of lines. The request has two parts: a text field tmenu with the value update, and the
 * file under file_update. Any other status raises an IOException. The connection, streams and
 * boundary are static fields that each call overwrites.
 */
package com.teltevex.necon.necon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class NeconWiFiUpdator {
    private static HttpURLConnection httpConn;
    private static OutputStream outputStream;
    private static PrintWriter writer;
    private static String boundary;
    private static final String LINE_FEED = "\r\n";

    /**
     * @param fileUrl  - Target url
     * @param uploadFile - file for upload
     * @return - return server's output data
     * @throws IOException
     */
    public static List<String> update(String fileUrl, File uploadFile) throws IOException {

        // Creating a boundary
        boundary = "--===========" + System.currentTimeMillis() + "===========--";
        // Open a connection
        URL url = new URL(fileUrl);
        httpConn = (HttpURLConnection) url.openConnection();
        try {
        // Specific settings for communicating with HttpURL Connection
        httpConn.setUseCaches(false);
        // setDoOutput(true) makes HttpURLConnection send the request as a POST.
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestProperty(
                "Content-Type", "multipart/form-data; boundary=" + boundary);
        outputStream = httpConn.getOutputStream();
        // Specify a stream object for file output using the OutPutStream object of HttpURLConnection.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);
        // Start boundary.
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + "tmenu" + "\"").append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append("update").append(LINE_FEED);

        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + "file_update" + "\"; filename=\"" + uploadFile.getName() + "\"").append(LINE_FEED);
        writer.append("Content-Type: " + "application/octet-stream").append(LINE_FEED);
        writer.append(LINE_FEED);
        // PrintWriter's autoflush acts only on println, printf and format, not on append. This
        // flush puts the part headers on the stream before the raw file bytes are written to it
        // directly.
        writer.flush();

        // Copy the file contents into the request body.
        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks; a 10000-byte file goes out as 4096, 4096 and 1808 bytes.
            int bytesRead = -1;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } finally {
            inputStream.close();
        }

        writer.append(LINE_FEED);
        // Each delimiter is "--" plus the boundary. With a time of 1000 ms, a part line reads
        // "----===========1000===========--", and this closing line adds a further "--" after it.
        writer.append("--" + boundary + "--").append(LINE_FEED);
        writer.flush();

        // Response lines from the server.
        List<String> response = new ArrayList<String>();

        // checks server's status code first
        int status = httpConn.getResponseCode();

        if (status == HttpURLConnection.HTTP_OK) {
            // Only an HTTP 200 body is read, decoded with the platform default charset, one list
            // entry per line.
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
            reader.close();
            httpConn.disconnect();
        } else {
            // Thrown inside the outer try, so the finally still disconnects.
            throw new IOException("Server returned non-OK status: " + status);
        }
        return response;
        } finally {
            httpConn.disconnect();
        }
    }
}
