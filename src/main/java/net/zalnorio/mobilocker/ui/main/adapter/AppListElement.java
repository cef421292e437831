package net.zalnorio.mobilocker.ui.main.adapter;

/**
 * One row of an app list: an installed app (title and package name) and whether it is locked.
 * A row without a package name is a plain caption, not an app.
 */
public class AppListElement {

    public String title;
    public String packageName;
    public boolean locked;

    public AppListElement(String title, String packageName, boolean locked) {
        this.title = title;
        this.packageName = packageName;
        this.locked = locked;
    }

    public boolean isApp() {
        return packageName != null;
    }
}
