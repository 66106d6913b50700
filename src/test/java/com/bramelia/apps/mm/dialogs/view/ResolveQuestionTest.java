/*
 * Shows a MainPane in a stage and calls goOnWithResolution with a return date three days ahead and
 * a lambda that returns true. It then waits until a label inside a .dialog-base node carries the
 * expected question.
 */
package com.bramelia.apps.mm.dialogs.view;

import com.bramelia.apps.mm.Fx;
import com.bramelia.apps.mm.FxInput;
import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.dialogs.report.ReportIllnessDialog;
import com.bramelia.comps.data.json.JsonProblem;

import java.time.LocalDate;

import javafx.scene.control.DatePicker;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** Resolving a problem whose return date is still ahead asks first, naming the return date field. */
class ResolveQuestionTest {

    @Test
    void questionNamesTheReturnDateField() throws Exception {
        MainPane mainPane = Fx.call(MainPane::new);
        Stage stage = Fx.show(mainPane);
        Fx.run(() -> ViewProblemDialogBase.goOnWithResolution(new JsonProblem(), new DatePicker(LocalDate.now().plusDays(3)), mainPane, yes -> true));
        // The question quotes the return date picker's prompt constant, so changing that prompt
        // changes the expected text.
        String question = "Are you sure you want to mark this resolved with \"" + ReportIllnessDialog.ESTIMATED_RETURN_DATE_PICKER_PROMPT + "\" in the future?";
        FxInput.waitUntil(() -> mainPane.lookupAll(".dialog-base .label").stream().anyMatch(l -> question.equals(((Labeled) l).getText())));
        Fx.run(stage::close);
    }
}
