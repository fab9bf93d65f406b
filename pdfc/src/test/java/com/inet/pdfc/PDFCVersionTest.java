package com.inet.pdfc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The version string, with the technical build suffix of the running build when asked.
 */
public class PDFCVersionTest {

    @Test
    void theBuildSuffixIsAppendedOnlyWhenAsked() {
        System.setProperty( "version.buildsuffix", "-b1234" );
        try {
            assertEquals( "26.4.269 (2026-06-16)", PDFCVersion.getVersion( false ) );
            assertEquals( "26.4.269 (2026-06-16)-b1234", PDFCVersion.getVersion( true ) );
        } finally {
            System.clearProperty( "version.buildsuffix" );
        }
        assertEquals( "26.4.269 (2026-06-16)", PDFCVersion.getVersion( true ) );
    }
}
