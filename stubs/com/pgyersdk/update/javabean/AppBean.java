package com.pgyersdk.update.javabean;

/** Stand-in for the Pgyer SDK's facts of the newest build on the update server. */
public class AppBean {

    /**
     * Only the download URL is kept.
     */
    private final String downloadURL;

    public AppBean(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    public String getDownloadURL() {
        return downloadURL;
    }
}
