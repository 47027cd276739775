package com.quaribex.wgg

import android.view.ViewGroup

/**
 * Short alias for MATCH_PARENT, private to this file.
 */
private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
