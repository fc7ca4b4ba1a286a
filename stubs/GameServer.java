/* A stand-in for the game's server (not rebuilt): it listens on a loopback
 * port, sends the bytes of a file to the client that connects, then prints
 * what the client sends, with the bytes that are not printable as \xHH.
 * Usage: java GameServer port file */
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

public class GameServer {
  public static void main(String[] args) throws Exception {
    ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress());
    Socket socket = server.accept();
    socket.getOutputStream().write(Files.readAllBytes(Paths.get(args[1])));
    socket.getOutputStream().flush();
    InputStream in = socket.getInputStream();
    int b;
    while ((b = in.read()) >= 0) {
      if (b >= 32 && b < 127) System.out.print((char) b);
      else System.out.print(String.format("\\x%02x", b));
      if (b == '\n') System.out.println();
      System.out.flush();
    }
    socket.close();
    server.close();
  }
}
