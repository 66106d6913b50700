/*
 * Acts as the JavaFX entry point. start sends stdout and stderr to log files unless console output
 * is enabled, then builds a scene with a hidden HelpPane layered over the MainPane and wires F5
 * and F1 on it. It also sizes the window to fit the primary screen and keeps width and height in
 * user preferences. stop shuts down the shared executors and, when a session exists, the server
 * connection. The static i18n field is created when the class loads, which also registers it as
 * the translator before start runs.
 */
package com.bramelia.apps.mm;

import com.jpro.webapi.WebAPI;
import com.bramelia.apps.mm.controls.ImageCache;
import com.bramelia.apps.mm.datasource.DataUtils;
import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.apps.mm.datasource.WsConn;
import com.bramelia.apps.mm.help.HelpPane;
import com.bramelia.comps.util.MedicalUtils;

import fr.brouillard.oss.cssfx.CSSFX;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.beans.InvalidationListener;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.apache.commons.lang3.SystemUtils;

/**
 * Main Application class
 */
public class MedicalApp extends Application {

    public static final String VERSION = "V-2022-10-20";
    public static final boolean BACKGROUND_IMAGE = false;
    public static final I18N i18n = new I18N();
    private MainPane mainPane;
    /**
     * True when a marker file exists at a fixed path. It turns on console output and live CSS
     * reloading.
     */
    private static boolean IS_DIRKS_COMPUTER = new File("/Users/devuser/my.name.is.devuser.txt").exists();

    public static boolean printToConsole() {
        // Console output can also be requested with -Dconsole=true.
        return IS_DIRKS_COMPUTER || Objects.equals(System.getProperty("console"), "true");
    }

