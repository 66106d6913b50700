/*
 * List cell for Severity values that shows a fixed 25-pixel rounded box as its graphic. It adds
 * the lower-cased severity name as a style class, so stylesheets can colour each severity
 * differently, and shows the translated severity name as text.
 */
package com.bramelia.apps.mm.controls;

import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus.Severity;

import javafx.scene.control.ListCell;
import javafx.scene.shape.Rectangle;

public class SeverityListCell extends ListCell<Severity> {

	private Rectangle rectangle = new Rectangle();

	public SeverityListCell() {
		super();
		rectangle.setArcHeight(6);
		rectangle.setArcWidth(6);

		rectangle.getStyleClass().add("box");
		rectangle.setWidth(25);
		rectangle.setHeight(25);
		setGraphic(rectangle);

		getStyleClass().setAll("severity-list-cell", "severity-box-cell");
	}

	@Override
	protected void updateItem(final Severity severity, final boolean empty) {
		super.updateItem(severity, empty);

		// Cells are reused for different items, so every severity class is cleared first;
		// otherwise classes from earlier items would pile up.
		for (final Severity sev : Severity.values())
			getStyleClass().remove(sev.name().toLowerCase());

		if (severity != null) {
			final String style = severity.name().toLowerCase();
			if (!getStyleClass().contains(style))
				getStyleClass().add(style);

			setText(MedicalApp.i18n.translate(severity.getTranslationKey()));
		} else {
			// An empty row keeps the box graphic but has no severity class and no text.
			setText("");
		}
	}
}
