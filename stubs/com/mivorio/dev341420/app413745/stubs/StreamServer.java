package com.mivorio.dev341420.app413745.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Stand-in for the internet radio server that the live tracks point at (not available here). On
 * this machine's loopback address it serves, at any path, an endless audio stream made of the
 * given audio bytes over and over at the configured bitrate, and at /7.html the SHOUTCAST v1
 * status page, which reports the stream connections really open now, their peak, the configured
 * maximum, the distinct client addresses among them, the bitrate and the song title. The port is
 * the system property mivorio.stream.port (default 18342).
 */
public final class StreamServer {
    public static final int PORT = Integer.getInteger("mivorio.stream.port", 18342);

    private final byte[] audio;
    private final int bitrate;
    private final int maxListeners;
    private final String songTitle;
    /** The open stream connections and their client addresses. */
    private final Map<Socket, InetAddress> listeners = new HashMap<>();
    private int peakListeners;
    private ServerSocket serverSocket;

    /**
     * @param audio the bytes that the stream repeats, e.g. those of a short MP3 file
     * @param bitrate in kbit/s
     */
    public StreamServer(final byte[] audio, final int bitrate, final int maxListeners, final String songTitle) {
        this.audio = audio;
        this.bitrate = bitrate;
        this.maxListeners = maxListeners;
        this.songTitle = songTitle;
    }

    public synchronized void start() throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        serverSocket = server;
        final Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    final Socket socket = server.accept();
                    final Thread connection = new Thread(() -> serve(socket), "StreamServer connection");
                    connection.setDaemon(true);
                    connection.start();
                }
            } catch (final IOException e) {
                // Closed by stop().
            }
        }, "StreamServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public synchronized void stop() throws IOException {
        serverSocket.close();
        for (final Socket socket : listeners.keySet()) {
            socket.close();
        }
    }

    private void serve(final Socket socket) {
        try {
            final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            final String request = reader.readLine();
            // Request headers are skipped, Icy-MetaData included, so unlike a SHOUTCAST server
            // this stream never interleaves title metadata; the title appears only on /7.html.
            for (String header = reader.readLine(); header != null && !header.isEmpty(); header = reader.readLine()) {
                // Headers are not needed.
            }
            final OutputStream out = socket.getOutputStream();
            final String[] words = request == null ? new String[0] : request.split(" ");
            if (words.length > 1 && words[1].equals("/7.html")) {
                final byte[] page = statusPage().getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                        + page.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(page);
            } else if (!addListener(socket)) {
                out.write("HTTP/1.0 503 Server Full\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else {
                try {
                    stream(out);
                } finally {
                    removeListener(socket);
                }
            }
        } catch (final IOException | InterruptedException e) {
            // The listener went away, or stop() closed the connection.
        } finally {
            try {
                socket.close();
            } catch (final IOException e) {
                // Already closed.
            }
        }
    }

    /** Writes the audio in tenths of a second, paced to the bitrate, until the write fails. */
    private void stream(final OutputStream out) throws IOException, InterruptedException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: " + bitrate + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        final int chunk = Math.max(bitrate * 1000 / 8 / 10, 1);
        int position = 0;
        while (true) {
            for (int left = chunk; left > 0; ) {
                final int n = Math.min(left, audio.length - position);
                out.write(audio, position, n);
                position = (position + n) % audio.length;
                left -= n;
            }
            out.flush();
            Thread.sleep(100);
        }
    }

    private synchronized boolean addListener(final Socket socket) {
        if (listeners.size() >= maxListeners) {
            return false;
        }
        listeners.put(socket, socket.getInetAddress());
        peakListeners = Math.max(peakListeners, listeners.size());
        return true;
    }

    private synchronized void removeListener(final Socket socket) {
        listeners.remove(socket);
    }

    /** Status 1: the stream always has its source. */
    private synchronized String statusPage() {
        return "<html><body>" + listeners.size() + ",1," + peakListeners + "," + maxListeners + ","
                + new HashSet<>(listeners.values()).size() + "," + bitrate + "," + songTitle + "</body></html>";
    }
}
