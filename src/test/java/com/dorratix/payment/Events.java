package com.dorratix.payment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the events that the native stand-in (stubs/native) prints to System.out, one
 * "SendEvent <callObject> <code>|<s1>|<s2>|<s3>|<s4>" each, while they are still printed.
 */
class Events implements AutoCloseable {
    private final PrintStream original = System.out;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    Events() throws UnsupportedEncodingException {
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                original.write(b, off, len);
                buffer.write(b, off, len);
            }
        }, true, "UTF-8"));
    }

    /** The five fields of each event printed since the last call. */
    List<String[]> take() throws IOException {
        System.out.flush();
        String text = buffer.toString("UTF-8");
        buffer.reset();
        List<String[]> events = new ArrayList<>();
        for (String event : text.split("(^|\n)SendEvent -?\\d+ ")) {
            if (!event.isEmpty()) events.add(event.substring(0, event.length() - 1).split("\\|", 5));
        }
        return events;
    }

    @Override
    public void close() {
        System.setOut(original);
    }
}
