/*
 * Read-only dialog that shows one self-reporting record. The left column lists each observation's
 * template name above its value, and the right column holds front and back body views loaded from
 * the record's first body chart. The right column must be built before the chart is loaded,
 * because createRightHandSide creates the two body views. Closing highlights the record and hides
 * only this dialog.
 */
package com.bramelia.apps.mm.dialogs.view;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.controls.BodyView;
import com.bramelia.comps.data.json.JsonSelfReporting;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

public class ViewSelfReportingDialog extends ViewDialogBase<JsonSelfReporting> {
	private final JsonSelfReporting selfReporting;
	private BodyView bodyViewFront;
	private BodyView bodyViewBack;

	public ViewSelfReportingDialog(MainPane mainPane, JsonSelfReporting selfReporting) {
		super(mainPane);
		this.selfReporting = selfReporting;

		setTitle(MedicalApp.i18n.translate("Self_Reporting"));
		getStyleClass().addAll("report-injury-dialog", "view-self-reporting-dialog");

		GridPane grid = getGridPane();
		ColumnConstraints col1 = new ColumnConstraints();
		ColumnConstraints col2 = new ColumnConstraints();
		// The width is split 40/60 between the observations and the body views.
		col1.setPercentWidth(40.0);
		col2.setPercentWidth(60.0);
		col1.setFillWidth(true);
		col2.setFillWidth(true);
		getGridPane().getColumnConstraints().setAll(col1, col2);

		GridPane lhs = createLeftHandSide();
		GridPane rhs = createRightHandSide();
		grid.add(lhs, 0, 0);
		grid.add(rhs, 1, 0);

		// Only the first chart is shown. A null first entry hides the body column and adds
		// no-body-chart for styling, while a null or empty array leaves the body views visible but
		// unloaded.
		if (selfReporting.json.bodyCharts != null && selfReporting.json.bodyCharts.length > 0) {
			JsonSelfReporting.XpsBodyChart bodyChart = selfReporting.json.bodyCharts[0]; // use first body chart created
			if (bodyChart != null) {
				bodyViewFront.load(bodyChart);
				bodyViewBack.load(bodyChart);
			} else {
				getStyleClass().add("no-body-chart");
				rhs.setVisible(false);
				rhs.setManaged(false);
			}
		}
		mainPane.getDialogPane().requestLayout();

		Button closeButton = new Button();
		closeButton.setFocusTraversable(false);
		closeButton.getStyleClass().add("close");

		closeButton.setOnAction(evt -> {
			mainPane.highlight(selfReporting);
			mainPane.getDialogPane().hideDialog();
		});

		getButtonPaneChildren().add(closeButton);
	}

	@SuppressWarnings("ConstantConditions")
	private GridPane createLeftHandSide() {
		GridPane grid = new GridPane();
		grid.getStyleClass().add("lhs-grid-pane");
		for (int i = 0; i < 1; i++) {
			ColumnConstraints col = new ColumnConstraints();
			col.setPercentWidth(12.5);
			grid.getColumnConstraints().add(col);
		}

		// The info array is read without a null check, so every record must carry one.
		JsonSelfReporting.XpsObservation[] info = selfReporting.json.info;
		for (int i = 0; i < info.length; i++) {
			JsonSelfReporting.XpsObservation observation = info[i];
			String xpsTemplateName = observation.xpsTemplateName;
			String xpsValue = observation.xpsValue;

			RowConstraints rowConstraints = new RowConstraints();
			rowConstraints.setFillHeight(true);
			grid.getRowConstraints().add(rowConstraints);

			Label fieldNameLabel = createFieldNameLabel(xpsTemplateName);
			Label fieldValueLabel = createFieldValueLabel(xpsValue);

			GridPane.setColumnSpan(fieldNameLabel, 8);
			GridPane.setColumnSpan(fieldValueLabel, 8);

			// Each observation takes two rows, name then value: observation 0 fills rows 0 and 1,
			// and observation 2 fills rows 4 and 5.
			int row = i * 2;
			grid.add(fieldNameLabel, 0, row);
			grid.add(fieldValueLabel, 0, row + 1);
		}

		return grid;
	}

	private GridPane createRightHandSide() {
		GridPane grid = new GridPane();
		grid.getStyleClass().add("rhs-grid-pane");
		for (int i = 0; i < 1; i++) {
			ColumnConstraints col = new ColumnConstraints();
			col.setFillWidth(true);
			col.setHgrow(Priority.ALWAYS);
			grid.getColumnConstraints().add(col);
		}

		// Both views are display-only. The second view switches to the back side, while the first
		// keeps its default mode.
		bodyViewFront = new BodyView();
		bodyViewFront.setEditable(false);
		bodyViewBack = new BodyView();
		bodyViewBack.setEditable(false);
		bodyViewBack.setMode(BodyView.Mode.BACK);

		// Each Group keeps its body view at its preferred size instead of letting the HBox stretch
		// it. The views sit side by side, centred at the top, with a 30-pixel margin below.
		Group group1 = new Group();
		Group group2 = new Group();
		group1.getChildren().add(bodyViewFront);
		group2.getChildren().add(bodyViewBack);
		HBox bodyBox = new HBox(group1, group2);
		bodyBox.setAlignment(Pos.TOP_CENTER);
		bodyBox.getStyleClass().add("body-box");
		GridPane.setMargin(bodyBox, new Insets(0, 0, 30, 0));

		grid.add(bodyBox, 0, 0);

		return grid;
	}
}
