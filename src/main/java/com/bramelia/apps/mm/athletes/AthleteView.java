/*
 * Holds the athletes screen: the athlete list on the left and a scrollable detail view on the
 * right. Both are built only the first time the view becomes visible. The main pane's selected
 * patient drives the list, and the list's patient drives the detail view and is written back as
 * the main pane's selected patient. A deferred call makes a default selection when the list starts
 * empty.
 */
package com.bramelia.apps.mm.athletes;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.ViewBase;
import com.bramelia.apps.mm.controls.CustomScrollPane;
import com.bramelia.apps.mm.controls.RoundedStackPane;

import javafx.application.Platform;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class AthleteView extends ViewBase {

    private boolean built;

    public AthleteView(MainPane mainPane) {
        super( mainPane );
        getStyleClass().add( "athlete-view" );
        visibleProperty().addListener( (obs, oldVisible, newVisible) -> {
            // The built flag makes the child views and their listeners be created only once,
            // however often visibility toggles.
            if ( newVisible && !built ) {
                built = true;
                buildView( mainPane );
            }
        } );
    }

    private void buildView(MainPane mainPane) {
        AthleteSelectionView selectionView = new AthleteSelectionView( mainPane );
        AthleteDetailView detailView = new AthleteDetailView( mainPane );
        // This listener is only added on the first display, so a selected patient set earlier
        // reaches the list through the deferred default selection below.
        mainPane.selectedPatientProperty().addListener( observable -> selectionView.setPatient( mainPane.getSelectedPatient() ) );
        selectionView.patientProperty().addListener( observable -> {
            detailView.setPatient( selectionView.getPatient() );
            // An athlete picked in the list is the selected patient that F5 and refreshes keep.
            if ( selectionView.getPatient() != null ) {
                // A null from a cleared list selection is not written back, so the main pane keeps
                // its last athlete.
                mainPane.setSelectedPatient( selectionView.getPatient() );
            }
        } );
        // Runs after the current event, once the selection listeners have had a chance to pick a
        // patient, and only steps in if none was picked while summaries exist.
        Platform.runLater( new Runnable() {
            @Override
            public void run() {
                if ( selectionView.getPatient() == null && !mainPane.getPlayerSummaries().isEmpty() ) {
                    selectionView.performDefaultSelection();
                }
            }
        } );

        // The detail view is rounded, wrapped for styling and put in a scroll pane that fits its
        // size, so it scrolls only when its content is taller than the space left by the list.
        StackPane wrapper = new StackPane( new RoundedStackPane( detailView ) );
        wrapper.getStyleClass().add( "wrapper" );
        CustomScrollPane scrollPane = new CustomScrollPane( wrapper );
        scrollPane.setFitToWidth( true );
        scrollPane.setFitToHeight( true );
        scrollPane.setHbarPolicy( ScrollPane.ScrollBarPolicy.AS_NEEDED );
        scrollPane.setHbarPolicy( ScrollPane.ScrollBarPolicy.NEVER );
        HBox.setHgrow( scrollPane, Priority.ALWAYS );

        RoundedStackPane selectionViewWrapper = new RoundedStackPane( selectionView );
        HBox hBox = new HBox( selectionViewWrapper, scrollPane );
        hBox.getStyleClass().add( "hbox" );
        hBox.setFillHeight( true );
        VBox.setVgrow( hBox, Priority.ALWAYS );
        getChildren().add( hBox );
    }

}
