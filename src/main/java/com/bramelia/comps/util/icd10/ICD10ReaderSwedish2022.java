/*
 * Builds diagnosis entries from three tab-separated files in one folder: chapters, subgroups and
 * leaves. All three files must exist before any is read. Each leaf becomes one entry, tagged with
 * the one chapter and the one subgroup whose codes prefix the leaf code. A leaf under two parents
 * at either level throws; a leaf under none is logged, and that tag is left out. The three lists
 * are instance state that each traverseTheTree call clears and refills, so overlapping calls on
 * one instance would mix their rows.
 */
package com.bramelia.comps.util.icd10;

import com.bramelia.comps.MedicalConstants;
import com.bramelia.comps.data.json.JsonTemplateForInjuryOrIllness;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

public class ICD10ReaderSwedish2022 implements ICD10ReaderI {
    private final File _folder;

    /**
     * Parsed rows of the three files, kept on the instance between calls.
     */
    private final ArrayList<CodeAndText> _blocks = new ArrayList<>();
    private final ArrayList<CodeAndText> _subs= new ArrayList<>();
    private final ArrayList<CodeAndText> _leaves= new ArrayList<>();


    private static File getFolder() {
        if( MedicalConstants.isVladsComputer() ) {
            return new File( "C:\\tmp\\icd-10-swe-2022" );
        } else {
            return new File( "C:\\Tomcat 9.0\\data\\icd-10\\swe2022" );
        }
    }


    public ICD10ReaderSwedish2022(File folder) {
        _folder = folder;
    }

    public ICD10ReaderSwedish2022() {
        this( getFolder() );
    }


    public static void main(String[] args) throws Exception {
        // Lists every available charset with "UTF-8" in its name before reading the files.
        for( Charset next : Charset.availableCharsets().values() ) {
            if( next.name().contains( "UTF-8" ) ) {
                System.out.println( next );
            }
        }

        ICD10ReaderSwedish2022 reader = new ICD10ReaderSwedish2022();
        for( JsonTemplateForInjuryOrIllness next : reader.traverseTheTree() ) {
            System.out.println( next + " / " + Arrays.toString(next.tags) );
        }

    }



    @Override
    public ArrayList<JsonTemplateForInjuryOrIllness> traverseTheTree() throws Exception {
        // Clearing first keeps a second call from matching against rows left over from the first.
        _blocks.clear();
        _subs.clear();
        _leaves.clear();

        File block = new File( _folder, "chapter.txt" );
        if( !block.exists() ) {
            throw new Exception( "Not found " + block.getAbsolutePath() );
        }
        File sub = new File( _folder, "sub.txt" );
        if( !sub.exists() ) {
            throw new Exception( "Not found " + sub.getAbsolutePath() );
        }
        File leaves = new File( _folder, "leaves.txt" );
        if( !leaves.exists() ) {
            throw new Exception( "Not found " + leaves.getAbsolutePath() );
        }

        read( _blocks, block );
        read( _subs, sub );
        read( _leaves, leaves );

        ArrayList<JsonTemplateForInjuryOrIllness> ret = new ArrayList<>();
        for( CodeAndText next : _leaves ) {
            // Tags are added chapter first, then subgroup, so when one level is missing the other
            // becomes the only tag.
            CodeAndText top = find( next, _blocks );
            CodeAndText middle = find( next, _subs );

            ArrayList<String> tags = new ArrayList<>( 3 );
            if( top == null ) {
                System.err.println( "Could not find top folder for " + next );
            } else {
                tags.add( top.toString() );
            }
            if( middle == null ) {
                System.err.println( "Could not find middle folder for " + next );
            } else {
                tags.add( middle.toString() );
            }

            // The entry object comes from ICD10ReaderI.create with the code, and then gets its
            // code, text and tags set.
            JsonTemplateForInjuryOrIllness add = ICD10ReaderI.create( next.code );
            add.diagnosticCode = next.code;
            add.name = next.text;
            add.tags = tags.toArray( new String[ tags.size() ] );
            ret.add( add );
        }
        return ret;
    }

