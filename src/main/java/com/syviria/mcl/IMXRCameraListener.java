/*
 * Callbacks mclCamera fires once preview starts, or when camera setup fails.
 */
package com.syviria.mcl;

public interface IMXRCameraListener
{
   public void onCameraOpenCompleted();
   public void onCameraOpenFailed(String errmsg);
}
