/*
 * A plain stand-in for the game's API server, written for this project (JDK only, loopback only).
 *   GET /api/puzzle.json?op=g&gm=sl&gp=<params>&sz=W:H&v=...  the saved state of that puzzle, 404 when none
 *   GET /api/score.json?op=s&gp=<params>&t=<ms>              keeps a solved time (in memory): {"count":n}
 *   GET /api/score.json?op=p&gp=<params>                     {"par":best ms,"count":n,"time":ms,"source":"stub"}
 *                                                            (time = when the best was sent; no times: 0,0,0,"none")
 * The puzzles file has the format of res/raw/puzzles.json: a JSON array of saved-state objects, lines
 * starting with '#' skipped. Having no JSON library, it cuts the array into its top-level {...} objects
 * and takes an object's params from its first "p":"..." pair (the saved state writes "p" before any
 * nested object). Command line: java stubs.ApiServerStub <puzzles file> <port>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServerStub {
  private static final Pattern PARAMS = Pattern.compile("\"p\"\\s*:\\s*\"([^\"]*)\"");

  private final Map<String, String> puzzles = new HashMap<>();
  /** Per params: the submitted times, and when the best of them was sent. */
  private final Map<String, List<Long>> times = new HashMap<>();
  private final Map<String, Long> bestAt = new HashMap<>();

  private ApiServerStub(File file) throws IOException {
    StringBuilder text = new StringBuilder();
    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
      if (!line.startsWith("#"))
        text.append(line).append('\n');
    for (String entry : objects(text)) {
      Matcher m = PARAMS.matcher(entry);
      if (m.find())
        puzzles.put(m.group(1), entry);
    }
  }

  /** The top-level {...} objects of the text, strings respected. */
  private static List<String> objects(CharSequence text) {
    List<String> out = new ArrayList<>();
    int depth = 0, start = 0;
    boolean inString = false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (inString) {
        if (c == '\\') i++;
        else if (c == '"') inString = false;
      } else if (c == '"') {
        inString = true;
      } else if (c == '{') {
        if (depth++ == 0) start = i;
      } else if (c == '}' && --depth == 0) {
        out.add(text.subSequence(start, i + 1).toString());
      }
    }
    return out;
  }

  /** Starts it on 127.0.0.1 (port 0: any free port, see getAddress().getPort()); stop(0) ends it. */
  public static HttpServer start(File puzzles, int port) throws IOException {
    ApiServerStub stub = new ApiServerStub(puzzles);
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/puzzle.json", ex -> stub.puzzle(ex));
    server.createContext("/api/score.json", ex -> stub.score(ex));
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
    System.out.println("API server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
  }

  private static Map<String, String> query(HttpExchange ex) {
    Map<String, String> q = new HashMap<>();
    String raw = ex.getRequestURI().getRawQuery();
    if (raw != null)
      for (String pair : raw.split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0)
          q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    return q;
  }

  private static void reply(HttpExchange ex, int code, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  private void puzzle(HttpExchange ex) throws IOException {
    Map<String, String> q = query(ex);
    String entry = "g".equals(q.get("op")) ? puzzles.get(q.get("gp")) : null;
    if (entry == null)
      reply(ex, 404, "{\"error\":\"no such puzzle\"}");
    else
      reply(ex, 200, entry);
  }

  private synchronized void score(HttpExchange ex) throws IOException {
    Map<String, String> q = query(ex);
    String gp = q.get("gp"), op = q.get("op"), t = q.get("t");
    if (gp == null || !("s".equals(op) && t != null || "p".equals(op))) {
      reply(ex, 400, "{\"error\":\"bad request\"}");
      return;
    }
    List<Long> list = times.computeIfAbsent(gp, k -> new ArrayList<>());
    if ("s".equals(op)) {
      long ms = Long.parseLong(t);
      if (list.isEmpty() || ms < best(list))
        bestAt.put(gp, System.currentTimeMillis());
      list.add(ms);
      reply(ex, 200, "{\"count\":" + list.size() + "}");
    } else if (list.isEmpty()) {
      reply(ex, 200, "{\"par\":0,\"count\":0,\"time\":0,\"source\":\"none\"}");
    } else {
      reply(ex, 200, "{\"par\":" + best(list) + ",\"count\":" + list.size()
          + ",\"time\":" + bestAt.get(gp) + ",\"source\":\"stub\"}");
    }
  }

  private static long best(List<Long> list) {
    long best = Long.MAX_VALUE;
    for (long t : list)
      best = Math.min(best, t);
    return best;
  }
}
