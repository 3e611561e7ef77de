// Stand-ins for the two servers that ValriRel talks to, listening on 127.0.0.1 only.
// - The PC server: a plain stand-in (the real one drives emulator instances and is not rebuilt).
//   GET /api/auth/status answers 200 with a small JSON body; GET / answers a small page naming the PC.
// - The hub: a small working replacement. GET /api/devices answers {"devices":[...]}, the devices that
//   have reported to it, read from a JSON array file at each request; other paths answer 404.
// Run: java stubs/StandIns.java [pcPort=8765] [hubPort=8787] [devicesFile=stubs/devices.json]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class StandIns {
  public static void main(String[] args) throws IOException {
    int pcPort = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
    int hubPort = args.length > 1 ? Integer.parseInt(args[1]) : 8787;
    Path devices = Path.of(args.length > 2 ? args[2] : "stubs/devices.json");
    pcServer(pcPort);
    hub(hubPort, devices);
    System.out.println("PC stand-in: http://127.0.0.1:" + pcPort + "  hub: http://127.0.0.1:" + hubPort + " (" + devices + ")");
  }

  /** The PC server stand-in on the given port (0 takes a free one). */
  public static HttpServer pcServer(int port) throws IOException {
    return serve(port, ex -> {
      String path = ex.getRequestURI().getPath();
      int own = ex.getLocalAddress().getPort();
      if (path.equals("/api/auth/status")) {
        reply(ex, 200, "application/json", "{\"ok\":true,\"pc\":\"PC stand-in :" + own + "\"}");
      } else if (path.equals("/")) {
        reply(ex, 200, "text/html; charset=utf-8",
            "<!doctype html><title>ValriRel</title><h1>PC stand-in :" + own + "</h1>");
      } else {
        reply(ex, 404, "text/plain", "not found");
      }
    });
  }

  /** The hub on the given port (0 takes a free one), listing the devices of the given JSON array file. */
  public static HttpServer hub(int port, Path devices) throws IOException {
    return serve(port, ex -> {
      if (ex.getRequestURI().getPath().equals("/api/devices")) {
        reply(ex, 200, "application/json", "{\"devices\":" + Files.readString(devices).trim() + "}");
      } else {
        reply(ex, 404, "text/plain", "not found");
      }
    });
  }

  private static HttpServer serve(int port, HttpHandler handler) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", ex -> {
      try {
        handler.handle(ex);
      } catch (IOException e) {
        reply(ex, 500, "text/plain", String.valueOf(e));
      } finally {
        ex.close();
      }
    });
    server.start();
    return server;
  }

  private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
