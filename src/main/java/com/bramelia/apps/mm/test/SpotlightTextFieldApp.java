/*
 * Standalone demo of a bare SpotlightTextField with no server session. A label beneath it shows
 * the selected item's toString, or "---" when nothing is selected. Unlike the other demos, no
 * application stylesheet is added, so only the default and inline styles apply.
 */
package com.bramelia.apps.mm.test;

import com.bramelia.apps.mm.I18N;
import com.bramelia.apps.mm.controls.spotlight.SpotlightTextField;

import fr.brouillard.oss.cssfx.CSSFX;

import javafx.application.Application;
import javafx.beans.binding.Bindings;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class SpotlightTextFieldApp extends Application {

    public static I18N i18n = new I18N();
    private SpotlightTextField textField;


    @Override
    public void start(Stage stage) {

        // The field is declared raw and created with an inferred type argument, so the label falls
        // back to toString for display.
        textField = new SpotlightTextField<>();

        Label selectedItemLabel = new Label();
        selectedItemLabel.textProperty().bind(Bindings.createStringBinding(() -> (textField.getSelectedItem() != null ? textField.getSelectedItem().toString() : "---"), textField.selectedItemProperty()));

        VBox wrapper = new VBox(20, textField, selectedItemLabel);
        wrapper.setStyle("-fx-padding: 20px; -fx-background-color: white;");
        Scene scene = new Scene(wrapper);

        CSSFX.start(scene);

        textField
                .setPrefColumnCount(50);
        stage.setTitle("Spotlight Text Field");
        stage.setScene(scene);
        stage.sizeToScene();
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
