package com.bramelia.apps.mm.controls;

import com.bramelia.comps.data.json.JsonSelfReporting;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.scene.layout.Pane;

/** Placeholder: the body chart is being written. */
public class BodyView extends Pane implements Observable {

    public enum Mode { FRONT, BACK }

    public boolean loading;

    public void setMode(Mode mode) {
    }

    public void setEditable(boolean editable) {
    }

    public void load(JsonSelfReporting.XpsBodyChart chart) {
    }

    public static JsonSelfReporting.XpsBodyChart getBodyChart(BodyView back, BodyView front) {
        return null;
    }

    @Override
    public void addListener(InvalidationListener listener) {
    }

    @Override
    public void removeListener(InvalidationListener listener) {
    }
}
