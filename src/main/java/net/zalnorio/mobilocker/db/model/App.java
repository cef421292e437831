package net.zalnorio.mobilocker.db.model;

/**
 * A row of the app_details table: an app and the lock state the user gave it (status 2 = locked).
 */
public class App {
    public String app;
    public String name;
    public String notes;
    public int status;
    public int blocked_count;
    public int minutes_per_day;
}
