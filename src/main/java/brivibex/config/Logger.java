/*
 * A console logger with one shared static level. error prints when loggerlevel is above 0, info
 * when above 1 and debug when above 2. logAlways always prints, and the is*Enabled methods report
 * the same thresholds.
 */
package brivibex.config;

public class Logger {
    
    
    /**
     * The default 1 prints errors only; 0 silences everything except logAlways.
     */
    public static int loggerlevel = 1;

    public static void logAlways(String msg) {
        System.out.println(msg);
    }
    public static void error(String msg) {
        if (loggerlevel>0)
            System.out.println(msg);
    }
    public static void info(String msg) {
        if (loggerlevel>1)
            System.out.println(msg);
    }
    public static void debug(String msg) {
        if (loggerlevel>2)
            System.out.println(msg);
    }
    public static boolean isDebugEnabled() {
        boolean result = false;
        if (loggerlevel>2)
            result = true;
        return result;
    }
    public static boolean isInfoEnabled() {
        boolean result = false;
        if (loggerlevel>1)
            result = true;
        return result;
    }
    public static boolean isErrorEnabled() {
        boolean result = false;
        if (loggerlevel>0)
            result = true;
        return result;
    }
    
        
}
