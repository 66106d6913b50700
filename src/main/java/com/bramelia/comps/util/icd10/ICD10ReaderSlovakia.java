/*
 * Turns a two-column tab-separated list of codes and texts into diagnosis entries with group tags.
 * The header row is dropped, and every other row must split into exactly a code and a text. Rows
 * whose code contains a dash are groups and are only collected. Each other row becomes one entry,
 * tagged with the "code text" string of every group whose captures test accepts its code. Both
 * entries and tags keep file order.
 */
package com.bramelia.comps.util.icd10;

import com.bramelia.comps.MedicalConstants;
import com.bramelia.comps.data.json.JsonTemplateForInjuryOrIllness;
import com.bramelia.comps.util.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;

public class ICD10ReaderSlovakia implements ICD10ReaderI {
    private final File _file;


    /**
     * MedicalConstants chooses between two fixed locations; whether the file exists is only tested
     * when it is read.
     */
    private static File getFile() {
        if( MedicalConstants.isVladsComputer() ) {
            return new File( "C:\\tmp\\icd-10\\SLK\\SLK-rowan.txt" );
        } else {
            return new File( "C:\\Tomcat 9.0\\data\\icd-10\\SLK\\SLK-rowan.txt" );
        }
    }


    public ICD10ReaderSlovakia(File f) {
        _file = f;
    }

    public ICD10ReaderSlovakia() {
        this( getFile() );
    }

    @Override
    public ArrayList<JsonTemplateForInjuryOrIllness> traverseTheTree() throws Exception {
        ArrayList<String> lines = FileUtils.readLines( _file, "UTF-8" );
        // Drops the header row; an empty file makes this throw IndexOutOfBoundsException.
        lines.remove( 0 );

        ArrayList<String[]> cells = new ArrayList<>( lines.size() );
        for( String next : lines ) {
            // String.split drops trailing empty strings, so a blank line or a row with an empty
            // text cell yields one cell and is rejected below, as is a row with a third non-empty
            // cell.
            String[] arr = next.split( "\t" );
            if( arr.length != 2 ) {
                throw new RuntimeException( "Unexpected line " + next + " of length " + arr.length );
            }
            cells.add( arr );
        }

        ArrayList<SlovakCodeAndText> tags = new ArrayList<>();
        for( String[] next : cells ) {
            boolean leaf = !next[0].trim().contains( "-" );
            if( !leaf ) {
                tags.add( new SlovakCodeAndText( next[0], next[1] ) );
            }
        }

        ArrayList<JsonTemplateForInjuryOrIllness> ret = new ArrayList<>();
        for( String[] next : cells ) {
            boolean leaf = !next[0].trim().contains( "-" );
            if( !leaf ) {
                continue;
            }

            JsonTemplateForInjuryOrIllness nev = ICD10ReaderI.create(next[ 0 ] );
            ret.add( nev );
            nev.name = next[ 1 ];
            nev.diagnosticCode = next[ 0 ];

            ArrayList<String> myTags = new ArrayList<>();
            // Every group is tested, so an entry gets one tag per enclosing group, e.g. both
            // "A00-B99" and "A00-A09" for code "A05".
            for( SlovakCodeAndText cat : tags ) {
                if( cat.captures( nev.diagnosticCode ) ) {
                    myTags.add( cat.toString() );
                }
            }
            nev.tags = myTags.toArray( new String[ myTags.size() ] );
        }

        return ret;
    }


    public static class SlovakCodeAndText {
        private final String code;
        private final String text;

        public SlovakCodeAndText(String code, String text) {
            this.code = code;
            this.text = text;
        }

        @Override
        public String toString() {
            return code+" "+text;
        }


        /**
         * Marker characters are stripped first. A code ending in a dash matches by prefix, so
         * "A0-" captures "A01". A closed range compares as strings and includes both ends and the
         * codes under its upper end, so "A00-A09" captures "A00", "A05", "A09" and "A09.0". Any
         * other code matches as a plain prefix.
         */
        public boolean captures(String diagnosticCode) {
            String withoutSlovakShit = code.replace( "*", "" ).replace( "!", "" ).replace( "\u2020", "" );
            if( withoutSlovakShit.endsWith( "-" ) ) {
                // If this prefix test fails, a dash-ended code falls through; the text after its
                // dash is empty, so the range test is skipped and the final prefix test on the
                // dashed string decides.
                if( diagnosticCode.startsWith( withoutSlovakShit.replace( "-", "" ) ) ) {
                    return true;
                }
            }


            if( withoutSlovakShit.contains( "-" ) ) {
                String from = withoutSlovakShit.substring( 0, withoutSlovakShit.indexOf( "-" ) );
                String to = withoutSlovakShit.substring( withoutSlovakShit.indexOf( "-" ) + 1 );
                if( !to.isEmpty() ) {
                    // "B00" against "A00-A09" fails here: "A00" sorts before "B00", but "A09" also
                    // sorts before it and "B00" does not start with "A09".
                    return from.compareTo( diagnosticCode ) <= 0
                            && ( to.compareTo( diagnosticCode ) >= 0 || diagnosticCode.startsWith( to ) );
                }
            }

            return diagnosticCode.startsWith( withoutSlovakShit );
        }
    }


    public static void main(String[] args) throws Exception {
        // Writes one line per entry, its string form followed by its tags, to a fixed UTF-8 output
        // file.
        try( BufferedWriter bw = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( new File( "C:\\tmp\\icd-10\\SLK\\slk-output-utf8.txt" ) ), "UTF-8" ) ) ) {
            for( JsonTemplateForInjuryOrIllness next : new ICD10ReaderSlovakia().traverseTheTree() ) {
                bw.write( next.toString() + ": " + Arrays.toString( next.tags ) );
                bw.newLine();
            }
        }
    }
}
