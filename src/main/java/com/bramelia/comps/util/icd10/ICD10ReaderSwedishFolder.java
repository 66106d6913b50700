/*
 * Builds diagnosis entries from four tab-separated files in one folder, read as four levels:
 * blocks, then digit3, digit4 and digit5 rows. All four files must exist before any is read, and
 * one fixed row is appended to the digit4 level. Each digit5 row becomes an entry tagged with its
 * one block, digit3 and digit4 parent, in that order. More than one match at a level throws. A
 * missing block or digit3 parent is logged to standard error, while a missing digit4 parent is
 * skipped without a message. The lists are instance state, cleared and refilled on each call.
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

public class ICD10ReaderSwedishFolder implements ICD10ReaderI {
    private final File _folder;

    /**
     * Parsed rows per level, kept on the instance but cleared at the start of each traverseTheTree
     * call.
     */
    private final ArrayList<CodeAndText> _blocks = new ArrayList<>();
    private final ArrayList<CodeAndText> _d3= new ArrayList<>();
    private final ArrayList<CodeAndText> _d4= new ArrayList<>();
    private final ArrayList<CodeAndText> _d5= new ArrayList<>();


    private static File getFolder() {
        if( MedicalConstants.isVladsComputer() ) {
            return new File( "C:\\tmp\\icd-10-swe" );
        } else {
            return new File( "C:\\Tomcat 9.0\\data\\icd-10\\sv" );
        }
    }


    public ICD10ReaderSwedishFolder(File folder) {
        _folder = folder;
    }

    public ICD10ReaderSwedishFolder() {
        this( getFolder() );
    }


    public static void main(String[] args) throws Exception {
        // Lists every charset with "UTF-8" in its name, then prints each entry.
        for( Charset next : Charset.availableCharsets().values() ) {
            if( next.name().contains( "UTF-8" ) ) {
                System.out.println( next );
            }
        }

        ICD10ReaderSwedishFolder reader = new ICD10ReaderSwedishFolder();
        for( JsonTemplateForInjuryOrIllness next : reader.traverseTheTree() ) {
            System.out.println( next );
        }

    }



    @Override
    public ArrayList<JsonTemplateForInjuryOrIllness> traverseTheTree() throws Exception {
        _blocks.clear();
        _d3.clear();
        _d4.clear();
        _d5.clear();

        File block = new File( _folder, "block.txt" );
        if( !block.exists() ) {
            throw new Exception( "Not found " + block.getAbsolutePath() );
        }
        File d3 = new File( _folder, "digit3.txt" );
        if( !d3.exists() ) {
            throw new Exception( "Not found " + d3.getAbsolutePath() );
        }
        File d4 = new File( _folder, "digit4.txt" );
        if( !d4.exists() ) {
            throw new Exception( "Not found " + d4.getAbsolutePath() );
        }
        File leaves = new File( _folder, "digit5.txt" );
        if( !leaves.exists() ) {
            throw new Exception( "Not found " + leaves.getAbsolutePath() );
        }

        read( _blocks, block );
        read( _d3, d3 );
        read( _d4, d4 );
        read( _d5, leaves );

        // Add some missing static entries
        _d4.add( new CodeAndText( "U984\t\tHjärtinfarkt, typ 4" ) );

        ArrayList<JsonTemplateForInjuryOrIllness> ret = new ArrayList<>();
        for( CodeAndText next : _d5 ) {
            CodeAndText top = find( next, _blocks );
            CodeAndText middle = find( next, _d3 );
            CodeAndText low = find( next, _d4 );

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
            // The digit4 level is optional: a leaf without one gets only its block and digit3
            // tags.
            if( low != null ) {
                tags.add( low.toString() );
            }

            // The entry object comes from ICD10ReaderI.create with the leaf code, and then gets
            // its code, text and tags set.
            JsonTemplateForInjuryOrIllness add = ICD10ReaderI.create( next.code );
            add.diagnosticCode = next.code;
            add.name = next.text;
            add.tags = tags.toArray( new String[ tags.size() ] );
            ret.add( add );
        }
        return ret;
    }

    private static CodeAndText find(CodeAndText child, ArrayList<CodeAndText> upperLevel) throws Exception {
        CodeAndText ret = null;

        // All candidates are checked, so overlapping parents are reported rather than the first
        // one found winning.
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
        // Blank lines are skipped; a non-blank line without a tab makes the CodeAndText
        // constructor throw StringIndexOutOfBoundsException.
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
        private transient String[] codes;

        /**
         * The code is what precedes the first tab and the text is what follows the last tab, both
         * trimmed.
         */
        private CodeAndText(String line) {
            code = line.substring( 0, line.indexOf( '\t' ) ).trim();
            text = line.substring( line.lastIndexOf( '\t'  ) + 1 ).trim();
        }

        @Override
        public String toString() {
            return code+" "+text;
        }


        /**
         * A plain prefix test, so block "S00" is the parent of "S001" and "S00.1".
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
         * Built once and cached. A plain code is its own single prefix. "S00-S09" gives the ten
         * prefixes S00 through S09, and X85-Y09 gives 25: X85 to X99, then Y00 to Y09. Other range
         * ends must be a letter followed only by digits, or parseInt throws NumberFormatException.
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
     * Left-pads with zeros to the given length, so 7 becomes "07"; longer numbers are left
     * unchanged.
     */
    private static String toCodeString(int i, int length) {
        String ret = String.valueOf( i );
        while( ret.length() < length ) {
            ret = "0" + ret;
        }
        return ret;
    }
}
