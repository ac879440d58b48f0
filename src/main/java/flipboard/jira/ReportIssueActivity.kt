/*
 * Collects an issue report (reporter, area, issue type, summary, description and an optional
 * screenshot), files it with the issue tracker, then uploads a batch of diagnostic attachments to
 * the new issue. launch packs the section id, page items, source URL, AML URL and screenshot URI
 * into the intent, and onCreate reads them back and wires up the form. Reporter text flows through
 * a debounced stream into searchReporters, then showReporterResults, then selectReporter, which
 * also saves the choice in shared prefs so the next launch restores it. Picking an area sets
 * selectedProject and narrows the issue types through setupIssueTypes. Send runs validateForm,
 * then buildIssue, then submitIssue, which chains issue creation with the attachment upload and
 * shows the outcome in a dialog.
 */
package flipboard.jira

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.TransactionTooLargeException
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView

import util.MathUtils
import util.copyToClipboard
import util.getDrawableCompat
import util.hideSoftInput
import util.localeString
import util.observeOnMain
import util.subscribeIo
import util.toBodyPart

import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputLayout

import flipboard.activities.FlipboardActivity
import flipboard.gui.ViewBindings
import flipboard.io.RequestLogManager
import flipboard.io.SectionRequests
import flipboard.jira.model.Field
import flipboard.jira.model.Issue
import flipboard.jira.model.IssueFields
import flipboard.jira.model.User
import flipboard.jira.model.IssueResponse
import flipboard.model.FeedItem
import flipboard.model.RequestLogEntry
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.globalSharedPrefs
import flipboard.service.globalUserSharedPrefs

import app.ui.AppLogger
import app.ui.ImageManager as ImageLoader
import util.bindToActivity
import util.bindToView
import util.setTitleRes
import util.setUpperTitle

import androidx.core.net.toFile
import logs.readLog

import json.fromJson
import json.toJson

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jakewharton.rxbinding4.widget.textChanges
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import resources.R

import rx.CompletableObserverAdapter
import events.EditionChangedEvent

import java.util.concurrent.TimeUnit

class ReportIssueActivity : FlipboardActivity() {
    private val reporterTextInputLayout by ViewBindings.bind<TextInputLayout>(this, R.id.reporterLayout)
    private val reporterAutoCompleteTextView by ViewBindings.bind<AutoCompleteTextView>(this, R.id.reporterField)
    private val reporterChipGroup by ViewBindings.bind<ViewGroup>(this, R.id.reporterChipGroup)
    private val areaTextInputLayout by ViewBindings.bind<TextInputLayout>(this, R.id.areaLayout)
    private val areaAutoCompleteTextView by ViewBindings.bind<AutoCompleteTextView>(this, R.id.areaField)
    private val issueTypeAutoCompleteTextView by ViewBindings.bind<AutoCompleteTextView>(this, R.id.issueTypeField)
    private val summaryTextInputLayout by ViewBindings.bind<TextInputLayout>(this, R.id.summaryLayout)
    private val summaryTextView by ViewBindings.bind<TextView>(this, R.id.summaryView)
    private val descriptionTextInputLayout by ViewBindings.bind<TextInputLayout>(this, R.id.descriptionLayout)
    private val descriptionTextView by ViewBindings.bind<TextView>(this, R.id.descriptionView)
    private val screenshotImageView by ViewBindings.bind<ImageView>(this, R.id.screenshotView)
    private val backButton by ViewBindings.bind<View>(this, R.id.backButton)
    private val sendButton by ViewBindings.bind<View>(this, R.id.sendButton)
    private val requiredErrorText by ViewBindings.bindString(this, R.string.issue_report_required_error)

    /**
     * Section the report was opened from, looked up in onCreate by the id extra; when it is null,
     * buildIssue leaves out the partner and feed lines and submitIssue sends no section
     * attachment.
     */
    private var section: Section? = null
    /**
     * Null until an area is picked; validateForm blocks sending while it is null, and buildIssue
     * depends on that through checkNotNull.
     */
    private var selectedProject: flipboard.jira.IssueComponent? = null
    /**
     * Starts as BUG and is reset to BUG by setupIssueTypes whenever the current project does not
     * offer the selected type.
     */
    private var selectedIssueType: flipboard.jira.IssueType = flipboard.jira.IssueType.BUG
    /**
     * Set by selectReporter, either from a search result or from the saved preference, and cleared
     * by the chip's close icon.
     */
    private var selectedReporter: flipboard.jira.model.User? = null
    /**
     * Set in onCreate from the screenshot extra and read in submitIssue to attach the image file.
     */
    private var screenshotUri: Uri? = null

