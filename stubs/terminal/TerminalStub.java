/*
 * Stand-in for the card terminal's payment service that DorraTixPaymentFunctions talks to on
 * 127.0.0.1:43888: one connection per request, one packet each way (00 04 'J' 'S' 'O' 'N', a 4-byte
 * big-endian length, the JSON text). It approves purchases, and refunds and voids of what it
 * approved, keeps a journal of them, and answers a settlement with the count and total of the
 * operations since the last one. No card, bank or host is behind it.
 *
 * Alone: java stubs/terminal/TerminalStub.java      In tests: TerminalStub.start(), close().
 */
package terminal;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TerminalStub {
    public static final int PORT = 43888;
    private static final byte[] SIGNATURE = {0x00, 0x04, 'J', 'S', 'O', 'N'};

    /** An approved operation: the signed amount it adds to the batch, and its authorization id. */
    private static class Entry {
        final long amount;
        final String authorizationId;
        boolean voided;

        Entry(long amount, String authorizationId) {
            this.amount = amount;
            this.authorizationId = authorizationId;
        }
    }

    private final ServerSocket server;
    private Thread thread;
    private final Map<String, Entry> journal = new HashMap<>();
    private final List<Long> batch = new ArrayList<>();
    private final Random random = new Random();
    private long lastRrn = System.currentTimeMillis() % 1_000_000_000L * 100;

    private TerminalStub() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
    }

    public static TerminalStub start() throws IOException {
        TerminalStub stub = new TerminalStub();
        stub.thread = new Thread(stub::serve, "terminal-stub");
        stub.thread.setDaemon(true);
        stub.thread.start();
        return stub;
    }

    public static void main(String[] args) throws IOException {
        TerminalStub stub = new TerminalStub();
        System.out.println("Terminal stand-in listening on 127.0.0.1:" + PORT);
        stub.serve();
    }

    /** Stops listening. The port is free once the serving thread has left accept, so wait for it. */
    public void close() throws IOException, InterruptedException {
        server.close();
        thread.join();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                String request = readPacket(new DataInputStream(socket.getInputStream()));
                if (request != null) writePacket(socket.getOutputStream(), answer(request));
            } catch (IOException e) {
                if (!server.isClosed()) System.err.println("terminal stand-in: " + e);
            }
        }
    }

    /** The request's text, or null when the peer closed without sending one (Open's check). */
    private static String readPacket(DataInputStream in) throws IOException {
        byte[] header = new byte[SIGNATURE.length];
        try {
            in.readFully(header);
        } catch (EOFException e) {
            return null;
        }
        if (!Arrays.equals(SIGNATURE, header)) throw new IOException("bad packet signature");
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    private static void writePacket(OutputStream out, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        out.write(SIGNATURE);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(data);
        out.flush();
    }

    private String answer(String request) {
        String messageId = field(request, "message_id");
        String ern = field(request, "ern");
        long amount = Long.parseLong(field(request, "transaction_amount", "0"));
        String rrn = field(request, "rrn");
        switch (messageId) {
            case "PUR":
                return approve(messageId, ern, amount, amount);
            case "REF":
            case "VOI":
                Entry original = journal.get(rrn);
                if (original == null || original.voided)
                    return decline(messageId, ern, "25", "ORIGINAL NOT FOUND");
                if (messageId.equals("REF"))
                    return approve(messageId, ern, amount, -amount);
                if (!original.authorizationId.equals(field(request, "authorization_id")))
                    return decline(messageId, ern, "05", "AUTHORIZATION ID MISMATCH");
                original.voided = true;
                return approve(messageId, ern, Math.abs(original.amount), -original.amount);
            case "SRV":
                return settle(ern);
            default:
                return decline(messageId, ern, "12", "UNKNOWN MESSAGE");
        }
    }

    private String approve(String messageId, String ern, long shownAmount, long batchAmount) {
        String rrn = String.format("%012d", ++lastRrn);
        String authorizationId = String.format("%06d", random.nextInt(1_000_000));
        journal.put(rrn, new Entry(batchAmount, authorizationId));
        batch.add(batchAmount);
        String title = messageId.equals("PUR") ? "PURCHASE" : messageId.equals("REF") ? "REFUND" : "VOID";
        String receipt = line("", title, "mid") + "," + line("AMOUNT", money(shownAmount), "")
                + "," + line("RRN", rrn, "") + "," + line("AUTH CODE", authorizationId, "");
        String signature = "{\"type\":\"text\",\"input\":true,\"value\":\"SIGNATURE\",\"newline\":true}";
        return "{\"message_id\":\"" + messageId + "\",\"approve\":\"Y\",\"response_code\":\"00\","
                + "\"visual_host_response\":\"APPROVED\",\"ern\":" + ern + ",\"pan\":\"************1234\","
                + "\"rrn\":\"" + rrn + "\",\"authorization_id\":\"" + authorizationId + "\","
                + "\"cashier_receipt\":[" + receipt + "," + signature + "],"
                + "\"customer_receipt\":[" + receipt + "]}";
    }

    private String settle(String ern) {
        long total = 0;
        for (long amount : batch) total += amount;
        String receipt = line("", "SETTLEMENT", "mid") + "," + line("COUNT", Integer.toString(batch.size()), "")
                + "," + line("TOTAL", money(total), "");
        batch.clear();
        return "{\"message_id\":\"SRV\",\"approve\":\"Y\",\"response_code\":\"00\",\"ern\":" + ern
                + ",\"cashier_receipt\":[" + receipt + "]}";
    }

    private static String decline(String messageId, String ern, String code, String text) {
        return "{\"message_id\":\"" + messageId + "\",\"approve\":\"N\",\"response_code\":\"" + code
                + "\",\"visual_host_response\":\"" + text + "\",\"ern\":" + (ern.isEmpty() ? "0" : ern) + "}";
    }

    /** A receipt part of type text that ends its line. */
    private static String line(String pretext, String value, String align) {
        return "{\"type\":\"text\",\"pretext\":\"" + pretext + "\",\"value\":\"" + value
                + "\",\"align\":\"" + align + "\",\"newline\":true}";
    }

    private static String money(long minorUnits) {
        return (minorUnits < 0 ? "-" : "") + Math.abs(minorUnits) / 100 + "." + String.format("%02d", Math.abs(minorUnits) % 100);
    }

    private static String field(String json, String key) {
        return field(json, key, "");
    }

    /** A string or number value of the flat request, found by its key. */
    private static String field(String json, String key, String absent) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"([^\"]*)\"|(-?\\d+))").matcher(json);
        if (!m.find()) return absent;
        return m.group(1) != null ? m.group(1) : m.group(2);
    }
}
