/*
 * Lets the page pick one or more text hand-history documents and feeds their contents back to it
 * as events. choose opens the system picker, the hosting activity passes the result to
 * receiveSelection, and a single background thread reads each document, calling send, which runs
 * the page callback on the UI thread and blocks until it answers. For each file the page gets
 * start, then chunk events and end, or error instead, and after all files it gets done. The
 * choosing and importing flags keep one selection or import active at a time, and close cancels
 * queries and stops the worker.
 */
package com.pelmevik.mesapreflop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.OpenableColumns;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

// Imports TXT hand histories picked with the document picker and streams them to the page.
public final class HandHistoryFiles {
    private static final int SELECT_HISTORIES = 24031;
    /**
     * Measured in chars; a chunk may exceed it by up to one line, since it is sent only after a
     * whole line is appended.
     */
    private static final int CHUNK_SIZE = 32 * 1024;
    private final Activity activity;
    private final WebView page;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final CancellationSignal cancellation = new CancellationSignal();
    /**
     * Volatile because the worker thread reads it between files and lines.
     */
    private volatile boolean closed;
    private boolean choosing;
    private boolean importing;

    HandHistoryFiles(Activity activity, WebView page) {
        this.activity = activity;
        this.page = page;
    }

    @JavascriptInterface public void choose() {
        activity.runOnUiThread(() -> {
            if (closed || choosing || importing) return;
            // The MIME filter is broad; the .txt name check in importSelection decides what is
            // actually read.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/*", "application/octet-stream"})
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            choosing = true;
            try {
                activity.startActivityForResult(intent, SELECT_HISTORIES);
            } catch (ActivityNotFoundException error) {
                choosing = false;
                sendOnUi("cancel", "No se encontró un selector de archivos en el teléfono.");
            }
        });
    }

