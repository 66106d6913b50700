package com.bramelia.apps.mm.controls;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.dialogs.ErrorDialog;

import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;

/**
 * The dialog layer of the main pane. Dialogs stack: each one opens above the last on a dimming
 * backdrop that blocks input to everything below. The pane is hidden while no dialog is open.
 */
public class MedicalDialogPane extends StackPane {

    public enum Type {
        INPUT, INFORMATION, ERROR, WARNING, CONFIRMATION, BLANK
    }

    /**
     * One open dialog. A cancellable dialog closes on ESC; others only close through their own buttons.
     */
    public static class Dialog<T> {
        private final Type type;
        private final String title;
        private final StackPane layer;
        private boolean cancellable = true;

        private Dialog(Type type, String title, Node content) {
            this.type = type;
            this.title = title;
            this.layer = new StackPane(content);
            layer.getStyleClass().add("dialog-layer");
        }

        public Type getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public boolean isCancellable() {
            return cancellable;
        }

        public void setCancellable(boolean cancellable) {
            this.cancellable = cancellable;
        }
    }

    private final MainPane mainPane;

    private final List<Dialog<?>> dialogs = new ArrayList<>();

    public MedicalDialogPane(MainPane mainPane) {
        this.mainPane = mainPane;
        getStyleClass().add("medical-dialog-pane");
        setVisible(false);
        addEventHandler(KeyEvent.KEY_PRESSED, evt -> {
            if (evt.getCode() == KeyCode.ESCAPE && !dialogs.isEmpty()) {
                if (dialogs.get(dialogs.size() - 1).isCancellable()) {
                    hideDialog();
                }
                evt.consume();
            }
        });
    }

    public <T> Dialog<T> showNode(Type type, String title, Node node) {
        Dialog<T> dialog = new Dialog<>(type, title, node);
        dialogs.add(dialog);
        getChildren().add(dialog.layer);
        setVisible(true);
        dialog.layer.requestFocus();
        return dialog;
    }

    /**
     * Closes the top dialog.
     */
    public void hideDialog() {
        if (!dialogs.isEmpty()) {
            getChildren().remove(dialogs.remove(dialogs.size() - 1).layer);
        }
        setVisible(!dialogs.isEmpty());
    }

    public void hideAllDialogs() {
        dialogs.clear();
        getChildren().clear();
        setVisible(false);
    }

    public Dialog<Object> showError(String title, String message) {
        return showNode(Type.ERROR, title, new ErrorDialog(title, message, mainPane));
    }

    public Dialog<Object> showError(String title, String message, Exception ex) {
        StringWriter detail = new StringWriter();
        if (ex != null) {
            ex.printStackTrace(new PrintWriter(detail));
        }
        return showNode(Type.ERROR, title, new ErrorDialog(title, message, ex != null ? detail.toString() : null, mainPane));
    }

    public Dialog<Object> showInformation(String title, String message) {
        return showNode(Type.INFORMATION, title, new ErrorDialog(title, message, mainPane));
    }
}
