/*
 * JavaFX demo that fills a StandaloneDashboardView with sample data. The view is placed in the
 * scene empty, and after one second a task on the DataUtils timer builds two sample patients and
 * their summaries. The task hands those summaries to the view on the JavaFX thread. A check box
 * under the view is bound both ways to the view's showBadges property. On Windows, LCD text
 * rendering is switched off before launch.
 */
package com.bramelia.apps.mm.test;

import com.bramelia.apps.mm.dashboard.StandaloneDashboardView;
import com.bramelia.apps.mm.datasource.DataUtils;
import com.bramelia.apps.mm.model.PlayerSummary;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus;

import fr.brouillard.oss.cssfx.CSSFX;

import java.time.LocalDate;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.apache.commons.lang3.SystemUtils;

public class StandaloneDashboardViewApp extends Application {

    @Override
    public void start(final Stage stage) throws Exception {
        stage.setScene(createScene());
        stage.setWidth(1000);
        stage.setHeight(800);
        stage.centerOnScreen();
        stage.setTitle("Dashboard View (JavaFX)");
        stage.show();
        CSSFX.start();
    }

    private static Scene createScene() {
        StandaloneDashboardView view = new StandaloneDashboardView();

        // The one-second delay lets the window appear empty first, so the view's handling of
        // summaries added after display is exercised.
        DataUtils.getTimer().schedule(() -> {
            JsonPatient p1 = new JsonPatient();
            p1.lastName = "haha";
            p1.firstName = "haha";
            // The chained assignment gives id and xpsId the same value; both patients share it and
            // their names, so they differ only in their summaries.
            p1.xpsId = p1.id = 9393l;

            JsonPatient p2 = new JsonPatient();
            p2.lastName = "haha";
            p2.firstName = "haha";
            p2.xpsId = p2.id = 9393l;
            // The list feeds the displayed view, so it is changed on the JavaFX thread instead of
            // the timer thread.
            Platform.runLater(() -> {
                // Each summary gets a date one day after today and its own array of problem
                // entries; the second uses the two-entry array.
                view.getPlayerSummaries().addAll(new PlayerSummary(p1, JsonTemplateForTrainingStatus.Severity.Red, "Totally Unavailable Forever",
                        LocalDate.now().plusDays(1), new PlayerSummary.SummaryDescription("Injury", "Broken leg because of me being stupid"), "Dr. Mister", createProblemEntries()),
                        new PlayerSummary(p2, JsonTemplateForTrainingStatus.Severity.Red, "Very much gone",
                                LocalDate.now().plusDays(1), new PlayerSummary.SummaryDescription("1", "2"), "Dr. Mister", createProblemEntries2()));
            });
        }, 1, TimeUnit.SECONDS);

        CheckBox showBadges = new CheckBox("Show Badges");
        // Bidirectional binding keeps the box in step even if the view's property is changed
        // elsewhere.
        showBadges.selectedProperty().bindBidirectional(view.showBadgesProperty());
        StackPane wrapper = new StackPane(showBadges);
        wrapper.setStyle("-fx-padding: 20px;");

        BorderPane borderPane = new BorderPane(view);
        borderPane.setBottom(wrapper);
        return new Scene(borderPane, Color.ALICEBLUE);
    }

    /**
     * Builds three entries with red, orange and green severity.
     */
    private static PlayerSummary.ProblemEntry[] createProblemEntries() {
        PlayerSummary.ProblemEntry entry1 = new PlayerSummary.ProblemEntry();
        entry1.setSeverity(JsonTemplateForTrainingStatus.Severity.Red);
        entry1.setTitle("UNAVAILABLE");
        entry1.setProblem("INJURY");
        entry1.setDescription("This is the message that is filled out by medical staff in the medical module. I guess you could write what ever length of text you want here so the users can see all of this text in this dopdown, right. I guess you could write what ever length of text you want here so the users can see all of this text.");

        PlayerSummary.ProblemEntry entry2 = new PlayerSummary.ProblemEntry();
        entry2.setSeverity(JsonTemplateForTrainingStatus.Severity.Orange);
        entry2.setTitle("TEMPORARY LEAVE");
        entry2.setProblem("OTHER");
        entry2.setDescription("Slight depression because of divorce");

        PlayerSummary.ProblemEntry entry3 = new PlayerSummary.ProblemEntry();
        entry3.setSeverity(JsonTemplateForTrainingStatus.Severity.Green);
        entry3.setTitle("AVAILABLE WITH RESERVATION");
        entry3.setProblem("Sore Ankle");
        entry3.setDescription("Old injury that comes up from time to time");
        // The array holds 24 references made of the same three objects repeated eight times, so
        // changing one entry object changes it in every slot.
        return new PlayerSummary.ProblemEntry[]{
                entry1, entry2, entry3, entry1, entry2, entry3, entry1, entry2, entry3, entry1, entry2, entry3,
                entry1, entry2, entry3, entry1, entry2, entry3, entry1, entry2, entry3, entry1, entry2, entry3
        };
    }

    /**
     * A shorter list with only the red and orange entries, for comparison with the long list
     * above.
     */
    private static PlayerSummary.ProblemEntry[] createProblemEntries2() {
        PlayerSummary.ProblemEntry entry1 = new PlayerSummary.ProblemEntry();
        entry1.setSeverity(JsonTemplateForTrainingStatus.Severity.Red);
        entry1.setTitle("UNAVAILABLE");
        entry1.setProblem("INJURY");
        entry1.setDescription("This is the message that is filled out by medical staff in the medical module. I guess you could write what ever length of text you want here so the users can see all of this text in this dopdown, right. I guess you could write what ever length of text you want here so the users can see all of this text.");

        PlayerSummary.ProblemEntry entry2 = new PlayerSummary.ProblemEntry();
        entry2.setSeverity(JsonTemplateForTrainingStatus.Severity.Orange);
        entry2.setTitle("TEMPORARY LEAVE");
        entry2.setProblem("OTHER");
        entry2.setDescription("Slight depression because of divorce");

        return new PlayerSummary.ProblemEntry[]{
                entry1, entry2
        };
    }


    public static void main(String[] args) {
        if (SystemUtils.IS_OS_WINDOWS) {
            // Set before launch so the rendering pipeline sees it when the toolkit starts; it
            // turns off LCD subpixel text.
            System.setProperty("prism.lcdtext", "false");
        }
        launch(args);
    }
}
