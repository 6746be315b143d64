/*
 * Wraps HTTP calls to one OLAP server. Each public method builds a path, URL-encoding cube names
 * and tags through encode, and sends it through request. The answer comes back as raw text, is
 * parsed by the shared Jackson mapper into lists, a JCube or HealthReports, or is handed to a
 * callback line by line through a QueryReader. request opens a new connection for each call,
 * writes the optional body, reads the whole answer into memory and always disconnects. JCube,
 * JMeasure and JDimension are what the mapper fills from a cube's structure, and JNamed makes
 * their equality and printing go by name alone.
 */
package kd.bos.olap.autoProxys;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import kd.bos.olap.repairTools.JsonHelper;
import kd.bos.olapServer2.dataSources.SelectCommandInfo;

/**
 * The OLAP server at serverIP ("host:port") over HTTP. A non-200 answer throws, with the server's message.
 */
public class OlapServerHelper {
    private final String serverIP;
    /**
     * One mapper per helper, taken from JsonHelper; it both writes request bodies and reads
     * answers.
     */
    private final ObjectMapper mapper = JsonHelper.INSTANCE.getMapper();

    public OlapServerHelper(String serverIP) {
        this.serverIP = serverIP;
    }

    public String getServerIP() {
        return serverIP;
    }

    public String getReplicationStatus() throws IOException {
        return new String(request("GET", "/replicationStatus", null), StandardCharsets.UTF_8);
    }

    public List<String> getCubes() throws IOException {
        return mapper.readValue(request("GET", "/cubes", null), new TypeReference<List<String>>() { });
    }

    public JCube getCubeStructure(String cubeName) throws IOException {
        // The cube name is encoded so that it stays a single path segment, so "My Cube" is sent as
        // /cubes/My%20Cube.
        return mapper.readValue(request("GET", "/cubes/" + encode(cubeName), null), JCube.class);
    }

    /** Hands the callback a reader over the answer's lines (measure names, dimension names, then the cells). */
    public void query(String cubeName, SelectCommandInfo command, Consumer<QueryReader> callback) throws IOException {
        // The whole answer is buffered before the callback sees its first line, and the reader is
        // closed as soon as the callback returns, so the callback must not keep the reader.
        byte[] answer = request("POST", "/cubes/" + encode(cubeName) + "/select", mapper.writeValueAsBytes(command));
        try (QueryReader reader = new QueryReader(new ByteArrayInputStream(answer))) {
            callback.accept(reader);
        }
    }

    public void commitHealthReport(HealthReport report) throws IOException {
        request("POST", "/healthReports", mapper.writeValueAsBytes(report));
    }

    /** The reports whose tags lack tag. */
    public List<HealthReport> getHealthReport(String tag) throws IOException {
        // "excludeTag" returns the reports that do not carry the tag, so a tag that no report
        // carries gives back every report.
        byte[] answer = request("GET", "/healthReports?excludeTag=" + encode(tag), null);
        return mapper.readValue(answer, new TypeReference<List<HealthReport>>() { });
    }

    /** Clears the reports whose tags hold tag. */
    public void solveAccessStrategy(String tag) throws IOException {
        // An empty array rather than null makes request open the output stream and send a
        // zero-length POST body.
        request("POST", "/healthReports/solve?tag=" + encode(tag), new byte[0]);
    }

    private static String encode(String text) throws IOException {
        // URLEncoder writes a space as "+", which a path would keep as a literal plus, so spaces
        // are turned into %20; a real plus is already %2B, so "a b+c" becomes "a+b%2Bc" and then
        // "a%20b%2Bc".
        return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
    }

    private byte[] request(String method, String path, byte[] body) throws IOException {
        // serverIP has no scheme, so plain HTTP is always used, and every call makes its own
        // connection.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + serverIP + path).openConnection();
        try {
            connection.setRequestMethod(method);
            // With a null body no output stream is opened, so GET calls send nothing.
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            int status = connection.getResponseCode();
            // For a non-200 status getInputStream throws, so the error stream is read instead to
            // carry the server's message; it may be null when there is no body, hence the check
            // below.
            InputStream input = status == 200 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            if (input != null) {
                try (InputStream stream = input) {
                    byte[] buffer = new byte[8192];
                    // Copies the answer in 8 KB chunks until read returns -1.
                    for (int n; (n = stream.read(buffer)) != -1; ) {
                        answer.write(buffer, 0, n);
                    }
                }
            }
            // Only 200 counts as success, so even 201 or 204 throws, with the answer text in the
            // message.
            if (status != 200) {
                throw new IOException(serverIP + path + " answered " + status + ": " + answer.toString("UTF-8"));
            }
            return answer.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The fields are public and start as empty lists, so a key missing from the JSON leaves an
     * empty list rather than null.
     */
    public static class JCube {
        public List<JMeasure> measures = new ArrayList<>();
        public List<JDimension> dimensions = new ArrayList<>();
    }

    /** Compares equal by name and prints as its name. */
    public static class JNamed {
        public String name;

        @Override
        public boolean equals(Object other) {
            // The exact classes must match, so a JMeasure and a JDimension with the same name
            // differ; a JDimension's members take no part.
            return other != null && other.getClass() == getClass() && Objects.equals(name, ((JNamed) other).name);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(name);
        }

        @Override
        public String toString() {
            // Gives null when name was never set.
            return name;
        }
    }

    public static class JMeasure extends JNamed {
    }

    public static class JDimension extends JNamed {
        public List<String> members = new ArrayList<>();
    }

    /** next() moves to the following line, getValues() gives it. */
    public static class QueryReader implements AutoCloseable {
        private final BufferedReader reader;
        /**
         * Null before the first next() and after the last line.
         */
        private String values;

        QueryReader(InputStream input) {
            reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        }

        public boolean next() throws IOException {
            // readLine drops the line ending and gives null at the end of the answer, which ends
            // the caller's loop.
            values = reader.readLine();
            return values != null;
        }

        public String getValues() {
            return values;
        }

        @Override
        public void close() throws IOException {
            reader.close();
        }
    }
}
