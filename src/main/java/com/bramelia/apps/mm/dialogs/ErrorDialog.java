/*
 * Shows an error message in a dialog hosted by the main pane, with an optional text area for
 * detail text, a button that copies that detail to the system clipboard, and a close button. The
 * constructor builds the inner grid first, which assigns the label, text area and copy button
 * fields. It then fills them and wires the close button to the done callback, which hides the
 * dialog.
 */
package com.bramelia.apps.mm.dialogs;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.dialogs.report.ReportDialogBase;

import javafx.geometry.HPos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign.MaterialDesign;

public class ErrorDialog extends ReportDialogBase<Object> {

    private Label label;
    private TextArea exceptionArea;
    private Button copyButton;

    /**
     * Passing null as the detail hides the detail area and the copy button, leaving only the
     * message.
     */
    public ErrorDialog(String title, String message, MainPane mainPane) {
        this(title, message, null, mainPane);
    }

    public ErrorDialog(String title, String message, String detail, MainPane mainPane) {
        super(mainPane);

        setTitle(title);

        getStyleClass().add("error-dialog");

        // The base class grid gets a single column, so the inner grid added at 0,0 stretches
        // across it.
        GridPane grid = getGridPane();
        ColumnConstraints columnConstraints = new ColumnConstraints();
        // At 100 percent the single column spans the full dialog width.
        columnConstraints.setPercentWidth(100);
        columnConstraints.setFillWidth(true);
        getGridPane().getColumnConstraints().setAll(columnConstraints);
        // This must run before the lines below, because createGridPane assigns label,
        // exceptionArea and copyButton, and they stay null until then.
        grid.add(createGridPane(), 0 ,0);
        // Done hides the dialog through the main pane's dialog pane, and the close button runs
        // this callback.
        setOnDone(() -> mainPane.getDialogPane().hideDialog());

        label.setText(message);
        if (detail != null) {
            exceptionArea.setText(detail);
        }
        else {
            // Managed is set to false as well as visible, so the hidden area and button take no
            // room in the grid layout.
            exceptionArea.setVisible(false);
            exceptionArea.setManaged(false);
            copyButton.setVisible(false);
            copyButton.setManaged(false);
        }

        Button closeButton = new Button(MedicalApp.i18n.translate("CLOSE"));
        closeButton.setFocusTraversable(false);
        closeButton.setMinWidth(Region.USE_PREF_SIZE);
        closeButton.getStyleClass().add("blue");
        // The button is disabled whenever no done callback is set; one is set above, so it starts
        // enabled.
        closeButton.disableProperty().bind(onDoneProperty().isNull());
        closeButton.setOnAction(evt -> getOnDone().run());
        getButtonPaneChildren().setAll(closeButton);
    }

    private GridPane createGridPane() {
        GridPane grid = new GridPane();
        grid.getStyleClass().add("grid-pane");

        ColumnConstraints col = new ColumnConstraints();
        col.setPercentWidth(100);
        grid.getColumnConstraints().add(col);

        label = createFieldValueLabel();

        exceptionArea = createFieldTextArea();
        // With no wrapping, each detail line stays on one row and long lines scroll sideways
        // instead.
        exceptionArea.setWrapText(false);
        exceptionArea.setPrefRowCount(10);

        copyButton = new Button(MedicalApp.i18n.translate("Copy_to_clipboard"));
        copyButton.setTooltip(new Tooltip(MedicalApp.i18n.translate("Copy_to_clipboard")));
        copyButton.getStyleClass().add("copy-button");
        copyButton.setGraphic(new FontIcon(MaterialDesign.MDI_CONTENT_COPY));
        // Copies the text the area holds at click time as plain string content, replacing what the
        // clipboard held.
        copyButton.setOnAction(evt -> {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(exceptionArea.getText());
            clipboard.setContent(content);
        });

        grid.add(label, 0, 0);
        grid.add(exceptionArea, 0, 1);
        grid.add(copyButton, 0, 2);
        // Right-aligns the button within the full-width column.
        GridPane.setHalignment(copyButton, HPos.RIGHT);

        return grid;
    }
}
