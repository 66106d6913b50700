/*
 * An HBox that only adds the "toggle-button-box" style class.
 */
package com.bramelia.apps.mm;

import javafx.scene.layout.HBox;

public class ToggleButtonBox extends HBox { // NO_UCD

   public ToggleButtonBox() {
      getStyleClass().add("toggle-button-box");
   }
}
