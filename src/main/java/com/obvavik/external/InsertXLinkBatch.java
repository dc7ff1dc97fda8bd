package com.obvavik.external;

import java.util.Hashtable;
import java.util.Map;

/**
 *
 * Packages and sends XLinks to ObvaVik Server to be inserted in batches.
 *
 */
public class InsertXLinkBatch extends MultiPartRequest {

  /**
   * Creates a remote request to Obvavik to insert xlinks.
   *
   * @param config ExternalConfig object with Obvavik server
   *               details
   * @param broadcast should the links be broadcast
   * @param broadcastAll should all users be notified about the links
   * @param broadcastApprovers should approvers be notified about the links
   *
   * @throws ObvavikException if something goes wrong creating the request
   */
  public InsertXLinkBatch(ExternalConfig config, boolean broadcast,
                          boolean broadcastAll, boolean broadcastApprovers)
      throws ObvavikException {

    // The batch is sent to the servlet named here, with the broadcast flags as its parameters.
    super(config, "com.obvavik.InsertXLinkBatch",
          makeParameters(broadcast, broadcastAll, broadcastApprovers));
  }

  /**
   * Each call adds one XLink as its own XML part of the multipart request.
   */
  public void addXlink(String xlinkXml) throws ObvavikException {
    addXMLPart(xlinkXml);
  }

  private static Map<String, Object> makeParameters(boolean broadcast,
      boolean broadcastAll, boolean broadcastApprovers) {
    // Only flags that are true are sent, each with the value "Yes". False flags are left out
    // entirely, not sent as "No".
    Map<String, Object> params = new Hashtable<>(3);
    if (broadcast)
      params.put("broadcast", "Yes");
    if (broadcastAll)
      params.put("broadcastAll", "Yes");
    if (broadcastApprovers)
      params.put("broadcastApprovers", "Yes");
    return params;
  }
}
