/*
 * Shows three status boxes for an athlete, overall, injury and illness, each one a training status
 * template. Whenever the patient property changes to a non-null athlete, the code asks the server
 * session for that athlete's full details inside ServerCall.call. It then passes the summary's
 * worst current problem, worst illness and worst injury to updateStatusLabel on the FX thread. A
 * problem's training status is turned into a template by the session, and Available (Green) is the
 * fallback when the athlete has no such problem or no template matches.
 */
package com.bramelia.apps.mm.athletes;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.ServerCall;
import com.bramelia.apps.mm.StatusLabel;
import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonProblem;
import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus;

import java.time.Instant;
import java.util.Date;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class AthleteTrainingStatusView extends HBox {

    /**
     * Status shown when an athlete has no current problem in a category, or when the problem's
     * training status has no template.
     */
    private static final JsonTemplateForTrainingStatus defaultStatus = new JsonTemplateForTrainingStatus( "Available", JsonTemplateForTrainingStatus.Severity.Green );

    private final MainPane mainPane;

    private StatusLabel overallStatusLabel = new StatusLabel();
    private StatusLabel injuryStatusLabel = new StatusLabel();
    private StatusLabel illnessStatusLabel = new StatusLabel();

    public AthleteTrainingStatusView(MainPane mainPane) {
        this.mainPane = Objects.requireNonNull( mainPane );

        getStyleClass().addAll( "athlete-training-status-view" );
        createBox( MedicalApp.i18n.translate( "Overall_Status" ), overallStatusLabel );
        createBox( MedicalApp.i18n.translate( "Injury_Status" ), injuryStatusLabel );
        createBox( MedicalApp.i18n.translate( "Illness_Status" ), illnessStatusLabel );

        // A null patient starts no request, so the labels keep whatever they last showed.
        patientProperty().addListener( observable -> {
            JsonPatient patient = getPatient();
            if ( patient != null ) {
                ServerCall.call( () -> {
                    try {
                        ServerSession session = mainPane.getServerSession();
                        // The details cover the whole span from the epoch to now.
                        ServerSession.PatientPackage details = session.getPatientDetails( patient.id, new Date( 0 ), Date.from(
                                Instant.now() ), true, true, true, true, true );

                        Platform.runLater( () -> {
                            try {
                                // The labels are updated one after another. If one update throws,
                                // the labels done before it are also cleared by the handler below.
                                updateStatusLabel( details.summary.theWorstThingRightNow, overallStatusLabel );
                                updateStatusLabel( details.summary.theWorstIllnessRightNow, illnessStatusLabel );
                                updateStatusLabel( details.summary.theWorstInjuryRightNow, injuryStatusLabel );
                            } catch ( Exception ex ) {
                                // No label keeps the default or the previous athlete's status
                                overallStatusLabel.setStatus( null );
                                illnessStatusLabel.setStatus( null );
                                injuryStatusLabel.setStatus( null );
                                mainPane.showError( MedicalApp.i18n.translate( "An_error_occurred_when_trying_to_load_the_training_status_from_the_server." ), ex );
                                ex.printStackTrace();
                            }
                        } );
                    } catch ( Exception e ) {
                        // Failures while fetching the details are reported with their own message,
                        // and the labels are left as they were.
                        mainPane.showError( MedicalApp.i18n.translate( "An_error_occurred_when_trying_to_load_patient_details_from_the_server." ), e );
                        e.printStackTrace();
                    }
                } );
            }
        } );
    }

    /**
     * Resolves one label. For example, a null problem leaves Available (Green), while a problem
     * whose trainingStatus maps to a template shows that template. This can throw, because it
     * queries the session for the template.
     */
    private void updateStatusLabel(JsonProblem problem, StatusLabel statusLabel) throws Exception {
        statusLabel.setStatus( null );
        statusLabel.setStatus( defaultStatus );
        if ( problem != null ) {
            ServerSession session = mainPane.getServerSession();
            JsonTemplateForTrainingStatus template = session.findTemplateForTrainingStatus( problem.trainingStatus );
            if ( template != null ) {
                statusLabel.setStatus( template );
            }
        }
    }

    private void createBox(String title, Label label) {
        Label titleLabel = new Label( title );
        titleLabel.getStyleClass().add( "title-label" );
        VBox box = new VBox( titleLabel, label );
        // Every box has a preferred width of 0 and grows without limit, so the HBox divides its
        // width equally among the three boxes, whatever their text length.
        box.setPrefWidth( 0 );
        box.getStyleClass().add( "vbox" );
        HBox.setHgrow( box, Priority.ALWAYS );
        getChildren().add( box );
    }

    // Patient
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
