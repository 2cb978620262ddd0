/* Stand-in for the RSS parser library's callback (com.prof.rssparser), which no registry here serves. */
package com.prof.rssparser;

public interface OnTaskCompleted {
    void onTaskCompleted(Channel channel);

    void onError(Exception e);
}
