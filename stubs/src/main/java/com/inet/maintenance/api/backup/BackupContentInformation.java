// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.maintenance.api.backup;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** What a backup holds, per task. */
public class BackupContentInformation {

    private final Map<String, List<String>> details = new ConcurrentHashMap<>();

    public void putTaskDetails( String taskKey, List<String> taskDetails ) {
        details.put( taskKey, taskDetails );
    }
}
