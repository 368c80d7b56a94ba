// Stand-in for the sign-in options: fromJson(json) parses stored options and throws JSONException on
// bad JSON.
package com.google.android.gms.auth.api.signin

import org.json.JSONObject

class GoogleSignInOptions(@JvmField val json: JSONObject) {
    companion object {
        @JvmStatic fun fromJson(json: String) = GoogleSignInOptions(JSONObject(json))
    }
}
