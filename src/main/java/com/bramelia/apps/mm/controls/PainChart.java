/*
 * VBox with a header holding an add button, above a line chart of pain levels for at most the five
 * latest entries, labelled by short date. The add button opens a reusable popup with an integer
 * slider and a date picker; OK builds a JsonPain, appends it through addPain and passes it to
 * onAddPain. Right-clicking a data point offers a delete that rebuilds the data without that entry
 * and passes it to onRemovePain. Both paths reload the chart and mark the owning dialog dirty.
 * painData always holds the full array given to the last load.
 */
package com.bramelia.apps.mm.controls;

import com.bramelia.apps.mm.I18N;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.Util;
import com.bramelia.apps.mm.dialogs.DialogBase;
import com.bramelia.comps.data.json.JsonPain;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.geometry.Side;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.util.StringConverter;

public class PainChart extends VBox {

    private LineChart<String, Number> chart;
    /**
     * Array from the last load call, sorted in place there; null until the first load.
     */
    private JsonPain[] painData;
    private DialogBase dialog;
    private PainPopup painPopup;
    
    public PainChart(DialogBase dialog){
        this.dialog = dialog;
        
        getStyleClass().add("pain-chart");
        Label title = new Label(I18N.getString("Pain_Level"));
        title.getStyleClass().add("title");
        title.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(title, Priority.ALWAYS);
        Button addButton = new Button();
        addButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        addButton.getStyleClass().add("add");
        addButton.setFocusTraversable(false);
        addButton.setOnAction(evt -> {
            addValue();
        });
        HBox headerBox = new HBox(title, addButton);
        headerBox.getStyleClass().add("header-box");
        
        // create chart
        NumberAxis yAxis = new NumberAxis();
        // Fixed 0 to 10 range with ticks every 2 gives labels 0, 2, 4, 6, 8, 10; auto-ranging is
        // off so the scale never follows the data.
        yAxis.setUpperBound(10D);
        yAxis.setLowerBound(0D);
        yAxis.setMinorTickVisible(false);
        yAxis.setTickMarkVisible(true);
        yAxis.setTickUnit(2D);
        yAxis.setAutoRanging(false);
        // Tick labels are shown as integers; fromString is not needed for display and returns
        // null.
        yAxis.setTickLabelFormatter(new StringConverter<Number>() {
            @Override
            public String toString(Number number) {
                return Integer.toString(number.intValue());
            }
            @Override
            public Number fromString(String s) {
                return null;
            }
        });
        
        // create x axis
        CategoryAxis xAxis = new CategoryAxis();
        chart = new LineChart<>(xAxis, yAxis);
        chart.setHorizontalGridLinesVisible(true);
        chart.setVerticalGridLinesVisible(false);
        chart.setLegendVisible(false);
        chart.setAnimated(false);
        // Runs on every scene change and clears the clip of the Group children in the chart
        // content, so points drawn on the 0 or 10 line are not cut off at the plot edge.
        chart.sceneProperty().addListener(it -> {
            Region chartContent = (Region)chart.lookup(".chart-content");
            for (Node node : chartContent.getChildrenUnmodifiable()){
                if (node instanceof Group){
                    Group plotArea = (Group)node;
                    plotArea.setClip(null);
                }
            }
        });
        VBox.setVgrow(chart, Priority.ALWAYS);
        
        getChildren().setAll(headerBox, chart);
    }
    
    private void addValue(){
        // The popup is created only on the first click; styles.css is added to this control's
        // scene and to the popup's own scene at that time.
        if (painPopup == null) {
            getScene().getStylesheets().add(MedicalApp.class.getResource("styles.css").toExternalForm());
            painPopup = new PainPopup();
            painPopup.setAnchorLocation(PopupWindow.AnchorLocation.WINDOW_TOP_RIGHT);
            painPopup.getScene().getStylesheets().add(MedicalApp.class.getResource("styles.css").toExternalForm());
        }
        
        // The popup's top-right corner goes 10 px left of and 10 px below this control's top-right
        // corner, in screen coordinates.
        painPopup.show(this, localToScreen(getBoundsInLocal()).getMaxX() - 10, localToScreen(getBoundsInLocal()).getMinY() + 10);
    }

    public LineChart<String, Number> getChart() {
        return chart;
    }

    private static final DateTimeFormatter dateTimeFormatter = Util.getFormatterForShortDate();
    
    private Consumer<JsonPain> onAddPain;
    private Consumer<JsonPain> onRemovePain;

