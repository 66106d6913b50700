package com.sandec.mdfx;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Stand-in for mdfx's MarkdownView (the library is not served here): a VBox that shows the markdown it
 * is given as one wrapping label a line, "#" lines as headings, list lines as they are.
 */
public class MarkdownView extends VBox {

    private final StringProperty mdString = new SimpleStringProperty(this, "mdString", "");

    public MarkdownView() {
        getStyleClass().add("markdown-view");
        mdString.addListener(it -> render());
    }

    public final StringProperty mdStringProperty() {
        return mdString;
    }

    public final String getMdString() {
        return mdString.get();
    }

    public final void setMdString(String value) {
        mdString.set(value);
    }

    /**
     * Only leading # marks get styled here; emphasis, links and list markers stay literal text in
     * this stub, unlike mdfx, which parses and renders them.
     */
    private void render() {
        getChildren().clear();
        String md = getMdString();
        if (md == null) {
            return;
        }
        for (String line : md.split("\\R")) {
            if (line.isBlank()) {
                continue;
            }
            String trimmed = line.strip();
            int level = 0;
            while (level < trimmed.length() && trimmed.charAt(level) == '#') {
                level++;
            }
            Label label = new Label(trimmed.substring(level).strip());
            label.setWrapText(true);
            label.getStyleClass().add(level > 0 ? "markdown-heading" : "markdown-text");
            if (level > 0) {
                label.setStyle("-fx-font-weight: bold; -fx-font-size: " + (20 - 2 * Math.min(level, 4)) + "px;");
            }
            getChildren().add(label);
        }
    }
}
