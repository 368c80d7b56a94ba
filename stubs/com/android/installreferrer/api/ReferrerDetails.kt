// Stand-in for the install-referrer details: a is the bundle the referrer service answered.
package com.android.installreferrer.api

import android.os.Bundle

class ReferrerDetails(@JvmField val a: Bundle)
