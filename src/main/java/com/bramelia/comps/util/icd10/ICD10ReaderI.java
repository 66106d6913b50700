/*
 * Declares the catalogue reader contract and a factory that picks the template class from a code's
 * first letter.
 */
package com.bramelia.comps.util.icd10;

import com.bramelia.comps.data.json.JsonTemplateForIllness;
import com.bramelia.comps.data.json.JsonTemplateForInjury;
import com.bramelia.comps.data.json.JsonTemplateForInjuryOrIllness;

import java.util.ArrayList;

/**
 * Reads one diagnosis catalogue into injury and illness templates.
 */
public interface ICD10ReaderI {

    /**
     * May throw any exception; callers handle it.
     */
    ArrayList<JsonTemplateForInjuryOrIllness> traverseTheTree() throws Exception;

    /**
     * Chapter XIX codes (S and T: injury, poisoning) give an injury template, all others an illness template.
     */
    static JsonTemplateForInjuryOrIllness create(String icd10Code) {
        // Trimmed and upper-cased, so " s72" gives an injury template; a null code throws
        // NullPointerException.
        String code = icd10Code.trim().toUpperCase();
        if( code.startsWith( "S" ) || code.startsWith( "T" ) ) {
            return new JsonTemplateForInjury();
        }
        return new JsonTemplateForIllness();
    }
}
