/*
 * A dialog fragment that inflates dialog_common at 90% of the screen width with wrap-content
 * height, using SizedDialogFragment's size hooks. A CommonDialogCallback must be set before the
 * view is created, because onViewCreated calls onViewReady. That is the point where the text and
 * visibility setters work: each one finds its view through `view` and does nothing while it is
 * null. The dismiss icon and the negative button lead to onNegativeClick. The positive button
 * dismisses first and then leads to onPositiveClick. With no callback set, both paths fall back to
 * dismiss.
 */
package com.evbelor.ads.library.core

import android.app.Activity
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.evbelor.ads.library.R

class CommonDialogFragment : SizedDialogFragment() {

private var dialogCallback: CommonDialogCallback? = null

override fun getHeight(): Int {
    return LinearLayout.LayoutParams.WRAP_CONTENT
}

/**
 * Requires the fragment's context to be an Activity, since the cast throws otherwise; for example,
 * a 1080 px wide display gives a width of 972.
 */
override fun getWidth(): Int {
    val displayMetrics = DisplayMetrics()
    (context as Activity).windowManager.defaultDisplay.getMetrics(
        displayMetrics
    )
    return (displayMetrics.widthPixels * 0.9f).toInt()
}

override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
): View {
    return inflater.inflate(R.layout.dialog_common, container, false)
}

override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // The root view is already attached here, so setters called from onViewReady take effect;
    // listeners are bound afterwards.
    dialogCallback?.onViewReady()
    bindClickListeners()
}

override fun onStart() {
    super.onStart()
    // A transparent window background leaves only the inflated layout's own background visible
    // instead of the default dialog frame.
    if (dialog != null) {
        dialog?.window?.setBackgroundDrawableResource(R.color.transparent)
    }
}

fun setDialogCallback(commonDialogInterface: CommonDialogCallback) {
    dialogCallback = commonDialogInterface
}

/**
 * @param ctaText: set negative cta text
 */
fun setNegativeText(ctaText: String) {
    view?.findViewById<AppCompatTextView>(R.id.btn_negative_dialog)?.text = ctaText
}

/**
 * @param ctaText: set positive cta text
 */
fun setPositiveText(ctaText: String) {
    view?.findViewById<AppCompatTextView>(R.id.btn_positive_dialog)?.text = ctaText
}

/**
 * @param subHeader: set description text, gravity
 */
fun setDescription(subHeader: String, gravity: Int = Gravity.LEFT) {
    view?.findViewById<AppCompatTextView>(R.id.txt_description)?.text = subHeader
    view?.findViewById<AppCompatTextView>(R.id.txt_description)?.gravity = gravity
}


/**
 * @param visibilityStatus: control visibility of negative button
 */
fun setNegativeVisibility(visibilityStatus: Int) {
    view?.findViewById<AppCompatTextView>(R.id.btn_negative_dialog)?.visibility =
        visibilityStatus
}

/**
 * @param visibilityStatus: control visibility of no access icon
 */
fun setNoAccessVisibility(visibilityStatus: Int) {
    view?.findViewById<AppCompatImageView>(R.id.img_no_access)?.visibility =
        visibilityStatus
}

/**
 * @param visibilityStatus: control visibility of dismiss icon
 */
fun setDismissIconVisibility(visibilityStatus: Int) {
    view?.findViewById<AppCompatImageView>(R.id.img_dialog_dismiss)?.visibility =
        visibilityStatus

}

/**
 * @param headerText: set header text
 */
fun setHeader(headerText: String) {
    view?.findViewById<AppCompatTextView>(R.id.dialog_header)?.text = headerText
}

/**
 * The Elvis branch runs only when dialogCallback is null, because onNegativeClick returns Unit,
 * which is never null.
 */
private fun onNegativeAction() {
    dialogCallback?.onNegativeClick() ?: dismiss()
}

private fun onPositiveAction() {
    dialogCallback?.onPositiveClick() ?: dismiss()
}

/**
 * Binding the xml click listeners.
 */
private fun bindClickListeners() {
    view?.findViewById<AppCompatImageView>(R.id.img_dialog_dismiss)
        ?.setOnClickListener { onNegativeAction() }
    view?.findViewById<AppCompatTextView>(R.id.btn_negative_dialog)
        ?.setOnClickListener { onNegativeAction() }
    view?.findViewById<AppCompatTextView>(R.id.btn_positive_dialog)
        ?.setOnClickListener {
            // The dialog is dismissed before the callback, and the callback is skipped when the
            // fragment is no longer attached to an activity.
            dismiss()
            if (activity != null) {
                onPositiveAction()
            }
        }
}

/**
 * The host implements this to configure views in onViewReady and to react to either button.
 */
interface CommonDialogCallback {
    fun onViewReady()
    fun onNegativeClick()
    fun onPositiveClick()
}

override fun onDestroyView() {
    super.onDestroyView()
}

companion object {
    /**
     * The given Bundle becomes the fragment's arguments; the helper passes an empty one.
     */
    fun newInstance(args: Bundle): CommonDialogFragment {
        val fragment = CommonDialogFragment()
        fragment.arguments = args
        return fragment
    }
}
}
