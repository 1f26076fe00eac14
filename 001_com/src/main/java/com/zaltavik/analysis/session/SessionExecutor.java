/*
 * Contract for a queue that takes a SessionCallback, resumes once the user is ready, and schedules
 * database queries.
 */
package com.zaltavik.analysis.session;

public interface SessionExecutor {
    public void setCallback(SessionCallback callback);
    
    public void onUserReady();
    
    public void scheduleQuery();
}
