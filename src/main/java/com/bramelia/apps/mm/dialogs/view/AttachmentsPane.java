/*
 * Shows a list of attachments as a flow of buttons. Any change to the observable list rebuilds
 * every button, and pressing one passes that attachment to MainPane.openFile.
 */
package com.bramelia.apps.mm.dialogs.view;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.model.Attachment;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.layout.FlowPane;

public class AttachmentsPane extends FlowPane {
    private final MainPane mainPane;

    public AttachmentsPane(MainPane mainPane) {
        this.mainPane = mainPane;

        getStyleClass().add("attachments-pane");

        // The cast selects the InvalidationListener overload, so any change to the list triggers a
        // full rebuild.
        attachments.addListener((InvalidationListener) observable -> updateView());
    }

    private final void updateView() {
        // Clearing first keeps a rebuild from stacking new buttons beside the old ones.
        getChildren().clear();
        getAttachments().forEach(attachment -> {
            // The JSON attachment's name is used when present; otherwise the button shows the
            // local file name.
            Button button = new Button(attachment.getJsonAttachment() != null ? attachment.getJsonAttachment().name : attachment.getFile().getName());
            button.getStyleClass().add("download");
            button.setOnAction(evt -> {
                mainPane.openFile(attachment);
            });
            getChildren().add(button);
        });
    }

    private final ObservableList<Attachment> attachments = FXCollections.observableArrayList();
    public ObservableList<Attachment> getAttachments() {
        return attachments;
    }
}
