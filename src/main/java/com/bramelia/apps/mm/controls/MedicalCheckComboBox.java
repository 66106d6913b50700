/*
 * Adds a sectionProvider property to CheckComboBox and installs MedicalCheckComboBoxSkin as the
 * default skin. show and hide go to that skin when it is installed and to CheckComboBox otherwise.
 */
package com.bramelia.apps.mm.controls;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Skin;

import org.controlsfx.control.CheckComboBox;

/**
 * A CheckComboBox whose list can be split into titled sections.
 */
public class MedicalCheckComboBox<T> extends CheckComboBox<T> {

    /**
     * Tells which items open a section and the title shown above them.
     */
    public interface SectionProvider<T> {
        /**
         * Returns true for an item that starts a new section; the title is then asked for that
         * item.
         */
        boolean isFirstOfSection(T item);

        String getSectionTitle(T item);
    }

    /**
     * Null until set. It is an ObjectProperty, so it can be bound or observed.
     */
    private final ObjectProperty<SectionProvider<T>> sectionProvider = new SimpleObjectProperty<>(this, "sectionProvider");

    public final ObjectProperty<SectionProvider<T>> sectionProviderProperty() {
        return sectionProvider;
    }

    public final SectionProvider<T> getSectionProvider() {
        return sectionProvider.get();
    }

    public final void setSectionProvider(SectionProvider<T> sectionProvider) {
        this.sectionProvider.set(sectionProvider);
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new MedicalCheckComboBoxSkin<>(this);
    }

    /**
     * Opens the list. CheckComboBox only opens a skin of its own type, so with this control's skin
     * the call goes to that skin.
     */
    @Override
    public void show() {
        // Any other skin, e.g. one set through setSkin or CSS, falls back to CheckComboBox's own
        // show.
        if (getSkin() instanceof MedicalCheckComboBoxSkin) {
            ((MedicalCheckComboBoxSkin<?>) getSkin()).show();
        } else {
            super.show();
        }
    }

    @Override
    public void hide() {
        // Mirrors show, so hide reaches the same skin.
        if (getSkin() instanceof MedicalCheckComboBoxSkin) {
            ((MedicalCheckComboBoxSkin<?>) getSkin()).hide();
        } else {
            super.hide();
        }
    }
}
