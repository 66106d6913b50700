package com.bramelia.apps.mm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bramelia.apps.mm.dashboard.LoginView;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The main window as MedicalApp builds it: MainPane in a scene that carries styles.css.
 */
class MainWindowTest {

    private Stage stage;

    @AfterEach
    void closeWindow() throws Exception {
        if (stage != null) {
            Fx.run(stage::close);
        }
    }

    @Test
    void theMainWindowOpensOnTheLoginView() throws Exception {
        // Keeps the program's output on the console instead of log/.
        System.setProperty("console", "true");
        stage = Fx.call(() -> {
            Stage s = new Stage();
            new MedicalApp().start(s);
            return s;
        });
        Fx.settle();

        Parent root = Fx.call(() -> stage.getScene().getRoot());
        assertTrue(Fx.call(stage::isShowing));
        assertTrue(Fx.call(() -> root.getStylesheets().stream().anyMatch(url -> url.endsWith("/com/bramelia/apps/mm/styles.css"))));

        MainPane mainPane = Fx.call(() -> (MainPane) root.lookup(".main-pane"));
        assertEquals(MainPane.View.LOGIN, Fx.call(mainPane::getView));
        Node loginView = Fx.call(() -> root.lookup(".login-view"));
        assertTrue(loginView instanceof LoginView);
        assertTrue(Fx.call(() -> loginView.isVisible() && loginView.getParent().isVisible()));
        assertTrue(Fx.call(() -> loginView.lookup(".password-field").isVisible()));
    }
}
