/*
 * Shows a preferences dialog for viewing, adding and removing the app's template lists:
 * activities, training states, treatment types, injury types, mechanisms and classifications,
 * illness classifications, injuries and illnesses. The constructor builds a column of toggle
 * buttons beside a stacked content area that shows only the selected section. It then loads all
 * nine lists through the server session and applies them on the JavaFX thread. Any change to any
 * list rebuilds allTemplates. Removals call the server at once, while additions stay local until
 * done() saves each aggregated template whose id is null. Both table builders share one layout: a
 * sorted view, a name column, an action column with a remove menu, and an add button.
 */
package com.bramelia.apps.mm.dialogs;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.ServerCall;
import com.bramelia.apps.mm.controls.ActionsTableColumn;
import com.bramelia.apps.mm.controls.CustomTableColumn;
import com.bramelia.apps.mm.controls.CustomTableView;
import com.bramelia.apps.mm.controls.CustomTableViewSkin;
import com.bramelia.apps.mm.controls.RoundedStackPane;
import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.apps.mm.model.TableAction;
import com.bramelia.comps.data.json.JsonGenericTemplate;
import com.bramelia.comps.data.json.JsonTemplateForActivity;
import com.bramelia.comps.data.json.JsonTemplateForIllness;
import com.bramelia.comps.data.json.JsonTemplateForIllnessClassification;
import com.bramelia.comps.data.json.JsonTemplateForInjury;
import com.bramelia.comps.data.json.JsonTemplateForInjuryClassification;
import com.bramelia.comps.data.json.JsonTemplateForInjuryMechanism;
import com.bramelia.comps.data.json.JsonTemplateForInjuryType;
import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus;
import com.bramelia.comps.data.json.JsonTemplateForTreatmentType;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Insets;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

import org.apache.commons.lang3.StringUtils;

public class SettingsDialog extends DialogBase {
	/**
	 * Holds one toggle button per section, in the order addSection was called.
	 */
	private final VBox selectorBox;
	/**
	 * Holds every section's content, stacked, so that only the visible one is laid out.
	 */
	private final StackPane stackPane;
	private final ToggleGroup toggleGroup;
	private final ServerSession serverSession;
	
