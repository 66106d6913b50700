/*
 * A modal dialog that asks the user to accept the privacy policy, the terms of service, or both,
 * depending on which of the two is not UpToDate. Each shown document gets a hyperlink that opens
 * its URL and a checkbox below it. The links and checkBoxes lists are filled in the same order and
 * laid out in pairs. The done and cancel buttons are hidden, so the dialog closes only once every
 * shown checkbox is ticked, which runs the done action and hides the dialog.
 */
package com.bramelia.apps.mm.dialogs;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.Util;
import com.bramelia.apps.mm.dialogs.report.ReportDialogBase;
import com.bramelia.comps.MedicalConstants;
import com.bramelia.comps.data.enums.LegalReadings;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;

import net.synedra.validatorfx.Validator;

public class LegalReviewDialog extends ReportDialogBase<Object> {

    private final ArrayList<Hyperlink> links = new ArrayList<>();
    private final ArrayList<CheckBox> checkBoxes = new ArrayList<>();

    public LegalReviewDialog(String title, MainPane mainPane, LegalReadings pp, LegalReadings tos) {
        super(mainPane);
        getStyleClass().add("login-view");
        setTitle(title);
        // Only documents whose reading state is not UpToDate get a section. If both are UpToDate,
        // no link or checkbox is added.
        boolean withPP = pp != LegalReadings.UpToDate;
        boolean withTos = tos != LegalReadings.UpToDate;
        if (withPP) {
            {
                Hyperlink link = new Hyperlink(MedicalConstants.URL_PP);
                link.setFocusTraversable(false);
                link.setOnAction(evt -> Util.tryToBrowse(MedicalConstants.URL_PP));
                GridPane.setMargin(link, new Insets(0, 0, 5, 40));
                links.add(link);
                // A Modified state asks the user to accept the changed policy. Any other
                // non-UpToDate state asks them to read and accept it.
                String txt = pp == LegalReadings.Modified ? MedicalApp.i18n.translate("I_accept_the_modified_privacy_policy_above") :
                        MedicalApp.i18n.translate("I_have_read_and_accept_the_privacy_policy_above");
                CheckBox chk = new CheckBox(txt);
                // The 45-pixel bottom gap is added here only when no terms section follows.
                // Otherwise the terms link supplies the same gap as its top margin.
                GridPane.setMargin(chk, new Insets(0, 0, !withTos ? 45 : 0, 45));
                chk.setOnAction(evt -> closeIfReady());
                checkBoxes.add(chk);
            }
        }
        if (withTos) {
            {
                Hyperlink link = new Hyperlink(MedicalConstants.URL_TOS);
                link.setFocusTraversable(false);
                link.setOnAction(evt -> Util.tryToBrowse(MedicalConstants.URL_TOS));
                // The 45-pixel top margin separates this section from the privacy section above
                // it, when that section is shown.
                GridPane.setMargin(link, new Insets(withPP ? 45 : 0, 0, 5, 40));
                links.add(link);
                String txt = tos == LegalReadings.Modified ? MedicalApp.i18n.translate("I_accept_the_modified_terms_of_service_above") :
                        MedicalApp.i18n.translate("I_have_read_and_accept_the_terms_of_service_above");
                CheckBox chk = new CheckBox(txt);
                GridPane.setMargin(chk, new Insets(0, 0, 45, 45));
                // Each checkbox re-checks all boxes, so the order in which they are ticked does
                // not matter.
                chk.setOnAction(evt -> closeIfReady());
                checkBoxes.add(chk);
            }
        }
        {
            GridPane grid = getGridPane();
            ColumnConstraints columnConstraints = new ColumnConstraints();
            columnConstraints.setPercentWidth(100);
            columnConstraints.setFillWidth(true);
            getGridPane().getColumnConstraints().setAll(columnConstraints);
            grid.add(createGridPane(), 0, 0);
        }
        // Finishing hides the dialog through the main pane's dialog pane. closeIfReady triggers
        // this through getOnDone.
        setOnDone(() -> mainPane.getDialogPane().hideDialog());
        // With both buttons hidden, ticking the checkboxes is the only way out of the dialog.
        cancelButton.visibleProperty().set(false);
        doneButton.visibleProperty().set(false);
    }

    /**
     * ANDs the selection state of every checkbox. With two boxes and one ticked, done ends false
     * and nothing happens. Ticking the second makes it true and runs the done action.
     */
    private void closeIfReady() {
        boolean done = true;
        for (CheckBox next : checkBoxes) {
            done &= next.isSelected();
        }
        if (done) {
            getOnDone().run();
        }
    }

    /**
     * Exposes the validator inherited from the base dialog.
     */
    public Validator getValidator() {
        return validator;
    }

    /**
     * Relies on links and checkBoxes having equal length and matching indices, since both are
     * added together per section. With both sections shown, the rows are: privacy link 0, privacy
     * checkbox 1, terms link 2, terms checkbox 3.
     */
    private GridPane createGridPane() {
        GridPane grid = new GridPane();
        grid.getStyleClass().add("grid-pane");
        ColumnConstraints col = new ColumnConstraints();
        col.setPercentWidth(100);
        grid.getColumnConstraints().add(col);
        // each entry takes two rows: the link, then its checkbox
        for (int i = 0; i < checkBoxes.size(); i++) {
            {
                RowConstraints row = new RowConstraints();
                row.setFillHeight(true);
                grid.getRowConstraints().add(row);
                grid.add(links.get(i), 0, i * 2);
            }
            {
                RowConstraints row = new RowConstraints();
                row.setFillHeight(true);
                grid.getRowConstraints().add(row);
                grid.add(checkBoxes.get(i), 0, i * 2 + 1);
            }
        }
        return grid;
    }
}
