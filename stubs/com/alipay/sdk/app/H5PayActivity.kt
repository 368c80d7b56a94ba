// Stand-in for the payment SDK's page: applies window insets to a view and returns them.
package com.alipay.sdk.app

import android.view.View
import compat.ViewInsets

object H5PayActivity {
    @JvmStatic fun applyWindowInsets(view: View, v: View, insets: ViewInsets): ViewInsets {
        v.onApplyWindowInsets(insets.impl)
        return insets
    }
}
