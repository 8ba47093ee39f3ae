/*
 * Closes the given dialog through cancel() whenever the view it is attached to is clicked.
 */
package com.rensavik.sfbrowserl.settings

import android.app.Dialog
import android.view.View

internal class DialogCloseListener(private val dialog: Dialog) : View.OnClickListener // if user clicks on close-button
{
    override fun onClick(v: View) {
        dialog.cancel()
    }
}
