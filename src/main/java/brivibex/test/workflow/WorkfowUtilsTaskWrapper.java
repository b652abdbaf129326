package brivibex.test.workflow;

import org.json.JSONObject;

/**
 Internal helper, allows to signal if no more rows available where normal null couldnt have been returned.
*/
public class WorkfowUtilsTaskWrapper {
    /**
     * False means no task is left; task then stays null.
     */
    public boolean hasData = false;
    public JSONObject task;
}