	public SettingsDialog(MainPane mainPane, ServerSession serverSession) {
		super(mainPane, false);
		
		this.serverSession = serverSession;
		
		getStyleClass().add("settings-dialog");
		setTitle(MedicalApp.i18n.translate("Preferences"));
		
		toggleGroup = new ToggleGroup();
		
		// Clicking the already selected toggle button would clear the selection and hide every
		// section, so the old toggle is put back and one section stays selected.
		toggleGroup.selectedToggleProperty().addListener((x, o, n)->{
			if (n == null) {
				toggleGroup.selectToggle(o);
			}
		});
		
		selectorBox = new VBox();
		// Caps the selector column at its preferred height so the buttons keep their size instead
		// of stretching to the dialog's height.
		selectorBox.setMaxHeight(Region.USE_PREF_SIZE);
		selectorBox.getStyleClass().add("selector-box");
		
		stackPane = new StackPane();
		stackPane.getStyleClass().add("content-area");
		
		ScrollPane scrollPane = new ScrollPane(stackPane);
		// With both fit flags set, the stack fills the viewport when it is smaller and scrolls
		// only when its content is larger.
		scrollPane.setFitToWidth(true);
		scrollPane.setFitToHeight(true);
		
		HBox.setHgrow(selectorBox, Priority.NEVER);
		HBox.setHgrow(scrollPane, Priority.ALWAYS);
		
		HBox hBox = new HBox(selectorBox, scrollPane);
		hBox.getStyleClass().add("hbox");
		
		GridPane.setHgrow(hBox, Priority.ALWAYS);
		GridPane.setVgrow(hBox, Priority.ALWAYS);
		GridPane.setFillWidth(hBox, true);
		GridPane.setFillHeight(hBox, true);
		
		getGridPane().add(hBox, 0, 0);
		
		// The grid has a single row, and this constraint makes it take all vertical space so the
		// hbox can grow to the dialog's height; setting the values after adding still applies
		// because they are properties.
		RowConstraints rowConstraints = new RowConstraints();
		getGridPane().getRowConstraints().add(rowConstraints);
		rowConstraints.setVgrow(Priority.ALWAYS);
		rowConstraints.setFillHeight(true);
		
		// The order of these calls fixes the order of the buttons, so index 0 in the next
		// selection below is the Activity section.
		addSection(MedicalApp.i18n.translate("Activity"), createActivitySection());
		addSection(MedicalApp.i18n.translate("Illness"), createIllnessSection());
		addSection(MedicalApp.i18n.translate("Injury"), createInjurySection());
		addSection(MedicalApp.i18n.translate("Training_Status"), createTrainingStatusSection());
		addSection(MedicalApp.i18n.translate("Treatment_Type"), createTreatmentTypeSection());
		
		// Needs at least one section added before this point, since get(0) on an empty toggle list
		// throws.
		toggleGroup.selectToggle(toggleGroup.getToggles().get(0));
		
		Button closeButton = new Button();
		closeButton.getStyleClass().addAll("close");
		// The button stays disabled until an onDone callback exists and the dialog is valid;
		// setValid(true) below and setOnDone at the end of the constructor enable it.
		closeButton.disableProperty().bind(onDoneProperty().isNull().or(validProperty().not()));
		closeButton.setOnAction(e->getOnDone().run());
		closeButton.setFocusTraversable(false);
		getButtonPaneChildren().setAll(closeButton);
		
		setValid(true);
		
		// All nine lists are fetched before any is touched. If one fetch throws, none is applied,
		// the tables stay empty and an error is shown.
		ServerCall.call(() -> {
			try {
				JsonTemplateForActivity[] activities = serverSession.getActivityTemplates(false);
				JsonTemplateForInjuryClassification[] injuryClassifications = serverSession.getInjuryClassifications(false);
				JsonTemplateForInjuryMechanism[] injuryMechanisms = serverSession.getInjuryMechanisms(false);
				JsonTemplateForInjuryType[] injuryTypes = serverSession.getInjuryTypes(false);
				JsonTemplateForIllnessClassification[] illnessClassifications = serverSession.getIllnessClassifications(false);
				JsonTemplateForTreatmentType[] treatmentTypes = serverSession.getTreatmentTypes(false);
				JsonTemplateForTrainingStatus[] trainingStates = serverSession.getTrainingStatusTemplates(false);
				JsonTemplateForInjury[] injuries = serverSession.getInjuryTemplates(false);
				JsonTemplateForIllness[] illnesses = serverSession.getIllnessTemplates(false);
				
				// The lists back the table views, so they are replaced on the JavaFX application
				// thread; each setAll fires the shared listener, so allTemplates is rebuilt nine
				// times and the last rebuild sees every list.
				Platform.runLater(() -> {
					this.activities.setAll(activities);
					this.injuryClassifications.setAll(injuryClassifications);
					this.injuryMechanisms.setAll(injuryMechanisms);
					this.injuryTypes.setAll(injuryTypes);
					this.illnessClassifications.setAll(illnessClassifications);
					this.trainingStates.setAll(trainingStates);
					this.treatmentTypes.setAll(treatmentTypes);
					this.injuries.setAll(injuries);
					this.illnesses.setAll(illnesses);
				});
			} catch (Exception e) {
				getMainPane().showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_retrieve_data_from_the_server."), e);
				e.printStackTrace();
			}
		});
		
		// A single listener is shared by all nine lists, so any add, remove or setAll anywhere
		// rebuilds allTemplates from scratch, which keeps it in step with the lists.
		ListChangeListener<? super JsonGenericTemplate> listChangeListener = it -> {
			updateAllTemplates();
		};
		
		activities.addListener(listChangeListener);
		trainingStates.addListener(listChangeListener);
		treatmentTypes.addListener(listChangeListener);
		injuryTypes.addListener(listChangeListener);
		injuryMechanisms.addListener(listChangeListener);
		injuryClassifications.addListener(listChangeListener);
		illnessClassifications.addListener(listChangeListener);
		injuries.addListener(listChangeListener);
		illnesses.addListener(listChangeListener);
		
		// Installing done() here also satisfies the onDone part of the close button's disable
		// binding.
		setOnDone(()->done());
	}
	
