/*
 * Base VBox for the app's views. It requires a non-null MainPane, adds the "view" style class and
 * asks a parent VBox to give it spare height.
 */
package com.bramelia.apps.mm;

import java.util.Objects;

import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class ViewBase extends VBox { // NO_UCD

   private final MainPane mainPane;

   // |
   // | Constructors
   // |

   public ViewBase(MainPane mainPane) {
      this.mainPane = Objects.requireNonNull(mainPane);
      getStyleClass().add("view");
      VBox.setVgrow(this, Priority.ALWAYS);
   }

   // |
   // | Public
   // |

   public MainPane getMainPane() {
      return mainPane;
   }
}
