// Stand-in for the install-referrer details: originalBundle is the bundle the referrer service answered.
package com.android.installreferrer.api

import android.os.Bundle

class ReferrerDetails(@JvmField val originalBundle: Bundle)
