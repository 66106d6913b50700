/*
 * Wraps a server-side JsonTreatment as an Entry. It copies the treatment's date and description,
 * resolves the registering user's full name and looks up the treatment-type template through the
 * ServerSession. A treatment built from JSON is marked persisted, while the no-argument one is
 * not, and that flag decides whether the deletion check asks the server for linked attachments.
 * The template, when found, fills treatmentType and also prefixes the displayed text. The deletion
 * check returns null when removal is allowed, and delete passes the wrapped JSON object to the
 * session.
 */
package com.bramelia.apps.mm.model;

import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.comps.data.json.HealthCareEvent;
import com.bramelia.comps.data.json.JsonRealUser;
import com.bramelia.comps.data.json.JsonTemplateForTreatmentType;
import com.bramelia.comps.data.json.JsonTreatment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class Treatment extends Entry implements MaybeDeletable {

    /**
     * Set by the constructor lookup or the setter; when null, getTextAndMaybeType falls back to
     * the plain text.
     */
    private JsonTemplateForTreatmentType templateForTreatmentType;
    private String treatmentType;
    private JsonTreatment jsonTreatment;


    public Treatment(JsonTreatment treatment, ServerSession serverSession) {
        jsonTreatment = treatment;
        setPersisted(true);


        LocalDate date = treatment.getTheTime();
        Long registeredBy = treatment.registeredBy;
        // Stays empty when registeredBy is null or the session finds no such user, so the Entry
        // never holds a null user.
        String user = "";

        if (registeredBy != null) {
            final JsonRealUser realUser = serverSession.findUser(registeredBy);
            if (realUser != null) {
                user = realUser.firstName + " " + realUser.lastName;
            }
        }
        setDate(date);
        setText(treatment.treatmentDescription);
        setUser(user);

        final Long treatmentTypeId = treatment.treatmentType;
        if (treatmentTypeId != null) {
            // Any lookup failure, including a null template reaching toString, is printed and
            // leaves treatmentType and possibly the template unset rather than failing
            // construction.
            try {
                templateForTreatmentType = serverSession.findTemplateForTreatmentType(treatmentTypeId);
                setTreatmentType(templateForTreatmentType.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    public Treatment() {

        setPersisted(false);
    }

    public JsonTreatment getJsonTreatment() {
        return jsonTreatment;
    }

    public String getTreatmentType() {
        return treatmentType;
    }

    @Override
    public String getTextAndMaybeType() {
        if (templateForTreatmentType == null) {
            return getText();
        }
        // For example, a template printing as "Physio" and text "Left knee" give "Physio: Left
        // knee".
        return templateForTreatmentType.toString() + ": " + getText();
    }

    public void setTreatmentType(String treatmentType) {
        this.treatmentType = treatmentType;
    }

    public void setTemplateForTreatmentType(JsonTemplateForTreatmentType templateForTreatmentType) {
        this.templateForTreatmentType = templateForTreatmentType;
    }

    public JsonTemplateForTreatmentType getTemplateForTreatmentType() {
        return templateForTreatmentType;
    }

    public LocalDate getTheTreatmentDate() {
        return getDate();
    }

    @Override
    public String getType() {
        return MedicalApp.i18n.translate("Treatment");
    }


    /**
     * The getter hands out this live list, so callers add unsaved attachments to it directly, and
     * any entry here blocks deletion.
     */
    private final List<Attachment> attachments = new ArrayList<>();

    public List<Attachment> getAttachments() {
        return attachments;
    }

    /**
     * Returns null when deletion is allowed. Ownership is checked before attachments, so an entry
     * by someone else reports that reason even if it also has attachments. Entries with no
     * registeredBy pass the ownership check. A saved treatment's attachments are asked of the
     * server; if that fails, the error is printed and given as the reason, as for a Problem.
     */
    @Override
    public String getReasonForNotBeingDeletableByLoggedOnUser(ServerSession ss) {
        // Comparing longValue avoids an identity comparison between two boxed Long objects.
        if (getJsonTreatment().registeredBy != null
                && getJsonTreatment().registeredBy.longValue() != ss.getMe().id.longValue()) {
            return MedicalApp.i18n.translate("This was not registered by you");
        }
        try {
            // The local list is checked first, and the server is only queried for a persisted
            // treatment, because && binds tighter than ||.
            if (!getAttachments().isEmpty()
                    || isPersisted() && ArrayUtils.isNotEmpty(ss.getStuffLinkedToTreatment(getJsonTreatment()).attachments)) {
                return MedicalApp.i18n.translate("You cannot delete an item with attachment(s)");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return String.valueOf(e);
        }
        return null;
    }

    @Override
    public void delete(ServerSession ss) throws Exception {
        ss.deleteTreatment(getJsonTreatment());
    }

    @Override
    public HealthCareEvent getWrapped() {
        return jsonTreatment;
    }
}
