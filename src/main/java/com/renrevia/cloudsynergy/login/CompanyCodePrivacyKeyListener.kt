/*
 * Dialog key listener that consumes the Back key so it cannot dismiss the dialog; other keys pass
 * through.
 */
package com.renrevia.cloudsynergy.login

import android.content.DialogInterface
import android.view.KeyEvent

internal object CompanyCodePrivacyKeyListener : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        return keyCode == KeyEvent.KEYCODE_BACK
    }
}
