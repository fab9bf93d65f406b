// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.setupwizard.api;

import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.shared.utils.Version;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** A setup step that runs by itself; the version it last ran for is kept in the store under "setupwizard". */
public abstract class AutoSetupStep {

    public abstract StepKey stepKey();

    public abstract String getStepDisplayName();

    public abstract boolean hasPendingTasks();

    public abstract SetupStepPriority getPriority();

    public abstract InfoMessageGetter getExecutionInfoMessage( StepConfiguration configuration );

    public abstract void execute( StepConfiguration configuration, Map<String, String> env ) throws StepExecutionException;

    private PersistenceEntry versionEntry() {
        return Persistence.getInstance().resolve( "setupwizard" ).resolve( stepKey().getKey() + ".version" );
    }

    /** @return the plug-in version this step last ran for, null if it never ran */
    protected Version getLastMigratedVersionOfThisPlugin() {
        try {
            byte[] data = versionEntry().getBytes();
            return data == null ? null : new Version( new String( data, StandardCharsets.UTF_8 ) );
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }

    /** @param version the plug-in version this step ran for */
    public void setLastMigratedVersion( String version ) {
        try {
            versionEntry().setBytes( version.getBytes( StandardCharsets.UTF_8 ) );
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }
}
