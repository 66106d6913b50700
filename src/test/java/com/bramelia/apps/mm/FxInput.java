/*
 * Builds mouse and key events and passes them to the scene through SceneHelper, found by
 * reflection, each inside Fx.run so the test thread waits for them to be handled. Clicks are aimed
 * at the middle of a node, and waitUntil polls a condition on the FX thread. Every method needs
 * the node or scene to be in a shown window.
 */
package com.bramelia.apps.mm;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Test helper: mouse and key input handed to a scene the way the toolkit hands it over, so the
 * scene picks the target and routes the event itself. The input methods run on the FX thread.
 * The toolkit's entry points are in a package that javafx.graphics does not export, so they are
 * looked up by name (the tests run on the classpath).
 */
public final class FxInput {

    private static final Method MOUSE;
    private static final Method KEY;

    static {
        // If the lookup fails, ExceptionInInitializerError makes the first use of the class fail.
        try {
            Class<?> sceneHelper = Class.forName("com.sun.javafx.scene.SceneHelper");
            MOUSE = sceneHelper.getMethod("processMouseEvent", Scene.class, MouseEvent.class);
            KEY = sceneHelper.getMethod("processKeyEvent", Scene.class, KeyEvent.class);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private FxInput() {
    }

    /** Presses and releases the primary button over the middle of the node; the scene makes the click. */
    public static void click(Node node) throws Exception {
        Fx.run(() -> {
            // The middle of the layout bounds in local coordinates; localToScreen needs the node
            // to be in a shown window.
            Bounds bounds = node.getLayoutBounds();
            Point2D middle = new Point2D(bounds.getCenterX(), bounds.getCenterY());
            Point2D inScene = node.localToScene(middle);
            Point2D onScreen = node.localToScreen(middle);
            Scene scene = node.getScene();
            send(MOUSE, scene, mouse(MouseEvent.MOUSE_PRESSED, inScene, onScreen, true));
            send(MOUSE, scene, mouse(MouseEvent.MOUSE_RELEASED, inScene, onScreen, false));
        });
    }

    private static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, Point2D inScene, Point2D onScreen, boolean down) {
        // Arguments after the click count: shift, control, alt, meta, primary down (true only on
        // press), middle, secondary, synthesized, popup trigger, still since press true, and a
        // null pick result, so the scene picks the target itself.
        return new MouseEvent(type, inScene.getX(), inScene.getY(), onScreen.getX(), onScreen.getY(), MouseButton.PRIMARY, 1,
                false, false, false, false, down, false, false, false, false, true, null);
    }

    /** Presses and releases a key; the scene sends it to its focus owner. */
    public static void press(Scene scene, KeyCode code) throws Exception {
        Fx.run(() -> {
            // No character or text, only the key code, because pressed and released events carry
            // no character.
            send(KEY, scene, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
            send(KEY, scene, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", code, false, false, false, false));
        });
    }

    /** Types the text one character at a time. */
    public static void type(Scene scene, String text) throws Exception {
        for (char c : text.toCharArray()) {
            String ch = String.valueOf(c);
            // Only KEY_TYPED is sent, with an UNDEFINED code, and each character runs separately,
            // so it is handled before the next one.
            Fx.run(() -> send(KEY, scene, new KeyEvent(KeyEvent.KEY_TYPED, ch, "", KeyCode.UNDEFINED, false, false, false, false)));
        }
    }

    private static void send(Method entry, Scene scene, Object event) {
        try {
            entry.invoke(null, scene, event);
        } catch (ReflectiveOperationException e) {
            // invoke wraps a handler's exception in InvocationTargetException, so the cause is
            // passed on to show the real failure.
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }

    /** Waits up to ten seconds for the condition, checked on the FX thread. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        // The condition is checked every 20 milliseconds; an exception it throws ends the wait at
        // once.
        while (!Fx.call(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within ten seconds");
            }
            Thread.sleep(20);
        }
    }
}
