/*
 * Shows a translated status name with a StatusDotView as its graphic. The dot follows the label's
 * status through a binding and shows or hides with showDot. Whenever status or showDot changes,
 * updateView rewrites the text (unless updateText is off) and decides whether the label or the dot
 * carries the severity style class.
 */
package com.bramelia.apps.mm;

import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Label;

import org.apache.commons.lang3.StringUtils;

public class StatusLabel extends Label { // NO_UCD

    public StatusLabel() {
        getStyleClass().add("status-label");

        StatusDotView statusDotView = new StatusDotView();
        // Binding rather than copying keeps the dot in step with later setStatus calls on the
        // label.
        statusDotView.statusProperty().bind(statusProperty());
        statusDotView.visibleProperty().bind(showDotProperty());
        // Binding managed as well as visible means a hidden dot also takes no layout space.
        statusDotView.managedProperty().bind(showDotProperty());
        setGraphic(statusDotView);

        statusProperty().addListener(it -> updateView());
        showDotProperty().addListener(it -> updateView());
        // The first call runs with the default null status, so the label starts with empty text
        // and no severity class.
        updateView();
    }

    // |
    // | Update text
    // |

    private final BooleanProperty updateText = new SimpleBooleanProperty(this, "updateText", true);

    public boolean isUpdateText() {
        return updateText.get();
    }

    public BooleanProperty updateTextProperty() {
        return updateText;
    }

    public void setUpdateText(boolean updateText) {
        this.updateText.set(updateText);
    }

    // |
    // | Private
    // |

    private void updateView() {
        if (isUpdateText()) {
            if (getStatus() != null) {
                // The name is lowercased and then capitalized before translation, so a name
                // "ACTIVE" is looked up as the key "Active".
                setText(MedicalApp.i18n.translate(StringUtils.capitalize(getStatus().name.toLowerCase())));
            } else {
                setText("");
            }
        }

        // Every severity class is removed first, so the class from a previous status never lingers
        // when the status changes or the dot becomes visible again.
        for (JsonTemplateForTrainingStatus.Severity severity : JsonTemplateForTrainingStatus.Severity.values()) {
            getStyleClass().removeAll(severity.name().toLowerCase());
        }

        // The label carries the severity class only while the dot is hidden, because otherwise the
        // dot shows it. A status without a severity adds none, as in the dot.
        if (!isShowDot() && getStatus() != null && getStatus().severity != null) {
            getStyleClass().add(getStatus().severity.name().toLowerCase());
        }
    }

    // |
    // | Dot is visible
    // |

    private final BooleanProperty showDot = new SimpleBooleanProperty(this, "showDot", true);

    public boolean isShowDot() {
        return showDot.get();
    }

    public BooleanProperty showDotProperty() {
        return showDot;
    }

    public void setShowDot(boolean showDot) {
        this.showDot.set(showDot);
    }

    // |
    // | Status
    // |

    private final ObjectProperty<JsonTemplateForTrainingStatus> status = new SimpleObjectProperty<>(this, "status");

    public JsonTemplateForTrainingStatus getStatus() {
        return status.get();
    }

    public ObjectProperty<JsonTemplateForTrainingStatus> statusProperty() {
        return status;
    }

    public void setStatus(JsonTemplateForTrainingStatus status) {
        this.status.set(status);
    }
}
