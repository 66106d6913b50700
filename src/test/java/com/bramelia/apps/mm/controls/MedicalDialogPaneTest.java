/*
 * Drives the dialog layer of a MainPane shown in a real window, using scene key presses and
 * clicks. The tests cover stacked dialogs, ESC closing only the top dialog and only if it is
 * cancellable, error dialogs with optional exception detail, and views that get no clicks or focus
 * while a dialog is open. A dialog counts as open while its node is in a scene, and hideDialog or
 * ESC takes it out. showMainPane and closeWindow give each test a new pane and stage, so no dialog
 * carries over between tests.
 */
package com.bramelia.apps.mm.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bramelia.apps.mm.Fx;
import com.bramelia.apps.mm.FxInput;
import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The dialog layer as MainPane builds it, in a shown window, driven by scene input.
 */
class MedicalDialogPaneTest {

    private MainPane mainPane;
    private Stage stage;
    /**
     * Kept for FxInput.press, which sends keys to a scene rather than to a node.
     */
    private Scene scene;

    @BeforeEach
    void showMainPane() throws Exception {
        // The pane is built on the FX thread before Fx.show puts it in a stage.
        mainPane = Fx.call(MainPane::new);
        stage = Fx.show(mainPane);
        scene = mainPane.getScene();
    }

    @AfterEach
    void closeWindow() throws Exception {
        Fx.run(stage::close);
    }

    @Test
    void closingTheTopDialogLeavesTheFirstOpenAndInCharge() throws Exception {
        Node first = dialog("first");
        Node second = dialog("second");
        Fx.run(() -> {
            mainPane.showDialog(first);
            mainPane.showDialog(second);
            // All three calls run in one FX pass, so the second dialog is hidden before any pulse
            // renders it.
            mainPane.getDialogPane().hideDialog();
        });

        // A hidden dialog is taken out of the scene graph, not just made invisible, so its scene
        // is null.
        assertNull(second.getScene());
        assertNotNull(first.getScene());
        // The dialog pane itself must stay visible while any dialog remains open.
        assertTrue(Fx.call(() -> first.isVisible() && mainPane.getDialogPane().isVisible()));

        // The first dialog is the top one again, so ESC now closes it.
        FxInput.press(scene, KeyCode.ESCAPE);
        assertNull(first.getScene());
        assertFalse(Fx.call(() -> mainPane.getDialogPane().isVisible()));
    }

    @Test
    void escClosesTheTopDialogOnlyWhenItIsCancellable() throws Exception {
        Node first = dialog("first");
        Node second = dialog("second");
        MedicalDialogPane.Dialog<Object> top = Fx.call(() -> {
            mainPane.showDialog(first);
            MedicalDialogPane.Dialog<Object> d = mainPane.showDialog(second);
            // Made non-cancellable before the FX call returns, so no ESC can reach the dialog
            // while it is still cancellable.
            d.setCancellable(false);
            return d;
        });

        FxInput.press(scene, KeyCode.ESCAPE);
        // ESC on a top dialog that is not cancellable closes nothing, not even the dialog under
        // it.
        assertNotNull(second.getScene());
        assertNotNull(first.getScene());

        Fx.run(() -> top.setCancellable(true));
        FxInput.press(scene, KeyCode.ESCAPE);
        assertNull(second.getScene());
        assertNotNull(first.getScene());
    }

    @Test
    void showErrorShowsTheMessageAndTheExceptionAsDetail() throws Exception {
        Fx.run(() -> mainPane.showError("Could not save the injury", new IllegalStateException("server said no")));
        Parent withDetail = topError();

        // The title is translated through i18n, so the check holds in any language. The set of
        // shown texts goes into the failure message.
        assertTrue(texts(withDetail).containsAll(List.of(MedicalApp.i18n.translate("Error"), "Could not save the injury")), texts(withDetail).toString());
        TextArea detail = (TextArea) withDetail.lookup(".text-area");
        assertTrue(detail.isVisible());
        // The detail starts the way Throwable.toString does, with the class name and then the
        // message, and may continue with a stack trace.
        assertTrue(detail.getText().startsWith("java.lang.IllegalStateException: server said no"), detail.getText());

        Fx.run(() -> mainPane.showError("File does not exist."));
        Parent withoutDetail = topError();
        // A second error opens a new dialog on top of the first rather than reusing it.
        assertNotEquals(withDetail, withoutDetail);
        assertTrue(texts(withoutDetail).contains("File does not exist."));
        // Without an exception the detail area still exists but is hidden.
        assertFalse(withoutDetail.lookup(".text-area").isVisible());
    }

    @Test
    void viewsGetNoInputWhileADialogIsOpenAndDoAgainOnceItCloses() throws Exception {
        // Reads the pane's first child as the view layer. Its first two text fields give one field
        // to hold focus and one to click.
        List<TextField> viewFields = Fx.call(() -> mainPane.getChildren().get(0).lookupAll(".text-field").stream()
                .map(TextField.class::cast).collect(Collectors.toList()));
        TextField focusedBefore = viewFields.get(0);
        TextField clicked = viewFields.get(1);
        TextField inDialog = new TextField();
        Fx.run(() -> {
            focusedBefore.requestFocus();
            mainPane.showDialog(new VBox(new Label("dialog"), inDialog));
            // Focus moves into the dialog only after showDialog, within the same FX call.
            inDialog.requestFocus();
        });

        // A real click on a view field, which the open dialog must stop from taking focus.
        FxInput.click(clicked);
        assertEquals(inDialog, scene.getFocusOwner());
        FxInput.press(scene, KeyCode.TAB);
        // TAB traversal must stay inside the dialog pane. If it escapes, the failure message names
        // the node that took focus.
        assertTrue(isInside(scene.getFocusOwner(), mainPane.getDialogPane()), String.valueOf(scene.getFocusOwner()));

        Fx.run(() -> mainPane.getDialogPane().hideDialog());
        FxInput.click(clicked);
        // Once the dialog is hidden, the same click does move focus to the field.
        assertEquals(clicked, scene.getFocusOwner());
    }

    private static Node dialog(String text) {
        return new VBox(new Label(text), new TextField());
    }

    private Parent topError() throws Exception {
        return Fx.call(() -> {
            // CSS and layout run first, so lookupAll also finds the error dialog that was just
            // added.
            mainPane.applyCss();
            mainPane.layout();
            // The last node in lookup order is taken as the topmost error dialog.
            List<Node> errors = List.copyOf(mainPane.getDialogPane().lookupAll(".error-dialog"));
            return (Parent) errors.get(errors.size() - 1);
        });
    }

    private static Set<String> texts(Parent parent) {
        // Only visible labels count, so a hidden label cannot make a text look shown.
        return parent.lookupAll(".label").stream().map(Label.class::cast).filter(Node::isVisible)
                .map(Label::getText).collect(Collectors.toSet());
    }

    private static boolean isInside(Node node, Node ancestor) {
        // Walks up the parent chain and returns false for a null node.
        for (Node n = node; n != null; n = n.getParent()) {
            if (n == ancestor) {
                return true;
            }
        }
        return false;
    }
}
