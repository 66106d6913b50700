/*
 * Builds a two-column dialog for reporting or editing a patient's illness: the left side holds
 * player, date of illness, reporter, illness name, classification and description, and the right
 * side holds an estimated return date, training status and a status comment for coaching staff.
 * When a problem is assigned, a listener copies its fields into the controls, then looks up the
 * illness template and the registering user on a ServerCall and posts the results back with
 * Platform.runLater. done() takes the control values on the FX thread and saves them on a server
 * call. Nothing in this class adds to the status or classification lists; the combo boxes show
 * those same list objects.
 */
package com.bramelia.apps.mm.dialogs.report;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.ServerCall;
import com.bramelia.apps.mm.controls.MedicalUIFactory;
import com.bramelia.apps.mm.controls.TrainingStatusListCell;
import com.bramelia.apps.mm.controls.spotlight.IllnessSpotlightTextField;
import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.apps.mm.dialogs.DialogBase;
import com.bramelia.apps.mm.dialogs.PatientField;
import com.bramelia.comps.MedicalConstants;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonProblem;
import com.bramelia.comps.data.json.JsonRealUser;
import com.bramelia.comps.data.json.JsonTemplateForIllness;
import com.bramelia.comps.data.json.JsonTemplateForIllnessClassification;
import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus;

import java.time.LocalDate;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.util.StringConverter;

public class ReportIllnessDialog extends ReportProblemDialogBase<JsonTemplateForIllness>
{
  /**
   * Computed once when the class is initialised, so it holds the translation current at that
   * moment, uppercased; the static right-hand builder uses it for its first label.
   */
  public final static String ESTIMATED_RETURN_DATE_PICKER_PROMPT = MedicalApp.i18n.translate("Est._return_to_play").toUpperCase();
  
  /**
   * The control fields below are assigned by the two side builders called from the constructor and
   * are null before those calls; the problem listener and done() read them.
   */
  private ComboBox<JsonTemplateForTrainingStatus> statusComboBox;
  private TextArea trainingStatusComment;
  private DatePicker dateOfReturnPicker;
  private DatePicker dateOfIllnessPicker;
  private TextArea descriptionArea;
  private IllnessSpotlightTextField illnessTextField;
  private ComboBox<JsonTemplateForIllnessClassification> illnessClassificationComboBox;
  
