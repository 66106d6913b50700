/**
 * Declares module com.bramelia.medical. It requires JavaFX and several JavaFX UI and icon
 * libraries, HTTP and websocket clients, Gson, preferences, desktop and SQL support, and the JPro
 * web API. It exports the app and shared component packages so other modules can use their public
 * types.
 */
module com.bramelia.medical {
    requires validatorfx;
    requires java.prefs;
    requires okhttp3;
    requires com.sandec.mdfx;
    requires fr.brouillard.oss.cssfx;
    requires javafx.graphics;
    requires javafx.controls;
    requires javafx.swing;
    requires javafx.fxml;
    requires org.kordamp.ikonli.javafx;
    requires org.kordamp.ikonli.material;
    requires org.kordamp.ikonli.materialdesign;
    requires org.kordamp.ikonli.fontawesome;
    requires com.dlsc.gemsfx;
    requires org.apache.commons.lang3;
    requires java.desktop;
    requires java.sql;
    requires org.controlsfx.controls;
    requires com.google.gson;
    requires org.glassfish.tyrus.client;
    requires javax.websocket.api;
    requires jakarta.websocket;
    requires jpro.webapi;
	
    // Packages are exported but none are opened, so other modules cannot reach non-public members
    // through reflection, and resources in these packages are encapsulated.
    exports com.bramelia.apps.mm;
	exports com.bramelia.apps.mm.athletes;
    exports com.bramelia.apps.mm.controls;
    exports com.bramelia.apps.mm.controls.spotlight;
    exports com.bramelia.apps.mm.datasource;
    exports com.bramelia.apps.mm.dashboard;
    exports com.bramelia.apps.mm.dialogs;
    exports com.bramelia.apps.mm.dialogs.report;
    exports com.bramelia.apps.mm.dialogs.view;
	exports com.bramelia.apps.mm.model;
    exports com.bramelia.apps.mm.test;
	exports com.bramelia.comps.data.servermsg;
	exports com.bramelia.comps.data.json;
    exports com.bramelia.comps.util;
    exports com.bramelia.comps.data.wsmsg.toserver;
    exports com.bramelia.comps.data.wsmsg.toclient;
    exports com.bramelia.comps;
    exports com.bramelia.comps.data;
    exports com.bramelia.comps.data.enums;
    exports com.bramelia.comps.util.icd10;
    exports com.bramelia.apps.mm.help;
    exports com.bramelia.apps.mm.log;

}
