// Stand-in for the install-referrer details: originalBundle is the referrer service's answer.
package com.android.installreferrer.api

import android.os.Bundle

class ReferrerDetails(@JvmField val originalBundle: Bundle)
