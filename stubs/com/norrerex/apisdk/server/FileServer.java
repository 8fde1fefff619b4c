// Stands in for the chat server's file storage, which hands out web addresses for the files it
// keeps (attachments, thumbnails, group photos) and can't be had here. It is a small HTTP server on
// the loopback interface that serves the files ChatServer keeps in one folder on this machine, so
// message rows load them and the download manager accepts their addresses.
package com.norrerex.apisdk.server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * Serves GET <base>/<name> from FOLDER; the base URL of a started server goes into the manifest
 * meta-data com.norrerex.apisdk.FILES_BASE_URL that the host reads.
 */
public class FileServer {

    /**
     * Where the stored files are kept: one folder on this machine, so that whichever app start of
     * this JVM holds the port serves them.
     */
    static final File FOLDER = new File(System.getProperty("java.io.tmpdir"), "norrerex-chat-files");

    /** Base URL of the running server; null until start(). */
    private static String baseUrl;

    /**
     * Starts the server on the loopback interface once and gives its base URL
     * ("http://localhost:port"); later calls give the same URL. Port 0 takes any free port.
     */
    public static synchronized String start(int port) {
        if (baseUrl == null) {
            try {
                FOLDER.mkdirs();
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                // A stored file by its name (no sub-folders), 404 when there is none.
                server.createContext("/", exchange -> {
                    File file = new File(FOLDER, new File(exchange.getRequestURI().getPath()).getName());
                    if (!file.isFile()) {
                        exchange.sendResponseHeaders(404, -1);
                        exchange.close();
                        return;
                    }
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                });
                // Started from a daemon thread, the server does not keep the JVM alive (as PlacesServer).
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                baseUrl = "http://localhost:" + server.getAddress().getPort();
            } catch (java.net.BindException e) {
                // An earlier start of the app (in this JVM or another on this machine) already
                // serves the same folder on that port.
                baseUrl = "http://localhost:" + port;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return baseUrl;
    }

    /** The web address of a file kept in FOLDER. */
    static String url(File file) {
        return baseUrl + "/" + file.getName();
    }
}
