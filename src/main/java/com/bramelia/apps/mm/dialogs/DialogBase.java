/*
 * Builds the shared frame for in-app dialogs: a header with a wrapped title and a row of buttons,
 * a subtitle that is shown only when it has text, an optional node above the body, and a grid for
 * the fields that sits inside a scroll pane or directly in the layout. Subclasses fill the grid
 * using the protected factory methods. Each of these styles a control and gives it a bottom grid
 * margin, and most editable ones add a listener that calls markDirty. Required inputs are
 * registered on the shared validator with markRequired, and the Yes button validates before it
 * runs onDone. Creating a new injury or illness and notifying trainers both set the main pane
 * busy, do their server work inside ServerCall.call, and post UI updates and the busy reset back
 * with Platform.runLater.
 */
package com.bramelia.apps.mm.dialogs;

import com.sandec.mdfx.MarkdownView;
import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.ServerCall;
import com.bramelia.apps.mm.controls.CustomPrettyScrollPane;
import com.bramelia.apps.mm.controls.MedicalCheckComboBox;
import com.bramelia.apps.mm.controls.MedicalCheckComboBoxSkin;
import com.bramelia.apps.mm.controls.MedicalDatePicker;
import com.bramelia.apps.mm.controls.MedicalUIFactory;
import com.bramelia.apps.mm.controls.RoundedStackPane;
import com.bramelia.apps.mm.controls.spotlight.IllnessSpotlightTextField;
import com.bramelia.apps.mm.controls.spotlight.InjurySpotlightTextField;
import com.bramelia.apps.mm.controls.spotlight.ProblemSpotlightTextFieldBase;
import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.apps.mm.dialogs.report.NotifyStaffDialog;
import com.bramelia.comps.data.json.JsonGenericTemplate;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonProblem;
import com.bramelia.comps.data.json.JsonTemplateForIllness;
import com.bramelia.comps.data.json.JsonTemplateForInjury;
import com.bramelia.comps.data.json.JsonTemplateForInjuryOrIllness;

import impl.org.controlsfx.skin.AutoCompletePopup;
import impl.org.controlsfx.skin.AutoCompletePopupSkin;

import java.util.Collection;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.Callback;
import javafx.util.StringConverter;

import net.synedra.validatorfx.Check;
import net.synedra.validatorfx.StyleClassDecoration;
import net.synedra.validatorfx.Validator;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;

/**
 * Skeleton for internal dialogs. These dialogs all have a title, an optional subtitle, a button pane,
 * and a grid pane for the content.
 */
public abstract class DialogBase extends StackPane {

    /**
     * Style class kept on text areas whose text is blank. New areas are also created with it, so
     * an empty area carries it before any text change.
     */
    private static final String BLANK = "blank";
    /**
     * Bottom margin in pixels that each field factory puts under its control in the grid, spacing
     * one field from the next.
     */
    private static final int GAP = 15;

    /**
     * Content grid that subclasses fill through getGridPane. The constructor places it either
     * inside a scroll pane or directly in the body box.
     */
    private final GridPane gridPane = new GridPane();
    private final MainPane mainPane;
    /**
     * Shared by every check that markRequired creates. createYesButton runs validate() on it
     * before calling onDone.
     */
    protected final Validator validator = new Validator();
    /**
     * Read only in the constructor, so the choice between a scrolling and a fixed body cannot
     * change later.
     */
    private final boolean scrollpane;