    /**
     * Replaces all chart data. A null array just clears the chart. The passed array is sorted in
     * place, so the caller's array is reordered too.
     */
    public void load(JsonPain[] pain) {
        this.painData = pain;
        chart.getData().clear();
        if (pain != null){
            // sort by date
            Arrays.sort(pain, Comparator.comparing(JsonPain::getTheTime));

            // add series up to the last 5
            Series<String, Number> dataSeries = new Series<>();
            // Example: with 8 entries, i runs from 3 to 7, the five latest by date; with 3
            // entries, all are shown.
            for (int i=Math.max(0, pain.length - 5); i < pain.length; i++){
                final JsonPain p = pain[i];
                // format date
                final Data<String, Number> data = new Data<>(dateTimeFormatter.format(p.theTime), p.painLevel);
                // context menu
                data.nodeProperty().addListener(it -> {
                    Node node = data.getNode();
                    if (node != null) {
                        node.setOnContextMenuRequested(evt -> {
                            MenuItem deleteItem = new MenuItem(MedicalApp.i18n.translate("Delete_Entry"));
                            // Each menu captures its own entry p, so the delete removes exactly
                            // the point that was clicked.
                            deleteItem.setOnAction(e -> removePain(p));
                            ContextMenu menu = new ContextMenu(deleteItem);
                            menu.show(node, Side.RIGHT, 0, 0);
                        });
                    }
                });
                dataSeries.getData().add(data);
            }
            chart.getData().add(dataSeries);
        }
    }
    
    /**
     * Copies painData into a list; List.remove drops the first entry equal to the given one. The
     * chart is then reloaded, onRemovePain is notified and the dialog is marked dirty.
     * onRemovePain must be set before a delete is chosen.
     */
    private void removePain(JsonPain pain) {
        List<JsonPain> list = new ArrayList<>();
        for (JsonPain p : painData) {
            list.add(p);
        }
        list.remove(pain);
        load(list.toArray(new JsonPain[list.size()]));
        onRemovePain.accept(pain);
        dialog.markDirty();
    }
    
    /**
     * Grows the array by one, e.g. 4 entries become 5 with the new one at index 4. A null painData
     * gives a one-element array. load re-sorts it by date. onAddPain is not called here; the
     * popup's OK handler calls it.
     */
    public void addPain(JsonPain addedPain) {
        int l = 0;
        if (painData != null)
            l = painData.length;
        JsonPain[] newPainData = new JsonPain[l+1];
        if (painData != null)
            System.arraycopy(painData, 0, newPainData, 0, l);
        newPainData[newPainData.length-1] = addedPain;
        
        load(newPainData);
        dialog.markDirty();
    }

    public Consumer<JsonPain> getOnAddPain() {
        return onAddPain;
    }

    public void setOnAddPain(Consumer<JsonPain> onAddPain) {
        this.onAddPain = onAddPain;
    }

    public Consumer<JsonPain> getOnRemovePain() {
        return onRemovePain;
    }

    public void setOnRemovePain(Consumer<JsonPain> onRemovePain) {
        this.onRemovePain = onRemovePain;
    }

    class PainPopup extends Popup {
        public PainPopup(){
            // create content
            setAutoFix(true);
            setAutoHide(true);
            
            Label intensityLabel = new Label("INTENSITY");
            intensityLabel.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(intensityLabel, Priority.ALWAYS);
            Label valueLabel = new Label();
            valueLabel.getStyleClass().add("value-label");
            HBox header = new HBox(intensityLabel, valueLabel);
            Slider slider = new Slider();
            slider.getStyleClass().add("pain-slider");
            slider.setMaxWidth(Double.MAX_VALUE);
            slider.setMin(0);
            slider.setMax(10);
            slider.setMajorTickUnit(1);
            slider.setMinorTickCount(1);
            slider.setSnapToTicks(true);
            // Truncates the value to a whole number, e.g. 6.7 becomes 6; the nested change
            // re-fires with 6, which is unchanged, so it stops.
            slider.valueProperty().addListener((obs, oldval, newVal) -> { 
                slider.setValue(newVal.intValue());
            });
            VBox.setMargin(slider, new Insets(0, 0, 10, 0));
            
            // Shows the slider value as an integer.
            valueLabel.textProperty().bind(Bindings.createStringBinding(() -> {
                return Integer.toString(Double.valueOf(slider.getValue()).intValue());
            }, slider.valueProperty()));
            
            Label dateLabel = new Label("DATE");
            MedicalDatePicker datePicker = new MedicalDatePicker();
            // The popup is reused, so after the first open the picker keeps the last chosen date
            // rather than resetting to today.
            datePicker.setValue(LocalDate.now());
            datePicker.getStyleClass().add("value-field");
            datePicker.setMaxWidth(Double.MAX_VALUE);
            VBox.setMargin(datePicker, new Insets(0, 0, 10, 0));
            
            Button okButton = new Button("OK");
            okButton.getStyleClass().add("green");
            okButton.setOnAction(evt -> {
                hide();
                // create pain event
                JsonPain pain = new JsonPain();
                // The level comes from the slider. The time combines the picked date with the
                // current time of day in the system zone. onAddPain must be set before OK is
                // pressed.
                pain.painLevel = slider.getValue();
                pain.theTime = ZonedDateTime.of(datePicker.getValue(), LocalTime.now(), ZoneId.systemDefault());
                addPain(pain);
                onAddPain.accept(pain);
            });

            Button cancelButton = new Button("CANCEL");
            cancelButton.getStyleClass().add("gray");
            cancelButton.setOnAction(evt -> {
                hide();
            });
            
            HBox buttonBox = new HBox(cancelButton, okButton);
            buttonBox.getStyleClass().add("button-bar");
            
            VBox box = new VBox(header, slider, dateLabel, datePicker, buttonBox);
            box.getStyleClass().addAll("dialog-base", "pain-popup");
            getContent().add(box);
        }
    }
}
