package galvenor.comm;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * A UDP connection to rcssserver. The server answers each client from a port of its own, so
 * after the first reply messages go to the address that the reply came from.
 */
public class Connection {

  DatagramSocket socket;
  InetAddress address;
  int port;

  public Connection(String host, int port) {
    try {
      this.socket = new DatagramSocket();
      this.address = InetAddress.getByName(host);
      this.port = port;
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public void send(String s) {
    byte[] data = s.getBytes(StandardCharsets.UTF_8);
    try {
      socket.send(new DatagramPacket(data, data.length, address, port));
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Blocks for the next message from the server.
   */
  public String receive() {
    // A datagram longer than 16384 bytes is cut to that length.
    DatagramPacket p = new DatagramPacket(new byte[16384], 16384);
    try {
      socket.receive(p);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    // Every receive re-aims later sends at whoever sent this datagram.
    address = p.getAddress();
    port = p.getPort();
    // rcssserver ends its messages with a NUL
    return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).replace("\0", "");
  }

  /**
   * Says goodbye to the server and closes the socket.
   */
  public void disconnect() {
    // bye must go before close, because a send on a closed socket throws UncheckedIOException.
    send("(bye)");
    socket.close();
  }
}
