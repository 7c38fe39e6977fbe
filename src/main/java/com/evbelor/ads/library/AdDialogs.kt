/*
 * Builds a non-cancelable loading dialog with a transparent window background from the
 * progress_dialog layout, with an optional message placed in its txt_msg view.
 */
package com.evbelor.ads.library

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatTextView

class AdDialogs {
    companion object {
        fun createProgressDialog(context: Context, message: String? = null): Dialog {
            val dialog = Dialog(context)
            val inflate = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null)
            // With a null message the layout's own txt_msg text is left as it is.
            if(message!=null){
                inflate?.findViewById<AppCompatTextView>(R.id.txt_msg)?.let {
                    it.text = message
                }
            }
            dialog.setContentView(inflate)
            // Not cancelable, so only a call to dismiss closes it.
            dialog.setCancelable(false)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            return dialog
        }
    }
}
