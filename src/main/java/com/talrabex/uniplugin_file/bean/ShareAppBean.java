package com.talrabex.uniplugin_file.bean;

/**
 * An activity that can open or receive a file; openFile and shareFile read the same keys back.
 */
public class ShareAppBean {
    /**
     * Both names are fixed at construction; the JSON keys are packageName and activityName.
     */
    private final String packageName;
    private final String activityName;

    public ShareAppBean(String packageName, String activityName) {
        this.packageName = packageName;
        this.activityName = activityName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getActivityName() {
        return activityName;
    }
}
