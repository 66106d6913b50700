/*
 * JavaFX demo that logs into a ServerSession, selects an institution and shows an
 * InjurySpotlightTextField. A label mirrors the current selection, and each selection is also
 * printed to standard output. Login goes through ServerCall.call, and the UI is built only after
 * authentication and institution selection succeed, with Platform.runLater placing that work on
 * the JavaFX application thread. If either step fails, the error is printed and the stage is never
 * shown.
 */
package com.bramelia.apps.mm.test;

import com.bramelia.apps.mm.I18N;
import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.ServerCall;
import com.bramelia.apps.mm.controls.spotlight.InjurySpotlightTextField;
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

public class InjurySpotlightTextFieldApp extends Application {

    public static I18N i18n = new I18N();
    private InjurySpotlightTextField textField;


    @Override
    public void start(Stage stage) {

        final ServerSession serverSession = new ServerSession(ServerDestination.fromSystemProperties(ServerDestination.AwsSidelineTest));
        login(serverSession, () -> Platform.runLater(() -> {
            textField = new InjurySpotlightTextField(serverSession);
            // The one-argument lambda is an InvalidationListener; calling getSelectedItem inside
            // it revalidates the property, so it fires again on the next change.
            textField.selectedItemProperty().addListener((it) -> {
                System.out.println("selected: " + textField.getSelectedItem());
            });

            Label selectedItemLabel = new Label();
            // Recomputed whenever selectedItemProperty changes, showing "---" when the selection
            // is null.
            selectedItemLabel.textProperty().bind(Bindings.createStringBinding(
                    () -> (textField.getSelectedItem() != null ? textField.getSelectedItem().getNameThatMightBeShortened() : "---"), textField.selectedItemProperty()));
            VBox wrapper = new VBox(20, textField, selectedItemLabel);
            wrapper.setStyle("-fx-padding: 20px; -fx-background-color: white;");
            Scene scene = new Scene(wrapper);
            // Loads the application stylesheet from MainPane's package so the field looks as it
            // does in the main window.
            scene.getStylesheets().add(MainPane.class.getResource("styles.css").toExternalForm());

            CSSFX.start(scene);

            textField
                    .setPrefColumnCount(50);
            stage.setTitle("Injury Spotlight Search Field Demo");
            stage.setScene(scene);
            stage.sizeToScene();
            stage.show();
        }));
    }

    private void login(ServerSession serverSession, Runnable runnable) {
        ServerCall.call(() -> {
            // Returns null on success; otherwise the message is written to standard error and
            // nothing else happens.
            String authenticateError = serverSession.authenticate("whatever", "willwork");

            if (authenticateError == null) {
                try {
                    // Selects the second available institution; fewer than two makes this throw,
                    // the exception is printed, and the runnable that builds the window is
                    // skipped.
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
