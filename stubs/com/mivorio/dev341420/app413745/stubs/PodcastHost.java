/*
 * Serves the files of one folder over HTTP on the loopback address, at the port in the
 * podcastHost.port system property or else 18341. start creates the server only while none is
 * running, and stop shuts it down and clears it, so the pair can repeat. A request gets 405 unless
 * it is GET or HEAD, 404 unless its path names a file inside the folder, and otherwise 200 with a
 * type taken from the file's extension.
 */
package com.mivorio.dev341420.app413745.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;

/**
 * Stand-in for the podcast host (not the real server): a small HTTP server on this machine's
 * loopback address that serves the podcast feed files and audio files of a folder, by their path
 * under it. The port is the system property podcastHost.port (default 18341).
 */
public final class PodcastHost
{
    public static final String PORT_PROPERTY = "podcastHost.port";
    public static final int DEFAULT_PORT = 18341;

    private final File folder;
    private HttpServer server;

    public PodcastHost(File folder)
    {
        this.folder = folder;
    }

    public static int getPort()
    {
        return Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
    }

    /** The URL under which a file of the folder is served, e.g. url("feed.xml"). */
    public static String url(String path)
    {
        return "http://127.0.0.1:" + getPort() + "/" + path;
    }

    public synchronized void start() throws IOException
    {
        if (server == null)
        {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), getPort()), 0);
            server.createContext("/", new HttpHandler()
            {
                @Override
                public void handle(HttpExchange exchange) throws IOException
                {
                    serve(exchange);
                }
            });
            server.start();
        }
    }

    public synchronized void stop()
    {
        if (server != null)
        {
            server.stop(0);
            server = null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        try
        {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            File file = new File(folder, path);
            boolean inFolder = file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
            if (!"GET".equals(method) && !"HEAD".equals(method))
            {
                exchange.sendResponseHeaders(405, -1);
            }
            else if (!inFolder || !file.isFile())
            {
                exchange.sendResponseHeaders(404, -1);
            }
            else
            {
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                if ("HEAD".equals(method))
                {
                    exchange.getResponseHeaders().set("Content-Length", Long.toString(file.length()));
                    exchange.sendResponseHeaders(200, -1);
                }
                else
                {
                    exchange.sendResponseHeaders(200, file.length());
                    InputStream in = new FileInputStream(file);
                    OutputStream out = exchange.getResponseBody();
                    try
                    {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; )
                        {
                            out.write(buffer, 0, n);
                        }
                    }
                    finally
                    {
                        in.close();
                    }
                }
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private static String contentType(String name)
    {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".xml") || lower.endsWith(".rss"))
        {
            return "application/rss+xml";
        }
        if (lower.endsWith(".mp3"))
        {
            return "audio/mpeg";
        }
        if (lower.endsWith(".m4a"))
        {
            return "audio/mp4";
        }
        if (lower.endsWith(".ogg"))
        {
            return "audio/ogg";
        }
        if (lower.endsWith(".wav"))
        {
            return "audio/wav";
        }
        if (lower.endsWith(".html"))
        {
            return "text/html";
        }
        return "application/octet-stream";
    }
}
