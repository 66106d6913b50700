/*
 * A horizontal bar of up to three add buttons, for attachment, note and treatment in that order,
 * each chosen by a constructor flag. Each button is tied to its own Runnable property. It runs
 * whatever Runnable that property holds at click time, and is visible and takes layout space only
 * while the property is non-null, so setting a callback later reveals its button.
 */
package com.bramelia.apps.mm.dialogs;

import com.bramelia.apps.mm.MedicalApp;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

public class CustomButtonPane extends HBox {
    /**
     * A false flag means no button is ever created, so setting that callback afterwards shows
     * nothing.
     */
    public CustomButtonPane(boolean attachment, boolean note, boolean treatment) {
        getStyleClass().add("custom-button-pane");

        if (attachment) {
            createButton(MedicalApp.i18n.translate("ADD_ATTACHMENT"), onAddAttachmentProperty());
        }
        if (note) {
            // Only the note label is upper-cased here.
            createButton(MedicalApp.i18n.translate("Add_Note").toUpperCase(), onAddNoteProperty());
        }
        if (treatment) {
            createButton(MedicalApp.i18n.translate("ADD_TREATMENT"), onAddTreatmentProperty());
        }
    }

    private void createButton(String text, ObjectProperty<Runnable> callback) {
        var button = new Button(text);
        button.setFocusTraversable(false);
        button.getStyleClass().add("add");
        // The callback is read at click time, so replacing it takes effect without rebuilding the
        // button. While it is null the button is hidden and cannot be clicked.
        button.setOnAction(evt -> callback.get().run());
        button.visibleProperty().bind(callback.isNotNull());
        // Binding managed as well as visible makes a hidden button give up its space in the HBox
        // instead of leaving a gap.
        button.managedProperty().bind(callback.isNotNull());
        getChildren().add(button);
    }

    private final ObjectProperty<Runnable> onAddAttachment = new SimpleObjectProperty<>(this, "onAddAttachment");

    public Runnable getOnAddAttachment() {
        return onAddAttachment.get();
    }

    public ObjectProperty<Runnable> onAddAttachmentProperty() {
        return onAddAttachment;
    }

    public void setOnAddAttachment(Runnable onAddAttachment) {
        this.onAddAttachment.set(onAddAttachment);
    }

    private final ObjectProperty<Runnable> onAddTreatment = new SimpleObjectProperty<>(this, "onAddTreatment");

    public Runnable getOnAddTreatment() {
        return onAddTreatment.get();
    }

    public ObjectProperty<Runnable> onAddTreatmentProperty() {
        return onAddTreatment;
    }

    public void setOnAddTreatment(Runnable onAddTreatment) {
        this.onAddTreatment.set(onAddTreatment);
    }

    private final ObjectProperty<Runnable> onAddNote = new SimpleObjectProperty<>(this, "onAddNote");

    public Runnable getOnAddNote() {
        return onAddNote.get();
    }

    public ObjectProperty<Runnable> onAddNoteProperty() {
        return onAddNote;
    }

    /**
     * Sets the same property that onAddNoteProperty() returns, so a non-null value shows the note
     * button if it was created.
     */
    public void setOnAddNotes(Runnable onAddNote) {
        this.onAddNote.set(onAddNote);
    }
}
