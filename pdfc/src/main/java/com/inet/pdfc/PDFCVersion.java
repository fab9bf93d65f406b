package com.inet.pdfc;

import com.inet.annotations.InternalApi;
import com.inet.shared.utils.Version;

import java.util.Date;

/**
 * Version of the PDFC project.
 */
@InternalApi
public class PDFCVersion {

    /**
     * Set when this class loads, so it holds the runtime start time, not the build date in
     * VERSION.
     */
    static final Date CURRENT_DATE = new Date();

    /** The year the version is created. */
    public static final int YEAR = 2026;

    /** Extract out of the VERSION. */
    public static final String VERSION_BASE = "26.4.269";

    /**
     * The full version string, including the build date.
     */
    public static final String VERSION = VERSION_BASE + " (2026-06-16)";

    /**
     * Appending builds a new string, so VERSION itself stays unchanged.
     */
    static String getVersion(boolean appendBeta) {
        String ver = VERSION;
        if (appendBeta) {
            ver += Version.getTechnicalBuildSuffix();
        }
        return ver;
    }

}
