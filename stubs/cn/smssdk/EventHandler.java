package cn.smssdk;

/**
 * Stand-in for SMSSDK's EventHandler: told the result of each SMSSDK request.
 */
public abstract class EventHandler {

    /**
     * @param event  SMSSDK.EVENT_GET_VERIFICATION_CODE or EVENT_SUBMIT_VERIFICATION_CODE
     * @param result SMSSDK.RESULT_COMPLETE or RESULT_ERROR
     * @param data   on error a Throwable whose message is JSON with "status" and "detail"
     */
    public abstract void afterEvent(int event, int result, Object data);
}
