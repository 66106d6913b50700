/*
 * Shows a MedicalCheckComboBox whose fixed string items are split into titled groups by a
 * SectionProvider. The provider flags one item per group as its first entry and supplies a header
 * title for it. The items are added in group order, so each flagged item comes before the rest of
 * its group. The box sits centred in a StackPane on a fixed 500 by 400 stage.
 */
package com.bramelia.apps.mm.test;

import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.controls.MedicalCheckComboBox;

import fr.brouillard.oss.cssfx.CSSFX;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public class MedicalCheckComboBoxApp extends Application {

    @Override
    public void start(final Stage primaryStage) throws Exception {
        MedicalCheckComboBox<String> box = new MedicalCheckComboBox<>();
        box.setPrefWidth(300);
        box.getItems().addAll("Armin", "Ansgar", "Andrea", "Anton", "Agust", "Arthur", "Barbara", "Beate", "Bernd", "Benny", "Bart", "Clemens", "Cindy", "Cuba");
        // Both methods compare with equals on the same three strings, so a title is defined
        // exactly for each item flagged as a section start.
        box.setSectionProvider(new MedicalCheckComboBox.SectionProvider<String>() {
            @Override
            public boolean isFirstOfSection(String obj) {
                return obj.equals("Armin") || obj.equals("Barbara") || obj.equals("Clemens");
            }

            @Override
            public String getSectionTitle(String obj) {
                if (obj.equals("Armin")) {
                    return "Names with 'A'";
                } else if (obj.equals("Barbara")) {
                    return "Names with 'B'";
                } else if (obj.equals("Clemens")) {
                    return "Names with 'C'";
                } else {
                    // Reached only for items not flagged as first of a section, which should not
                    // need a title.
                    return "???";
                }
            }
        });

        // USE_PREF_SIZE as the maximum stops the StackPane from stretching the
        // box past its preferred 300 width.
        box.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        Scene scene = new Scene(new StackPane(box));
        scene.getStylesheets().add(MedicalApp.class.getResource("styles.css").toExternalForm());
        primaryStage.setScene(scene);
        primaryStage.setTitle("Section Provider Test");
        primaryStage.setWidth(500);
        primaryStage.setHeight(400);
        primaryStage.centerOnScreen();
        primaryStage.show();
        // Called without a scene, after the stage is shown, so CSSFX watches the stylesheets of
        // every open window.
        CSSFX.start();
    }

    public static void main(String[] args) {
        // The no-argument launch finds the Application subclass from the calling class, so the
        // command-line arguments are not passed on.
        launch();
    }
}
