// Stand-in for the update server updates.example, which this machine cannot reach: an HTTPS proxy on
// a loopback port that speaks TLS as updates.example and serves one folder's files under /downloads/.
// Run: java stubs/UpdateServer.java PORT KEYSTORE.p12 PASSWORD FOLDER
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import javax.net.ssl.*;

/**
 * Each loopback connection runs on its own thread: only a CONNECT to updates.example:443 gets
 * through, TLS then runs as server over that same socket, and one request is answered with the
 * file or a 404 before the connection closes.
 */
public class UpdateServer {
    public static void main(String[] args) throws Exception {
        char[] password = args[2].toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(args[1]), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        Path folder = Path.of(args[3]);
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket, tls, folder)).start();
            }
        }
    }

    private static void serve(Socket socket, SSLContext tls, Path folder) {
        try (Socket plain = socket) {
            if (!head(plain.getInputStream()).startsWith("CONNECT updates.example:443 ")) return;
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, "updates.example", 443, true)) {
                secure.setUseClientMode(false);
                String[] request = head(secure.getInputStream()).split(" ");
                Path file = folder.resolve(request[1].replaceFirst("^/downloads/", ""));
                boolean found = request[1].matches("/downloads/[\\w.-]+") && Files.isRegularFile(file);
                byte[] body = found ? Files.readAllBytes(file) : new byte[0];
                OutputStream out = secure.getOutputStream();
                out.write(((found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes());
                out.write(body);
            }
        } catch (IOException e) {
            System.err.println(e);
        }
    }

    /** Reads a request's head, up to the blank line that ends it. */
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1;) head.write(b);
        return head.toString();
    }
}