  /**
   * newProblem goes to the base class and is read back through isNewProblem() to decide whether
   * the illness field grabs focus.
   */
  public ReportIllnessDialog(MainPane mainPane, boolean newProblem)
  {
    super(mainPane, MedicalConstants.ProblemType.Illness, newProblem);
    setTitle(MedicalApp.i18n.translate("Report_Illness"));
    
    getStyleClass().add("report-illness-dialog");

    // Two 50% columns split the dialog evenly between the patient side and the coaching-staff
    // side.
    GridPane grid = getGridPane();
    ColumnConstraints col1 = new ColumnConstraints();
    ColumnConstraints col2 = new ColumnConstraints();
    col1.setPercentWidth(50);
    col2.setPercentWidth(50);
    col1.setFillWidth(true);
    col2.setFillWidth(true);
    getGridPane().getColumnConstraints().setAll(col1, col2);

    // The left side must be built first because it assigns trainingStatusComment, which the right
    // side places; in the other order the right side would receive null.
    GridPane lhs = createLeftHandSide();
    GridPane rhs = createRightHandSide();
    
    // The footer occupies row 1 across both columns and takes any spare vertical space.
    GridPane.setColumnSpan(footerPane, 2);
    GridPane.setVgrow(footerPane, Priority.ALWAYS);
    GridPane.setFillWidth(footerPane, true);
    GridPane.setFillHeight(footerPane, true);
    
    grid.add(lhs, 0, 0);
    grid.add(rhs, 1, 0);
    grid.add(footerPane, 0, 1);

    setOnDone(() -> done());
    
    // The logged-in user is the default reporter; an existing problem with registeredBy set
    // replaces it once the lookup returns.
    setReportedBy(mainPane.getUser());

    problemProperty().addListener((observable) -> 
    {
      JsonProblem problem = getProblem();
      if(problem != null)
      {
        // Loading is set before the fields are filled and is cleared only by the finally runnable
        // at the end of the server call, so it stays set across the asynchronous lookups.
        setLoading(true);
        
        dateOfIllnessPicker.setValue(problem.getTheTime());
        dateOfReturnPicker.setValue(problem.returnToTraining);
        descriptionArea.setText(problem.problemDescription);
        trainingStatusComment.setText(problem.dashboardComment);

        // Each combo box takes the first entry whose id equals the problem's value; if the list is
        // empty or nothing matches, the combo keeps its previous value.
        getTrainingStatus().stream().filter(status -> status.id.equals(problem.trainingStatus)).findFirst().ifPresent(status -> statusComboBox.setValue(status));
        getClassifications().stream().filter(classification -> classification.id.equals(problem.illnessClassification)).findFirst().ifPresent(classification -> illnessClassificationComboBox.setValue(classification));
        
        // Busy is set here on the FX thread and cleared in the finally runnable whether or not the
        // lookups succeed.
        mainPane.setBusy(true);
        // The server lookups run off the FX thread, so every UI change inside this block is posted
        // with Platform.runLater.
        ServerCall.call(() ->
        {
          try
          {
            JsonTemplateForIllness templateForIllness = mainPane.getServerSession().findTemplateForIllness(problem.problemTemplate);
            // When no template is found the illness field keeps whatever text it already had.
            if(templateForIllness != null)
            {
              Platform.runLater(() -> 
              {
                // The text change is made with loading set, the same way as the direct field fills
                // above.
                setLoading(true);
                try
                {
                  // The text comes from the field's own converter, so it matches how the field
                  // displays a chosen item.
                  illnessTextField.setText(illnessTextField.getConverter().toString(templateForIllness));
                }
                finally
                {
                  setLoading(false);
                }
              });
            }
          
            Long registeredBy = problem.registeredBy;
            // With no registeredBy, the reporter stays the user set in the constructor.
            if(registeredBy != null)
            {
              JsonRealUser user = mainPane.getServerSession().findUser(registeredBy);
              
              Platform.runLater(new Runnable()
              {
                @Override
                public void run()
                {
                  setReportedBy(user);
                }
              });
              
            }
          }
          catch(Exception e)
          {
            // One message covers both lookups; a failure in the template lookup means the user
            // lookup never runs.
            mainPane.showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_find_an_illness_specification_on_the_server."), e);
            e.printStackTrace();
          }
          finally
          {
            // Platform.runLater runs runnables in the order posted, so busy and loading are
            // cleared after the illness text and reporter updates above.
            Platform.runLater(() ->
            { 
              mainPane.setBusy(false);
              setLoading(false);
            });
          }
        });
      }
    });
  }
  
