/*
 * Keeps an ordered list of open dialogs whose layers are the pane's children in the same order, so
 * the last one is on top. showNode pushes a dialog, hideDialog pops one and hideAllDialogs clears
 * the list. A key handler on the pane handles ESC, and a focus guard on whatever scene the pane is
 * in pulls the focus back into the top layer. Each dialog records the focus owner at the time it
 * opens, and restoreFocus returns the focus there when it closes.
 */
package com.bramelia.apps.mm.controls;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.dialogs.ErrorDialog;

import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;

/**
 * The dialog layer of the main pane. Dialogs stack: each one opens above the last on a dimming
 * backdrop that blocks input to everything below. The pane is hidden while no dialog is open.
 * While one is open the focus stays in the top dialog, so keys reach neither the views nor the
 * dialogs below it; closing a dialog gives the focus back to the node that had it before.
 */
public class MedicalDialogPane extends StackPane {

    public enum Type {
        INPUT, INFORMATION, ERROR, WARNING, CONFIRMATION, BLANK
    }

    /**
     * One open dialog. A cancellable dialog closes on ESC; others only close through their own buttons.
     */
    public static class Dialog<T> {
        /**
         * The wrapper that is added, removed and focused in place of the content itself.
         */
        private final StackPane layer;
        private boolean cancellable = true;
        /**
         * The scene's focus owner when the dialog opened; it may be null.
         */
        private Node focusBefore;

        private Dialog(Node content) {
            this.layer = new StackPane(content);
            layer.getStyleClass().add("dialog-layer");
        }

        public boolean isCancellable() {
            return cancellable;
        }

        public void setCancellable(boolean cancellable) {
            this.cancellable = cancellable;
        }
    }

    private final MainPane mainPane;

    /**
     * Same order as the children, so the last element is the top dialog.
     */
    private final List<Dialog<?>> dialogs = new ArrayList<>();

    public MedicalDialogPane(MainPane mainPane) {
        this.mainPane = mainPane;
        getStyleClass().add("medical-dialog-pane");
        setVisible(false);
        addEventHandler(KeyEvent.KEY_PRESSED, evt -> {
            if (evt.getCode() == KeyCode.ESCAPE && !dialogs.isEmpty()) {
                if (top().isCancellable()) {
                    hideDialog();
                }
                // ESC is consumed while any dialog is open, even a non-cancellable one, so
                // handlers further up never see it. With no dialog open it passes on.
                evt.consume();
            }
        });

        // Focus that leaves the top dialog, by Tab or by a requestFocus below it, is taken back.
        ChangeListener<Node> focusGuard = (obs, oldOwner, owner) -> {
            // Reacts only while a dialog is open; a null owner is ignored.
            if (owner != null && !dialogs.isEmpty() && !isInside(owner, top().layer)) {
                top().layer.requestFocus();
            }
        };
        // The guard follows the pane from scene to scene and is never left on a scene the pane has
        // left.
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (oldScene != null) {
                oldScene.focusOwnerProperty().removeListener(focusGuard);
            }
            if (newScene != null) {
                newScene.focusOwnerProperty().addListener(focusGuard);
            }
        });
    }

    private Dialog<?> top() {
        // Callers check isEmpty first; on an empty list this throws IndexOutOfBoundsException.
        return dialogs.get(dialogs.size() - 1);
    }

    private static boolean isInside(Node node, Node ancestor) {
        // Walks up the parents, and the node itself counts as inside.
        for (Node n = node; n != null; n = n.getParent()) {
            if (n == ancestor) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the focus back to the node that had it when the closed dialog opened, or to the top
     * dialog when that node is gone.
     */
    private void restoreFocus(Node focusBefore) {
        // The old owner is used only while it is still in this pane's scene; a node removed since
        // is skipped.
        if (focusBefore != null && getScene() != null && focusBefore.getScene() == getScene()) {
            focusBefore.requestFocus();
        }
        // With dialogs still open, the focus must end inside the new top. Example: a dialog opened
        // from a button in a lower dialog hands the focus back to that button, which is inside the
        // new top, so it stays there.
        if (!dialogs.isEmpty()) {
            Scene scene = getScene();
            if (scene == null || scene.getFocusOwner() == null || !isInside(scene.getFocusOwner(), top().layer)) {
                top().layer.requestFocus();
            }
        }
    }

    public <T> Dialog<T> showNode(Type type, String title, Node node) {
        Dialog<T> dialog = new Dialog<>(node);
        // Captured before the new layer takes the focus, so it points below the dialog.
        dialog.focusBefore = getScene() != null ? getScene().getFocusOwner() : null;
        dialogs.add(dialog);
        getChildren().add(dialog.layer);
        setVisible(true);
        // The focus guard accepts this, because the new layer is already the top.
        dialog.layer.requestFocus();
        return dialog;
    }

    /**
     * Closes the top dialog.
     */
    public void hideDialog() {
        if (dialogs.isEmpty()) {
            return;
        }
        Dialog<?> closed = dialogs.remove(dialogs.size() - 1);
        getChildren().remove(closed.layer);
        // The pane hides once the last dialog closes.
        setVisible(!dialogs.isEmpty());
        restoreFocus(closed.focusBefore);
    }

    public void hideAllDialogs() {
        if (dialogs.isEmpty()) {
            return;
        }
        // The bottom dialog's saved owner is the node outside every dialog.
        Node focusBefore = dialogs.get(0).focusBefore;
        dialogs.clear();
        getChildren().clear();
        setVisible(false);
        restoreFocus(focusBefore);
    }

    public Dialog<Object> showError(String title, String message) {
        return showNode(Type.ERROR, title, new ErrorDialog(title, message, mainPane));
    }

    public Dialog<Object> showError(String title, String message, Exception ex) {
        StringWriter detail = new StringWriter();
        if (ex != null) {
            // The stack trace becomes the detail text; without an exception the detail is null.
            ex.printStackTrace(new PrintWriter(detail));
        }
        return showNode(Type.ERROR, title, new ErrorDialog(title, message, ex != null ? detail.toString() : null, mainPane));
    }

    public Dialog<Object> showInformation(String title, String message) {
        return showNode(Type.INFORMATION, title, new ErrorDialog(title, message, mainPane));
    }
}
