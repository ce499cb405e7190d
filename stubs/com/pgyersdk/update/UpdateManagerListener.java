package com.pgyersdk.update;

import com.pgyersdk.update.javabean.AppBean;

/** Stand-in for the Pgyer SDK's listener of an update check; the SDK calls it on the main thread. */
public interface UpdateManagerListener {

    void onNoUpdateAvailable();

    void onUpdateAvailable(AppBean appBean);

    void checkUpdateFailed(Exception e);
}
