package com.ralranor.server;

import com.ralranor.client.Configuration;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the game server, which this project does not have: a loopback server with no game
 * logic. It prints each packet the client sends and sends the packets written in a plain text
 * script, one line per packet: {@code <opcode> <field>...} with fields {@code b<int>} (byte),
 * {@code w<int>} (word), {@code d<int>} (int), {@code q<long>} (long) and {@code "text"} (bytes
 * then 10), big-endian; {@code sleep <ms>} pauses, blank and {@code #} lines are skipped. Packets
 * are framed by {@link Configuration#packetSizes}.
 */
public class GameServer {

    /** Client-to-server payloads by opcode: s = length byte + text ending in 10, d = int, w = word, b = byte. */
    static final Map<Integer, String> CLIENT_PACKETS = Map.of(
            150, "s", 4, "s", 103, "s", 60, "s", 185, "db", 239, "w", 36, "ww");

    private static final Pattern TOKEN = Pattern.compile("\"[^\"]*\"|\\S+");

    private final int port;
    private final BufferedReader script;
    private final PrintStream out;
    private ServerSocket server;
    private volatile Socket client;

    public GameServer(int port, Reader script, PrintStream out) {
        this.port = port;
        this.script = new BufferedReader(script);
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        Reader script = args.length > 0 ? new FileReader(args[0]) : new InputStreamReader(System.in);
        GameServer server = new GameServer(Integer.getInteger("ralranor.port", Configuration.PORT), script, System.out);
        server.start();
        System.out.println("game server on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    /** Binds the port and serves one client at a time on a daemon thread. */
    public void start() throws IOException {
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "game server");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
        Socket s = client;
        if (s != null) s.close();
    }

    private void serve() {
        String pending = null;
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                client = s;
                out.println("client connected");
                Thread reader = new Thread(() -> readPackets(s), "game server reader");
                reader.setDaemon(true);
                reader.start();
                OutputStream os = s.getOutputStream();
                String line;
                while ((line = pending != null ? pending : script.readLine()) != null) {
                    pending = null;
                    if (!reader.isAlive()) {
                        pending = line; // the client left: keep the line for the next one
                        break;
                    }
                    send(line, os);
                }
                reader.join();
                out.println("client disconnected");
            } catch (IOException | InterruptedException e) {
                if (!server.isClosed()) out.println("error: " + e);
            }
        }
    }

    /** Prints each client packet as {@code client <opcode> <fields>} until the client disconnects. */
    private void readPackets(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            int opcode;
            while ((opcode = in.read()) != -1) {
                StringBuilder line = new StringBuilder("client " + opcode);
                String format = CLIENT_PACKETS.get(opcode);
                if (format == null) {
                    byte[] rest = in.readNBytes(in.available());
                    line.append(" unknown");
                    for (byte b : rest) line.append(String.format(" %02x", b));
                } else {
                    for (char f : format.toCharArray()) {
                        line.append(' ');
                        if (f == 'd') line.append(in.readInt());
                        else if (f == 'w') line.append(in.readUnsignedShort());
                        else if (f == 'b') line.append(in.readUnsignedByte());
                        else {
                            byte[] text = in.readNBytes(in.readUnsignedByte());
                            int n = text.length > 0 && text[text.length - 1] == 10 ? text.length - 1 : text.length;
                            line.append(new String(text, 0, n, StandardCharsets.ISO_8859_1));
                        }
                    }
                }
                out.println(line);
            }
        } catch (EOFException e) {
            out.println("client: packet cut short");
        } catch (IOException e) {
            // socket closed
        }
    }

    /** Sends one script line as a packet framed by {@link Configuration#packetSizes}. */
    private void send(String line, OutputStream os) throws IOException, InterruptedException {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(line);
        while (m.find()) tokens.add(m.group());
        try {
            if (tokens.get(0).equals("sleep")) {
                Thread.sleep(Long.parseLong(tokens.get(1)));
                return;
            }
            int opcode = Integer.parseInt(tokens.get(0));
            if (opcode < 0 || opcode > 255) throw new IllegalArgumentException("opcode out of range");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream payload = new DataOutputStream(bytes);
            for (String t : tokens.subList(1, tokens.size())) {
                switch (t.charAt(0)) {
                    case 'b' -> payload.writeByte(Integer.parseInt(t.substring(1)));
                    case 'w' -> payload.writeShort(Integer.parseInt(t.substring(1)));
                    case 'd' -> payload.writeInt(Integer.parseInt(t.substring(1)));
                    case 'q' -> payload.writeLong(Long.parseLong(t.substring(1)));
                    case '"' -> {
                        payload.write(t.substring(1, t.length() - 1).getBytes(StandardCharsets.ISO_8859_1));
                        payload.writeByte(10);
                    }
                    default -> throw new IllegalArgumentException("unknown field " + t);
                }
            }
            int size = Configuration.packetSizes[opcode], length = bytes.size();
            if (size >= 0 && length != size) {
                throw new IllegalArgumentException("opcode " + opcode + " takes " + size + " bytes, not " + length);
            }
            if (size == -1 && length > 0xff || size == -2 && length > 0xffff) {
                throw new IllegalArgumentException("payload of " + length + " bytes too long for its length prefix");
            }
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            packet.write(opcode);
            if (size == -2) packet.write(length >> 8);
            if (size < 0) packet.write(length);
            bytes.writeTo(packet);
            os.write(packet.toByteArray()); // one write per packet
        } catch (RuntimeException e) {
            out.println("error: " + e.getMessage() + ": " + line);
        }
    }
}