    /**
     * Scrolling body by default.
     */
    public DialogBase(MainPane mainPane) {
        this(mainPane, true);
    }
    public DialogBase(MainPane mainPane, boolean scrollpane) {
        this.mainPane = mainPane;
        this.scrollpane = scrollpane;
        // The max size is capped at the preferred size. This keeps the dialog from stretching to
        // fill the parent StackPane.
        setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        // Default cancel hides the dialog through the main pane's dialog pane. Because of this
        // default, the button from createNoButton starts enabled. Callers may replace it with
        // setOnCancel.
        setOnCancel(() -> mainPane.getDialogPane().hideDialog());
        getStyleClass().add("dialog-base");

        // The header consists of the title label on the left, and the button pane
        // on the right.
        Label titleLabel = new Label();
        titleLabel.textProperty().bind(titleProperty());
        titleLabel.getStyleClass().add("title-label");
        titleLabel.setMaxWidth(600);
        titleLabel.setWrapText(true);
        titleLabel.setMinHeight(Region.USE_PREF_SIZE);
        HBox.setHgrow(titleLabel, Priority.ALWAYS);

        HBox buttonPane = new HBox();
        buttonPane.getStyleClass().add("button-pane");
        // bindContent mirrors the list into the HBox, so buttons must be added through
        // getButtonPaneChildren. Changing the HBox children directly would break the binding's
        // sync.
        Bindings.bindContent(buttonPane.getChildren(), getButtonPaneChildren());

        // The growing spacer pushes the button pane to the right edge, whatever the width of the
        // title.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox headerBox = new HBox(titleLabel, spacer, buttonPane);
        headerBox.setAlignment(Pos.TOP_LEFT);
        headerBox.getStyleClass().add("header-box");

        gridPane.getStyleClass().add("grid-pane");

        Label subtitleLabel = new Label();
        // Binding both visible and managed makes an unset or empty subtitle take no space at all,
        // rather than leaving a blank row.
        subtitleLabel.visibleProperty().bind(subtitleLabel.textProperty().isNotEmpty());
        subtitleLabel.managedProperty().bind(subtitleLabel.textProperty().isNotEmpty());
        subtitleLabel.textProperty().bind(subtitleProperty());
        subtitleLabel.getStyleClass().add("subtitle-label");

        VBox headerWrapper = new VBox(headerBox, subtitleLabel);
        headerWrapper.getStyleClass().add("header-wrapper");

        VBox box = new VBox(headerWrapper);
        VBox.setVgrow(gridPane, Priority.ALWAYS);
        if (scrollpane) {
            // Fitting to width and height makes the grid take at least the viewport size. With the
            // horizontal bar set to NEVER, wide content is narrowed rather than scrolled sideways.
            CustomPrettyScrollPane scrollPane = new CustomPrettyScrollPane(gridPane);
            scrollPane.setShowScrollToTopButton(false);
            scrollPane.setShowShadow(false);
            scrollPane.setFitToWidth(true);
            scrollPane.setFitToHeight(true);
            scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            box.getChildren().add(scrollPane);
        } else {
            box.getChildren().add(gridPane);
        }

        BorderPane borderPane = new BorderPane(box);
        borderPane.getStyleClass().add("border-pane");
        // Because top is bound, a node is placed above the body through setExtraAtTop. Calling
        // setTop on the border pane directly would fail while the binding holds.
        borderPane.topProperty().bind(extraAtTopProperty());

        RoundedStackPane roundedStackPane = new RoundedStackPane(borderPane);
        roundedStackPane.getStyleClass().add("wrapper");

        getChildren().add(roundedStackPane);

        // Runs on every scene change, so the dialog asks for focus each time it is added to a
        // scene. The check skips removal, when the scene becomes null.
        sceneProperty().addListener(it -> {
            if (getScene() != null) {
                requestFocus();
            }
        });

        // Boolean.getBoolean reads the "developer" system property. The :dirty pseudo class is
        // therefore applied only when that property is "true", while the dirty flag itself is
        // tracked either way.
        dirty.addListener(it -> pseudoClassStateChanged(PseudoClass.getPseudoClass("dirty"), dirty.get() && Boolean.getBoolean("developer")));
    }

    /**
     * While this is true, markDirty clears the dirty flag instead of setting it. Subclasses can
     * therefore fill fields programmatically without the dialog counting as edited.
     */
    private final BooleanProperty loading = new SimpleBooleanProperty(this, "loading");

    public boolean isLoading() {
        return loading.get();
    }

