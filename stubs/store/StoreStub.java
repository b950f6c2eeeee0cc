/*
 * Stand-in for the fruit store's two origins (StoreConnection.PRIMARY and BACKUP), which no run or
 * test may reach. It listens on 127.0.0.1 as the JVM's HTTPS proxy (https.proxyHost and
 * https.proxyPort): it accepts CONNECT host:443, then speaks TLS as that origin with the
 * certificate in store.p12 (SAN store.example and 203.0.113.3; the same file is the JVM's trust
 * store) and answers GET /healthz with 200 {"ok":true} while the origin is up and 503 while it is
 * down. Which origins are up is set when it starts:
 *   java stubs/store/StoreStub.java PORT [store.example] [203.0.113.3]
 */
package store;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class StoreStub implements AutoCloseable {
  private static final char[] PASSWORD = "storestub".toCharArray();
  private final List<String> up;
  private final SSLSocketFactory tls;
  private final ServerSocket server = new ServerSocket();

  public StoreStub(int port, String... upHosts) throws Exception {
    up = Arrays.asList(upHosts);
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("stubs/store/store.p12")) {
      keys.load(in, PASSWORD);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, PASSWORD);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(managers.getKeyManagers(), null, null);
    tls = context.getSocketFactory();
    server.setReuseAddress(true);
    server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    Thread accept = new Thread(() -> {
      while (true) {
        try {
          Socket client = server.accept();
          new Thread(() -> serve(client)).start();
        } catch (IOException closed) {
          return;
        }
      }
    });
    accept.setDaemon(true);
    accept.start();
  }

  public static void main(String[] args) throws Exception {
    String[] up = Arrays.copyOfRange(args, 1, args.length);
    new StoreStub(Integer.parseInt(args[0]), up);
    System.out.println("store stand-in on 127.0.0.1:" + args[0] + ", up: " + String.join(" ", up));
    Thread.currentThread().join();
  }

  /** The whole HTTP response for a request of path on host. */
  protected String answer(String host, String path) {
    if (!"/healthz".equals(path)) return response("404 Not Found", "text/plain", "not found");
    return up.contains(host) ? response("200 OK", "application/json", "{\"ok\":true}")
        : response("503 Service Unavailable", "application/json", "{\"ok\":false}");
  }

  public static String response(String status, String type, String body) {
    return "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: "
        + body.getBytes(StandardCharsets.UTF_8).length + "\r\nConnection: close\r\n\r\n" + body;
  }

  private void serve(Socket client) {
    try (Socket plain = client) {
      // "CONNECT host:443 HTTP/1.1": the tunnel is taken for any host, and TLS then speaks as it.
      String[] connect = head(plain.getInputStream()).split(" ");
      if (!"CONNECT".equals(connect[0])) return;
      String host = connect[1].substring(0, connect[1].lastIndexOf(':'));
      plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      try (SSLSocket secure = (SSLSocket) tls.createSocket(plain, host, 443, false)) {
        secure.setUseClientMode(false);
        String[] request = head(secure.getInputStream()).split(" ");
        OutputStream out = secure.getOutputStream();
        out.write(answer(host, request[1]).getBytes(StandardCharsets.UTF_8));
        out.flush();
      }
    } catch (Exception dropped) {
      // A client that went away, or one that did not trust the certificate.
    }
  }

  /** Reads a request head up to its blank line, a byte at a time so no TLS byte is taken. */
  private static String head(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    int value;
    while ((value = in.read()) != -1) {
      bytes.write(value);
      if (value != '\n') continue;
      String text = bytes.toString(StandardCharsets.US_ASCII);
      if (text.endsWith("\r\n\r\n")) return text;
    }
    throw new IOException("closed");
  }

  @Override public void close() throws IOException {
    server.close();
  }
}