    void receiveSelection(int request, int result, Intent data) {
        // Ignores other request codes and any result arriving after close or without a pending
        // choose.
        if (request != SELECT_HISTORIES || closed || !choosing) return;
        choosing = false;
        if (result != Activity.RESULT_OK || data == null) {
            sendOnUi("cancel", "Selección cancelada.");
            return;
        }
        // Keeps picker order and drops a URI reported both in the clip data and in getData.
        Set<Uri> uris = new LinkedHashSet<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); ++i) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) uris.add(uri);
            }
        }
        if (data.getData() != null) uris.add(data.getData());
        if (uris.isEmpty()) {
            sendOnUi("cancel", "No se seleccionaron archivos.");
            return;
        }
        // Set before queuing so choose stays blocked until the finally block in importSelection
        // clears it.
        importing = true;
        executor.execute(() -> importSelection(uris));
    }

    private void importSelection(Set<Uri> uris) {
        ContentResolver resolver = activity.getContentResolver();
        try {
            for (Uri uri : uris) {
                if (closed) break;
                String displayName = "archivo seleccionado";
                try {
                    // Only content URIs from other providers are read; this app's own authority is
                    // rejected.
                    if (!"content".equals(uri.getScheme())
                            || activity.getPackageName().equals(uri.getAuthority())) {
                        throw new IOException("Unsupported document URI");
                    }
                    displayName = displayName(resolver, uri);
                    if (!displayName.toLowerCase(Locale.ROOT).endsWith(".txt")) {
                        throw new IOException("Expected a TXT history");
                    }
                    // send returns false unless the page callback returns true; that fails only
                    // this file, which is reported as an error before the loop moves on.
                    if (!send("start", displayName)) throw new IOException("Review screen unavailable");
                    readFile(resolver, uri);
                    if (!send("end", "")) throw new IOException("Could not finish history");
                } catch (IOException | RuntimeException error) {
                    if (!closed) send("error", displayName);
                }
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } finally {
            // Runs even after an interruption, so importing is always reset and done is sent
            // unless closed.
            activity.runOnUiThread(() -> {
                importing = false;
                if (!closed) sendOnUi("done", "");
            });
        }
    }

    private String displayName(ContentResolver resolver, Uri uri) throws IOException {
        try (Cursor cursor = resolver.query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null, cancellation
        )) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        }
        // Reached when the query yields no row or a null name.
        if ("text/plain".equals(resolver.getType(uri))) {
            // Without a display name, a plain-text MIME type is accepted as a TXT history.
            return "historial.txt";
        }
        throw new IOException("Document has no TXT name");
    }

    private void readFile(ContentResolver resolver, Uri uri)
            throws IOException, InterruptedException {
        try (AssetFileDescriptor descriptor =
                     resolver.openAssetFileDescriptor(uri, "r", cancellation);
             BufferedInputStream source = new BufferedInputStream(
                     descriptor == null ? null : descriptor.createInputStream())) {
            // The stream wrapper is built first, so a missing descriptor is rejected here before
            // any read.
            if (descriptor == null) throw new IOException("Document unavailable");
            // Peeks two bytes: FF FE selects UTF-16LE, FE FF selects UTF-16BE and skips those two
            // mark bytes; anything else is read as UTF-8 from the start.
            source.mark(3);
            int first = source.read();
            int second = source.read();
            source.reset();
            Charset charset = StandardCharsets.UTF_8;
            if (first == 0xFF && second == 0xFE) charset = StandardCharsets.UTF_16LE;
            else if (first == 0xFE && second == 0xFF) charset = StandardCharsets.UTF_16BE;
            if (charset != StandardCharsets.UTF_8) {
                //noinspection ResultOfMethodCallIgnored
                source.read();
                //noinspection ResultOfMethodCallIgnored
                source.read();
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(source, charset))) {
                StringBuilder chunk = new StringBuilder(CHUNK_SIZE);
                String line;
                // readLine strips terminators and each line gets '\n' back, so CRLF files arrive
                // with LF endings.
                while (!closed && (line = reader.readLine()) != null) {
                    chunk.append(line).append('\n');
                    if (chunk.length() >= CHUNK_SIZE) {
                        if (!send("chunk", chunk.toString())) {
                            throw new IOException("Could not read history");
                        }
                        chunk.setLength(0);
                    }
                }
                // Flushes the last partial chunk.
                if (chunk.length() > 0 && !closed && !send("chunk", chunk.toString())) {
                    throw new IOException("Could not read history");
                }
            }
        }
    }

    /**
     * Blocks the worker until the page callback answers, so it must never run on the UI thread;
     * accepted is true only when the callback returns true, and closing or a throwing evaluation
     * releases the latch with false.
     */
    private boolean send(String event, String value) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean accepted = new AtomicBoolean();
        activity.runOnUiThread(() -> {
            if (closed) {
                done.countDown();
                return;
            }
            try {
                page.evaluateJavascript(callback(event, value), result -> {
                    accepted.set("true".equals(result));
                    done.countDown();
                });
            } catch (RuntimeException error) {
                done.countDown();
            }
        });
        // No timeout; close's shutdownNow interrupts this wait with InterruptedException.
        done.await();
        return accepted.get();
    }

    private void sendOnUi(String event, String value) {
        if (!closed) page.evaluateJavascript(callback(event, value), null);
    }

    /**
     * JSONObject.quote escapes quotes and backslashes; U+2028 and U+2029 are escaped too because
     * some JavaScript engines reject them inside string literals.
     */
    private static String callback(String event, String value) {
        return "Boolean(window.ModuverisHandFiles && window.ModuverisHandFiles.receive("
                + JSONObject.quote(event) + "," + JSONObject.quote(value)
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + "))";
    }

    void close() {
        closed = true;
        // Cancellation aborts pending name queries and file opens; shutdownNow interrupts a worker
        // blocked in send.
        cancellation.cancel();
        executor.shutdownNow();
    }
}
