/*
 * Shows a pending bug fix confirmation's bug (severity icon, title, description and an attachment
 * carousel) and lets the tester start an execution of it. The caller assigns viewModel and
 * testerAPI. onActivityCreated renders from the view model's current value and wires the begin
 * button, which hides the detail and calls the API. On success the returned execution is stored on
 * the confirmation and reposted through the view model. On failure the detail and button return
 * with a toast. The host activity is cast to BugFixConfirmationDetailsActivity throughout, so any
 * other host would throw ClassCastException.
 */
package io.test.android.ui.fragment

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.json.FuelJson
import com.google.android.material.button.MaterialButton
import com.squareup.picasso.Picasso
import com.synnapps.carouselview.CarouselView
import com.synnapps.carouselview.ImageClickListener
import com.synnapps.carouselview.ImageListener
import io.test.android.R
import io.test.android.api.TesterAPI
import io.test.android.model.BugAttachment
import io.test.android.model.BugFixConfirmationExecutionLegacy
import io.test.android.model.BugLegacy
import io.test.android.ui.BugFixConfirmationDetailsActivity
import io.test.android.viewmodel.BugFixConfirmationViewModel

class PendingBugFixConfirmationFragment : Fragment() {

    /**
     * Both fields stay null until assigned from outside, and every method here checks them before
     * use.
     */
    var viewModel: BugFixConfirmationViewModel? = null
    var testerAPI: TesterAPI? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.pending_bug_fix_confirmation_fragment,
            container, false
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // All setup, including stopping the loading screen, happens only when viewModel is set;
        // with a null model the button is never wired.
        viewModel?.let { vm ->
            vm.bugFixConfirmation.value?.bug?.let { bug ->
                renderBug(bug)
            }

            requireView().findViewById<MaterialButton>(R.id.beginButton).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Disabling the button first keeps a second tap from sending another start
                    // request; onError re-enables it.
                    v.setEnabled(false)
                    val bugFixConfirmationDetail = requireView().findViewById<ScrollView>(R.id.pending_bug_fix_confirmation_detail)
                    bugFixConfirmationDetail.visibility = View.GONE
                    (activity as BugFixConfirmationDetailsActivity).startLoadingScreen()
                    startExecution()
                }
            })

            (activity as BugFixConfirmationDetailsActivity).stopLoadingScreen()
        }
    }

    private fun renderBug(bug: BugLegacy) {

        context?.let{ ctx ->

            val name = "ic_${bug.severity!!.toLowerCase()}"

            // getIdentifier returns 0 when no drawable has that name.
            val drawableResId = resources.getIdentifier(name, "drawable", ctx.packageName)

            requireView().findViewById<ImageView>(R.id.bug_detail_severity).setImageResource(drawableResId)
            requireView().findViewById<TextView>(R.id.bug_title).setText(bug.title)
            requireView().findViewById<TextView>(R.id.bug_severity_and_app_type).setText("${bug.severity} - ${bug.productAppType}")
            requireView().findViewById<TextView>(R.id.pending_bug_description).setText(bug.actualResult)

            renderAttachments(bug.bugAttachments)
            return
        }
    }

    private fun renderAttachments(attachments: ArrayList<BugAttachment>?) {

        // With no attachment list, or once the fragment is detached, the carousel is left
        // unconfigured.
        if (attachments == null || context == null) {
            return
        }

        val imageListener = object : ImageListener {
            override fun setImageForPosition(position: Int, imageView: ImageView) {
                val attachment = attachments[position]
                // Only the "x250" thumbnail is loaded. An attachment without thumbnails leaves the
                // image view untouched.
                if (attachment.thumbnails != null) {
                    Picasso.get()
                        .load(attachment.thumbnails!!["x250"])
                        .placeholder(R.drawable.picasso_placeholder)
                        .into(imageView)
                }
            }
        }

        val imageClickListener = object : ImageClickListener {
            override fun onClick(position: Int) {

                val attachment = attachments[position]
                val target = Intent(Intent.ACTION_VIEW)

                val fileUri = Uri.parse(attachment.url)

                // fileType picks the intent's MIME type. Any value other than these three leaves
                // the intent with no data or type.
                when (attachment.fileType) {

                    "image" -> {
                        target.setDataAndType(fileUri, "image/*")
                    }

                    "video" -> {
                        target.setDataAndType(fileUri, "video/*")
                    }

                    "other" -> {
                        // The type is guessed from the URL's extension, so ".../log.pdf" gives
                        // "pdf" and then "application/pdf"; an unknown extension yields a null
                        // type.
                        val fileExtension = MimeTypeMap.getFileExtensionFromUrl(attachment.url)
                        val mime = MimeTypeMap.getSingleton()
                        val mimeType = mime.getMimeTypeFromExtension(fileExtension)
                        target.setDataAndType(fileUri, mimeType)
                    }
                }

                // if no matching program on their phone, use Download Manager
                try {
                    startActivity(target)
                } catch (e: ActivityNotFoundException) {
                    val url = attachment.url!!
                    val request = DownloadManager.Request(fileUri)
                    val filename = url.substring(
                        url.lastIndexOf("/") + 1, url.length)
                    val msg = resources.getString(R.string.bug_attachment_download) + filename
                    Toast.makeText(context!!, msg, Toast.LENGTH_LONG).show()

                    // The download goes to the public Downloads folder under that name, with a
                    // notification kept after it completes.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

                    val manager = context!!.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    manager.enqueue(request)
                }
            }
        }

        requireView().findViewById<CarouselView>(R.id.pendingCarouselView).setImageListener(imageListener)
        requireView().findViewById<CarouselView>(R.id.pendingCarouselView).setImageClickListener(imageClickListener)
        // pageCount equals the list size, so the position both listeners receive indexes directly
        // into attachments.
        requireView().findViewById<CarouselView>(R.id.pendingCarouselView).pageCount = attachments.size
    }

    private fun startExecution() {

        if ( viewModel == null || testerAPI == null) {
            return
        }

        // onSuccess and onError are passed to the API as function references. Their view work goes
        // through runOnUiThread.
        fun onSuccess(response: FuelJson) {

            (activity as BugFixConfirmationDetailsActivity).shouldRefresh = true

            // The response must contain a "bug_fix_confirmation_execution" object, or
            // getJSONObject throws.
            val json = response.obj().getJSONObject("bug_fix_confirmation_execution")
            val execution = BugFixConfirmationExecutionLegacy.fromJSONObject(json)

            requireActivity().runOnUiThread {
                viewModel!!.bugFixConfirmation.value?.let { bugFixConfirmation ->
                    bugFixConfirmation.runningExecution = execution
                    // The current confirmation is changed in place and then posted again, so
                    // observers are notified that an execution is running.
                    viewModel!!.bugFixConfirmation.postValue(bugFixConfirmation)
                }
            }
        }
        fun onError(error: FuelError) {
            // A 400 maps to the confirmation_taken_by_other string and -1 maps to network_issue;
            // any other code shows the error's own message.
            val errMessage: String = when (error.response.statusCode) {
                400 -> {
                    getString(R.string.confirmation_taken_by_other)
                }
                -1 -> {
                    getString(R.string.network_issue)
                }
                else -> {
                    error.localizedMessage
                }
            }
            // Undoes what the begin button did: ends loading, shows the detail again and
            // re-enables the button.
            requireActivity().runOnUiThread {
                (activity as BugFixConfirmationDetailsActivity).stopLoadingScreen()
                val bugFixConfirmationDetail = requireView().findViewById<ScrollView>(R.id.pending_bug_fix_confirmation_detail)
                bugFixConfirmationDetail.visibility = View.VISIBLE
                requireView().findViewById<MaterialButton>(R.id.beginButton).setEnabled(true)
                val errMsgToast = Toast.makeText(activity, errMessage, Toast.LENGTH_LONG)
                errMsgToast.show()
            }
        }
        // The request is sent only when the view model holds a confirmation; a null id throws
        // here.
        viewModel!!.bugFixConfirmation.value?.let { confirmation ->
            testerAPI!!.startBugFixConfirmationExecution(
                ::onSuccess,
                ::onError,
                confirmation.id!!
            )
        }
    }
}
