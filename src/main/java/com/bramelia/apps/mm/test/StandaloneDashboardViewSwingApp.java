/*
 * Hosts the same sample dashboard inside a Swing window. main schedules frame creation on the
 * Swing event thread. That code builds a JFrame around a JFXPanel, and creating the panel starts
 * the JavaFX runtime, which Platform.runLater needs. The dashboard scene is then created on the
 * JavaFX thread and set on the panel. One second later, one sample summary is added, again through
 * Platform.runLater.
 */
package com.bramelia.apps.mm.test;

import com.bramelia.apps.mm.dashboard.StandaloneDashboardView;
import com.bramelia.apps.mm.datasource.DataUtils;
import com.bramelia.apps.mm.model.PlayerSummary;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus;

import java.time.LocalDate;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.paint.Color;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.SystemUtils;

public class StandaloneDashboardViewSwingApp {

    private static void initAndShowGUI() {
        // This method is invoked on Swing thread
        JFrame frame = new JFrame("Swing and JavaFX");
        // Creating this panel first initialises the JavaFX toolkit; calling Platform.runLater
        // before that would throw IllegalStateException.
        final JFXPanel fxPanel = new JFXPanel();
        frame.add(fxPanel);
        frame.setSize(1000, 800);
        frame.setVisible(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // JavaFX nodes and scenes must be built on the JavaFX thread, so scene creation is handed
        // over instead of running on the Swing thread.
        Platform.runLater(() -> {
            initFX(fxPanel);
        });
    }

    private static void initFX(JFXPanel fxPanel) {
        // This method is invoked on JavaFX thread
        Scene scene = createScene();
        fxPanel.setScene(scene);
    }


    private static Scene createScene() {
        StandaloneDashboardView view = new StandaloneDashboardView();

        // The view starts empty, and the timer task adds the summary after one second, marshalled
        // onto the JavaFX thread because the list backs the displayed view.
        DataUtils.getTimer().schedule(() -> {
            JsonPatient p = new JsonPatient();
            p.lastName = "haha";
            p.firstName = "haha";
            // The chained assignment sets xpsId and id to the same value.
            p.xpsId = p.id = 9393l;
            Platform.runLater(() -> {
                view.getPlayerSummaries().add(new PlayerSummary(p, JsonTemplateForTrainingStatus.Severity.Red, "Totally Unavailable",
                        LocalDate.now().plusDays(1), new PlayerSummary.SummaryDescription("1", "2"), "Dr. Mister", createProblemEntries()));
            });
        }, 1, TimeUnit.SECONDS);

        return new Scene(view, Color.ALICEBLUE);
    }

    /**
     * All three entries here carry red severity, unlike the mixed severities in the JavaFX-only
     * demo.
     */
    private static PlayerSummary.ProblemEntry[] createProblemEntries() {
        PlayerSummary.ProblemEntry entry1 = new PlayerSummary.ProblemEntry();
        entry1.setSeverity(JsonTemplateForTrainingStatus.Severity.Red);
        entry1.setTitle("UNAVAILABLE");
        entry1.setProblem("INJURY");
        entry1.setDescription("This is the message that is filled out by medical staff in the medical module. I guess you could write what ever length of text you want here so the users can see all of this text in this dopdown, right. I guess you could write what ever length of text you want here so the users can see all of this text.");

        PlayerSummary.ProblemEntry entry2 = new PlayerSummary.ProblemEntry();
        entry2.setSeverity(JsonTemplateForTrainingStatus.Severity.Red);
        entry2.setTitle("TEMPORARY LEAVE");
        entry2.setProblem("OTHER");
        entry2.setDescription("Slight depression because of divorce");

        PlayerSummary.ProblemEntry entry3 = new PlayerSummary.ProblemEntry();
        entry3.setSeverity(JsonTemplateForTrainingStatus.Severity.Red);
        entry3.setTitle("AVAILABLE WITH RESERVATION");
        entry3.setProblem("Sore Ankle");
        entry3.setDescription("Old injury that comes up from time to time");
        return new PlayerSummary.ProblemEntry[]{entry1, entry2, entry3};
    }


    public static void main(String[] args) {
        if (SystemUtils.IS_OS_WINDOWS) {
            // Set before any JavaFX class starts the toolkit, so LCD subpixel text is already off
            // when the panel initialises it.
            System.setProperty("prism.lcdtext", "false");
        }
        SwingUtilities.invokeLater(StandaloneDashboardViewSwingApp::initAndShowGUI);
    }
}
