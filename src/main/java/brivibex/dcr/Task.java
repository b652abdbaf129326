package brivibex.dcr;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One workflow task as loaded by Tasks: the task itself, its DCR id ("changeRequests/<id>") and the
 * DCR entities read for it ([0] entity or relation, [1] additional info, [2] comments).
 * StatusInd is 0 when the entities were loaded, otherwise StatusDesc holds the error.
 */
public class Task {

    public JSONObject task = null;
    public String dcrId = null;
    public JSONArray dcrEntity = null;
    public JSONObject dcr = null;
    public boolean isCustomer = false;
    public int StatusInd = 0;
    public String StatusDesc = null;

    public void setTaskStatusForDcrEntities(int nStatusInd, String strStatusDesc, JSONArray jArrDcrEntity) {
        StatusInd = nStatusInd;
        StatusDesc = strStatusDesc;
        dcrEntity = jArrDcrEntity;
    }

    public void setTaskStatusForDcrEntities(int nStatusInd, String strStatusDesc, JSONArray jArrDcrEntity, JSONObject jObjDcr, boolean bIsCustomer) {
        setTaskStatusForDcrEntities(nStatusInd, strStatusDesc, jArrDcrEntity);
        dcr = jObjDcr;
        isCustomer = bIsCustomer;
    }
}
