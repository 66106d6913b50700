/*
 * Builds a password-change dialog with one masked field per prompt, stacked in a single column
 * above a note on the password rules. Three validator checks watch the fields. Enter in a field
 * moves focus to the next one, and in the last field it fires the done button, which only hides
 * the dialog; callers read the values through getText. The checks index fields 0 to 2, so the
 * constructor needs at least three prompts, in the order old password, new password, confirmation.
 */
package com.bramelia.apps.mm.dialogs;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.dialogs.report.ReportDialogBase;
import com.bramelia.comps.util.MedicalUtils;

import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;

import net.synedra.validatorfx.Validator;

public class ChangePasswordDialog extends ReportDialogBase<Object> {
    public final TextField[] textFields;

    public ChangePasswordDialog(String title, MainPane mainPane, String... prompts) {
        super(mainPane);
        this.getStyleClass().add("login-view");
        setTitle(title);
        // Because the array holds PasswordField elements, every value createPasswordField returns
        // must be a password field, otherwise storing it fails.
        textFields = new PasswordField[prompts.length];


        for (int i = 0; i < prompts.length; i++) {
            textFields[i] = createPasswordField();
            textFields[i].setPromptText(prompts[i]);
            // With three prompts, Enter in field 0 focuses field 1, in field 1 focuses field 2,
            // and in field 2 fires done. next is copied to a final local because the lambda cannot
            // capture the changing loop variable.
            if (i < prompts.length -1) {
                final int next = i+1;
                textFields[i].setOnAction(evt -> textFields[next].requestFocus());
            } else textFields[i].setOnAction(evt -> doneButton.fire());
        }

        this.getStyleClass().add("text-input-dialog");

        GridPane grid = getGridPane();


        ColumnConstraints columnConstraints0 = new ColumnConstraints();
        columnConstraints0.setPercentWidth(100);
        columnConstraints0.setFillWidth(true);
        getGridPane().getColumnConstraints().setAll(columnConstraints0);

        grid.add(createGridPane(), 0, 0);


        setOnDone(() -> mainPane.getDialogPane().hideDialog());

        cancelButton.visibleProperty().set(false);


        // Focus can only be requested once the dialog is in a scene, so the first field takes
        // focus each time it is attached.
        sceneProperty().addListener(it -> {
            if (getScene() != null) textFields[0].requestFocus();
        });

        // Fails while the old-password field is blank after trimming, so a field of only spaces
        // counts as missing.
        getValidator().createCheck()
                .dependsOn("firstpwd", textFields[0].textProperty())
                .withMethod(c -> {
                    final String first = textFields[0].getText().trim();
                    if (first.isEmpty()) c.error(MedicalApp.i18n.translate("Old_password_missing"));
                });


        // Depends on both new fields so it runs again when either changes. Values are compared
        // after trimming, so "abc " and "abc" count as a match.
        getValidator().createCheck()
                .dependsOn("samepassword", textFields[1].textProperty())
                .dependsOn("confirmpassword", textFields[2].textProperty())
                .withMethod(c -> {
                    if (!textFields[1].getText().trim().equals(textFields[2].getText().trim())) c.error(MedicalApp.i18n.translate("New_passwords_do_not_match"));
                });

        // A non-null reason from whyIsThisNotGoodPassword is used as a translation key for the
        // error shown.
        getValidator().createCheck()
                .dependsOn("validpassword", textFields[1].textProperty())
                .withMethod(c -> {
                    final String p =  textFields[1].getText().trim();
                    final String problem = MedicalUtils.whyIsThisNotGoodPassword(p);
                    if (problem != null) c.error(MedicalApp.i18n.translate(problem));
                });

    }

    public Validator getValidator() {
        return validator;
    }


    /**
     * Adds one full-width row per field in prompt order, then the rules label in the next row, for
     * example row 3 when there are three prompts.
     */
    private GridPane createGridPane() {
        GridPane grid = new GridPane();
        grid.getStyleClass().add("grid-pane");
        ColumnConstraints col0 = new ColumnConstraints();
        col0.setPercentWidth(100);
        grid.getColumnConstraints().add(col0);

        int i;
        for (i = 0; i < textFields.length; i++) {
            final RowConstraints row0 = new RowConstraints();
            row0.setFillHeight(true);
            grid.getRowConstraints().add(row0);
            grid.add(textFields[i], 0, i);
        }
        final Label label = new Label(MedicalApp.i18n.translate("Not_shorter_than_8_characters,_containing_at_least_1_number"));
        label.getStyleClass().add("small-print-label");
        grid.add(label, 0, i++);
        return grid;
    }

    /**
     * Returns the raw text without trimming, unlike the values the checks compare.
     */
    public String getText(int i) {
        return textFields[i].getText();
    }
}