  /**
   * Eight equal columns of 12.5% each; labels sit on even rows 0 to 8 and their controls on the
   * odd row below, with date and reporter sharing rows 2 and 3 at 3 and 5 columns wide.
   */
  private GridPane createLeftHandSide()
  {
    GridPane grid = new GridPane();
    grid.getStyleClass().add("lhs-grid-pane");
    
    for(int i = 0; i < 8; i++)
    {
      ColumnConstraints col = new ColumnConstraints();
      col.setPercentWidth(100.0 / 8);
      grid.getColumnConstraints().add(col);
    }

    Label label1 = createFieldNameLabel(MedicalApp.i18n.translate("PLAYER"));
    Label label2 = createFieldNameLabel(MedicalApp.i18n.translate("DATE_OF_ILLNESS") + " *");
    Label label3 = createFieldNameLabel(MedicalApp.i18n.translate("REPORTED_BY"));
    Label label4 = createFieldNameLabel(MedicalApp.i18n.translate("ILLNESS_NAME") + " *");
    Label label5 = createFieldNameLabel(MedicalApp.i18n.translate("CLASSIFICATION") + " *");
    Label label6 = createFieldNameLabel(MedicalApp.i18n.translate("DESCRIPTION") + " *");
    
    grid.add(label1, 0, 0);
    grid.add(label2, 0, 2);
    grid.add(label3, 3, 2);
    grid.add(label4, 0, 4);
    grid.add(label5, 0, 6);
    grid.add(label6, 0, 8);

    GridPane.setColumnSpan(label1, 8);
    GridPane.setColumnSpan(label2, 3);
    GridPane.setColumnSpan(label3, 5);
    GridPane.setColumnSpan(label4, 8);
    GridPane.setColumnSpan(label5, 8);
    GridPane.setColumnSpan(label6, 8);
    
    PatientField playerLabel = createPatientField();
    // One-way binding, so the field always shows the dialog's current patient.
    playerLabel.patientProperty().bind(patientProperty());
    
    Label reportedByField = createFieldValueLabel();
    // Recomputed whenever reportedByProperty changes, giving an empty string while no reporter is
    // set.
    reportedByField.textProperty().bind(Bindings.createStringBinding(() ->
      getReportedBy() != null ? getReportedBy().toString() : "", 
      reportedByProperty()));
    
    this.dateOfIllnessPicker = createFieldDatePicker();
    // Today is the default; the problem listener overwrites it for an existing problem.
    dateOfIllnessPicker.setValue(LocalDate.now());

    this.illnessTextField = createIllnessSpotlightTextField(getMainPane().getServerSession());
    
    // The listener stays attached, so the field requests focus each time it is placed in a scene,
    // not only the first time.
    if(isNewProblem())
    {
      illnessTextField.sceneProperty().addListener(it ->
      {
        if(illnessTextField.getScene() != null)
        {
          illnessTextField.requestFocus(); 
        }
      });
    }
    
    // Bidirectional, so a pick in the field updates selectedIllness, which done() reads and the
    // required marker watches.
    selectedIllness.bindBidirectional(illnessTextField.selectedItemProperty());
    
    // The empty array only fixes the element type; the items are then replaced by the shared
    // classifications list, so later additions to it appear in the box.
    illnessClassificationComboBox = createFieldBox(new JsonTemplateForIllnessClassification[0]);
    illnessClassificationComboBox.setItems(getClassifications());
    illnessClassificationComboBox.setConverter(new StringConverter<JsonTemplateForIllnessClassification>()
    {
      @Override
      public String toString(JsonTemplateForIllnessClassification classification)
      {
        if(classification != null)
        {
          return classification.toString();
        }
        return null;
      }

      @Override
      public JsonTemplateForIllnessClassification fromString(String string)
      {
        // Returning null means a classification can only come from choosing an item, not from
        // text.
        return null;
      }
    });

    this.descriptionArea = createFieldTextArea();
    // Created with the left side but placed by the right-hand builder.
    this.trainingStatusComment = createSixLineTextArea();

    descriptionArea.setPromptText(MedicalApp.i18n.translate("Add_Description_..."));

    // Only the four fields whose labels carry an asterisk are marked required here; the right-hand
    // builder adds training status.
    markRequired(dateOfIllnessPicker.valueProperty(), label2);
    markRequired(selectedIllnessProperty(), label4);
    markRequired(illnessClassificationComboBox.valueProperty(), label5);
    markRequired(descriptionArea.textProperty(), label6);
    
    grid.add(playerLabel, 0, 1);
    grid.add(dateOfIllnessPicker, 0, 3);
    grid.add(reportedByField, 3, 3);
    grid.add(illnessTextField, 0, 5);
    grid.add(illnessClassificationComboBox, 0, 7);
    grid.add(descriptionArea, 0, 9);
    
    GridPane.setColumnSpan(playerLabel, 8);
    GridPane.setColumnSpan(dateOfIllnessPicker, 3);
    GridPane.setColumnSpan(reportedByField, 5);
    GridPane.setColumnSpan(illnessTextField, 8);
    GridPane.setColumnSpan(illnessClassificationComboBox, 8);
    GridPane.setColumnSpan(descriptionArea, 8);
    
    return grid;
  }
  
