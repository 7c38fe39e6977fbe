/*
 * A singleton with two entry points. Each one builds a CommonDialogFragment, attaches an anonymous
 * callback that fills in the views from onViewReady, marks the dialog cancelable and shows it
 * through a new transaction tagged with the class's simple name. showDialog hides the negative
 * button and offers only a positive action. showDialogWithCallback shows both buttons and runs the
 * caller's block when the positive button is pressed.
 */
package com.evbelor.ads.library.core

import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentManager

object CommonDialogHelper {
fun showDialog(
    msg: String,
    headerMsg: String,
    supportFragmentManager: FragmentManager,
    postiveCta: String
) {
    // show() adds the fragment to this transaction and commits it, so no separate commit is
    // needed.
    val transaction = supportFragmentManager.beginTransaction()
    val dialogFragment: CommonDialogFragment = CommonDialogFragment.newInstance(Bundle())
    dialogFragment.setDialogCallback(
        object: CommonDialogFragment.CommonDialogCallback {

            override fun onNegativeClick() {
                // Because a callback is set, the fragment's fallback dismiss never runs, so
                // dismissal has to happen here.
                dialogFragment.dismiss()
            }

            override fun onPositiveClick() {
                dialogFragment.dismiss()
            }

            // The setters only work once the view exists, which is why all configuration lives
            // here rather than before show().
            override fun onViewReady() {
                dialogFragment.setDismissIconVisibility(View.GONE)
                dialogFragment.setHeader(headerMsg)
                dialogFragment.setNegativeVisibility(View.GONE)
                dialogFragment.setPositiveText(postiveCta)
                dialogFragment.setDescription(msg)
                dialogFragment.setNoAccessVisibility(View.GONE)
            }
        })
    // Cancelable means the user can close the dialog without either click callback running.
    dialogFragment.isCancelable = true
    dialogFragment.show(
        transaction, CommonDialogFragment::class.java
            .simpleName
    )
}

fun showDialogWithCallback(
    msg: String,
    headerMsg: String,
    supportFragmentManager: FragmentManager,
    postiveCta: String,
    negativeCTA: String,
    sucessBlock: () -> Unit
) {
    val transaction = supportFragmentManager.beginTransaction()
    val dialogFragment: CommonDialogFragment = CommonDialogFragment.newInstance(Bundle())
    dialogFragment.setDialogCallback(object: CommonDialogFragment.CommonDialogCallback{
        override fun onNegativeClick() {
            dialogFragment.dismiss()
        }

        override fun onPositiveClick() {
            // sucessBlock runs only for the positive button; the fragment has already called
            // dismiss before this callback runs.
            sucessBlock.invoke()
            dialogFragment.dismiss()
        }

        override fun onViewReady() {
            dialogFragment.setDismissIconVisibility(View.GONE)
            dialogFragment.setHeader(headerMsg)
            // The negative button is made visible explicitly, since showDialog hides it in the
            // same layout.
            dialogFragment.setNegativeVisibility(View.VISIBLE)
            dialogFragment.setNegativeText(negativeCTA)
            dialogFragment.setPositiveText(postiveCta)
            dialogFragment.setDescription(msg)
            dialogFragment.setNoAccessVisibility(View.GONE)
        }
    })
    dialogFragment.isCancelable = true
    dialogFragment.show(
        transaction, CommonDialogFragment::class.java
            .simpleName
    )
}

}
