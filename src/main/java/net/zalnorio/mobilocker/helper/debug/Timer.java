package net.zalnorio.mobilocker.helper.debug;

/**
 * One shared stopwatch for all callers. Each delta read restarts it, so interleaved callers
 * measure from each other's calls.
 */
public class Timer
{
    long lastCall = System.currentTimeMillis();

    private static final Timer instance = new Timer();

    public static void reset()
    {
        instance.lastCall = System.currentTimeMillis();
    }

    /**
     * Returns milliseconds since the last reset or read, then restarts the timer.
     */
    public static long getDeltaFromLastCall()
    {
        long delta = System.currentTimeMillis() - instance.lastCall;
        reset();

        return delta;
    }

    public static void printDt(String tag)
    {
        Logger.log(tag, String.valueOf(getDeltaFromLastCall()));
    }
}