	/**
	 * Each call adds one toggle and one content node; binding managed as well as visible means
	 * hidden sections take no layout space in the stack.
	 */
	private void addSection(String title, Node content) {
		ToggleButton toggleButton = new ToggleButton(title);
		toggleButton.setMaxWidth(Double.MAX_VALUE);
		toggleGroup.getToggles().add(toggleButton);
		selectorBox.getChildren().add(toggleButton);
		stackPane.getChildren().add(content);
		content.visibleProperty().bind(toggleButton.selectedProperty());
		content.managedProperty().bind(toggleButton.selectedProperty());
	}
	
	private Node createActivitySection() {
		Node tableView = createTableView(MedicalApp.i18n.translate("Add_Activity").toUpperCase(),
		                                 MedicalApp.i18n.translate("ACTIVITIES"),
		                                 activities,
		                                 ()->onAddActivity());
		return wrap(tableView);
	}
	
	private Node createTreatmentTypeSection() {
		Node tableView = createTableView(MedicalApp.i18n.translate("Add_Treatment_Type").toUpperCase(),
		                                 MedicalApp.i18n.translate("TREATMENT_TYPES"),
		                                 treatmentTypes,
		                                 ()->onAddTreatmentType());
		return wrap(tableView);
	}
	
	private Node createTrainingStatusSection() {
		Node tableView = createTableViewForTrainingStates(MedicalApp.i18n.translate("Add_Training_Status").toUpperCase(),
		                                                  MedicalApp.i18n.translate("TRAINING_STATES"),
		                                                  trainingStates,
		                                                  ()->onAddTrainingStatus());
		return wrap(tableView);
	}
	
	private Node createInjurySection() {
		Node injuryTypesTableView = createTableView(MedicalApp.i18n.translate("Add_Injury_Type").toUpperCase(),
		                                            MedicalApp.i18n.translate("INJURY_TYPES"),
		                                            injuryTypes,
		                                            ()->onAddInjuryType());
		
		Node injuryClassificationsTableView = createTableView(
				MedicalApp.i18n.translate("Add_Injury_Classification").toUpperCase(),
				MedicalApp.i18n.translate("INJURY_CLASSIFICATIONS"),
				injuryClassifications,
				()->onAddInjuryClassification());
		
		Node injuryMechanismsTableView = createTableView(MedicalApp.i18n.translate("Add_Injury_Mechanism").toUpperCase(),
		                                                 MedicalApp.i18n.translate("INJURY_MECHANISMS"),
		                                                 injuryMechanisms,
		                                                 ()->onAddInjuryMechanism());
		
		// The table shows only injuries whose external flag is false, while external ones stay in
		// injuries and therefore in allTemplates; a FilteredList cannot be modified directly,
		// which is why the remove action in createTableView writes to its source.
		Node injuriesTableView = createTableView(MedicalApp.i18n.translate("Add_Injury").toUpperCase(),
		                                         MedicalApp.i18n.translate("INJURIES"),
		                                         new FilteredList<>(injuries, i->!i.external),
		                                         ()->onAddInjury());
		
		return wrap(injuryTypesTableView,
		            injuryClassificationsTableView,
		            injuryMechanismsTableView,
		            injuriesTableView);
	}
	
	private Node createIllnessSection() {
		Node illnessClassificationsTableView = createTableView(
				MedicalApp.i18n.translate("Add_Illness_Classification").toUpperCase(),
				MedicalApp.i18n.translate("ILLNESS_CLASSIFICATIONS"),
				illnessClassifications,
				()->onAddIllnessClassification());
		
		// Same filtering as for injuries: external illnesses are kept in the list but not shown.
		Node illnessesTableView = createTableView(MedicalApp.i18n.translate("Add_Illness").toUpperCase(),
		                                          MedicalApp.i18n.translate("ILLNESSES"),
		                                          new FilteredList<>(illnesses, i->!i.external),
		                                          ()->onAddIllness());
		
		return wrap(illnessClassificationsTableView, illnessesTableView);
	}
	