    /**
     * Empty override, so this hook does nothing on this screen.
     */
    override fun captureBugReport(section: Section?, items: MutableList<FeedItem>?) {
    }

    override val screenName: String? get() = "report_issue"

    companion object {
        @JvmStatic
        fun launch(context: Context, section: Section?, items: List<FeedItem>?, section2Url: String?, imageUri: Uri?) {
            val intent = Intent(context, ReportIssueActivity::class.java).apply {
                putExtra("extra_current_section_id", section?.remoteId)
                putExtra("extra_items_on_page", when {
                    items == null -> null
                    items.size == 1 -> MathUtils.serializeItem(items[0])
                    else -> toJson(items)
                })
                putExtra("extra_source_url", items?.takeIf { it.size == 1 }?.get(0)?.sourceURL)
                putExtra("extra_aml_url", section2Url)
                putExtra("extra_screenshot_uri", imageUri)
            }
            // Extras travel in a binder transaction. If the page items make it too large,
            // startActivity throws a RuntimeException caused by TransactionTooLargeException, and
            // the launch is retried once without the items. Any other RuntimeException is
            // rethrown.
            try {
                context.startActivity(intent)
            } catch (e: RuntimeException) {
                if (e.cause !is TransactionTooLargeException) throw e
                intent.removeExtra("extra_items_on_page") // try it again without attaching the current page
                context.startActivity(intent)
            }
        }
    }

    /**
     * A blank query emits an empty list without a network call. Search failures are also turned
     * into an empty list, so a failed search does not end the debounced stream in onCreate.
     */
    private fun searchReporters(query: CharSequence) =
        if (query.isBlank()) Observable.just(emptyList<User>()) else {
            FlipboardManager.instance.clients.jiraApi.searchUsers(query.toString())
                    .onErrorReturn { emptyList<User>() }
        }

    /**
     * Empty results clear the adapter and hide the end icon. Otherwise the display names go into a
     * dropdown, and the click listener captures this same results list, so the clicked position
     * maps back to the matching user.
     */
    private fun showReporterResults(results: List<flipboard.jira.model.User>) {
        with(reporterAutoCompleteTextView) {
            if (results.isEmpty()) {
                setAdapter(null)
                reporterTextInputLayout.setEndIconMode(TextInputLayout.END_ICON_NONE)
            } else {
                setAdapter(ArrayAdapter(this@ReportIssueActivity, R.layout.li_dropdown, results.map { it.displayName }))
                setOnItemClickListener { _, _, position, _ ->
                    onReporterSelected(results, position)
                }
                showDropDown()
                reporterTextInputLayout.setEndIconMode(TextInputLayout.END_ICON_DROPDOWN_MENU)
            }
        }
    }

    private fun onReporterSelected(results: List<flipboard.jira.model.User>, position: Int) {
        selectReporter(results[position])
    }

    /**
     * fromStorage is true only when onCreate restores the saved reporter, so restoring does not
     * write the same value back to prefs.
     */
    private fun selectReporter(reporter: flipboard.jira.model.User, fromStorage: Boolean = false) {
        selectedReporter = reporter
        if (!fromStorage) {
            globalSharedPrefs.edit()
                    .putString("pref_key_previous_selected_reporter", toJson(reporter))
                    .apply()
        }
        reporterTextInputLayout.error = null
        hideSoftInput()
        // The field stops taking focus while a chip shows the reporter. Setting a single space
        // fires the text-change stream, and after the debounce searchReporters sees a blank query,
        // so showReporterResults clears the dropdown. The close handler turns touch focus back on,
        // which also makes the view focusable again, and empties the text.
        reporterAutoCompleteTextView.apply {
            isFocusable = false
            setText(" ")
        }
        val chip = Chip(this)
        // avatarUrls is keyed by size; a missing or blank 48x48 entry falls back to the default
        // avatar drawable.
        val url = reporter.avatarUrls["48x48"]
        if (url == null || url.isBlank()) {
            chip.chipIcon = getDrawableCompat(R.drawable.default_avatar)
        } else {
            // Loads the avatar as a circle-cropped 48x48 bitmap and sets it as the chip icon once
            // it arrives on the main thread, replacing the icon the chip starts with.
            ImageLoader.with(this)
                    .load(url)
                    .circleCrop()
                    .bitmap(48, 48)
                    .observeOnMain()
                    .doOnNext { bitmap -> chip.chipIcon = BitmapDrawable(chip.resources, bitmap) }
                    .bindToView(chip)
                    .subscribe(EditionChangedEvent())
        }
        chip.text = reporter.displayName
        chip.isCloseIconVisible = true
        // Clears the selection both in memory and in prefs, so the next launch starts with no
        // reporter.
        chip.setOnCloseIconClickListener {
            selectedReporter = null
            globalSharedPrefs.edit()
                    .remove("pref_key_previous_selected_reporter")
                    .apply()
            reporterChipGroup.removeView(chip)
            reporterAutoCompleteTextView.isFocusableInTouchMode = true
            reporterAutoCompleteTextView.setText(null)
        }
        // Only one chip is kept: any earlier reporter's chip is removed before the new one is
        // added.
        reporterChipGroup.removeAllViews()
        reporterChipGroup.addView(chip)
    }

