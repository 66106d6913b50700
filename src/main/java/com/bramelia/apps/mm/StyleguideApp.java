/*
 * Opens a standalone JavaFX window that lays out sample buttons, a checkbox, a pain slider and a
 * date picker in the app's styles so their look can be checked. start builds two identical
 * columns, the second with every control disabled, and places them side by side. It loads
 * styles.css from beside MainPane and hands the scene to CSSFX.
 */
package com.bramelia.apps.mm;

import com.bramelia.apps.mm.controls.MedicalDatePicker;
import com.bramelia.apps.mm.controls.MedicalDatePickerContent;

import fr.brouillard.oss.cssfx.CSSFX;

import javafx.application.Application;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class StyleguideApp extends Application {
   public static I18N i18n = new I18N();

   @Override
   public void start(Stage stage) throws Exception {
      VBox col1 = createColumn(false);
      VBox col2 = createColumn(true);

      HBox root = new HBox(50, col1, col2);
      root.getStyleClass().add("dialog-base");
      root.setStyle("-fx-padding: 50px; -fx-background-color: white;");

      Scene scene = new Scene(root);
      // The stylesheet is resolved relative to MainPane's package, so styles.css must sit beside
      // that class on the classpath.
      scene.getStylesheets().add(MainPane.class.getResource("styles.css").toExternalForm());
      // CSSFX.start watches the scene's stylesheets and reapplies edits while the window stays
      // open.
      CSSFX.start(scene);

      stage.setTitle("Styleguide");
      stage.setScene(scene);
      // sizeToScene fits the window to the preferred size of both columns and the padding.
      stage.sizeToScene();
      stage.show();
   }

   private VBox createColumn(boolean disable) {
      // add buttons
      Button buttonClearFilters = createButton("CLEAR FILTERS", "light");
      Button buttonCancel = createButton("CANCEL", "gray");
      Button buttonDone = createButton("DONE", "green");
      Button buttonSend = createButton("SEND", "blue");
      Button buttonAddOnWhite = createButton("ADD", "add");
      // The dark variant goes inside the gray-backed hbox below rather than directly into the
      // column, so it can be seen on a dark field.
      Button buttonAddOnDark = createButton("ADD", "add", "dark");
      Button buttonMore = createButton("", "more");
      Button buttonComment = createButton("", "comment");
      Button buttonClose = createButton("", "close");
      Button buttonDownload = createButton("Download.pdf", "download");

      CheckBox checkbox = new CheckBox("Checkbox");

      HBox hbox = new HBox(buttonAddOnDark);
      hbox.setStyle("-fx-background-color: -field-gray; -fx-padding: 20px 0px;");
      hbox.setAlignment(Pos.CENTER);

      Slider painLevel = new Slider();
      painLevel.setPrefWidth(300);
      painLevel.getStyleClass().add("pain-slider");

      MedicalDatePicker picker = new MedicalDatePicker();
      picker.getStyleClass().addAll("value-field", "field-date-picker");
      MedicalDatePickerContent content = new MedicalDatePickerContent(picker);
      picker.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);

      VBox col1 = new VBox(20, buttonClearFilters, buttonCancel, buttonDone, buttonSend, buttonAddOnWhite, hbox, buttonDownload, checkbox, buttonMore, buttonComment,
            buttonClose, painLevel, picker, content);
      // Each direct child is disabled, so the second column shows every control in its disabled
      // style; the button nested in hbox inherits that state from its parent.
      col1.getChildren().forEach(it -> it.setDisable(disable));
      col1.setStyle("-fx-background-color: white;");
      col1.setAlignment(Pos.CENTER);

      return col1;
   }

   private Button createButton(String text, String... styleClasses) {
      Button button = new Button(text);
      button.getStyleClass().addAll(styleClasses);
      return button;
   }

   public static void main(String[] args) {
      launch(args);
   }
}
