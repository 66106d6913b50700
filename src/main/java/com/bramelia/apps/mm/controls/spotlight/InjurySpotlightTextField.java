/*
 * Spotlight field for injury templates. It builds suggestions by reading the current text,
 * dropping everything from the first "(", which removes the appended diagnostic code, trimming,
 * and asking the server session for matching injury templates.
 */
package com.bramelia.apps.mm.controls.spotlight;

import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.comps.MedicalConstants;
import com.bramelia.comps.data.json.JsonTemplateForInjury;

import java.util.Collections;

public class InjurySpotlightTextField extends ProblemSpotlightTextFieldBase<JsonTemplateForInjury> {

    public InjurySpotlightTextField(ServerSession serverSession) {
        super(serverSession, MedicalConstants.ProblemType.Injury
        );

        setSuggestionProvider(request -> {

            try {

                String text = getText();
                int parenIndex = text.indexOf("(");
                // For example, "Fracture (S82)" becomes "Fracture".
                if (parenIndex > -1) {
                    text = text.substring(0, parenIndex);
                }
                text = text.trim();
                return getServerSession().findInjuryTemplate(text);

            } catch (Exception e) {

                // On any exception the trace is printed and no suggestions are offered.
                e.printStackTrace();
                return Collections.emptyList();
            }
        });

    }
}
