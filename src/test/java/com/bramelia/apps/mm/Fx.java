/*
 * Starts the JavaFX toolkit at most once per JVM and runs callables on the FX thread, blocking the
 * test thread until each one finishes. call carries results and exceptions back to the caller, and
 * run, show and settle are built on it.
 */
package com.bramelia.apps.mm;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Test helper: starts the JavaFX toolkit once and runs code on its thread.
 */
public final class Fx {

    /**
     * Guarded by the synchronized start, because Platform.startup may be called only once.
     */
    private static boolean started;

    private Fx() {
    }

    public static synchronized void start() {
        if (!started) {
            CompletableFuture<Void> up = new CompletableFuture<>();
            Platform.startup(() -> up.complete(null));
            up.join();
            // Keeps the toolkit alive after a test closes its last window, so later tests can
            // still use it.
            Platform.setImplicitExit(false);
            started = true;
        }
    }

    public static <T> T call(Callable<T> callable) throws Exception {
        start();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Any Throwable, errors included, is passed back to the waiting test thread.
                result.complete(callable.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // Throws TimeoutException after 30 seconds; a failure from the callable arrives wrapped in
        // ExecutionException.
        return result.get(30, TimeUnit.SECONDS);
    }

    public static void run(Runnable runnable) throws Exception {
        call(() -> {
            runnable.run();
            return null;
        });
    }

    /** Shows the node in a window of its own. */
    public static Stage show(Parent root) throws Exception {
        return call(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(root, 1200, 800));
            stage.show();
            return stage;
        });
    }

    /** Waits until the FX thread has handled everything queued so far. */
    public static void settle() throws Exception {
        // runLater runs tasks in order, so once this empty task has run, everything queued before
        // it has run too.
        run(() -> { });
    }
}