    /**
     * Builds the issue-type dropdown for the current project. The project with the listed id also
     * offers FEATURE; every other project, and no project at all, offers BUG and TASK.
     */
    private fun setupIssueTypes() {
        val allowedTypes = when (selectedProject?.projectId) {
            "13570" ->
                listOf(flipboard.jira.IssueType.BUG, flipboard.jira.IssueType.FEATURE, flipboard.jira.IssueType.TASK)
            else -> listOf(flipboard.jira.IssueType.BUG, flipboard.jira.IssueType.TASK)
        }
        // For example, if FEATURE is chosen under that project and the area is then switched to
        // another project, FEATURE is no longer offered and the type falls back to BUG.
        if (selectedIssueType !in allowedTypes) {
            selectedIssueType = flipboard.jira.IssueType.BUG
        }
        issueTypeAutoCompleteTextView.apply {
            setText(selectedIssueType.displayName)
            setAdapter(ArrayAdapter(this@ReportIssueActivity, R.layout.li_dropdown, allowedTypes.map { it.displayName }))
            // position indexes allowedTypes, the same list the adapter was built from, so the two
            // stay in step.
            setOnItemClickListener { _, _, position, _ ->
                selectedIssueType = allowedTypes[position]
            }
        }
    }

    /**
     * Precondition: validateForm returned true. Without that, checkNotNull throws
     * IllegalStateException for a missing reporter or project.
     */
    private fun buildIssue(): flipboard.jira.model.Issue {
        val reporter = checkNotNull(selectedReporter)
        val project = checkNotNull(selectedProject)
        val issueType = selectedIssueType
        val summary = summaryTextView.text.toString()
        val sourceUrl = intent.getStringExtra("extra_source_url")
        val amlUrl = intent.getStringExtra("extra_aml_url")
        // listOfNotNull drops the optional lines whose value is null. For example, with no source
        // URL, no AML URL and no section, only the fixed device lines follow the user's text. The
        // text's trailing blank lines plus the newline join separate it from the device block.
        val descriptionWithDeviceInfo = listOfNotNull(descriptionTextView.text.toString() + "\n\n",
                "[UID]: ${FlipboardManager.instance.user.uid}",
                "[Device Type]: Android," + (if (FlipboardManager.instance.isTablet) "tablet" else "phone") + ',' + FlipboardManager.instance.formFactor,
                "[OS Version]: ${FlipboardManager.instance.osVersion}",
                "[App Version]: ${FlipboardManager.instance.appVersion}",
                "[Device Details]: ${FlipboardManager.instance.deviceManufacturer},${FlipboardManager.instance.deviceModel}",
                "[Locale]: ${resources.configuration.localeString()}",
                sourceUrl?.let { "[Source URL]: $it" },
                amlUrl?.let { "[AML URL]: $it" },
                section?.partnerId?.let { "[Partner ID]: $it" },
                section?.remoteId?.let { "[Feed ID]: $it" }
        ).joinToString("\n")
        // components is sent only when the project has a componentId. Labels are sent only for
        // CLIENT, as briefing or core depending on isBriefing.
        return Issue(IssueFields(
                project = Field(id = project.projectId),
                components = project.componentId?.let { listOf(Field(it)) },
                labels = when (project) {
                    IssueComponent.CLIENT -> listOf(if (FlipboardManager.instance.isBriefing) "briefing" else "core")
                    else -> null
                },
                issuetype = Field(id = issueType.id),
                reporter = Field(id = reporter.accountId),
                summary = summary,
                description = descriptionWithDeviceInfo))
    }

