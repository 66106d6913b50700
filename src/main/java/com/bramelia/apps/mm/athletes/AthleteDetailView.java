/*
 * Shows one patient: a header bound to the patient, a row of toggle buttons, and a stack holding
 * an overview and a history view. The view property decides which stacked child is visible and
 * managed, and the buttons set it, starting on OVERVIEW. Patient changes reach both child views
 * through a listener rather than a binding.
 */
package com.bramelia.apps.mm.athletes;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.ToggleButtonBox;
import com.bramelia.comps.data.json.JsonPatient;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class AthleteDetailView extends VBox { // NO_UCD
   /**
    * Grouping the buttons lets only one be selected at a time, matching the single current view.
    */
   private final ToggleGroup toggleGroup = new ToggleGroup();

   // |
   // | Constructors
   // |

   public AthleteDetailView(MainPane mainPane) {
      getStyleClass().addAll("athlete-detail-view");
      setFillWidth(true);

      // Button Box to change the view
      ToggleButtonBox buttonBox = new ToggleButtonBox();
      buttonBox.getStyleClass().add("button-box");

      // Header
      AthleteHeaderView headerView = new AthleteHeaderView(mainPane);
      headerView.patientProperty().bind(patientProperty());

      getChildren().addAll(headerView, buttonBox);

      // Add the buttons
      for (View view : View.values()) {
         // There is one button for each enum value, so adding a View constant adds a button;
         // createButton's switch has to give it its text.
         buttonBox.getChildren().add(createButton(view));
      }

      AthleteOverviewView athleteOverviewView = new AthleteOverviewView(mainPane);
      AthleteHistoryView athleteHistoryView = new AthleteHistoryView(mainPane);
      bindVisibility(athleteOverviewView, View.OVERVIEW);
      bindVisibility(athleteHistoryView, View.HISTORY);

      StackPane pane = new StackPane(athleteOverviewView, athleteHistoryView);

      VBox.setVgrow(pane, Priority.ALWAYS);
      getChildren().add(pane);

      // The patient starts out null and this listener is added in the constructor, so every later
      // setPatient reaches both child views.
      patientProperty().addListener((obs, oldPatient, newPatient) -> {
         athleteOverviewView.setPatient(newPatient);
         athleteHistoryView.setPatient(newPatient);
      });
   }

   // |
   // | Private
   // |

   private ToggleButton createButton(View view) {
      ToggleButton button = new ToggleButton();
      // Only this handler changes the view; selecting a toggle has no other link to the view
      // property.
      button.setOnAction(evt -> setView(view));
      toggleGroup.getToggles().add(button);

      switch (view) {
         case OVERVIEW:
            button.setText(MedicalApp.i18n.translate("OVERVIEW"));
            // Preselecting OVERVIEW matches the property's default, so the highlighted button
            // agrees with the visible child.
            toggleGroup.selectToggle(button);
            break;
         case HISTORY:
            button.setText(MedicalApp.i18n.translate("HISTORY"));
            break;
      }

      return button;
   }

   private void bindVisibility(Node node, View view) {
      // A node is visible and managed only while view equals its constant, so the StackPane lays
      // out one child at a time; a null view shows neither.
      node.visibleProperty().bind(viewProperty().isEqualTo(view));
      node.managedProperty().bind(viewProperty().isEqualTo(view));
   }

   // |
   // | View property
   // |

   public enum View {
      OVERVIEW, HISTORY
   }

   private final ObjectProperty<View> view = new SimpleObjectProperty<>(this, "view", View.OVERVIEW);

   public View getView() {
      return view.get();
   }

   public ObjectProperty<View> viewProperty() {
      return view;
   }

   public void setView(View view) {
      this.view.set(view);
   }

   // |
   // | Patient property
   // |

   private final ObjectProperty<JsonPatient> patient = new SimpleObjectProperty<>(this, "patient");

   public JsonPatient getPatient() {
      return patient.get();
   }

   public ObjectProperty<JsonPatient> patientProperty() {
      return patient;
   }

   public void setPatient(JsonPatient patient) {
      this.patient.set(patient);
   }
}
