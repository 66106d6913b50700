/*
 * Lays out a row of three titled fields (father, phone number, e-mail) followed by comment and
 * more icon buttons. The value labels are fields, and they start out empty.
 */
package com.bramelia.apps.mm.athletes;

import com.bramelia.apps.mm.MedicalApp;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class AthleteEmergencyContactView extends HBox { // NO_UCD
   private final Label nameLabel = new Label();
   private final Label phoneLabel = new Label();
   private final Label mailLabel = new Label();
   /**
    * Holds the three field columns and grows into the row's spare width, which pushes the two
    * buttons to the right end.
    */
   private final HBox hBox = new HBox();

   public AthleteEmergencyContactView() {
      getStyleClass().addAll("athlete-emergency-contact-view");

      createBox(MedicalApp.i18n.translate("FATHER"), nameLabel);
      createBox(MedicalApp.i18n.translate("PHONE_NUMBER"), phoneLabel);
      createBox(MedicalApp.i18n.translate("E-MAIL"), mailLabel);
      hBox.getStyleClass().add("hbox");
      HBox.setHgrow(hBox, Priority.ALWAYS);
      Button commentButton = new Button();
      commentButton.getStyleClass().addAll("icon-button", "comment-button");
      Button moreButton = new Button();
      moreButton.getStyleClass().addAll("icon-button", "more-button");
      getChildren().setAll(hBox, commentButton, moreButton);
   }

   private void createBox(String title, Label label) {
      Label nameTitleLabel = new Label(title);
      nameTitleLabel.getStyleClass().add("field-name-label");
      label.getStyleClass().add("field-value-label");
      VBox vbox = new VBox(nameTitleLabel, label);
      // A preferred width of zero plus equal Hgrow makes the three columns share hBox's width
      // evenly instead of sizing to their text.
      vbox.setPrefWidth(0);
      vbox.getStyleClass().add("vbox");
      HBox.setHgrow(vbox, Priority.ALWAYS);
      hBox.getChildren().add(vbox);
   }
}
