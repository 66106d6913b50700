/*
 * Runs two UI tests of the standalone dashboard. One starts StandaloneDashboardViewApp in a fresh
 * Stage and waits for its rows. The other feeds group and athlete JSON to a
 * StandaloneDashboardView directly and checks which group ends up chosen. Both keep their window
 * in the stage field, so the @AfterEach hook closes it even when an assertion fails.
 * waitForPlayers compares the .athlete-cell texts in lookup order.
 */
package com.bramelia.apps.mm.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bramelia.apps.mm.Fx;
import com.bramelia.apps.mm.FxInput;
import com.bramelia.apps.mm.dashboard.StandaloneDashboardView;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The standalone dashboard demo: the players it adds after a second show up as table rows.
 */
class StandaloneDashboardViewAppTest {

    /**
     * Set by each test once its window exists; it stays null if creation threw, and closeWindow
     * skips it then.
     */
    private Stage stage;

    @AfterEach
    void closeWindow() throws Exception {
        if (stage != null) {
            Fx.run(stage::close);
        }
    }

    @Test
    void theTableFillsWithThePlayersTheAppAdds() throws Exception {
        stage = Fx.call(() -> {
            Stage s = new Stage();
            new StandaloneDashboardViewApp().start(s);
            return s;
        });
        // lookup returns the first node with the .standalone class under the scene root; the cast
        // fails if that node is of another type.
        StandaloneDashboardView view = Fx.call(() -> (StandaloneDashboardView) stage.getScene().getRoot().lookup(".standalone"));

        FxInput.waitUntil(() -> view.lookupAll(".athlete-cell").size() == 2);

        List<String> players = Fx.call(() -> view.lookupAll(".athlete-cell").stream()
                .map(node -> ((Labeled) node).getText()).collect(Collectors.toList()));
        assertEquals(List.of("haha haha", "haha haha"), players);
        List<String> statuses = Fx.call(() -> view.lookupAll(".severity-label").stream()
                .map(node -> ((Labeled) node).getText()).collect(Collectors.toList()));
        assertEquals(List.of("TOTALLY UNAVAILABLE FOREVER", "VERY MUCH GONE"), statuses);
    }

    /** Waits until the view's table shows these players. */
    static void waitForPlayers(StandaloneDashboardView view, List<String> expected) throws Exception {
        FxInput.waitUntil(() -> view.lookupAll(".athlete-cell").stream().map(node -> ((Labeled) node).getText()).collect(Collectors.toList()).equals(expected));
    }

    @Test
    void newDataWithoutTheChosenGroupShowsItsFirstGroup() throws Exception {
        StandaloneDashboardView view = Fx.call(StandaloneDashboardView::new);
        stage = Fx.show(view);
        long id = System.nanoTime(); // group ids that no earlier run saved as the chosen one
        String athletes = "[{'id':1,'firstName':'Ann','lastName':'One','severityName':'Green'},"
                + "{'id':2,'firstName':'Bo','lastName':'Two','severityName':'Green'}]";
        // Group A holds only athlete 1, so only Ann One may show.
        Fx.run(() -> view.setXpsData2022("[{'name':'A','id':" + id + ",'athletes':[1]}]", athletes));
        waitForPlayers(view, List.of("Ann One"));

        // The new data no longer has group A; B comes first and holds athlete 2, so the view must
        // switch to B rather than keep the vanished group.
        Fx.run(() -> view.setXpsData2022("[{'name':'B','id':" + (id + 1) + ",'athletes':[2]},{'name':'C','id':" + (id + 2) + ",'athletes':[1]}]", athletes));
        waitForPlayers(view, List.of("Bo Two"));
        // This passes only if the chosen group's toString gives its name.
        assertEquals("B", Fx.call(() -> ((ComboBox<?>) view.lookup(".combo-box")).getValue().toString()));
    }
}