    public BooleanProperty loadingProperty() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading.set(loading);
    }

    /**
     * Assigns rather than only setting true. A call made with no scene, or while loading, resets
     * dirty to false, even if it was true before.
     */
    public void markDirty() {
         dirty.set(getScene() != null && !isLoading());
    }

    private final BooleanProperty dirty = new SimpleBooleanProperty(this, "dirty");

    public boolean isDirty() {
        return dirty.get();
    }

    private final ObjectProperty<Node> extraAtTop = new SimpleObjectProperty<>(this, "extraAtTop");

    public Node getExtraAtTop() {
        return extraAtTop.get();
    }

    public ObjectProperty<Node> extraAtTopProperty() {
        return extraAtTop;
    }

    public void setExtraAtTop(Node extraAtTop) {
        this.extraAtTop.set(extraAtTop);
    }

    /**
     * Registers a non-empty check on observable and decorates decoratedNode with the
     * missing-required style class when it fails. A null value fails, and so does a String that is
     * empty or only whitespace. Any other non-null value passes, for example an empty collection.
     */
    public void markRequired(ObservableValue observable, Node decoratedNode) {
        Check check = validator.createCheck();
        // One-element array so the lambda can flip a flag that belongs to this single check. Each
        // markRequired call gets its own.
        boolean[] immediate = { false };
        check.dependsOn("value", observable)
                .decorates(decoratedNode)
                .withMethod(ctx -> {
                    final Object v = ctx.get("value");
                    // Operator precedence reads this as (String and blank) or null. So "   " and
                    // null fail, while a non-null Integer or LocalDate always passes.
                    if ((v instanceof String) && StringUtils.isBlank((String) v) || v == null) {
                        ctx.error(MedicalApp.i18n.translate("Required_Field"));
                        // After the first failure the check switches to immediate mode, once. The
                        // decoration then updates on every later change instead of waiting for the
                        // next validate() call.
                        if (!immediate[0]) {
                            immediate[0] = true;
                            check.immediate();
                        }
                    }

        })
        .decoratingWith(message -> new StyleClassDecoration("missing-required"));
    }

    /**
     * Starts true.
     */
    private final BooleanProperty valid = new SimpleBooleanProperty(this, "valid", true);

    public boolean isValid() {
        return valid.get();
    }

    public BooleanProperty validProperty() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid.set(valid);
    }

    /**
     * Backing list for the header buttons, bound into the HBox by the constructor.
     */
    private final ObservableList<Node> buttonPaneChildren = FXCollections.observableArrayList();

    public ObservableList<Node> getButtonPaneChildren() {
        return buttonPaneChildren;
    }

    public MainPane getMainPane() {
        return mainPane;
    }

    private final ObjectProperty<Runnable> onAddAttachment = new SimpleObjectProperty<>(this, "onAddAttachment");
    public Runnable getOnAddAttachment() {
        return onAddAttachment.get();
    }

    public ObjectProperty<Runnable> onAddAttachmentProperty() {
        return onAddAttachment;
    }

    public void setOnAddAttachment(Runnable onAddAttachment) {
        this.onAddAttachment.set(onAddAttachment);
    }

    /**
     * Static, because it uses no instance state. The label may stretch to the full cell width.
     */
    protected static Label createFieldNameLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("field-name-label");
        label.setMaxWidth(Double.MAX_VALUE);
        return label;
    }

    protected Label createFieldValueLabel() {
        return createFieldValueLabel(null);
    }

    /**
     * Max size is unbounded so the label fills its grid cell, and the GAP margin below it matches
     * the input controls.
     */
    protected Label createFieldValueLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().addAll("value-field", "field-value-label");
        label.setMaxWidth(Double.MAX_VALUE);
        label.setMaxHeight(Double.MAX_VALUE);
        GridPane.setMargin(label, new Insets(0, 0, GAP, 0));
        return label;
    }

    protected Text createFieldValueText() {
        return createFieldValueText(null);
    }

    /**
     * Text is not resizable, so unlike the label variants no max size is set, only the style
     * classes and margin.
     */
    protected Text createFieldValueText(String t) {
        Text text = new Text(t);
        text.getStyleClass().addAll("value-field", "field-value-text");
        GridPane.setMargin(text, new Insets(0, 0, GAP, 0));
        return text;
    }

    protected Label createFieldValueMultiLineLabel() {
        // Defaults to an empty string rather than null.
        return createFieldValueMultiLineLabel("");
    }

    /**
     * Wrapping plus a min height of USE_PREF_SIZE lets the label grow taller with its wrapped
     * lines instead of being cut short.
     */
    protected Label createFieldValueMultiLineLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().addAll("field-value-multiline-label");
        label.setWrapText(true);
        label.setMinHeight(Region.USE_PREF_SIZE);
        GridPane.setMargin(label, new Insets(0, 0, GAP, 0));
        return label;
    }

    protected MarkdownView createFieldMarkdownView() {
        MarkdownView markdownView = new MarkdownView();
        markdownView.getStyleClass().addAll("value-field", "field-value-markdown");
        markdownView.setMaxWidth(Double.MAX_VALUE);
        markdownView.setMaxHeight(Double.MAX_VALUE);
        GridPane.setMargin(markdownView, new Insets(0, 0, GAP, 0));
        return markdownView;
    }

    protected PatientField createPatientField() {
        PatientField label = new PatientField();
        label.getStyleClass().add("value-field");
        label.setMaxWidth(Double.MAX_VALUE);
        label.setMaxHeight(Double.MAX_VALUE);
        GridPane.setMargin(label, new Insets(0, 0, GAP, 0));
        return label;
    }

    /**
     * setAll replaces any default items with the varargs, and an empty call leaves the box with no
     * items. Each value change marks the dialog dirty.
     */
    protected <T> ComboBox<T> createFieldBox(T ... items) {
        ComboBox<T> box = MedicalUIFactory.newComboBox();
        box.getItems().setAll(items);
        box.getStyleClass().addAll("value-field", "field-box");
        box.setMaxWidth(Double.MAX_VALUE);

        box.valueProperty().addListener(it -> markDirty());
        GridPane.setMargin(box, new Insets(0, 0, GAP, 0));
        return box;
    }

    protected <T> MedicalCheckComboBox<T> createFieldCheckComboBox(T... items) {
        MedicalCheckComboBox<T> box = new MedicalCheckComboBox<>();
        box.getItems().setAll(items);
        box.setMaxWidth(Double.MAX_VALUE);
        // The custom skin is set explicitly, replacing whatever skin the control would otherwise
        // create.
        box.setSkin(new MedicalCheckComboBoxSkin<>(box));

        // The cast picks the InvalidationListener overload. With a bare one-argument lambda, the
        // call would be ambiguous with ListChangeListener.
        box.getCheckModel().getCheckedIndices().addListener((InvalidationListener) it -> markDirty());

        GridPane.setMargin(box, new Insets(0, 0, GAP, 0));
        return box;
    }

    /**
     * callback supplies suggestions for the typed text, converter turns a chosen item into the
     * field's text, and cellFactory renders the rows in the popup.
     */
    protected <T> TextField createFieldAutoSuggestText(Callback<AutoCompletionBinding.ISuggestionRequest, Collection<T>> callback,
                                                       StringConverter<T> converter, Callback<ListView<T>, ListCell<T>> cellFactory) {
        TextField fieldTextField = createFieldTextField();
        AutoCompletionBinding<T> binding = TextFields.bindAutoCompletion(fieldTextField, callback, converter);
        AutoCompletePopup<T> autoCompletionPopup = binding.getAutoCompletionPopup();
        // Replacing the popup skin is what makes the popup use cellFactory. Its list view is then
        // held to a minimum height of 200.
        AutoCompletePopupSkin<T> skin = new AutoCompletePopupSkin<>(autoCompletionPopup, cellFactory);
        autoCompletionPopup.setSkin(skin);
        ((ListView) skin.getNode()).setMinHeight(200);

        // The popup follows the field's width and shows up to 10 rows before it scrolls.
        binding.prefWidthProperty().bind(fieldTextField.widthProperty());
        binding.setVisibleRowCount(10);

        // createFieldTextField already adds a markDirty listener, so each edit calls markDirty
        // twice. It only assigns a flag, so the second call changes nothing.
        fieldTextField.textProperty().addListener(it -> markDirty());
        return fieldTextField;
    }

    protected TextArea createHugeTextArea() {
        return createFieldTextArea("value-field", "huge-text-area", BLANK);
    }

    protected TextArea createFieldTextArea() {
        return createFieldTextArea("value-field", "field-text-area", BLANK);
    }

    protected TextArea createSixLineTextArea() {
        return createFieldTextArea("value-field", "six-line-text-area", BLANK);
    }

    /**
     * The callers pass BLANK as one of the styles, because the listener below only fires after the
     * first text change.
     */
    private TextArea createFieldTextArea(String ... styles) {
        TextArea area = new TextArea();
        area.getStyleClass().addAll(styles);
        area.setWrapText(true);
        area.setMaxWidth(Double.MAX_VALUE);
        area.setMaxHeight(Double.MAX_VALUE);
        // Style class lists allow duplicates, so BLANK is added only when absent. remove deletes
        // one occurrence, which is enough since only one is ever kept.
        area.textProperty().addListener(it -> {
            if (StringUtils.isBlank(area.getText())) {
                if (!area.getStyleClass().contains(BLANK)) {
                    area.getStyleClass().add(BLANK);
                }
            } else {
                area.getStyleClass().remove(BLANK);
            }
        });
        GridPane.setMargin(area, new Insets(0, 0, GAP, 0));
        area.textProperty().addListener(it -> markDirty());
        return area;
    }

    protected PasswordField createPasswordField() {
        PasswordField ret = new PasswordField();
        makeTextFieldFancy(ret);
        return ret;    }

    protected TextField createFieldTextField() {
        TextField ret = new TextField();
        makeTextFieldFancy(ret);
        return ret;
    }
        /**
         * Shared setup for plain and password fields: they fill the grid cell, get the GAP margin,
         * and mark the dialog dirty on every text change.
         */
        private void makeTextFieldFancy(TextField t) {
        t.getStyleClass().addAll("value-field", "field-text-field");
        t.setMaxWidth(Double.MAX_VALUE);
        t.setMaxHeight(Double.MAX_VALUE);
        t.textProperty().addListener(it -> markDirty());
        GridPane.setMargin(t, new Insets(0, 0, GAP, 0));
    }

    protected DatePicker createFieldDatePicker() {
        return createFieldDatePicker(false);
    }

    /**
     * With editable false, the date can only be chosen from the popup calendar, not typed.
     */
    protected DatePicker createFieldDatePicker(boolean editable) {
        MedicalDatePicker picker = new MedicalDatePicker();
        picker.setEditable(editable);
        picker.getStyleClass().addAll("value-field", "field-date-picker");
        picker.setMaxWidth(Double.MAX_VALUE);
        GridPane.setMargin(picker, new Insets(0, 0, GAP, 0));
        picker.valueProperty().addListener(it -> markDirty());
        return picker;
    }

    /**
     * The field itself searches with the main pane's session. The serverSession argument decides
     * the placeholder and is the session used to save a newly created injury.
     */
    protected InjurySpotlightTextField createInjurySpotlightTextField(ServerSession serverSession) {
        InjurySpotlightTextField textField = new InjurySpotlightTextField(getMainPane().getServerSession());
        textField.selectedItemProperty().addListener(it -> System.out.println("selected: " + textField.getSelectedItem()));
        // Asking the field to create a new problem opens the add-injury flow, prefilled with the
        // text the user typed.
        textField.setCreateNewProblemConsumer(spotlightField -> addInjury(spotlightField, serverSession));
        textField.selectedItemProperty().addListener(it -> markDirty());
        GridPane.setMargin(textField, new Insets(0, 0, GAP, 0));
        textField.getStyleClass().add("value-field");

        // Non-administrators only get a plain "no results" placeholder
        if (!serverSession.isAdministrator()) {
            textField.setPlaceholder(new Label(MedicalApp.i18n.translate("No_results_found.")));
        }
        return textField;
    }

    /**
     * Shows a NewProblemDialog prefilled with the field's text. When it is done, the dialog builds
     * an injury template, adds the code only if it is not blank, hides the dialog and saves. On
     * success, the field selects the saved template and shows its converted text.
     */
    private void addInjury(ProblemSpotlightTextFieldBase<JsonTemplateForInjury> spotlightField, ServerSession serverSession) {
        NewProblemDialog dialog = new NewProblemDialog(MedicalApp.i18n.translate("Add_Injury"), getMainPane());
        dialog.setName(spotlightField.getText());

        // The done handler is set right after showing, in the same FX-thread call, so no user
        // action can reach the dialog before it exists.
        getMainPane().showDialog(dialog);
        dialog.setOnDone(() -> {
            try {
                JsonTemplateForInjury injury = new JsonTemplateForInjury(dialog.getName());
                if (StringUtils.isNotBlank(dialog.getCode())) {
                    injury.diagnosticCode = dialog.getCode();
                }
                // The new-problem dialog is closed before the save starts. If the save fails, an
                // error is shown, onSuccess is skipped, and the spotlight field keeps its old text
                // and selection.
                getMainPane().getDialogPane().hideDialog();
                saveProblem(serverSession, injury, problem -> {
                    spotlightField.setSelectedItem((JsonTemplateForInjury) problem);
                    spotlightField.setText(spotlightField.getConverter().toString((JsonTemplateForInjury) problem));
                });
            } catch (Exception e) {
                // Only errors from building the template or hiding the dialog land here. Save
                // errors are handled inside saveProblem.
                e.printStackTrace();
            }
        });
    }

    /**
     * Same wiring as the injury field, with illness templates and the add-illness flow.
     */
    protected IllnessSpotlightTextField createIllnessSpotlightTextField(ServerSession serverSession) {
        IllnessSpotlightTextField textField = new IllnessSpotlightTextField(getMainPane().getServerSession());
        textField.selectedItemProperty().addListener(it -> System.out.println("selected: " + textField.getSelectedItem()));
        textField.setCreateNewProblemConsumer(spotlightField -> addIllness(spotlightField, serverSession));
        textField.selectedItemProperty().addListener(it -> markDirty());
        GridPane.setMargin(textField, new Insets(0, 0, GAP, 0));
        textField.getStyleClass().add("value-field");
        if (!serverSession.isAdministrator()) {
            textField.setPlaceholder(new Label(MedicalApp.i18n.translate("No_results_found.")));
        }
        return textField;
    }

    /**
     * Same flow as addInjury, producing an illness template. The cast on success assumes that the
     * server returns that subtype.
     */
    private void addIllness(ProblemSpotlightTextFieldBase<JsonTemplateForIllness> spotlightField, ServerSession serverSession) {
        NewProblemDialog dialog = new NewProblemDialog(MedicalApp.i18n.translate("Add_Illness"), getMainPane());
        dialog.setName(spotlightField.getText());

        getMainPane().showDialog(dialog);
        dialog.setOnDone(() -> {
            try {
                JsonTemplateForIllness illness = new JsonTemplateForIllness(dialog.getName());
                if (StringUtils.isNotBlank(dialog.getCode())) {
                    illness.diagnosticCode = dialog.getCode();
                }
                getMainPane().getDialogPane().hideDialog();
                saveProblem(serverSession, illness, problem -> {
                    spotlightField.setSelectedItem((JsonTemplateForIllness) problem);
                    spotlightField.setText(spotlightField.getConverter().toString((JsonTemplateForIllness) problem));
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Sets busy, then saves inside ServerCall.call. On success, onSuccess runs on the FX thread
     * with the template returned by the server, not the one passed in. On failure, an error is
     * shown and onSuccess is skipped. In both cases busy is cleared on the FX thread.
     */
    private void saveProblem(ServerSession serverSession, JsonTemplateForInjuryOrIllness illnessOrInjury, Consumer<JsonGenericTemplate> onSuccess) {
        mainPane.setBusy(true);
        ServerCall.call(() -> {
            try {
                JsonGenericTemplate template = serverSession.saveTemplateForMyInstitution(illnessOrInjury);
                Platform.runLater(() -> onSuccess.accept(template));
            } catch (Exception e) {
                mainPane.showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_save_the_template_on_the_server."), e);
                e.printStackTrace();
            } finally {
                Platform.runLater(() -> mainPane.setBusy(false));
            }
        });
    }

    public GridPane getGridPane() {
        return gridPane;
    }

    /**
     * Defaults to "Untitled" until a subclass sets a title.
     */
    private final StringProperty title = new SimpleStringProperty(this, "title", "Untitled");

    public String getTitle() {
        return title.get();
    }

    public StringProperty titleProperty() {
        return title;
    }

    public void setTitle(String title) {
        this.title.set(title);
    }

    private final StringProperty subtitle = new SimpleStringProperty(this, "subtitle");

    public String getSubtitle() {
        return subtitle.get();
    }

    public StringProperty subtitleProperty() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle.set(subtitle);
    }

    private final ObjectProperty<Runnable> onCancel = new SimpleObjectProperty<>(this, "onCancel");

    public Runnable getOnCancel() {
        return onCancel.get();
    }

    public ObjectProperty<Runnable> onCancelProperty() {
        return onCancel;
    }

    public void setOnCancel(Runnable onCancel) {
        this.onCancel.set(onCancel);
    }

    /**
     * While this is null, the button from createYesButton stays disabled.
     */
    private final ObjectProperty<Runnable> onDone = new SimpleObjectProperty<>(this, "onDone");

    public Runnable getOnDone() {
        return onDone.get();
    }

    public ObjectProperty<Runnable> onDoneProperty() {
        return onDone;
    }

    public void setOnDone(Runnable onDone) {
        this.onDone.set(onDone);
    }

    /**
     * Fetches the patient's trainers through ServerCall and then shows a NotifyStaffDialog. Both
     * done and cancel close it through its own method, highlight the problem and run onFinished.
     * If the fetch throws, an error is shown, the dialog never appears and onFinished is never
     * called.
     */
    protected void notifyTrainers(JsonProblem problem, JsonPatient patient, Runnable onFinished) {
        MainPane mainPane = getMainPane();
        NotifyStaffDialog dialog = new NotifyStaffDialog(mainPane, false, true);
        dialog.setPatient(patient);
        dialog.setOnDone(() -> {
            dialog.done();
            mainPane.highlight(problem);
            onFinished.run();
        });
        dialog.setOnCancel(() -> {
            dialog.cancel();
            mainPane.highlight(problem);
            onFinished.run();
        });

        mainPane.setBusy(true);
        ServerCall.call(() -> {
            // Called inside ServerCall.call rather than on the caller's thread, so overrides run
            // there too.
            String defaultMessage = createDefaultMessage();
            ServerSession serverSession = mainPane.getServerSession();
            try {
                ServerSession.RecipientsForChat recipients = serverSession.getTrainersForAthleteInThisInstitution(patient, false, true);

                // A null or empty result is only logged. The dialog is still shown, with those
                // recipients.
                if (recipients == null || recipients.isEmpty()){
                    System.err.println("Empty recipients from server session");
                }

                Platform.runLater(() -> {
                    dialog.setMessage(defaultMessage);
                    // The nested runLater sets the recipients and shows the dialog in a later FX
                    // event than the one that set the message.
                    Platform.runLater(() -> {
                        dialog.setRecipients(recipients);
                        mainPane.showDialog(dialog);
                    });
                });
            } catch (Exception e) {
                mainPane.showError(MedicalApp.i18n.translate("Error_while_retrieving_staff_list"), e);
                e.printStackTrace();
            } finally {
                Platform.runLater(() -> mainPane.setBusy(false));
            }
        });
    }

    /**
     * Hook for subclasses. The base dialog starts the notification with an empty message.
     */
    protected String createDefaultMessage() {
        return "";
    }

    /**
     * The button is disabled while onCancel is null and runs the current cancel handler, read at
     * click time.
     */
    public Button createNoButton() {
        Button btnNo = new Button(MedicalApp.i18n.translate("No").toUpperCase());
        btnNo.setFocusTraversable(false);
        btnNo.setMinWidth(Region.USE_PREF_SIZE);
        btnNo.getStyleClass().add("gray");
        btnNo.disableProperty().bind(onCancelProperty().isNull());
        btnNo.setOnAction(evt -> getOnCancel().run());
        return btnNo;
    }

    /**
     * The button is disabled while onDone is null. Each click validates first and runs onDone only
     * when every check passes.
     */
    public Button createYesButton() {
        Button btnYes = new Button(MedicalApp.i18n.translate("Yes").toUpperCase());
        btnYes.setFocusTraversable(false);
        btnYes.setMinWidth(Region.USE_PREF_SIZE);
        btnYes.getStyleClass().add("blue");
        btnYes.disableProperty().bind(onDoneProperty().isNull());
        btnYes.setOnAction(evt -> {
                // validate() runs every check, including those from markRequired. A failing
                // required check also switches into immediate mode here, so its decoration then
                // follows each edit.
                if (validator.validate()) {
                    getOnDone().run();
                } else {
                    mainPane.showError(MedicalApp.i18n.translate("Please_fill_out_all_required_fields."));
                }
        });
        return btnYes;
    }
}
