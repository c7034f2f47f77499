/*
 * Decides, from two counters in the "facebook-downloader" shared preferences and two remote config
 * values, whether to ask the user for a rating, and shows one of three dialog flows.
 * showIfEligible is the only entry point: it picks a flow by the remote style value and returns
 * whether a dialog was shown. All three flows share the "rated" flag, and once it is true
 * showIfEligible shows nothing. The plain and yes/no flows set the flag only after the store page
 * opens, while the points flow sets it as soon as a score is sent.
 */
package com.drasavik.facebook.ui.rating

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.core.content.edit
import androidx.core.os.bundleOf
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.fbvideodownloader.instantdownloader.hdvideo.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.drasavik.facebook.ui.util.showToast
import timber.log.Timber

/**
 * Holds no state of its own; every member lives in the companion and takes the Context on each
 * call.
 */
class RatingDialog {
    companion object {
        /**
         * Returns false only when the eligibility checks fail; each show function returns true
         * once its dialog is shown.
         */
        fun showIfEligible(context: Context): Boolean {
            val remoteMode = FirebaseRemoteConfig.getInstance()
                .getLong("rating_dialog_style")
            val pref = context.getSharedPreferences(
                "facebook-downloader", Context.MODE_PRIVATE
            )
            // A missing key reads as 0, and with no opens the dialog never shows, whatever the
            // download count.
            val openTimes = pref.getLong("open_times", 0L)
            val downloadTimes = pref.getLong("downloads_count", 0L)
            val afterOpenTimes =
                FirebaseRemoteConfig.getInstance().getLong("rating_dialog_after_open_times")
            Timber.d(
                "rating_dialog_after_open_times $afterOpenTimes"
            )
            // The sum must be an exact multiple of the interval. With interval 5, three opens and
            // two downloads give 5 % 5 == 0 and the dialog shows, but six in total does not. An
            // interval of 0 or less shows no dialog.
            if (openTimes > 0 && afterOpenTimes > 0
                && ((openTimes + downloadTimes) % afterOpenTimes) == 0L
            ) {
                // Checked after the interval test, so a user who has rated is never asked again
                // even when the sum lands on a multiple.
                val rated = pref.getBoolean("rated", false)
                if (!rated) {
                    // Remote style: 2 = yes/no first, 3 = points, anything else = plain rate dialog
                    return when (remoteMode) {
                        // Listed on its own, but it takes the same path as the default branch.
                        1L -> showRateUsDialog(context)
                        2L -> showFeedbackDialog(context)
                        3L -> showPointsDialog(context)
                        else -> showRateUsDialog(context)
                    }
                }
            }
            return false
        }

        /**
         * Single-step flow: Rate opens the store listing, and No thanks has no handler attached,
         * so it leaves the rated flag untouched.
         */
        private fun showRateUsDialog(context: Context): Boolean {
            val pref = context
                .getSharedPreferences("facebook-downloader", Context.MODE_PRIVATE)
            val rateDialog = MaterialDialog(context)
                .title(R.string.do_you_love_using_this_app)
                .message(R.string.rate_us_message)
                .positiveButton(R.string.rate)
                .negativeButton(R.string.no_thanks)
            // Together with the next line, this disables both touch-outside and back-press
            // dismissal, so the dialog closes only through one of its two buttons.
            rateDialog.setCanceledOnTouchOutside(false)
            rateDialog.setCancelable(false)
            rateDialog
                .positiveButton {
                    try {
                        FirebaseAnalytics.getInstance(context)
                            .logEvent("rate_us", null)
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.fbvideodownloader.instantdownloader.hdvideo")
                            ).apply {
                                // NEW_TASK lets startActivity work when the context is not an
                                // Activity, such as an application context.
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                        )
                        // Written only after startActivity returns without throwing; if no app
                        // handles the market URI, the flag stays false and the dialog can appear
                        // again at the next matching count.
                        pref.edit {
                            putBoolean("rated", true)
                        }
                    } catch (e: ActivityNotFoundException) {
                        context.showToast("Couldn't find PlayStore on your device")
                    }
                }
                .show()
            return true
        }