	/**
	 * Builds one titled table over list and returns a box holding the table and an add button that
	 * runs onAdd; list may be a plain list or a FilteredList view.
	 */
	private <T extends JsonGenericTemplate> Node createTableView(String addButtonText, String title,
	                                                             ObservableList<T> list,
	                                                             Runnable onAdd) {
		// The table key comes from the already translated title with whitespace removed and
		// lower-cased, so a title shown as "Injury Types" gives "settings.table.injurytypes", and
		// the key changes with the language.
		CustomTableView<T> tableView = new CustomTableView<>("settings.table." + StringUtils.deleteWhitespace(title).toLowerCase());
		
		// The SortedList follows the table's comparator, so header clicks reorder only this view
		// and never the backing list; added items appear at their sorted position.
		SortedList<T> sortedList = new SortedList<>(list);
		sortedList.comparatorProperty().bind(tableView.comparatorProperty());
		tableView.setItems(sortedList);
		
		CustomTableColumn<T, String> nameColumn = new CustomTableColumn<>(MedicalApp.i18n.translate(title));
		nameColumn.setSortable(true);
		// PropertyValueFactory looks up a name property or getter on each template by reflection.
		nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
		nameColumn.setSortType(TableColumn.SortType.ASCENDING);
		nameColumn.setId("name");
		
		ActionsTableColumn<T> actionColumn = new ActionsTableColumn<>();
		actionColumn.setId("action");
		actionColumn.setCellValueFactory(new PropertyValueFactory<>("actions"));
		
		// The MORE action opens a menu with one remove entry to the left of the clicked node.
		actionColumn.getActions().addAll(new TableAction<T>(TableAction.Type.MORE) {
			@Override
			public void accept(T template, Node node) {
				ContextMenu contextMenu = new ContextMenu();
				MenuItem menuItem = new MenuItem(MedicalApp.i18n.translate("Remove_item"));
				menuItem.setOnAction(e->{
					try {
						// The server delete runs first, so if it throws, the catch is reached
						// before the local removal and the row stays in the table.
						serverSession.deleteTemplate(template);
						// A FilteredList rejects structural changes, so the template is removed
						// from its source list; the filter and sort views then update through
						// their listeners.
						if (list instanceof FilteredList) {
							((FilteredList<T>)list).getSource().remove(template);
						} else {
							list.remove(template);
						}
					} catch (Exception e2) {
						e2.printStackTrace();
						// Shows only the exception's toString text, without the translated message
						// used for load errors.
						getMainPane().showError(String.valueOf(e2));
					}
				});
				contextMenu.getItems().add(menuItem);
				contextMenu.show(node, Side.LEFT, 0, 0);
			}
		});
		
		tableView.getColumns().setAll(nameColumn, actionColumn);
		
		// The name column takes all spare width, and the action column is fixed at 50.
		ColumnConstraints nameColumnConstraints = new ColumnConstraints();
		nameColumnConstraints.setHgrow(Priority.ALWAYS);
		
		ColumnConstraints actionColumnConstraints = new ColumnConstraints();
		actionColumnConstraints.setMinWidth(50);
		actionColumnConstraints.setPrefWidth(50);
		actionColumnConstraints.setMaxWidth(50);
		actionColumnConstraints.setHgrow(Priority.NEVER);
		
		tableView.getColumnConstraints().setAll(nameColumnConstraints, actionColumnConstraints);
		
		RoundedStackPane roundedStackPane = new RoundedStackPane(tableView);
		// When the view has no items, the table is hidden and unmanaged, leaving only the add
		// button. For filtered lists this also happens when every item is external.
		roundedStackPane.visibleProperty().bind(Bindings.isNotEmpty(tableView.getItems()));
		roundedStackPane.managedProperty().bind(Bindings.isNotEmpty(tableView.getItems()));
		
		Button addButton = new Button(addButtonText);
		// Once the list holds any item, the long "Add ..." label becomes the short ADD text;
		// emptying the list later keeps ADD because nothing sets the long label again.
		list.addListener(new ListChangeListener<T>() {
			@Override
			public void onChanged(Change<? extends T> c) {
				if (!list.isEmpty()) {
					addButton.setText(MedicalApp.i18n.translate("ADD"));
				}
			}
		});
		
		addButton.getStyleClass().add("add");
		addButton.setOnAction(e->onAdd.run());
		
		VBox.setMargin(addButton, new Insets(0, 0, 20, 0));
		
		VBox tableViewBox = new VBox(roundedStackPane, addButton);
		tableViewBox.getStyleClass().add("table-view-box");
		
		// Called last, after the columns with their ids and the constraints are attached to the
		// table.
		tableView.loadState();
		
		return tableViewBox;
	}
	
