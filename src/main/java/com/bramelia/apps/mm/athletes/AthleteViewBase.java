/*
 * Base for views that show one athlete's incidents, treatments and notes. Setting a non-null
 * patient cancels any running loader, calls preUpdate, empties the four lists and starts a
 * LoaderThread for that patient's id. The thread fetches the details, splits the problems into
 * open and closed incidents, builds and sorts the entries, and then on the FX thread fills the
 * lists and calls postUpdate. Subclasses read the protected lists only after postUpdate, and they
 * can change how entries are built by overriding the create methods.
 */
package com.bramelia.apps.mm.athletes;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.apps.mm.model.Entry;
import com.bramelia.apps.mm.model.Notes;
import com.bramelia.apps.mm.model.Problem;
import com.bramelia.apps.mm.model.Treatment;
import com.bramelia.comps.data.json.JsonNotes;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonProblem;
import com.bramelia.comps.data.json.JsonTreatment;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Semaphore;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.layout.VBox;

public abstract class AthleteViewBase extends VBox {

    protected MainPane mainPane;

    /**
     * These lists are changed only on the FX thread: they are cleared in updateView and filled in
     * the loader's runLater. Subclasses read them in postUpdate.
     */
    protected final List<Problem> closedIncidentsList;
    protected final List<Problem> openIncidentsList;
    protected final List<Treatment> treatmentsList;
    protected final List<Notes> notesList;

    private final ObjectProperty<JsonPatient> patient = new SimpleObjectProperty<>( this, "patient" );
    /**
     * The loader for the most recent patient. Older loaders are cancelled rather than stopped, so
     * they may still finish their server call.
     */
    private LoaderThread loaderThread;

    protected AthleteViewBase(MainPane mainPane) {
        closedIncidentsList = new ArrayList<Problem>();
        openIncidentsList = new ArrayList<Problem>();
        treatmentsList = new ArrayList<Treatment>();
        notesList = new ArrayList<Notes>();

        this.mainPane = Objects.requireNonNull( mainPane );
        patientProperty().addListener( (obs, oldPatient, newPatient) -> updateView( newPatient ) );
        updateView( getPatient() );
    }

    private void updateView(JsonPatient patient) {
        if ( patient != null ) {
            // Cancelling before clearing means an older loader that checks its flag later will not
            // add its entries on top of the new patient's.
            if ( loaderThread != null ) {
                loaderThread.cancel();
            }
            // preUpdate runs while the lists still hold the previous athlete's entries. A null
            // patient changes nothing and calls neither hook.
            preUpdate();
            closedIncidentsList.clear();
            openIncidentsList.clear();
            treatmentsList.clear();
            notesList.clear();
            loaderThread = new LoaderThread( patient.id );
            loaderThread.start();
        }
    }

    protected abstract void preUpdate();

    protected abstract void postUpdate();

    // Limits how many loaders fetch patient details at the same time
    private static final Semaphore LETS_NOT_GO_CRAZY = new Semaphore( 4 );

    /**
     * Loads one patient's entries off the FX thread. The static semaphore allows at most four
     * loaders from all views to fetch at the same time, and the others wait for a permit.
     */
    private class LoaderThread extends Thread {
        /**
         * Set on the FX thread and read on the loader thread, so it is volatile and each check
         * sees the latest value.
         */
        private volatile boolean cancelled;
        private long patientId;
        // Filled on this thread only; the view's lists take them over on the FX thread
        private final List<Problem> closedIncidents = new ArrayList<Problem>();
        private final List<Problem> openIncidents = new ArrayList<Problem>();
        private final List<Treatment> treatmentEntries = new ArrayList<Treatment>();
        private final List<Notes> noteEntries = new ArrayList<Notes>();

