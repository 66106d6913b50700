/*
 * Shared spotlight field for injury and illness templates. Each problem is shown as its possibly
 * shortened name plus a bracketed diagnostic code, typed text is matched against the start of the
 * name, and suggestions are ranked by prefix match, then by prior use, then alphabetically. When
 * nothing matches, a placeholder offers a button that passes this field to the consumer held in
 * createNewProblemConsumer. The problem type chooses the placeholder's wording, and the server
 * session is kept for the subclasses' suggestion providers.
 */
package com.bramelia.apps.mm.controls.spotlight;

import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.comps.MedicalConstants;
import com.bramelia.comps.data.json.JsonTemplateForInjuryOrIllness;

import java.util.function.Consumer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.apache.commons.lang3.StringUtils;

public abstract class ProblemSpotlightTextFieldBase<T extends JsonTemplateForInjuryOrIllness> extends MedicalSpotlightSearchField<T> {


    private final ServerSession serverSession;
    private final MedicalConstants.ProblemType problemType;

    public ProblemSpotlightTextFieldBase(ServerSession serverSession, MedicalConstants.ProblemType problemType) {
        super();

        this.serverSession = serverSession;
        this.problemType = problemType;

        setPlaceholder(new Placeholder());

        setMatcher((problem, searchText) -> {
            String diagnosticCodeAppendix = getDiagnosticCodeAppendix(problem);
            // Removing this item's own appendix lets text written by the converter, such as "Flu
            // (J11)", still match the item named "Flu" by prefix. A code that belongs to another
            // item is left in place.
            searchText = searchText.replace(diagnosticCodeAppendix, "");

            return problem.getNameThatMightBeShortened().toLowerCase().startsWith(searchText.toLowerCase());
        });

        setCellFactory(listView -> {

            return new ListCell<T>() {

                private final Label usedBeforeLabel = new Label("*");

                {
                    usedBeforeLabel.getStyleClass().add("used-before-label");
                    // The asterisk marks templates flagged usedBefore. It is hidden rather than
                    // removed, so reused cells can show it again.
                    setGraphic(usedBeforeLabel);
                    getStyleClass().add("problem-list-cell");
                    // A zero preferred width keeps the cell from asking for width to fit its text.
                    setPrefWidth(0);
                }

                @Override
                protected void updateItem(T item, boolean empty) {
                    super.updateItem(item, empty);

                    if (item != null && !empty) {

                        setText(item.getNameThatMightBeShortened() + getDiagnosticCodeAppendix(item));
                        usedBeforeLabel.setVisible(item.usedBefore);
                    } else {
                        setText("");
                        usedBeforeLabel.setVisible(false);
                    }
                }
            };
        });

        setConverter(new StringConverter<T>() {

            @Override
            public String toString(T problem) {
                if (problem != null) {

                    // A blank code also yields just the name, because the appendix is empty then.
                    if (problem.diagnosticCode != null) {
                        return problem.getNameThatMightBeShortened() + getDiagnosticCodeAppendix(problem);
                    } else {
                        return problem.getNameThatMightBeShortened();
                    }
                }
                return "";
            }

            @Override
            public T fromString(String s) {
                // Typed text is never turned back into a template; this always returns null.
                return null;
            }
        });

        // The sign of the result is all that matters. With text "ab", "Abc" (not used) against
        // "Xyz" (used) gives -10, so a prefix match beats prior use. If both match and only one
        // was used, that one comes first. If both match and neither was used, the name order below
        // decides.
        setComparator((o1, o2) -> {

            String text = getText();
            if (StringUtils.isNotBlank(text)) {

                if (o1.getNameThatMightBeShortened().toLowerCase().startsWith(text.toLowerCase()) && o2.getNameThatMightBeShortened().toLowerCase().startsWith(text.toLowerCase())) {
                    if (o1.usedBefore && o2.usedBefore) {
                        // Two used prefix matches compare as equal, so their names are not
                        // compared.
                        return 0;
                    } else if (o1.usedBefore) {
                        return -1;
                    } else if (o2.usedBefore) {
                        return 1;
                    }
                } else {

                    if (o1.getNameThatMightBeShortened().toLowerCase().startsWith(text.toLowerCase()))
                        return -10;

                    if (o2.getNameThatMightBeShortened().toLowerCase().startsWith(text.toLowerCase()))
                        return 10;
                }


            }
            // Reached when the text is blank, when neither name matches, or when both match but
            // neither was used. Used items go first, and two used items again compare as equal.
            if (o1.usedBefore && o2.usedBefore) {
                return 0;
            } else if (o1.usedBefore) {
                return -20;
            } else if (o2.usedBefore) {
                return 20;
            }

            return o1.toString().compareTo(o2.toString());
        });
    }

    /**
     * Receives this field when the placeholder's add button is pressed.
     */
    private final ObjectProperty<Consumer<ProblemSpotlightTextFieldBase>> createNewProblemConsumer = new SimpleObjectProperty<>(this, "createNewProblemConsumer");

    public Consumer<ProblemSpotlightTextFieldBase> getCreateNewProblemConsumer() {
        return createNewProblemConsumer.get();
    }

    public ObjectProperty<Consumer<ProblemSpotlightTextFieldBase>> createNewProblemConsumerProperty() {
        return createNewProblemConsumer;
    }

    public void setCreateNewProblemConsumer(Consumer<ProblemSpotlightTextFieldBase> consumer) {
        this.createNewProblemConsumer.set(consumer);
    }

    public ServerSession getServerSession() {
        return serverSession;
    }

    /**
     * Returns " (code)" with a leading space, for example " (S82)", for a non-blank code and
     * otherwise an empty string, so it can be joined straight onto a name.
     */
    final protected String getDiagnosticCodeAppendix(T item) {
        if (StringUtils.isNotBlank(item.diagnosticCode)) {
            return " (" + item.diagnosticCode + ")";
        } else {
            return "";
        }
    }

    /**
     * Inner class, so it can read problemType and pass the enclosing field to the consumer.
     */
    class Placeholder extends VBox {

        public Placeholder() {
            getStyleClass().add("problem-placeholder");

            Label label = new Label();
            Button button = new Button();
            // Any type other than Injury gets the illness wording.
            if (problemType.equals(MedicalConstants.ProblemType.Injury)) {
                label.setText(MedicalApp.i18n.translate("Search_has_returned_no_matching_injury_types."));
                button.setText(MedicalApp.i18n.translate("Add_injury"));
            } else {
                label.setText(MedicalApp.i18n.translate("Search_has_returned_no_matching_illness_types."));
                button.setText(MedicalApp.i18n.translate("Add_illness"));
            }

            // The consumer is looked up when the button is pressed, so it has to be set by then.
            button.setOnAction(evt -> getCreateNewProblemConsumer().accept(ProblemSpotlightTextFieldBase.this));

            setAlignment(Pos.CENTER);

            getChildren().addAll(label, button);
        }
    }
}