    @Override
    public void start(Stage stage) throws Exception {

        // Logs go into a log folder under the working directory. mmout.txt is rewritten on each
        // launch, while mmerr.txt is appended to. Once mmerr.txt is larger than 1 MiB (1048576
        // bytes) it is deleted first, so error history spans restarts up to that size.
        if(!printToConsole()) {
            try {
                File logFolder = new File(System.getProperty("user.dir"), "log");
                logFolder.mkdirs();
                System.setOut(new PrintStream(new File(logFolder, "mmout.txt"), StandardCharsets.UTF_8));
                File errFile = new File(logFolder, "mmerr.txt");
                if(errFile.length() > 1024*1024) {
                    errFile.delete();
                }
                // stderr is opened with autoflush so that errors reach the file promptly.
                System.setErr(new PrintStream(new FileOutputStream(errFile, true), true, StandardCharsets.UTF_8));
                System.out.println(System.getProperties());
                System.out.println("Runtime.getRuntime().freeMemory()=" + Runtime.getRuntime().freeMemory());
                System.out.println("Runtime.getRuntime().maxMemory()=" + Runtime.getRuntime().maxMemory());
                System.out.println("Runtime.getRuntime().totalMemory()=" + Runtime.getRuntime().totalMemory());
                System.out.println("Starting " + VERSION + " " + new Date());
                System.err.println(System.lineSeparator());
                System.err.println("Starting " + VERSION + " " + new Date());
                System.out.println("Locale country " + Locale.getDefault().getCountry() + " language " + Locale.getDefault().getLanguage());
                System.out.println("Locales = " + Locale.getAvailableLocales().length);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }


        // The icon is only set on Windows; a missing resource is ignored. It is looked up through
        // this class, because a bare path goes through the class loader, which does not see
        // resources of a package that the module does not open.
        try {
            if(MedicalUtils.isWindows()) {
                stage.getIcons().add(new Image(MedicalApp.class.getResource("icons/app-icon-win-256.png").toExternalForm()));
            }
        } catch(Exception ex) {
        }

        mainPane = new MainPane();
        mainPane.getStyleClass().add("root");

        HelpPane helpPane = new HelpPane();
        helpPane.setVisible(false);
        // The help pane is stacked above the main pane and starts hidden.
        StackPane stackPane = new StackPane(mainPane, helpPane);
        stackPane.getStylesheets().add(MainPane.class.getResource("styles.css").toExternalForm());

        Scene scene = new Scene(stackPane);
        scene.setFill(Color.web("#B1B7BC"));
        // An event filter on the scene sees the keys before focused controls can consume them. F5
        // reloads the selected patient, if there is one; F1 hands the main pane's current help
        // context to the help pane.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, evt -> {
            if(evt.getCode().equals(KeyCode.F5)) {
                if(mainPane.getSelectedPatient() != null) {
                    mainPane.refreshPatient(mainPane.getSelectedPatient());
                }

            }
            if(evt.getCode().equals(KeyCode.F1)) {
                helpPane.setContext(mainPane.getHelpContext());
            }
        });
        if(IS_DIRKS_COMPUTER) {
            CSSFX.start(scene);
        }
        stage.setTitle(i18n.translate("XPS_Health"));
        stage.setScene(scene);

        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        // Example: with 1280×800 visual bounds the window is 1280×800; on a larger screen it is
        // 1330×880.
        final double windowWidth = Math.min(1330, bounds.getWidth());
        final double windowHeight = Math.min(880, bounds.getHeight());
        stage.setWidth(windowWidth);
        stage.setHeight(windowHeight);
        setupStageListener(stage);
        // Outside the browser (JPro web API), the saved size replaces these defaults, still capped
        // by the screen.
        if(!WebAPI.isBrowser()) {
            try {
                restoreStage(stage);
                setupStageListener(stage);
            } catch(SecurityException ex) {
                System.err.println("problem encountered when trying to load window location and size from user preferences");
            }
        }
        // Centred only after the final size is set, so the position matches the restored size.
        stage.centerOnScreen();
        stage.show();
    }

    /**
     * Width and height changes are saved as they happen; window position is not stored.
     */
    private void setupStageListener(Stage stage) {
        InvalidationListener stageListener = it -> {
            try {
                saveStage(stage);
            } catch(SecurityException ex) {
                System.err.println("problem encountered when trying to save window location and size in user preferences");
            }
        };
        stage.widthProperty().addListener(stageListener);
        stage.heightProperty().addListener(stageListener);
    }

    private void saveStage(Stage stage) throws SecurityException {
        Preferences preferences = getPreferences();
        preferences.putDouble("width", stage.getWidth());
        preferences.putDouble("height", stage.getHeight());
    }

    private void restoreStage(Stage stage) throws SecurityException {
        Preferences preferences = getPreferences();
        // Falls back to the current size when nothing is saved. Clamping to the visual bounds
        // keeps a size saved on a larger monitor inside this screen.
        double w = preferences.getDouble("width", stage.getWidth());
        double h = preferences.getDouble("height", stage.getHeight());
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        stage.setWidth(Math.min(w, bounds.getWidth()));
        stage.setHeight(Math.min(h, bounds.getHeight()));
    }

    private Preferences getPreferences() throws SecurityException {
        // Node for the package com.bramelia.apps.mm, so the width and height keys share it with
        // other users of that package node.
        return Preferences.userNodeForPackage(MedicalApp.class);
    }

    @Override
    public void stop() throws Exception {
        // shutdownNow interrupts running tasks. The connection, timer and DataUtils executor are
        // stopped only when a server session exists.
        ImageCache.shutdownNow();
        ServerCall.shutdownNow();
        ServerSession serverSession = mainPane.getServerSession();
        if(serverSession != null) {
            WsConn wsConn = serverSession.getWsConn();
            wsConn.destroy();
            DataUtils.getTimer().shutdownNow();
            DataUtils.getExe().shutdownNow();
        }
        super.stop();
    }

    public static void main(String[] args) {

        if (SystemUtils.IS_OS_WINDOWS) {
            // Turns off LCD sub-pixel text on Windows. It is set before launch so that JavaFX
            // reads it at startup.
            System.setProperty("prism.lcdtext", "false");
        }
        launch(args);
    }
}
