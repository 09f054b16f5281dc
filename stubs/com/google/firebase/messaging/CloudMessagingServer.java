/* Stand-in for the Firebase Cloud Messaging server (a cloud service, not served by any registry): a
   small HTTP server on loopback, at the port of the app's push_endpoint string, that takes
   {"to": token, "data": {...}} POSTs and starts the messaging service of the app that registered the
   token, with the data as intent extras. */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Accepts POSTs on the loopback port named by push_endpoint and finds the app registered in this
 * process under the message's "to" token. It then starts that app's messaging service with each
 * "data" entry as a string extra. Unlike the FCM server, it reads no Authorization header, so no
 * server key is checked.
 */
public final class CloudMessagingServer {
    private static final String TAG = "CloudMessagingServer";
    private static final Map<String, Context> APPS = new ConcurrentHashMap<>();
    private static boolean started;

    private CloudMessagingServer() {}

    /** Makes token reach context's app; the first call in a process starts the server. */
    public static synchronized void register(String token, Context context) {
        APPS.put(token, context.getApplicationContext());
        if (started) return;
        int id = context.getResources().getIdentifier("push_endpoint", "string", context.getPackageName());
        final Uri endpoint = Uri.parse(context.getString(id));
        started = true;
        Thread thread = new Thread(() -> serve(endpoint.getHost(), endpoint.getPort()), TAG);
        thread.setDaemon(true);
        thread.start();
    }

    public static void unregister(String token) {
        APPS.remove(token);
    }

    private static void serve(String host, int port) {
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(host))) {
            while (true) {
                try (Socket socket = server.accept()) {
                    handle(socket);
                } catch (Exception e) {
                    Log.e(TAG, "bad request", e);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot listen on " + host + ":" + port, e);
        }
    }

    private static void handle(Socket socket) throws Exception {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        int length = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            if (line.toLowerCase(Locale.ROOT).startsWith("content-length:"))
                length = Integer.parseInt(line.substring(15).trim());
        }
        byte[] body = new byte[length];
        new DataInputStream(in).readFully(body);
        JSONObject message = new JSONObject(new String(body, StandardCharsets.UTF_8));
        final Context app = APPS.get(message.optString("to"));
        String reply = "{\"success\":0,\"failure\":1,\"results\":[{\"error\":\"NotRegistered\"}]}";
        if (app != null) {
            final Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
            JSONObject data = message.getJSONObject("data");
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                intent.putExtra(key, data.getString(key));
            }
            new Handler(Looper.getMainLooper()).post(() -> app.startService(intent));
            reply = "{\"success\":1,\"failure\":0}";
        }
        socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: "
                + reply.length() + "\r\nConnection: close\r\n\r\n" + reply).getBytes(StandardCharsets.UTF_8));
    }

    /** One header line, without its line break. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }
}
