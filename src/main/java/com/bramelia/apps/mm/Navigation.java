/*
 * Builds the top bar from MainPane state, so MainPane must be constructed first. The group box is
 * two-way bound to the selected group and refilled in the background whenever the server session
 * changes. View buttons switch the main view, follow view changes made elsewhere, and never allow
 * all of them to be off. The account photo shows the user's name and opens a menu with
 * Preferences, shown only to administrators, and Logout.
 */
package com.bramelia.apps.mm;

import com.bramelia.apps.mm.controls.MedicalUIFactory;
import com.bramelia.apps.mm.controls.PatientPhotoView;
import com.bramelia.comps.data.json.JsonGroup;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.geometry.Side;
import javafx.scene.Cursor;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

// Navigation bar with the group selector, the view buttons
// and the user menu.
public class Navigation extends HBox {

	private final MainPane mainPane;
	private final ToggleGroup toggleGroup = new ToggleGroup();
	private final ComboBox<JsonGroup> groupBox;

	public Navigation(MainPane mainPane) {
		this.mainPane = mainPane;

		getStyleClass().add("navigation");

		groupBox = MedicalUIFactory.newComboBox();
		groupBox.setId("group-box");
		// Picking a group updates MainPane's selected group, and setting it there updates the box.
		groupBox.valueProperty().bindBidirectional(mainPane.selectedGroupProperty());
		// The list is still empty here, so this selects nothing; the real first selection happens
		// after groups load.
		groupBox.getSelectionModel().select(0);
		groupBox.setFocusTraversable(false);
		groupBox.setVisibleRowCount(15);
        // Items are cleared at once on the FX thread and the fetch runs on the ServerCall pool.
        // Results go back through Platform.runLater because controls may only be changed on the FX
        // thread. A null or empty result leaves the box empty.
        mainPane.serverSessionProperty().addListener(it -> {
			groupBox.getItems().clear();
			ServerCall.call(()-> {
				try {
					JsonGroup[] groups = mainPane.getServerSession().getGroups();
                    Platform.runLater(()-> {
                        if (groups != null && groups.length > 0) {
                            groupBox.getItems().setAll(groups);
                            groupBox.getSelectionModel().select(0);
                        }
                    });
				} catch (Exception e) {
					mainPane.showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_load_the_available_groups_from_the_server."), e);
					e.printStackTrace();
				}
			});
        });
		Label groupLabel = new Label(MedicalApp.i18n.translate("GROUP"));
		VBox leftBox = new VBox(groupLabel, groupBox);
		leftBox.getStyleClass().add("group-box");
		getChildren().add(leftBox);

		ToggleButtonBox toggleButtonBox = new ToggleButtonBox();
		toggleButtonBox.setId("view-selector");
		// Only DASHBOARD, ATHLETES and LOG get buttons, in enum order; other views get none here.
		for (MainPane.View view : MainPane.View.values()) {
			switch (view) {
				case DASHBOARD:
				case ATHLETES:
				case LOG:
					toggleButtonBox.getChildren().add(createButton(view));
					break;

				default:
					break;
			}
		}
		getChildren().add(toggleButtonBox);
        // A ToggleGroup lets a click on the selected button unselect it; reselecting the old
        // toggle keeps one view button pressed at all times.
        toggleGroup.selectedToggleProperty().addListener((obs, oldToggle, newToggle) -> {
			if (newToggle == null) {
				toggleGroup.selectToggle(oldToggle);
			}
		});

		// Add spacer at the right so we can add user controls
		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		getChildren().add(spacer);

		// Recomputed whenever the user property changes; with no user it shows the translated
		// "(no_user)" key.
		StringBinding usernameBinding = Bindings.createStringBinding(() -> mainPane.getUser() != null ? mainPane.getUser().toString() : MedicalApp.i18n.translate("(no_user)"), mainPane.userProperty());

		ContextMenu contextMenu = new ContextMenu();

		MenuItem preferencesItem = new MenuItem(MedicalApp.i18n.translate("Preferences"));
		// Visibility is recomputed only when the session property changes, not when admin rights
		// change within the same session.
		preferencesItem.visibleProperty().bind(Bindings.createBooleanBinding(() -> mainPane.getServerSession() != null && mainPane.getServerSession().isAdministrator(), mainPane.serverSessionProperty()));
		preferencesItem.setOnAction(evt -> mainPane.showPreferences());
		contextMenu.getItems().add(preferencesItem);
		MenuItem logoutItem = new MenuItem(MedicalApp.i18n.translate("Logout"));
		logoutItem.setOnAction(evt -> mainPane.logout());
		contextMenu.getItems().add(logoutItem);

		PatientPhotoView photoView = new PatientPhotoView();
		photoView.setId("account-button");
		photoView.setCursor(Cursor.HAND);
		photoView.setEditable(false);
		photoView.nameProperty().bind(usernameBinding);
		// Any click or a context-menu request opens the same menu under the photo.
		photoView.setOnMouseClicked(evt -> showMenu(photoView, contextMenu));
		photoView.setOnContextMenuRequested(evt -> showMenu(photoView, contextMenu));
		HBox accountBox = new HBox(photoView);
		accountBox.getStyleClass().add("account-box");
		getChildren().add(accountBox);
	}

	private void showMenu(PatientPhotoView photoView, ContextMenu contextMenu) {
		contextMenu.show(photoView, Side.BOTTOM, 0, 0);
	}

	private ToggleButton createButton( MainPane.View view ) {
        ToggleButton button = new ToggleButton();
        button.setOnAction(evt -> mainPane.setView(view));
        // Sets the initial state from the current view; the listener below keeps it in sync
        // afterwards.
        button.setSelected(view.equals(mainPane.getView()));
        toggleGroup.getToggles().add(button);
		// Each button adds its own listener. Selecting the matching button deselects the others,
		// since they share one toggle group.
		mainPane.viewProperty().addListener(it -> {
			MainPane.View currentView = mainPane.getView();
			if (currentView.equals(view)) {
				toggleGroup.selectToggle(button);
			}
		});

		// Labels are translation keys; for example, LOG shows EVENT_LOG, displayed as "EVENT LOG"
		// when untranslated.
		switch (view) {
			case DASHBOARD:
				button.setText(MedicalApp.i18n.translate("DASHBOARD"));
				break;

			case ATHLETES:
				button.setText(MedicalApp.i18n.translate("ATHLETES"));
				break;

			case LOG:
				button.setText(MedicalApp.i18n.translate("EVENT_LOG"));
				break;

			case CALENDAR:
				button.setText(MedicalApp.i18n.translate("CALENDAR"));
				break;

			case TESTS:
				button.setText(MedicalApp.i18n.translate("TESTS"));
				break;
			default:
				break;
		}

		return button;
	}
}
