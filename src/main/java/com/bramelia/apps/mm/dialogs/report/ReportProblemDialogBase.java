/*
 * Holds the problem being reported and the user who reported it as JavaFX properties for
 * subclasses, along with a new-or-existing flag fixed at construction. The footer pane's problem
 * is bound to this dialog's problem in the constructor, so every later setProblem also updates the
 * footer.
 */
package com.bramelia.apps.mm.dialogs.report;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.comps.MedicalConstants;
import com.bramelia.comps.data.json.JsonProblem;
import com.bramelia.comps.data.json.JsonRealUser;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Base class for reporting medical problems.
 */
public abstract class ReportProblemDialogBase<T>
    extends ReportDialogBase<T>
{
    /**
     * Set once in the constructor and never changed, so isNewProblem returns exactly what the
     * caller passed.
     */
    private boolean newProblem;

    public ReportProblemDialogBase(MainPane mainPane,
                                   MedicalConstants.ProblemType problemType,
                                   boolean newProblem)
    {
        super(mainPane, problemType);
        this.newProblem = newProblem;
        // Instance field initializers run right after super returns, so the problem property
        // declared below already exists when this binding is made.
        footerPane.problemProperty().bind(problemProperty());
    }

    public boolean isNewProblem()
    {
        return newProblem;
    }

    // ------------------------------------------------------------------------
    // Making it easy to access problem and person

    // Problem
    private final ObjectProperty<JsonProblem> problem = new SimpleObjectProperty<JsonProblem>(this, "problem");

    public JsonProblem getProblem()
    {
        return problem.get();
    }

    public ObjectProperty<JsonProblem> problemProperty()
    {
        return problem;
    }

    public void setProblem(JsonProblem problem)
    {
        this.problem.set(problem);
    }

    // Reported by whom
    private final ObjectProperty<JsonRealUser> reportedBy = new SimpleObjectProperty<JsonRealUser>(this, "reportedBy");

    public JsonRealUser getReportedBy()
    {
        return reportedBy.get();
    }

    public ObjectProperty<JsonRealUser> reportedByProperty()
    {
        return reportedBy;
    }

    public void setReportedBy(JsonRealUser reportedBy)
    {
        this.reportedBy.set(reportedBy);
    }
}
