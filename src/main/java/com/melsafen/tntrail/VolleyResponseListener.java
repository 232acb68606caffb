/*
 * Callback pair receiving either a string response or a Volley error.
 */
package com.melsafen.tntrail;

import com.android.volley.VolleyError;

public interface VolleyResponseListener {
     void onResponse(String response);
     void onErrorResponse(VolleyError error);
}
