// Stand-in for the sign-in service's activity; signing in is not done here.
package com.google.android.gms.auth.api.signin.internal

import android.app.Activity

class SignInHubActivity : Activity()