	/**
	 * Variant of createTableView for training states: it adds a fixed-width severity column
	 * between name and actions, uses a fixed table key, and starts sorted by name. The list here
	 * is always the plain trainingStates, so removal needs no FilteredList branch.
	 */
	private Node createTableViewForTrainingStates(String addButtonText, String title,
	                                              ObservableList<JsonTemplateForTrainingStatus> list,
	                                              Runnable onAdd) {
		CustomTableView<JsonTemplateForTrainingStatus> tableView = new CustomTableView<>("settings.table.training.status");
		
		SortedList<JsonTemplateForTrainingStatus> sortedList = new SortedList<>(list);
		sortedList.comparatorProperty().bind(tableView.comparatorProperty());
		tableView.setItems(sortedList);
		
		CustomTableColumn<JsonTemplateForTrainingStatus, String> nameColumn = new CustomTableColumn<>(MedicalApp.i18n.translate(
				title));
		nameColumn.setSortable(true);
		nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
		nameColumn.setSortType(TableColumn.SortType.ASCENDING);
		nameColumn.setId("name");
		
		CustomTableColumn<JsonTemplateForTrainingStatus, JsonTemplateForTrainingStatus.Severity> severityColumn = new CustomTableColumn<>(MedicalApp.i18n.translate(
				"SEVERITY"));
		severityColumn.setCellValueFactory(new PropertyValueFactory<>("severity"));
		// Severity is drawn as a coloured box by SeverityTableCell instead of text, and the column
		// is not sortable.
		severityColumn.setCustomCellFactory(column->new SeverityTableCell());
		severityColumn.setSortable(false);
		severityColumn.setId("severity");
		
		ActionsTableColumn<JsonTemplateForTrainingStatus> actionColumn = new ActionsTableColumn<>();
		actionColumn.setId("action");
		actionColumn.setCellValueFactory(new PropertyValueFactory<>("actions"));
		
		actionColumn.getActions().addAll(new TableAction<JsonTemplateForTrainingStatus>(TableAction.Type.MORE) {
			@Override
			public void accept(JsonTemplateForTrainingStatus template, Node node) {
				ContextMenu contextMenu = new ContextMenu();
				MenuItem menuItem = new MenuItem(MedicalApp.i18n.translate("Remove_item"));
				menuItem.setOnAction(e->{
					try {
						serverSession.deleteTemplate(template);
						list.remove(template);
					} catch (Exception e2) {
						e2.printStackTrace();
						getMainPane().showError(String.valueOf(e2));
					}
				});
				contextMenu.getItems().add(menuItem);
				contextMenu.show(node, Side.LEFT, 0, 0);
			}
		});
		
		ColumnConstraints nameColumnConstraints = new ColumnConstraints();
		nameColumnConstraints.setHgrow(Priority.ALWAYS);
		
		ColumnConstraints actionColumnConstraints = new ColumnConstraints();
		actionColumnConstraints.setMinWidth(50);
		actionColumnConstraints.setPrefWidth(50);
		actionColumnConstraints.setMaxWidth(50);
		actionColumnConstraints.setHgrow(Priority.NEVER);
		
		// The severity column is fixed at 150 while the name column takes the rest of the width.
		ColumnConstraints severityColumnConstraints = new ColumnConstraints();
		severityColumnConstraints.setMinWidth(150);
		severityColumnConstraints.setPrefWidth(150);
		severityColumnConstraints.setMaxWidth(150);
		severityColumnConstraints.setHgrow(Priority.NEVER);
		
		// The constraints follow the column order set below: name, severity, action.
		tableView.getColumnConstraints().setAll(nameColumnConstraints,
		                                        severityColumnConstraints,
		                                        actionColumnConstraints);
		
		tableView.getColumns().setAll(nameColumn, severityColumn, actionColumn);
		// Putting the name column in the sort order, with its ascending sort type, makes this
		// table open sorted A to Z by name. createTableView never does this, so its tables start
		// in list order.
		tableView.getSortOrder().add(nameColumn);
		
		RoundedStackPane roundedStackPane = new RoundedStackPane(tableView);
		roundedStackPane.visibleProperty().bind(Bindings.isNotEmpty(tableView.getItems()));
		roundedStackPane.managedProperty().bind(Bindings.isNotEmpty(tableView.getItems()));
		
		Button addButton = new Button(addButtonText);
		list.addListener(new ListChangeListener<JsonTemplateForTrainingStatus>() {
			@Override
			public void onChanged(Change<? extends JsonTemplateForTrainingStatus> c) {
				if (!list.isEmpty()) {
					addButton.setText(MedicalApp.i18n.translate("ADD"));
				}
			}
		});
		
		addButton.getStyleClass().add("add");
		addButton.setOnAction(e->onAdd.run());
		
		VBox.setMargin(addButton, new Insets(0, 0, 20, 0));
		
		VBox tableViewBox = new VBox(roundedStackPane, addButton);
		tableViewBox.getStyleClass().add("table-view-box");
		
		tableView.loadState();
		
		return tableViewBox;
	}
	