    private fun onSendClicked() {
        if (validateForm()) {
            submitIssue(buildIssue())
        }
    }

    /**
     * Checks every required field instead of stopping at the first, so all missing fields show the
     * error at once. The errors are cleared again by the text watchers, the area click and
     * selectReporter.
     */
    private fun validateForm(): Boolean {
        var isValid = true

        fun showError(textLayout: TextInputLayout) {
            isValid = false
            textLayout.error = requiredErrorText
        }
        if (selectedReporter == null) {
            showError(reporterTextInputLayout)
        }
        if (selectedProject == null) {
            showError(areaTextInputLayout)
        }
        if (summaryTextView.text.isBlank()) {
            showError(summaryTextInputLayout)
        }
        if (descriptionTextView.text.isBlank()) {
            showError(descriptionTextInputLayout)
        }
        return isValid
    }

    /**
     * Creates the issue, then uses the returned key to upload the diagnostics as attachments.
     * issueKey is captured from the response so doOnComplete can build the link. Callbacks after
     * observeOn run on the main thread, where the dialogs are shown.
     */
    private fun submitIssue(issue: Issue) {
        var issueKey: String? = null
        FlipboardManager.instance.clients.jiraApi.createIssue(issue).subscribeIo()
                .flatMapCompletable { response: IssueResponse ->
                    issueKey = response.key
                    // Only the last 200 request-log entries are attached, and the ad-API subset is
                    // filtered from those same 200.
                    val requestLog = RequestLogManager.requestLog().takeLast(200)
                    val flipboardManager = FlipboardManager.instance
                    val networkManager = flipboardManager.networkManager
                    // Parts built through toJson(...)?.toBodyPart() are passed as null when toJson
                    // yields null. The screenshot goes through androidx toFile, which accepts only
                    // file-scheme URIs and throws for others.
                    flipboardManager.clients.jiraApi
                            .uploadAttachments(response.key,
                                    toJson(flipboardManager.appConfig)?.toBodyPart(),
                                    section?.let { section ->
                                        toJson(mapOf(
                                                "inUserToc" to flipboardManager.user.sections.contains(section),
                                                "loading" to section.isInProgress,
                                                "EOF" to section.isEndOfFeed,
                                                "actionRefresh" to section.needsRefresh(),
                                                "toc_data" to section.tocSection,
                                                "meta" to section.meta,
                                                "sidebar" to section.cachedSidebarGroups,
                                                "items" to section.items))?.toBodyPart()
                                    },
                                    intent.getStringExtra("extra_items_on_page")?.toBodyPart(),
                                    flipboardManager.user.userState.let { state -> toJson(state) }?.toBodyPart(),
                                    toJson(globalSharedPrefs.all)?.toBodyPart(),
                                    toJson(globalUserSharedPrefs.all)?.toBodyPart(),
                                    toJson(SectionRequests.all())?.toBodyPart(),
                                    toJson(requestLog)?.toBodyPart(),
                                    toJson(requestLog.filter { RequestLogEntry.isAdApiRequest(it.url) })?.toBodyPart(),
                                    screenshotUri?.toFile()?.let { file -> file.asRequestBody("image/*".toMediaType()) },
                                    readLog().toRequestBody("text/plain".toMediaType()),
                                    toJson(mapOf(
                                            "connected" to networkManager.isConnected,
                                            "wifi" to networkManager.isWifi(),
                                            "paused" to networkManager.isPaused(),
                                            "network_type" to networkManager.networkType,
                                            "is_metered" to networkManager.isMetered(),
                                            "reduce_data_use_setting" to networkManager.reduceDataUseSetting(),
                                            "available" to networkManager.isAvailable()))?.toBodyPart(),
                                    toJson(AppConfig.current())?.toBodyPart(),
                                    AppLogger.sessionLog()?.toBodyPart())
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // Shown when the chain is subscribed, before the create request goes out, and
                    // it cannot be dismissed by cancel.
                    progressDialogBuilder()
                            .setMessage(R.string.uploading_jira_log_message)
                            .setIndeterminate(true)
                            .setCancelable(false)
                            .show()
                }
                .doOnComplete {
                    // Built from the key captured in flatMapCompletable.
                    val jiraUrl = "https://issues.example/browse/$issueKey"
                    // The builder gets no item listener; the listener set on listView after show
                    // handles clicks, with position 0 copying the link and 1 opening it.
                    // Dismissing the dialog finishes the activity.
                    MaterialAlertDialogBuilder(this).setUpperTitle("Success! Issue filed as $issueKey")
                            .setItems(arrayOf("Copy link", "View Jira"), null)
                            .setPositiveButton(R.string.dialog_ok, null)
                            .setOnDismissListener { finish() }
                            .setCancelable(false)
                            .show()
                            .listView
                            .setOnItemClickListener { _, _, position, _ ->
                                if (position == 0) {
                                    copyToClipboard(jiraUrl)
                                    messenger.show("Jira link copied to clipboard!")
                                } else if (position == 1) {
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(jiraUrl)))
                                }
                            }
                }
                .doOnError {
                    // Shown when either the create request or the upload fails; doFinally still
                    // runs afterwards.
                    MaterialAlertDialogBuilder(this).setTitleRes(R.string.issue_report_failure_message)
                            .setPositiveButton(R.string.btn_ok, null)
                            .setCancelable(false)
                            .show()
                }
                .doFinally { onSubmitDone() }
                .subscribe(CompletableObserverAdapter())
    }

    /**
     * Called from doFinally after both the success path and the failure path.
     */
    private fun onSubmitDone() {
        onBackPressedCompat()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        interceptEnabled = false
        // The section id extra is null when launch received no section.
        section = FlipboardManager.instance.user.getSectionById(intent.getStringExtra("extra_current_section_id"))
        setContentView(R.layout.li_jira_report_issue)
        backButton.setOnClickListener {
            onBackClicked()
        }

        // Debounced reporter search as the user types
        reporterAutoCompleteTextView.textChanges()
                .debounce(500L, TimeUnit.MILLISECONDS)
                .flatMap { newText -> searchReporters(newText) }
                .observeOnMain()
                .doOnNext { users -> showReporterResults(users) }
                .bindToActivity(this)
                .subscribe(EditionChangedEvent())

        // A reporter saved by an earlier selectReporter is shown again with fromStorage true, so
        // prefs are not rewritten.
        val reporter = fromJson(globalSharedPrefs.getString("pref_key_previous_selected_reporter", null), flipboard.jira.model.User::class.java)
        if (reporter != null) {
            selectReporter(reporter, true)
        }

        areaAutoCompleteTextView.apply {
            // Click positions index IssueComponent.values(), the same order used to build this
            // adapter.
            setAdapter(ArrayAdapter(this@ReportIssueActivity, R.layout.li_dropdown, IssueComponent.values().map { it.displayName }))
            setOnItemClickListener { _, _, position, _ ->
                areaTextInputLayout.error = null
                selectedProject = IssueComponent.values()[position]
                setupIssueTypes()
            }
            // TYPE_NULL makes the field pick-only, with no typing, and the soft keyboard is hidden
            // whenever it gains focus.
            inputType = InputType.TYPE_NULL
            onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) hideSoftInput()
            }
        }

        issueTypeAutoCompleteTextView.apply {
            inputType = InputType.TYPE_NULL
            onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) hideSoftInput()
            }
        }
        // Runs before any area is chosen, so selectedProject is null and BUG and TASK are offered.
        setupIssueTypes()

        // Typing clears the required-field error set by validateForm; the other two callbacks do
        // nothing.
        summaryTextView.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                summaryTextInputLayout.error = null
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })

        descriptionTextView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                descriptionTextInputLayout.error = null
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })

        // The URI is kept for the upload in submitIssue and also shown as a preview.
        intent.getParcelableExtra<Uri>("extra_screenshot_uri")?.let {
            screenshotUri = it
            screenshotImageView.setImageURI(it)
        }

        sendButton.setOnClickListener {
            onSendClicked()
        }
    }

    private fun onBackClicked() {
        onBackPressed()
    }

    /**
     * Back always asks for confirmation. Only the positive button leaves the screen, through
     * onExitConfirmed; the negative button just closes the dialog.
     */
    override fun onBackPressed() {
        val upperTitle = MaterialAlertDialogBuilder(this).setTitleRes(R.string.are_you_sure_title)
        upperTitle.setMessage(R.string.are_you_sure_detail)
                .setPositiveButton(R.string.are_you_sure_yes, this::onExitConfirmed)
                .setNegativeButton(R.string.are_you_sure_no, null)
                .setCancelable(false)
                .show()
    }

    private fun onExitConfirmed(dialog: DialogInterface, which: Int) {
        finish()
    }
}