        private fun showFeedbackDialog(context: Context): Boolean {
            val pref = context
                .getSharedPreferences("facebook-downloader", Context.MODE_PRIVATE)
            // Two-step flow: Yes leads to a second dialog offering the store, while No has no
            // handler, so the user is not marked rated and can be asked again.
            val feedbackDialog = MaterialDialog(context)
                .title(R.string.do_you_love_using_this_app)
                .positiveButton(R.string.yes)
                .negativeButton(R.string.no)
            feedbackDialog.setCanceledOnTouchOutside(false)
            feedbackDialog.setCancelable(false)
            feedbackDialog
                .positiveButton {
                    val thankYouDialog = MaterialDialog(context)
                        .title(R.string.thank_you)
                        .message(R.string.thank_you_desc)
                        .positiveButton(R.string.rate)
                        .negativeButton(R.string.no_thanks)
                    thankYouDialog.setCanceledOnTouchOutside(false)
                    thankYouDialog.setCancelable(false)
                    thankYouDialog
                        .positiveButton {
                            try {
                                FirebaseAnalytics.getInstance(context)
                                    .logEvent("rate_us", null)
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=com.fbvideodownloader.instantdownloader.hdvideo")
                                    ).apply {
                                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                    }
                                )
                                // Same rule as the plain flow: the flag is set only once the store
                                // activity has started.
                                pref.edit {
                                    putBoolean("rated", true)
                                }
                            } catch (e: ActivityNotFoundException) {
                                context.showToast("Couldn't find PlayStore on your device")
                            }
                        }.show()

                }
                .show()
            return true
        }

        private fun showPointsDialog(context: Context): Boolean {
            val pref = context
                .getSharedPreferences("facebook-downloader", Context.MODE_PRIVATE)
            // Shared by the click listener below and the Send handler, so Send reads whichever
            // button was tapped last, or 0 if none was.
            var point = 0
            val ratingDialog = MaterialDialog(context)
                .customView(R.layout.dialog_rate_us_with_points)
                .positiveButton(R.string.send)
                .negativeButton(R.string.cancel)
            ratingDialog.setCanceledOnTouchOutside(false)
            ratingDialog.setCancelable(false)
            ratingDialog.positiveButton {
                // Set before the score check, so any Send marks the user as rated, even a low
                // score that never reaches the store.
                pref.edit {
                    putBoolean("rated", true)
                }
                FirebaseAnalytics.getInstance(context)
                    .logEvent(
                        "rate_point",
                        bundleOf("point" to point)
                    )
                // Scores 7 to 10 get the store offer: a score of 8 shows the thank-you dialog,
                // while a 6 only logs the event and closes.
                if (point >= 7) {
                    val thankYouDialog = MaterialDialog(context)
                        .title(R.string.thank_you)
                        .message(R.string.if_you_enjoy)
                        .positiveButton(R.string.rate)
                        .negativeButton(R.string.no_thanks)
                    thankYouDialog.setCanceledOnTouchOutside(false)
                    thankYouDialog.setCancelable(false)
                    thankYouDialog
                        .positiveButton {
                            try {
                                FirebaseAnalytics.getInstance(context)
                                    .logEvent("rate_us", null)
                                // No flag is written here, since rated was already set when Send
                                // was tapped.
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=com.fbvideodownloader.instantdownloader.hdvideo")
                                    ).apply {
                                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                    }
                                )
                            } catch (e: ActivityNotFoundException) {
                                context.showToast("Couldn't find PlayStore on your device")
                            }
                        }.show()
                }
            }


            // Non-null because customView was set above. The Send handler reads point only when
            // tapped, so wiring the buttons after it still feeds it the chosen score.
            val rateView = ratingDialog.getCustomView()!!
            val btn0 = rateView.findViewById<TextView>(R.id.btn_point_0)
            val btn1 = rateView.findViewById<TextView>(R.id.btn_point_1)
            val btn2 = rateView.findViewById<TextView>(R.id.btn_point_2)
            val btn3 = rateView.findViewById<TextView>(R.id.btn_point_3)
            val btn4 = rateView.findViewById<TextView>(R.id.btn_point_4)
            val btn5 = rateView.findViewById<TextView>(R.id.btn_point_5)
            val btn6 = rateView.findViewById<TextView>(R.id.btn_point_6)
            val btn7 = rateView.findViewById<TextView>(R.id.btn_point_7)
            val btn8 = rateView.findViewById<TextView>(R.id.btn_point_8)
            val btn9 = rateView.findViewById<TextView>(R.id.btn_point_9)
            val btn10 = rateView.findViewById<TextView>(R.id.btn_point_10)
            // The list order follows values 0 to 10, but the value used comes from each view's
            // tag, not its position.
            val listBtnPoints = listOf<TextView>(
                btn0, btn1, btn2, btn3, btn4, btn5,
                btn6, btn7, btn8, btn9, btn10
            )
            val onClick = View.OnClickListener {
                // Clearing every button first keeps exactly one selected, so the row acts like a
                // radio group.
                listBtnPoints.forEach { btn ->
                    btn.isSelected = false
                }
                it.isSelected = true
                // Each point button carries its value as a string tag
                point = (it.tag as String).toInt()
                Timber.d("Selected point: $point")
            }
            listBtnPoints.forEach { btn ->
                btn.setOnClickListener(onClick)
            }
            // Shown only after every point button has its listener, so no tap can go unrecorded.
            ratingDialog.show()

            return true
        }
    }
}
