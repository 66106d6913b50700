/*
 * Standalone JavaFX app that shows SettingsDialog against a server taken from system properties,
 * with a fixed default destination. Login runs on the ServerCall pool. When it succeeds, the
 * second available institution is selected and the window is built on the FX thread. When login
 * fails, no window appears.
 */
package com.bramelia.apps.mm;

import com.bramelia.apps.mm.datasource.ServerDestination;
import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.apps.mm.dialogs.SettingsDialog;

import fr.brouillard.oss.cssfx.CSSFX;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class SettingsApp extends Application {
    /**
     * Constructing it also registers it as MedicalUtils' translator.
     */
    public static I18N i18n = new I18N();
    
    @Override
    public void start(Stage stage) throws Exception {
        ServerSession serverSession = new ServerSession(ServerDestination.fromSystemProperties(ServerDestination.AwsSidelineTest));
        // The dialog shows its input dialogs and errors, and closes, through a MainPane.
        MainPane mainPane = new MainPane();

        // The callback runs on a pool thread, so scene building is moved to the FX thread.
        login(serverSession, () -> Platform.runLater(()-> {
            mainPane.showDialog(new SettingsDialog(mainPane, serverSession));
            mainPane.getStylesheets().add(MainPane.class.getResource("styles.css").toExternalForm());

            Scene scene = new Scene(mainPane);
            CSSFX.start(scene);

            stage.setTitle("Settings Demo");
            stage.setScene(scene);
            stage.setWidth(1200);
            stage.setHeight(1600);
            stage.setX(50);
            stage.setY(50);
            stage.show();
        }));

    }

    private void login(ServerSession serverSession, Runnable runnable) {
        ServerCall.call(()-> {
            // A null result counts as success here; any other value skips the rest silently.
            String authenticate = serverSession.authenticate("whatever", "willwork");
            if(authenticate == null) {
                try {
                    // Index 1 needs at least two institutions. Otherwise the exception is printed
                    // and the window never opens.
                    serverSession.selectInstitution(serverSession.getAvailableInstitutions()[1]);
                runnable.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void main(String[] args) {
        launch(args);
    }
    
}