	/**
	 * Stacks one or more table boxes vertically under the "vbox" style class.
	 */
	private VBox wrap(Node... nodes) {
		VBox vbox = new VBox(nodes);
		vbox.getStyleClass().add("vbox");
		return vbox;
	}
	
	/**
	 * Shows a text dialog and, once it completes, adds a new activity built from the entered text
	 * to the local list only; the server save happens later in done(). If building it throws, the
	 * trace is printed and the input dialog stays open, because hideDialog is never reached.
	 */
	private void onAddActivity() {
		TextInputDialog textInputDialog = new TextInputDialog(MedicalApp.i18n.translate("Add_Activity"), getMainPane());
		getMainPane().showDialog(textInputDialog);
		textInputDialog.setOnDone(()->{
			try {
				activities.add(new JsonTemplateForActivity(textInputDialog.getText()));
				getMainPane().getDialogPane().hideDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Same flow as onAddActivity, for treatment types.
	 */
	private void onAddTreatmentType() {
		TextInputDialog textInputDialog = new TextInputDialog(MedicalApp.i18n.translate("Add_Treatment_Type"),
		                                                      getMainPane());
		getMainPane().showDialog(textInputDialog);
		textInputDialog.setOnDone(()->{
			try {
				treatmentTypes.add(new JsonTemplateForTreatmentType(textInputDialog.getText()));
				getMainPane().getDialogPane().hideDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Like onAddActivity, but the dialog also asks for a severity, which is passed to the new
	 * training status together with the text.
	 */
	private void onAddTrainingStatus() {
		TextAndSeverityInputDialog textInputDialog = new TextAndSeverityInputDialog(MedicalApp.i18n.translate(
				"Add_Training_Status"), getMainPane());
		getMainPane().showDialog(textInputDialog);
		textInputDialog.setOnDone(()->{
			try {
				trainingStates.add(new JsonTemplateForTrainingStatus(textInputDialog.getText(),
				                                                     textInputDialog.getSeverity()));
				getMainPane().getDialogPane().hideDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Same flow as onAddActivity, for injury mechanisms.
	 */
	private void onAddInjuryMechanism() {
		TextInputDialog textInputDialog = new TextInputDialog(MedicalApp.i18n.translate("Add_Injury_Mechanism"),
		                                                      getMainPane());
		getMainPane().showDialog(textInputDialog);
		textInputDialog.setOnDone(()->{
			try {
				injuryMechanisms.add(new JsonTemplateForInjuryMechanism(textInputDialog.getText()));
				getMainPane().getDialogPane().hideDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Same flow as onAddActivity, for injury classifications.
	 */
	private void onAddInjuryClassification() {
		TextInputDialog textInputDialog = new TextInputDialog(MedicalApp.i18n.translate(
				"Add_Injury_Classification"),
		                                                      getMainPane());
		getMainPane().showDialog(textInputDialog);
		textInputDialog.setOnDone(()->{
			try {
				injuryClassifications.add(new JsonTemplateForInjuryClassification(textInputDialog.getText()));
				getMainPane().getDialogPane().hideDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Same flow as onAddActivity, for illness classifications.
	 */
	private void onAddIllnessClassification() {
		TextInputDialog textInputDialog = new TextInputDialog(MedicalApp.i18n.translate("Add_Illness_Classification"),
		                                                      getMainPane());
		getMainPane().showDialog(textInputDialog);
		textInputDialog.setOnDone(()->{
			try {
				illnessClassifications.add(new JsonTemplateForIllnessClassification(textInputDialog.getText()));
				getMainPane().getDialogPane().hideDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Same flow as onAddActivity, for injury types.
	 */
	private void onAddInjuryType() {
		TextInputDialog textInputDialog = new TextInputDialog(MedicalApp.i18n.translate("Add_Injury_Type"),
		                                                      getMainPane());
		getMainPane().showDialog(textInputDialog);
		textInputDialog.setOnDone(()->{
			try {
				injuryTypes.add(new JsonTemplateForInjuryType(textInputDialog.getText()));
				getMainPane().getDialogPane().hideDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Adds an illness from a name and an optional diagnostic code; the new item lands in the
	 * unfiltered illnesses list and appears in the table only if its external flag is false.
	 */
	private void onAddIllness() {
		NewProblemDialog newProblemDialog = new NewProblemDialog(MedicalApp.i18n.translate("Add_Illness"),
		                                                         getMainPane());
		getMainPane().showDialog(newProblemDialog);
		newProblemDialog.setOnDone(()->{
			try {
				JsonTemplateForIllness illness = new JsonTemplateForIllness(newProblemDialog.getName());
				// A blank or whitespace-only code leaves diagnosticCode as the constructor set it,
				// so an empty entry never overwrites it.
				if (StringUtils.isNotBlank(newProblemDialog.getCode())) {
					illness.diagnosticCode = newProblemDialog.getCode();
				}
				illnesses.add(illness);
				getMainPane().getDialogPane().hideDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Same flow as onAddIllness, for injuries.
	 */
	private void onAddInjury() {
		NewProblemDialog newProblemDialog = new NewProblemDialog(MedicalApp.i18n.translate("Add_Injury"),
		                                                         getMainPane());
		getMainPane().showDialog(newProblemDialog);
		newProblemDialog.setOnDone(()->{
			try {
				JsonTemplateForInjury injury = new JsonTemplateForInjury(newProblemDialog.getName());
				if (StringUtils.isNotBlank(newProblemDialog.getCode())) {
					injury.diagnosticCode = newProblemDialog.getCode();
				}
				injuries.add(injury);
				getMainPane().getDialogPane().hideDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Clears and refills the aggregate in a fixed order, activities first and illnesses last, so
	 * done() walks the templates in that order. External injuries and illnesses are included even
	 * though their tables hide them.
	 */
	private void updateAllTemplates() {
		allTemplates.clear();
		allTemplates.addAll(activities);
		allTemplates.addAll(trainingStates);
		allTemplates.addAll(treatmentTypes);
		allTemplates.addAll(injuryTypes);
		allTemplates.addAll(injuryMechanisms);
		allTemplates.addAll(injuryClassifications);
		allTemplates.addAll(illnessClassifications);
		allTemplates.addAll(injuries);
		allTemplates.addAll(illnesses);
	}
	
	/**
	 * Aggregate of all nine lists, rebuilt by updateAllTemplates and read only by done().
	 */
	private final ObservableList<JsonGenericTemplate> allTemplates = FXCollections.observableArrayList();
	/**
	 * One observable list per template kind; the tables observe them through SortedList, and for
	 * injuries and illnesses through FilteredList too.
	 */
	private final ObservableList<JsonTemplateForActivity> activities = FXCollections.observableArrayList();
	private final ObservableList<JsonTemplateForTrainingStatus> trainingStates = FXCollections.observableArrayList();
	private final ObservableList<JsonTemplateForTreatmentType> treatmentTypes = FXCollections.observableArrayList();
	private final ObservableList<JsonTemplateForInjuryType> injuryTypes = FXCollections.observableArrayList();
	private final ObservableList<JsonTemplateForInjuryMechanism> injuryMechanisms = FXCollections.observableArrayList();
	private final ObservableList<JsonTemplateForInjuryClassification> injuryClassifications = FXCollections.observableArrayList();
	private final ObservableList<JsonTemplateForIllnessClassification> illnessClassifications = FXCollections.observableArrayList();
	private final ObservableList<JsonTemplateForInjury> injuries = FXCollections.observableArrayList();
	private final ObservableList<JsonTemplateForIllness> illnesses = FXCollections.observableArrayList();
	
	/**
	 * Closes the dialog, marks the main pane busy, then saves, inside ServerCall.call, each
	 * template whose id is null. Templates that already have an id are skipped, so only items
	 * added in this dialog are meant to be sent.
	 */
	private void done() {
		getMainPane().getDialogPane().hideDialog();
		getMainPane().setBusy(true);
		ServerCall.call(()->{
			try {
				// The loop stops at the first exception, so templates before the failing one are
				// saved and the rest are not.
				for (JsonGenericTemplate template : allTemplates) {
					if (template.id == null) {
						serverSession.saveTemplateForMyInstitution(template);
					}
				}
			} catch (Exception e) {
				getMainPane().showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_save_the_settings."));
				e.printStackTrace();
			} finally {
				// Clears the busy state on the JavaFX thread after both success and failure,
				// because it runs in finally.
				Platform.runLater(()->{
					getMainPane().setBusy(false);
				});
			}
		});
	}
	
	/**
	 * Table cell that shows only a 25 by 25 rounded rectangle, coloured through a style class
	 * named after the row's severity.
	 */
	public static class SeverityTableCell extends CustomTableViewSkin.CustomTableCell<JsonTemplateForTrainingStatus, JsonTemplateForTrainingStatus.Severity> {
		private Rectangle rectangle = new Rectangle();
		
		public SeverityTableCell() {
			decorate(this, rectangle);
		}
		
		/**
		 * Sets up the rectangle once per cell and shows it as the only content, hiding any text.
		 */
		private static void decorate(CustomTableViewSkin.CustomTableCell me, Rectangle rectangle) {
			rectangle.setArcHeight(6);
			rectangle.setArcWidth(6);
			rectangle.getStyleClass().add("box");
			rectangle.setWidth(25);
			rectangle.setHeight(25);
			me.setGraphic(rectangle);
			me.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		}
		
		@Override
		public void update(JsonTemplateForTrainingStatus rowData, JsonTemplateForTrainingStatus.Severity value) {
			updateMe(this, value);
		}
		
		/**
		 * Calling setAll on every update removes the previous severity class from a reused cell,
		 * then adds the lower-cased constant name. A null severity leaves only the two base
		 * classes.
		 */
		private static void updateMe(CustomTableViewSkin.CustomTableCell me, JsonTemplateForTrainingStatus.Severity value) {
			me.getStyleClass().setAll("severity-box-cell", "custom-table-cell");
			if (value != null) {
				me.getStyleClass().add(value.name().toLowerCase());
			}
		}
	}
}
