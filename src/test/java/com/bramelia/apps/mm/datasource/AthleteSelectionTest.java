package com.bramelia.apps.mm.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bramelia.apps.mm.Fx;
import com.bramelia.apps.mm.FxInput;
import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.model.PlayerSummary;
import com.bramelia.comps.data.json.JsonPatient;

import javafx.scene.control.Label;
import javafx.scene.control.ListView;

import org.junit.jupiter.api.Test;

/** The athletes view of a shown MainPane against the server stand-in: the athlete picked in its list stays on screen through refreshes; photos load from their own address. */
class AthleteSelectionTest {

    @Test
    void athletePickedInTheListStaysShownThroughOverlappingRefreshes() throws Exception {
        TestServer.ensureStarted();
        ServerSession s = DashboardTest.anna();
        MainPane mainPane = LogAndPainChartTest.showSignedIn(s);
        Fx.run(() -> mainPane.setView(MainPane.View.ATHLETES));
        FxInput.waitUntil(() -> mainPane.lookup(".athlete-header-view .name-label") != null);
        @SuppressWarnings("unchecked")
        ListView<PlayerSummary> list = Fx.call(() -> (ListView<PlayerSummary>) mainPane.lookup(".athlete-selection-view .list-view"));
        Label name = Fx.call(() -> (Label) mainPane.lookup(".athlete-header-view .name-label"));
        FxInput.waitUntil(() -> "Erik Larsen".equals(name.getText())); // the first athlete, selected by default
        Fx.run(() -> list.getSelectionModel().select(list.getItems().stream().filter(p -> p.getPatient().id == 404).findFirst().get()));
        FxInput.waitUntil(() -> "Oskar Dahl".equals(name.getText()));

        PlayerSummary before = Fx.call(() -> list.getSelectionModel().getSelectedItem());
        Fx.run(() -> { // a save and the websocket event it causes
            mainPane.refreshPatient(before.getPatient());
            mainPane.refreshPatient(before.getPatient());
        });
        FxInput.waitUntil(() -> mainPane.getPlayerSummaries().stream().noneMatch(p -> p == before));
        Thread.sleep(1000); // both replies and the selections they queue
        Fx.settle();
        assertEquals(404L, Fx.call(() -> list.getSelectionModel().getSelectedItem().getPatient().id));
        assertEquals(404L, Fx.call(() -> mainPane.getSelectedPatient().id));
        assertEquals("Oskar Dahl", Fx.call(name::getText));
        LogAndPainChartTest.close(mainPane);
    }

    @Test
    void athletePhotoKeepsItsSecureAddress() {
        JsonPatient erik = new JsonPatient();
        erik.profileImageThumbUrl = "https://www4.teamsite.example/avatars/erik.png";
        System.setProperty("xpssessionid", "s1");
        try {
            assertEquals("https://www4.teamsite.example/avatars/erik.png?sessionId=s1", erik.getProfileImageUrl(true));
        } finally {
            System.clearProperty("xpssessionid");
        }
    }
}