  /**
   * Creates the right-side controls and stores them in fields, then hands the layout to the static
   * builder.
   */
  private GridPane createRightHandSide()
  {
    dateOfReturnPicker = createFieldDatePicker(true);
    statusComboBox = createFieldBox(new JsonTemplateForTrainingStatus[0]);
    statusComboBox.setItems(getTrainingStatus());

    return createRightHandSide(this, dateOfReturnPicker, statusComboBox, trainingStatusComment);
  }
  
  /**
   * The invoker is used only to mark the status as required. Of five columns, column 1 is fixed at
   * 150 pixels and the rest grow; the date picker spans columns 0 to 1, the status box 2 to 3 and
   * the comment 0 to 3, so column 4 holds only the title.
   */
  public static GridPane createRightHandSide(DialogBase invoker, DatePicker dateOfReturnPicker, ComboBox<JsonTemplateForTrainingStatus> statusComboBox, Node trainingStatusComment)
  {
    GridPane grid = new GridPane();
    grid.getStyleClass().add("rhs-grid-pane");

    // The length limit is applied only to text inputs; any other node is placed as is.
    if(trainingStatusComment instanceof TextInputControl)
    {
      MedicalUIFactory.limitStringLength((TextInputControl)trainingStatusComment, JsonProblem.DASHBOARD_COMMENT_MAX_LENGTH);
    }

    for(int i = 0; i < 5; i++)
    {
      ColumnConstraints col = new ColumnConstraints();
      col.setFillWidth(true);

      if(i == 1)
      {
        col.setMaxWidth(150);
        col.setMinWidth(150);
        col.setPrefWidth(150);
      }
      else
      {
        col.setHgrow(Priority.ALWAYS);
      }

      grid.getColumnConstraints().add(col);
    }

    Label title = new Label(MedicalApp.i18n.translate("For_Coaching_Staff"));
    title.getStyleClass().add("inner-header");
    // The title takes row 0 across all five columns, with a 25-pixel gap below it.
    GridPane.setMargin(title, new Insets(0, 0, 25, 0));
    grid.add(title, 0, 0);
    GridPane.setColumnSpan(title, 5);

    Label label1 = createFieldNameLabel(ESTIMATED_RETURN_DATE_PICKER_PROMPT);
    Label label2 = createFieldNameLabel(MedicalApp.i18n.translate("TRAINING_STATUS"));
    Label label3 = createFieldNameLabel(MedicalApp.i18n.translate("Training_Status_Comment").toUpperCase());

    grid.add(label1, 0, 1);
    grid.add(label2, 2, 1);
    grid.add(label3, 0, 3);

    GridPane.setColumnSpan(label1, 2);
    GridPane.setColumnSpan(label2, 2);
    GridPane.setColumnSpan(label3, 2);

    dateOfReturnPicker.setMaxWidth(Double.MAX_VALUE);
    
    // Button cell and cell factory use the same cell class so the closed box renders a status like
    // the open list.
    statusComboBox.setButtonCell(new TrainingStatusListCell());
    statusComboBox.setCellFactory(view -> new TrainingStatusListCell());
    statusComboBox.setMaxWidth(Double.MAX_VALUE); 

    statusComboBox.setConverter(new StringConverter<JsonTemplateForTrainingStatus>()
    {
      @Override
      public String toString(JsonTemplateForTrainingStatus status)
      {
        // Null maps to an empty string rather than null, unlike the classification converter.
        return status == null ? "" : status.toString();
      }

      @Override
      public JsonTemplateForTrainingStatus fromString(String s)
      {
        return null;
      }
    });
    
    // Training status is required; the estimated return date and the comment are not marked.
    invoker.markRequired(statusComboBox.valueProperty(), label2);
    
    grid.add(dateOfReturnPicker, 0, 2);
    grid.add(statusComboBox, 2, 2);
    grid.add(trainingStatusComment, 0, 4);

    GridPane.setColumnSpan(dateOfReturnPicker, 2);
    GridPane.setColumnSpan(statusComboBox, 2);
    GridPane.setColumnSpan(trainingStatusComment, 4);

    return grid;
  }
  
