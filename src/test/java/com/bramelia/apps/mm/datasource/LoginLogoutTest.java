/*
 * Signs in and out through the LoginView of a freshly shown MainPane for each test, with the
 * "localhost" system property pointing it at MedicalServerStub. signIn fills in the name and
 * password fields and clicks the login button, then returns the error label, and error waits until
 * that label has text. The logout test goes the whole way from sign-in through the institution
 * choice to the dashboard. It then checks that logging out stops the event listener for the access
 * token and that the old session can no longer make calls.
 */
package com.bramelia.apps.mm.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bramelia.apps.mm.Fx;
import com.bramelia.apps.mm.FxInput;
import com.bramelia.apps.mm.MainPane;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubserver.MedicalServerStub;

/** Signing in through the LoginView of a shown MainPane, and logging out of it, against the server stand-in. */
class LoginLogoutTest {

    static MedicalServerStub stub;
    MainPane mainPane;
    Stage stage;

    @BeforeAll
    static void server() throws Exception {
        stub = TestServer.ensureStarted();
        System.setProperty("localhost", "true"); // LoginView's destination: the stand-in
    }

    @BeforeEach
    void showMainPane() throws Exception {
        mainPane = Fx.call(MainPane::new);
        stage = Fx.show(mainPane);
    }

    @AfterEach
    void closeWindow() throws Exception {
        Fx.run(stage::close);
    }

    /** Fills in the login view and clicks LOGIN; returns the error label. */
    Label signIn(String user, String password) throws Exception {
        Fx.run(() -> {
            ((TextField) mainPane.lookup(".login-view .text-field")).setText(user);
            ((TextField) mainPane.lookup(".login-view .password-field")).setText(password);
        });
        FxInput.click(Fx.call(() -> mainPane.lookup(".login-view .button")));
        // The label is returned at once and may still be empty until the server replies, which is
        // why error() waits on it.
        return Fx.call(() -> (Label) mainPane.lookup(".login-view .error"));
    }

    String error(String user, String password) throws Exception {
        Label error = signIn(user, password);
        FxInput.waitUntil(() -> !error.getText().isEmpty());
        return Fx.call(error::getText);
    }

    @Test
    void wrongPasswordAndBlankUserNameShowTranslatedText() throws Exception {
        assertEquals("Unknown user or password", error("anna", "Anna1234x"));
        // A name of a single space is reported as missing, the same as an empty one.
        assertEquals("Username missing", error(" ", "Anna12345"));
    }

    @Test
    void logoutClosesTheWebsocketAndEndsTheSession() throws Exception {
        signIn("anna", "Anna12345");
        FxInput.waitUntil(() -> mainPane.lookup(".choose-institution-dialog .button") != null);
        // The first button of the institution dialog is clicked, which leads to the dashboard.
        FxInput.click(Fx.call(() -> mainPane.lookup(".choose-institution-dialog .button")));
        FxInput.waitUntil(() -> mainPane.getView() == MainPane.View.DASHBOARD);
        ServerSession session = mainPane.getServerSession();
        // The token is read while still signed in, because it is needed after logout to check that
        // its listener is gone.
        String token = ConnToServer.getInstance(ServerDestination.Localhost8080)._accessToken;
        FxInput.waitUntil(() -> stub.events.isListening(token, false)); // MainPane's patient listener

        Fx.run(mainPane::logout);
        assertEquals(MainPane.View.LOGIN, Fx.call(mainPane::getView));
        FxInput.waitUntil(() -> !stub.events.isListening(token, false));
        // The old session object can still be called, but every call now fails with this message.
        assertEquals("Not logged on", assertThrows(Exception.class, session::getGroups).getMessage());
    }
}
