/*
 * Draws a circle of radius 6.5 whose style classes follow a bound status. It always keeps
 * "status-dot-view" and adds the lowercased severity name, so the stylesheet can color it by
 * severity.
 */
package com.bramelia.apps.mm;

import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.shape.Circle;

/**
 * A little circle which visually represents the Severity.
 */
public class StatusDotView extends Circle { // NO_UCD

   // |
   // | Constructors
   // |

   public StatusDotView() {
      getStyleClass().add("status-dot-view");

      setRadius(6.5);

      // Listening for changes and then calling updateView once sets the classes right both at the
      // start and after each later change.
      status.addListener(it -> updateView());
      updateView();
   }

   // |
   // | Private
   // |

   private void updateView() {
      if (getStatus() != null) {
         // setAll drops any earlier severity class, so switching severities never leaves two
         // classes on the dot.
         getStyleClass().setAll("status-dot-view");
         if (getStatus().severity != null) {
            getStyleClass().add(getStatus().severity.name().toLowerCase());
         }
      } else {
         getStyleClass().setAll("status-dot-view");
      }
   }

   // |
   // | Status property
   // |

   private final ObjectProperty<JsonTemplateForTrainingStatus> status = new SimpleObjectProperty<>(this, "status");

   public JsonTemplateForTrainingStatus getStatus() {
      return status.get();
   }

   public ObjectProperty<JsonTemplateForTrainingStatus> statusProperty() {
      return status;
   }

   public void setStatus(JsonTemplateForTrainingStatus status) {
      this.status.set(status);
   }
}