  /**
   * Created once per dialog; the combo boxes hold these same list objects, so filling them later
   * updates the choices.
   */
  private final ObservableList<JsonTemplateForTrainingStatus> trainingStatuses = FXCollections.observableArrayList();
  public ObservableList<JsonTemplateForTrainingStatus> getTrainingStatus()
  {
    return trainingStatuses;
  }
 
  private final ObservableList<JsonTemplateForIllnessClassification> classifications = FXCollections.observableArrayList();
  public ObservableList<JsonTemplateForIllnessClassification> getClassifications()
  {
    return classifications; 
  }
  
  /**
   * A property owned by the dialog so the illness field can bind to it and the required marker can
   * observe it.
   */
  private final ObjectProperty<JsonTemplateForIllness> selectedIllness = new SimpleObjectProperty<JsonTemplateForIllness>(this, "selectedIllness");
  private JsonTemplateForIllness getSelectedIllness()
  {
    return selectedIllness.get();
  }
  private ObjectProperty<JsonTemplateForIllness> selectedIllnessProperty()
  {
    return selectedIllness;
  }
  
  public void done()
  {
    final MainPane mainPane = getMainPane();
    
    // With nothing changed there is no server call: the current problem is highlighted and all
    // dialogs are hidden.
    if(!isDirty())
    {
      mainPane.highlight(getProblem());
      mainPane.getDialogPane().hideAllDialogs();
      return;
    }

    final ServerSession serverSession = mainPane.getServerSession();
    // Values are read here on the FX thread before the server call, so the background code works
    // on these captured values.
    LocalDate dateOfIllness = dateOfIllnessPicker.getValue();
    LocalDate dateOfReturn = dateOfReturnPicker.getValue();
    String description = descriptionArea.getText();
    String tsc = trainingStatusComment.getText();
    JsonTemplateForIllness illness = getSelectedIllness();
    JsonTemplateForIllnessClassification illnessClassification = illnessClassificationComboBox.getValue();
    JsonTemplateForTrainingStatus status = statusComboBox.getValue();
    
    ServerCall.call(() ->
    {
      try
      {
        JsonTemplateForIllness jsonTemplateForIllness = illness;
        // an illness without id was typed in freely and has to be stored as a template first
        if(jsonTemplateForIllness.id == null)
        {
          jsonTemplateForIllness = (JsonTemplateForIllness)serverSession.saveTemplateForMyInstitution(illness);
        }

        final JsonPatient patient = getPatient();
        // The current problem from getProblem() is passed along with the captured values and the
        // possibly just-stored template.
        JsonProblem problem = serverSession.saveIllness(patient, getProblem(), dateOfIllness, description, dateOfReturn, status, jsonTemplateForIllness, illnessClassification, tsc);
        // Setting the problem fires its listener, which refills the fields, so it runs on the FX
        // thread.
        Platform.runLater(() -> setProblem(problem));
        // Called on the server thread with the saved problem, without waiting for the posted
        // setProblem to run.
        footerPane.saveChanges(problem);
        
        mainPane.refreshPatient(patient);
        
        mainPane.highlight(problem);
        
        // Trainer notification is posted to the FX thread with an empty completion callback.
        Platform.runLater(() -> notifyTrainers(problem, patient, () -> {}));
      }
      catch(Exception e)
      {
        // Any failure in the template save or the illness save lands here, and none of the later
        // save, refresh, highlight or notify steps run.
        mainPane.showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_save_an_illness_on_the_server."), e);
        e.printStackTrace();
      }
    });
  }
  
  @Override
  protected String createDefaultMessage()
  {
    // Built from the current control values (patient, estimated return date, status and comment),
    // not from the saved problem.
    return getMainPane().createDefaultNotificationMessage(MedicalConstants.ProblemType.Illness, getPatient(), dateOfReturnPicker.getValue(), statusComboBox.getValue(), trainingStatusComment.getText());
  }
}