        public LoaderThread(long patientId) {
            this.patientId = patientId;
            setDaemon( true );
            setName( "Athlete Data Loader" );
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // A loader cancelled before it runs does no work and takes no permit.
            if ( !cancelled ) {
                try {
                    LETS_NOT_GO_CRAZY.acquire();
                    ServerSession session = mainPane.getServerSession();
                    // Requests every record from the epoch to now. This is the slow step, which is
                    // why the cancelled flag is checked again after it.
                    ServerSession.PatientPackage details = session.getPatientDetails( patientId, new Date( 0 ), Date.from( Instant.now() ), true,
                            true, true, true, true );


                    if ( !cancelled ) {
                        for ( JsonProblem jsonProblem : details.injuries ) {
                            // A problem with a resolvedOn date counts as closed. Injuries and
                            // illnesses go into the same two lists without being told apart.
                            if ( jsonProblem.resolvedOn != null ) {
                                closedIncidents.add( createIncident( jsonProblem ) );
                            } else {
                                openIncidents.add( createIncident( jsonProblem ) );
                            }
                        }

                        // Add illness
                        for ( JsonProblem jsonProblem : details.illnesses ) {
                            if ( jsonProblem.resolvedOn != null ) {
                                closedIncidents.add( createIncident( jsonProblem ) );
                            } else {
                                openIncidents.add( createIncident( jsonProblem ) );
                            }
                        }

                        // Add treatments
                        for ( JsonTreatment jsonTreatment : details.treatments ) {
                            treatmentEntries.add( createTreatment( jsonTreatment ) );
                        }

                        for ( JsonNotes jsonNotes : details.notes ) {
                            noteEntries.add( createNote( jsonNotes ) );
                        }
                    }

                    if ( !cancelled ) {
                        // Every list is ordered newest first by Entry date, so index 0 holds the
                        // latest entry.
                        closedIncidents.sort( Comparator.comparing( Entry::getDate ).reversed() );
                        openIncidents.sort( Comparator.comparing( Entry::getDate ).reversed() );
                        treatmentEntries.sort( Comparator.comparing( Entry::getDate ).reversed() );
                        noteEntries.sort( Comparator.comparing( Entry::getDate ).reversed() );

                        Platform.runLater( () -> {
                            // The flag is checked again on the FX thread, because a newer patient
                            // may have been set between the runLater call and this run. Without
                            // this check, the old entries would be added to lists already cleared
                            // for the new athlete.
                            if ( !cancelled ) {
                                closedIncidentsList.addAll( closedIncidents );
                                openIncidentsList.addAll( openIncidents );
                                treatmentsList.addAll( treatmentEntries );
                                notesList.addAll( noteEntries );
                                postUpdate();
                            }
                        } );
                    }

                } catch ( Exception e ) {
                    // Errors, including an interrupted wait for a permit, are shown through the
                    // main pane on the FX thread. postUpdate is not called in that case, so the
                    // lists stay empty.
                    Platform.runLater( new Runnable() {
                        @Override
                        public void run() {
                            mainPane.showError( MedicalApp.i18n.translate( "An_error_occurred_when_trying_to_load_patient_details_from_the_server." ), e );
                        }
                    } );
                    e.printStackTrace();
                } finally {
                    LETS_NOT_GO_CRAZY.release();
                }
            }
        }
    }

    // Patient

    public JsonPatient getPatient() {
        return patient.get();
    }

    public ObjectProperty<JsonPatient> patientProperty() {
        return patient;
    }

    public void setPatient(JsonPatient patient) {
        this.patient.set( patient );
    }

    // Protected Methods which can be overridden

    protected Problem createIncident(JsonProblem problem) {
        // These factories are called on the loader thread, not on the FX thread, so overrides must
        // not touch the scene graph.
        return new Problem( problem, mainPane.getServerSession() );
    }

    protected Treatment createTreatment(JsonTreatment treatment) {
        return new Treatment( treatment, mainPane.getServerSession() );
    }

    protected Notes createNote(JsonNotes notes) {
        return new Notes( notes, mainPane.getServerSession() );
    }

}
