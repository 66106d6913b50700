/*
 * Renders a player's training status in a table cell as an uppercase, severity-styled label,
 * optionally followed by a "+N" counter badge. The badge and its two spacers are shown only while
 * showBadges is true and the badge has text, and the cell carries the "badge-showing" style class
 * whenever showBadges is true.
 */
package com.bramelia.apps.mm.dashboard;

import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.controls.CustomTableViewSkin;
import com.bramelia.apps.mm.model.PlayerSummary;
import com.bramelia.apps.mm.model.SimpleTrainingStatus;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class SeverityTableCell extends CustomTableViewSkin.CustomTableCell<PlayerSummary, SimpleTrainingStatus> {
	private Label severityLabel = new Label();
	private Label counterBadgeLabel = new Label();

	public SeverityTableCell() {
		getStyleClass().add("severity-cell");
		showBadgesProperty().addListener(it -> updateStyleClass());
		// The badge and both spacers use this combined condition, so an empty counter hides them
		// even when badges are enabled.
		BooleanBinding showBadge = showBadges.and(counterBadgeLabel.textProperty().isNotEmpty());
		counterBadgeLabel.getStyleClass().add("counter-badge");
		// A USE_PREF_SIZE minimum means the badge never shrinks below its text.
		counterBadgeLabel.setMinWidth(Region.USE_PREF_SIZE);
		counterBadgeLabel.visibleProperty().bind(showBadge);
		counterBadgeLabel.managedProperty().bind(showBadge);
		// The left spacer keeps a fixed CSS gap before the badge, while the right spacer shares
		// the extra width with the severity label.
		Region spacerLeft = new Region();
		HBox.setHgrow(spacerLeft, Priority.NEVER);
		spacerLeft.visibleProperty().bind(showBadge);
		spacerLeft.managedProperty().bind(showBadge);
		spacerLeft.getStyleClass().add("spacer");
		spacerLeft.getStyleClass().add("spacer");
		Region spacerRight = new Region();
		HBox.setHgrow(spacerRight, Priority.ALWAYS);
		spacerRight.visibleProperty().bind(showBadge);
		spacerRight.managedProperty().bind(showBadge);
		spacerRight.getStyleClass().add("spacer");
		HBox hBox = new HBox(severityLabel, spacerLeft, counterBadgeLabel, spacerRight);
		hBox.setFillHeight(true);
		hBox.setAlignment(Pos.CENTER_LEFT);
		hBox.getStyleClass().add("box");
		HBox.setHgrow(severityLabel, Priority.ALWAYS);
		HBox.setHgrow(counterBadgeLabel, Priority.NEVER);
		setGraphic(hBox);
		setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		// The listener only fires on changes, so this call applies the class for the default true
		// value.
		updateStyleClass();
	}
	
	private void updateStyleClass() {
		if (isShowBadges())
			getStyleClass().add("badge-showing");
		else
			getStyleClass().remove("badge-showing");
	}
	
	private final BooleanProperty showBadges = new SimpleBooleanProperty(this, "showBadges", true);

	public boolean isShowBadges() {
		return showBadges.get();
	}

	public BooleanProperty showBadgesProperty() {
		return showBadges;
	}

	public void setShowBadges(boolean showBadges) {
		this.showBadges.set(showBadges);
	}
	
	@Override
	public void update(PlayerSummary summary, SimpleTrainingStatus s) {
		// The style classes are reset on each update, so a severity class from an item the cell
		// showed earlier does not linger when the cell is reused.
		severityLabel.getStyleClass().setAll("severity-label", "label");
		if(s != null) {
			// The severity constant's name in lower case becomes a style class, which selects its
			// colouring.
			severityLabel.getStyleClass().add(s.severity.name().toLowerCase());
			// A null status falls back to the translated "Available" text.
			severityLabel.setText(s.status == null ? MedicalApp.i18n.translate("Available").toUpperCase() : s.status.toUpperCase());
			Integer counter = summary.getCounter();
			// For example, a counter of 3 shows "+3", while null sets empty text and the binding
			// hides the badge.
			if (counter != null)
				counterBadgeLabel.setText("+"+counter);
			else
				counterBadgeLabel.setText("");
		}
	}
}
