/*
 * Small JavaFX demo that logs into a ServerSession, selects an institution and then shows an
 * IllnessSpotlightTextField with a label mirroring its selection. Login runs inside
 * ServerCall.call, and the window is built only after authentication and institution selection
 * succeed. Platform.runLater places that construction on the JavaFX application thread, whichever
 * thread the callback runs on. On any failure the error is printed and no window appears.
 */
package com.bramelia.apps.mm.test;

import com.bramelia.apps.mm.I18N;
import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.ServerCall;
import com.bramelia.apps.mm.controls.spotlight.IllnessSpotlightTextField;
import com.bramelia.apps.mm.datasource.ServerDestination;
import com.bramelia.apps.mm.datasource.ServerSession;

import fr.brouillard.oss.cssfx.CSSFX;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class IllnessSpotlightTextFieldApp extends Application {

    public static I18N i18n = new I18N();
    private IllnessSpotlightTextField textField;


    @Override
    public void start(Stage stage) {

        final ServerSession serverSession = new ServerSession(ServerDestination.fromSystemProperties(ServerDestination.AwsSidelineTest));
        login(serverSession, () -> Platform.runLater(() -> {
            textField = new IllnessSpotlightTextField(serverSession);
            Label selectedItemLabel = new Label();
            // The binding depends on selectedItemProperty, so the label recomputes on each
            // selection and shows "---" while nothing is selected.
            selectedItemLabel.textProperty().bind(Bindings.createStringBinding(
                    () -> (textField.getSelectedItem() != null ? textField.getSelectedItem().getNameThatMightBeShortened() : "---"), textField.selectedItemProperty()));
            VBox wrapper = new VBox(20, textField, selectedItemLabel);
            wrapper.setStyle("-fx-padding: 20px; -fx-background-color: white;");
            Scene scene = new Scene(wrapper);
            // styles.css is resolved relative to MainPane's package, so the field is styled as in
            // the main application.
            scene.getStylesheets().add(MainPane.class.getResource("styles.css").toExternalForm());

            CSSFX.start(scene);

            textField
                    .setPrefColumnCount(50);
            stage.setTitle("Illness Spotlight Search Field Demo");
            stage.setScene(scene);
            stage.sizeToScene();
            stage.show();
        }));
    }

    private void login(ServerSession serverSession, Runnable runnable) {
        ServerCall.call(() -> {
            // A null result means success, and any other value is the error text printed below.
            String authenticateError = serverSession.authenticate("whatever", "willwork");

            if (authenticateError == null) {
                try {
                    // Index 1 picks the second institution; an array shorter than two throws, the
                    // catch prints it, and the runnable never runs, so no stage is shown.
                    serverSession.selectInstitution(serverSession.getAvailableInstitutions()[1]);
                    runnable.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                System.err.println(authenticateError);
            }
        });

    }

    public static void main(String[] args) {
        launch(args);
    }
}
