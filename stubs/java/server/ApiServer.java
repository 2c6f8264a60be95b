// Stand-in for the Drivo server: takes driver locations and safety-recording chunks over HTTP.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POST /api/v1/driver/location: 401 without "Bearer <token>", 400 without lat and lng, else 200
 * and {"device":<X-Device-Id>,"fix":<body>} appended to locations.jsonl.
 * POST /safety-recordings/<id>/chunks/<seq>: 401 without "Bearer <token>", 415 unless audio/mp4,
 * 409 when <id> is a line of the folder's file "closed", else 201 and the body stored as
 * safety-recordings/<id>/<seq>.m4a.
 * Hands one line per request to its printer, before answering:
 * {"method":..,"path":..,"status":..,"bytes":..}.
 */
public class ApiServer {
  private static final Pattern CHUNK = Pattern.compile("/safety-recordings/(\\d+)/chunks/(\\d+)");
  private static final Pattern LAT = Pattern.compile("\"lat\"\\s*:\\s*-?\\d");
  private static final Pattern LNG = Pattern.compile("\"lng\"\\s*:\\s*-?\\d");

  private final HttpServer http;
  private final String token;
  private final File folder;
  private final Consumer<String> printer;

  public ApiServer(int port, String token, File folder) throws IOException {
    this(port, token, folder, System.out::println);
  }

  public ApiServer(int port, String token, File folder, Consumer<String> printer) throws IOException {
    this.token = token;
    this.folder = folder;
    this.printer = printer;
    folder.mkdirs();
    http = HttpServer.create(new InetSocketAddress(port), 0);
    http.createContext("/", this::handle);
    http.start();
  }

  /** The port it listens on (the free one chosen when started with 0). */
  public int port() {
    return http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
  }

  private void handle(HttpExchange ex) throws IOException {
    byte[] body;
    try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
    String path = ex.getRequestURI().getPath();
    int status;
    try {
      status = answer(ex, path, body);
    } catch (IOException e) {
      status = 500;
    }
    printer.accept("{\"method\":\"" + ex.getRequestMethod() + "\",\"path\":\"" + path
        + "\",\"status\":" + status + ",\"bytes\":" + body.length + "}");
    ex.sendResponseHeaders(status, -1);
    ex.close();
  }

  private int answer(HttpExchange ex, String path, byte[] body) throws IOException {
    Matcher chunk = CHUNK.matcher(path);
    if (!path.equals("/api/v1/driver/location") && !chunk.matches()) return 404;
    if (!"POST".equals(ex.getRequestMethod())) return 405;
    if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) return 401;
    if (!chunk.matches()) {
      String json = new String(body, StandardCharsets.UTF_8);
      if (!LAT.matcher(json).find() || !LNG.matcher(json).find()) return 400;
      String device = String.valueOf(ex.getRequestHeaders().getFirst("X-Device-Id")).replaceAll("[\"\\\\]", "");
      Files.writeString(new File(folder, "locations.jsonl").toPath(),
          "{\"device\":\"" + device + "\",\"fix\":" + json.replace('\n', ' ') + "}\n",
          StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      return 200;
    }
    String type = ex.getRequestHeaders().getFirst("Content-Type");
    if (type == null || !type.startsWith("audio/mp4")) return 415;
    File closed = new File(folder, "closed");
    if (closed.exists() && Files.readAllLines(closed.toPath()).contains(chunk.group(1))) return 409;
    File dir = new File(folder, "safety-recordings/" + chunk.group(1));
    dir.mkdirs();
    Files.write(new File(dir, chunk.group(2) + ".m4a").toPath(), body);
    return 201;
  }

  // java -cp <classes> server.ApiServer <port> <token> <folder>
  public static void main(String[] args) throws IOException {
    ApiServer server = new ApiServer(Integer.parseInt(args[0]), args[1], new File(args[2]));
    System.out.println("{\"listening\":" + server.port() + "}");
  }
}
