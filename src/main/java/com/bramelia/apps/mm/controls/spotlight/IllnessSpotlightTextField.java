/*
 * Spotlight field for illness templates. Its suggestion provider ignores the request and takes the
 * field's current text instead. It cuts the text at the first opening parenthesis, where the base
 * class's diagnostic-code appendix begins, trims it, and queries the server session for matching
 * illness templates.
 */
package com.bramelia.apps.mm.controls.spotlight;

import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.comps.MedicalConstants;
import com.bramelia.comps.data.json.JsonTemplateForIllness;

import java.util.Collections;

public class IllnessSpotlightTextField extends ProblemSpotlightTextFieldBase<JsonTemplateForIllness> {

    public IllnessSpotlightTextField(ServerSession serverSession) {
        super(serverSession, MedicalConstants.ProblemType.Illness
        );

        setSuggestionProvider(request -> {

            try {


                String text = getText();
                // For example, "Flu (J11)" is cut to "Flu " and then trimmed to "Flu".
                int parenIndex = text.indexOf("(");
                if (parenIndex > -1) {
                    text = text.substring(0, parenIndex);
                }
                text = text.trim();

                return getServerSession().findIllnessTemplate(text);

            } catch (Exception e) {

                // A failure is printed and gives an empty suggestion list rather than leaving the
                // provider.
                e.printStackTrace();
                return Collections.emptyList();
            }
        });

    }
}
