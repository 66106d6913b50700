/*
 * Checks the window that MedicalApp.start builds on a fresh Stage. It checks that the window
 * shows, carries the stylesheet, opens on the login view, and gives the pointer a wait cursor
 * while MainPane is busy. Every read of the scene graph goes through Fx.call or Fx.run, so it runs
 * on the FX thread. The stage is kept in a field so closeWindow can close it after each test, even
 * a test that failed after opening it.
 */
package com.bramelia.apps.mm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bramelia.apps.mm.dashboard.LoginView;

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The main window as MedicalApp builds it: MainPane in a scene that carries styles.css.
 */
class MainWindowTest {

    /**
     * Set once a test has opened the window. It stays null if openMainWindow throws, which is why
     * closeWindow checks it first.
     */
    private Stage stage;

    @AfterEach
    void closeWindow() throws Exception {
        if (stage != null) {
            Fx.run(stage::close);
        }
    }

    /** Opens the program's main window, with its output on the console instead of log/. */
    static Stage openMainWindow() throws Exception {
        // Set before start runs, so the setting is already in place for the startup that follows.
        System.setProperty("console", "true");
        return Fx.call(() -> {
            Stage s = new Stage();
            // The Stage is created and started inside one FX call, because JavaFX stages must be
            // made and shown on the FX thread.
            new MedicalApp().start(s);
            return s;
        });
    }

    @Test
    void theMainWindowOpensOnTheLoginView() throws Exception {
        stage = openMainWindow();
        // Lets pending pulses and layout run, so visibility and lookups reflect the window as it
        // is shown.
        Fx.settle();

        Parent root = Fx.call(() -> stage.getScene().getRoot());
        assertTrue(Fx.call(stage::isShowing));
        // Matched by suffix, because the stylesheet URL's prefix depends on where the resource was
        // loaded from, such as a directory or a jar.
        assertTrue(Fx.call(() -> root.getStylesheets().stream().anyMatch(url -> url.endsWith("/com/bramelia/apps/mm/styles.css"))));

        MainPane mainPane = Fx.call(() -> (MainPane) root.lookup(".main-pane"));
        assertEquals(MainPane.View.LOGIN, Fx.call(mainPane::getView));
        Node loginView = Fx.call(() -> root.lookup(".login-view"));
        assertTrue(loginView instanceof LoginView);
        // Both the view and its parent must be visible, since a visible node under a hidden parent
        // would not show.
        assertTrue(Fx.call(() -> loginView.isVisible() && loginView.getParent().isVisible()));
        assertTrue(Fx.call(() -> loginView.lookup(".password-field").isVisible()));
    }

    @Test
    void whileBusyThePointerOverTheWindowShowsTheWaitCursor() throws Exception {
        stage = openMainWindow();
        Parent root = Fx.call(() -> stage.getScene().getRoot());
        MainPane mainPane = Fx.call(() -> (MainPane) root.lookup(".main-pane"));
        // A one-element array, so the filter on the FX thread can hand the picked node to the test
        // thread.
        Node[] picked = new Node[1];
        Fx.run(() -> {
            mainPane.setBusy(true);
            // A filter on the root sees the press before any child handler does. It records
            // whichever node the pick actually hit, which should be the glass pane and not the
            // field under it.
            root.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> picked[0] = e.getPickResult().getIntersectedNode());
        });
        Node glassPane = Fx.call(() -> root.lookup(".busy-cursor-glass-pane"));
        // Until the glass pane has been laid out over the window it has no height, and the click
        // would reach the field beneath it.
        FxInput.waitUntil(() -> glassPane.getLayoutBounds().getHeight() > 0);
        FxInput.click(Fx.call(() -> root.lookup(".password-field")));

        // The scene shows the cursor of the picked node or of its nearest parent that has one.
        Cursor shown = Fx.call(() -> {
            for (Node n = picked[0]; n != null; n = n.getParent())
                if (n.getCursor() != null)
                    return n.getCursor();
            return null;
        });
        assertEquals(Cursor.WAIT, shown);
    }
}
