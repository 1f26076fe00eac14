/*
 * Checks debug logging through the lines Robolectric captures under the SDK's tag: a flag file
 * made before init turns logging on, and later switch calls turn it off and on.
 */
package com.zaltavik.sdk;

import com.zaltavik.analysis.sdk.api.AlySdk;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The debug flag file turns debug logs on at init (here after AlySdk.initForeign);
 * enalbeDebugMode switches them.
 */
public class ALYAnalysisDebugTest extends ServerTestBase {
    @Test
    public void flagFileAndSwitchTurnDebugLogsOn() throws Exception {
        // The empty log.txt in the external files directory is the flag; false here means the file
        // already existed.
        assertTrue(new File(Sdk.context().getExternalFilesDir(null), "log.txt").createNewFile());
        AlySdk.initForeign(Sdk.context(), Sdk.PRODUCT, Sdk.CHANNEL, null);
        // Init reads the flag on another thread, so the logs below wait until that read is seen.
        Sdk.waitFor("flag file read", () -> logged("dataDir exist: true"));
        ALYAnalysis.log("after_flag");
        ALYAnalysis.enalbeDebugMode(false);
        ALYAnalysis.log("switched_off");
        ALYAnalysis.enalbeDebugMode(true);
        ALYAnalysis.log("switched_on");

        assertTrue(logged("logEvent key: after_flag"));
        assertFalse(logged("logEvent key: switched_off"));
        assertTrue(logged("logEvent key: switched_on"));
    }

    /**
     * True when any captured line under that tag contains the text.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("<ALY Android>_4008").stream().anyMatch(l -> l.msg.contains(text));
    }
}
