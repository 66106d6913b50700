/*
 * Shows the athletes from MainPane's player summaries as a searchable list sorted by name, with a
 * photo in each row, and exposes the chosen athlete as a patient property. The main pane's list is
 * wrapped first by a FilteredList for the search text and then by a SortedList that the ListView
 * shows. The list selection and the patient property follow each other in both directions, and a
 * default row is picked whenever the athletes view appears empty or the summaries change.
 * performDefaultSelection can also be called from the same package.
 */
package com.bramelia.apps.mm.athletes;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.controls.PatientPhotoView;
import com.bramelia.apps.mm.model.PlayerSummary;
import com.bramelia.comps.data.json.JsonPatient;

import java.util.Comparator;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Orientation;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

public class AthleteSelectionView extends VBox {

    private final ListView<PlayerSummary> listView;
    private final FilteredList<PlayerSummary> filteredList;
    private final MainPane mainPane;

    public AthleteSelectionView(MainPane mainPane) {
        this.mainPane = mainPane;
        // The filter wraps the main pane's list, so summaries added or removed there show up here,
        // and searching hides rows without changing the source list.
        this.filteredList = new FilteredList<>( mainPane.getPlayerSummaries() );
        getStyleClass().addAll( "athlete-selection-view" );

        TextField searchField = new TextField();
        searchField.setPromptText( MedicalApp.i18n.translate( "Athletes" ) );
        searchField.setDisable( true );
        searchField.setEditable( false );
        // Each text change installs a new predicate, so the list is re-filtered on every keystroke
        // against the full summary list.
        searchField.textProperty().addListener( observable -> filter( searchField.getText() ) );
        searchField.setMaxWidth( Double.MAX_VALUE );
        searchField.getStyleClass().add( "search-field" );
        searchField.setFocusTraversable( false );
        HBox.setHgrow( searchField, Priority.ALWAYS );

        ImageView searchIcon = new ImageView();
        searchIcon.getStyleClass().add( "search-icon" );

        HBox header = new HBox( searchField );
        header.getStyleClass().add( "header" );

        Separator separator1 = new Separator( Orientation.HORIZONTAL );

        PatientPhotoView patientPhotoView = new PatientPhotoView();
        patientPhotoView.setPhoto( new Image( MedicalApp.class.getResource( "icons/team.png" ).toExternalForm(), false ) );
        SortedList<PlayerSummary> sortedList = new SortedList<>( filteredList );
        // Rows are ordered by PlayerSummary name, so row 0 is the first name alphabetically among
        // the rows that pass the filter.
        sortedList.setComparator( Comparator.comparing( PlayerSummary::getName ) );
        this.listView = new ListView<>();
        listView.setCellFactory( view -> new PatientListCell() );
        listView.setItems( sortedList );
        // A cleared selection sets the patient to null, so listeners on the patient property also
        // see the moment between two selections.
        listView.getSelectionModel().selectedItemProperty().addListener( observable -> {
            PlayerSummary selectedItem = listView.getSelectionModel().getSelectedItem();
            if ( selectedItem != null ) {
                setPatient( selectedItem.getPatient() );
            } else {
                setPatient( null );
            }
        } );

        getChildren().setAll( header, separator1, listView );
        VBox.setVgrow( listView, Priority.ALWAYS );

        // The patient is matched to a row by id rather than by reference, because the list may
        // hold a different JsonPatient object for the same athlete. Selecting that row sets the
        // patient back to the row's own object. Setting an identical object again does not fire,
        // so the round trip stops there.
        patient.addListener( observable -> listView.getItems().stream()
                .filter( summary -> summary.getPatient() != null && getPatient() != null && summary.getPatient().id.equals( getPatient().id ) )
                .findAny()
                .ifPresent( summary -> listView.getSelectionModel().select( summary ) ) );

        mainPane.viewProperty().addListener( observable -> {
            MainPane.View view = mainPane.getView();
            // Switching to the athletes view with nothing selected picks the first visible row, so
            // the detail side never opens blank when athletes exist.
            if ( view.equals( MainPane.View.ATHLETES ) && listView.getSelectionModel().isEmpty() ) {
                listView.getSelectionModel().select( 0 );
            }
        } );

        setMaxHeight( Double.MAX_VALUE );

        // The cast picks the InvalidationListener overload, because ObservableList also accepts a
        // ListChangeListener and a bare lambda would be ambiguous.
        mainPane.getPlayerSummaries().addListener( (InvalidationListener) observable -> performDefaultSelection() );
    }

    /**
     * Selects MainPane's selected patient again after the summaries change, or the first row if
     * that patient is not listed. Nothing happens when there are no summaries. Summary patients
     * must be non-null, since equals is called on them.
     */
    void performDefaultSelection() {
        ObservableList<PlayerSummary> playerSummaries = mainPane.getPlayerSummaries();
        if ( !playerSummaries.isEmpty() ) {
            // The athlete kept is MainPane's selected patient, looked up once the change is handled: a
            // refresh replaces his summary, which can clear the list's selection before he is re-selected.
            Platform.runLater( () -> {
                PlayerSummary currentSelection = playerSummaries.stream()
                        .filter( summary -> summary.getPatient().equals( mainPane.getSelectedPatient() ) )
                        .findFirst().orElse( null );
                if ( currentSelection != null ) {
                    // Clearing first makes the selection change twice, null and then the athlete,
                    // so the patient property and its listeners run again even when the same row
                    // was already selected.
                    listView.getSelectionModel().clearSelection();
                    listView.getSelectionModel().select( currentSelection );
                } else if ( !listView.getItems().isEmpty() ) {
                    listView.getSelectionModel().select( 0 );
                }
            } );
        }
    }

    private void filter(String text) {
        // A row is kept when "firstName lastName" contains the typed text, ignoring case; for
        // example "ann" keeps "Joanna Smith".
        filteredList.setPredicate( summary -> {
            JsonPatient patient = summary.getPatient();
            return StringUtils.containsAnyIgnoreCase( patient.firstName + " " + patient.lastName, text );
        } );
    }

    /**
     * Shows a row as the patient's toString text next to that patient's photo.
     */
    public class PatientListCell extends ListCell<PlayerSummary> {
        private PatientPhotoView photoView;

        public PatientListCell() {
            super();
            photoView = new PatientPhotoView();
            setGraphic( photoView );
            // A preferred width of 0 keeps long names from pushing the list wider than its layout
            // allows.
            setPrefWidth( 0 );
        }

        @Override
        protected void updateItem(PlayerSummary summary, boolean empty) {
            super.updateItem( summary, empty );
            if ( !empty && summary != null ) {
                setText( summary.getPatient().toString() );

                photoView.setVisible( true );
                photoView.setPatient( summary.getPatient() );
            } else {
                // Cells are reused for different rows, so an empty cell must clear the text and
                // hide the photo left by its previous item.
                setText( "" );
                photoView.setVisible( false );
            }
        }
    }

    /**
     * Holds the athlete selected in the list, or null when no row is selected.
     */
    private final ObjectProperty<JsonPatient> patient = new SimpleObjectProperty<>( this, "patient" );

    public JsonPatient getPatient() {
        return patient.get();
    }

    public ObjectProperty<JsonPatient> patientProperty() {
        return patient;
    }

    public void setPatient(JsonPatient patient) {
        this.patient.set( patient );
    }

}
