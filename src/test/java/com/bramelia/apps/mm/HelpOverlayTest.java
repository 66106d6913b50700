/*
 * Signs in, opens the main window on the dashboard, presses F1 and checks the five help titles
 * shown. It then closes the help pane and presses F1 again before the fade-out ends, and expects
 * the pane to come back fully opaque.
 */
package com.bramelia.apps.mm;

import static java.util.stream.Collectors.toSet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bramelia.apps.mm.datasource.ServerDestination;
import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.apps.mm.datasource.TestServer;
import com.bramelia.apps.mm.help.HelpPane;

import java.util.Set;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Labeled;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** F1 in the main window as MedicalApp builds it, signed in against the server stand-in. */
class HelpOverlayTest {

    private Stage stage;

    @AfterEach
    void closeWindow() throws Exception {
        // The stage is null when the test fails before opening the window.
        if (stage != null)
            Fx.run(stage::close);
    }

    @Test
    void f1ShowsTheHelpMarkersOverTheDashboard() throws Exception {
        TestServer.ensureStarted();
        ServerSession s = new ServerSession(ServerDestination.Localhost8080);
        // The test expects authenticate to return null for these credentials.
        assertNull(s.authenticate("anna", "Anna12345"));
        s.selectInstitution(s.getAvailableInstitutions()[0]);
        stage = MainWindowTest.openMainWindow();
        Scene scene = Fx.call(stage::getScene);
        MainPane mainPane = Fx.call(() -> (MainPane) scene.getRoot().lookup(".main-pane"));
        // The three calls run together on the FX thread, before any key is sent.
        Fx.run(() -> {
            mainPane.setUser(s.getMe());
            mainPane.setServerSession(s);
            mainPane.setView(MainPane.View.DASHBOARD);
        });

        FxInput.press(scene, KeyCode.F1);
        Node help = Fx.call(() -> scene.getRoot().lookup(".help-pane"));
        // The markers are counted by polling, because they may appear only after F1 has been
        // handled.
        FxInput.waitUntil(() -> help.lookupAll(".text-box .title").size() == 5);
        assertTrue(Fx.call(help::isVisible));
        // Compared as sets, so the order of the markers does not matter.
        assertEquals(Set.of("Group Selector", "View Selector", "User Account", "Status Overview", "Player Summary"),
                Fx.call(() -> help.lookupAll(".text-box .title").stream().map(l -> ((Labeled) l).getText()).collect(toSet())));

        // Closed (as a click on the background does) and F1 again while it fades out: it stays.
        Fx.run(() -> ((HelpPane) help).setContext(null));
        // Lets the FX thread handle the close before F1 is pressed.
        Fx.settle();
        FxInput.press(scene, KeyCode.F1);
        // Full opacity shows that the fade-out was undone, not merely paused.
        FxInput.waitUntil(() -> help.getOpacity() == 1.0);
        assertTrue(Fx.call(help::isVisible));
    }
}