    private static CodeAndText find(CodeAndText child, ArrayList<CodeAndText> upperLevel) throws Exception {
        // Every candidate is checked rather than stopping at the first match, so overlapping
        // parents are reported instead of one being picked silently.
        CodeAndText ret = null;

        for( CodeAndText next : upperLevel ) {
            if( next.isParentOf( child ) ) {
                if( ret != null ) {
                    throw new Exception( child.toString() + " is both in " + ret + " and " + next );
                }
                ret = next;
            }
        }

        return ret;
    }

    private static void read(ArrayList<CodeAndText> putItHere, File file) throws IOException {
        // Blank lines are skipped; every other line must contain a tab, or the CodeAndText
        // constructor throws StringIndexOutOfBoundsException.
        try( BufferedReader br = new BufferedReader( new FileReader( file, Charset.forName( "UTF-8" ) ) ) ) {
            String line= br.readLine();
            while( line != null ) {
                if( !line.isEmpty() ) {
                    putItHere.add( new CodeAndText( line ) );
                }
                line = br.readLine();
            }
        }
    }


    private static class CodeAndText {
        private final String code;
        private final String text;
        /**
         * Prefixes built once by toCodes and reused for every child tested against this row.
         */
        private transient String[] codes;

        private CodeAndText(String line) {
            // The code is what precedes the first tab and the text is what follows the last tab,
            // both trimmed, so middle cells, as in "A00\t\tText", are ignored.
            code = line.substring( 0, line.indexOf( '\t' ) ).trim();
            text = line.substring( line.lastIndexOf( '\t'  ) + 1 ).trim();
        }

        @Override
        public String toString() {
            return code+" "+text;
        }


        /**
         * A plain prefix test, so "A09" is the parent of both "A09.0" and "A091".
         */
        private boolean isParentOf(CodeAndText child) {
            for( String next : toCodes() ) {
                if( child.code.startsWith( next ) ) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A plain code is its own single prefix. A range keeps the first letter and counts the
         * numbers after it, so "C00-C14" gives the fifteen prefixes C00 through C14. Both ends
         * must be a letter followed only by digits, or parseInt throws NumberFormatException.
         * Except for X85-Y09, a range takes its letter from the start code alone.
         */
        private String[] toCodes() {
            if( codes == null ) {
                if( !code.contains( "-" ) ) {
                    codes = new String[]{ code };
                } else {
                    if( code.equals( "X85-Y09" ) ) {
                        // Range spanning two letters: X85..X99 followed by Y00..Y09
                        ArrayList<String> tmp = new ArrayList<>();
                        for( int i=85; i<100; i++ ) {
                            tmp.add( "X" + toCodeString(i, 2) );
                        }
                        for( int i=0; i<=9; i++ ) {
                            tmp.add( "Y" + toCodeString(i, 2) );
                        }
                        codes = tmp.toArray( new String[ 0 ] );
                    } else {
                        String letter = code.substring( 0, 1 );
                        String begin = code.substring( 0, code.indexOf( "-" ) );
                        String end = code.substring( code.indexOf( "-" ) + 1 );
                        int start = Integer.parseInt( begin.substring( 1 ) );
                        int stop = Integer.parseInt( end.substring( 1 ) );
                        int index = 0;
                        if( stop < start ) {
                            long boink = System.currentTimeMillis();
                        }
                        codes = new String[ 1 + stop - start ];
                        for( int i=start; i<=stop; i++ ) {
                            codes[  index++ ] = letter + toCodeString(i, 2);
                        }
                    }
                }
            }
            return codes;
        }
    }

    /**
     * Left-pads with zeros to the given length, so 5 becomes "05" while 123 stays "123".
     */
    private static String toCodeString(int i, int length) {
        String ret = String.valueOf( i );
        while( ret.length() < length ) {
            ret = "0" + ret;
        }
        return ret;
    }
}
