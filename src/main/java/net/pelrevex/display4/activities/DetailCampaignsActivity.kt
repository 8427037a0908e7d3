/*
 * Shows every stored campaign with its schedule and download status, and keeps the list current
 * while downloads run. Progress arrives as local broadcasts, which the receiver passes to the view
 * model. One collector on downloadProgressFlow rewrites the status text of matching rows in place.
 * A second collector on campaignMedia rebuilds the whole list through buildCampaignList. The
 * receiver and the preference listener are registered in onCreate after viewModel is assigned, and
 * both are removed in onDestroy.
 */
package net.pelrevex.display4.activities

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.core.view.children
import app.base.BaseActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager as LocalBroadcaster
import app.campaign.CampaignSelector
import app.campaign.PreferencesManager
import app.databinding.DetailCampaignsBinding
import timber.log.Timber
import app.network.ViewUtils
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.launch
import net.pelrevex.display4.R
import net.pelrevex.display4.core.TheApp
import net.pelrevex.display4.data.CampaignMediaPreferencesV4
import net.pelrevex.display4.data.CampaignPreferencesV4
import net.pelrevex.display4.ui.CampaignItem
import net.pelrevex.display4.ui.CampaignItemView
import net.pelrevex.display4.ui.MediaCampaignItem
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

class DetailCampaignsActivity : BaseActivity() {

    lateinit var binding : DetailCampaignsBinding
    private lateinit var viewModel: MainViewModel

    private var tapCount = 0
    private var lastTapTime = 0L


    /**
     * Reads "campaign" and "progress" from each intent and forwards them to the view model; a
     * missing extra becomes 0, so an intent without data records progress 0 for campaign 0.
     */
    private val progressReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                // Handle the progress update here
                val id = it.getIntExtra("campaign", 0)
                val progress = it.getIntExtra("progress", 0)
                viewModel.updateDownloadProgress(id, progress)
            }
        }
    }


    /**
     * Builds one row per campaign held in preferences, in the map's iteration order. Download
     * state comes from allCampaigns, looked up by campaign id, and schedule state from
     * CampaignSelector. The rows are swapped in on the UI thread, so this can be called from the
     * flow collectors.
     */
    @SuppressLint("RestrictedApi")
    private fun buildCampaignList(allCampaigns: ConcurrentHashMap<Int, CampaignMediaPreferencesV4>) {

        val campaigns = PreferencesManager.getInstance().getCampaigns(TheApp.instance) as Map<Int, CampaignPreferencesV4>

        val selector = CampaignSelector()
        val selected = selector.selectCampaign()

        val itemList = ArrayList<Any>()

        // Add items dynamically
        for ((key, campaign) in campaigns) {

            val camppref = allCampaigns[campaign.id]
            val scheduleFrom = CampaignSelector.helpers.parseDate(campaign.scheduleFrom, CampaignSelector.helpers.dateTimeFormat)
            val scheduleTo = CampaignSelector.helpers.parseDate(campaign.scheduleTo, CampaignSelector.helpers.dateTimeFormat)

            // Missing recurring times fall back to the full day, 00:00 to 23:59, before the
            // schedule check.
            val timefrom = if (campaign.recurringTimeFrom.isNullOrEmpty()) "00:00" else campaign.recurringTimeFrom
            val timeto = if (campaign.recurringTimeTo.isNullOrEmpty()) "23:59" else campaign.recurringTimeTo
            val recurringFrom = CampaignSelector.helpers.parseDate(timefrom, CampaignSelector.helpers.timeFormat)
            val recurringTo = CampaignSelector.helpers.parseDate(timeto, CampaignSelector.helpers.timeFormat)

            // The suffix is only added in the failed and ready branches below, and it is dropped
            // for the default campaign.
            var scheduled = if(CampaignSelector.helpers.isWithinSchedule(scheduleFrom, scheduleTo, recurringFrom, recurringTo)) " - On time" else " - Out date"
            // Reads the latest progress snapshot; any value above 0 turns "pending download" into
            // "downloading".
            var progress = viewModel.downloadProgressFlow.value[campaign.id] ?: 0

            // Earlier checks win. With no media entry the status is "unknown". If not downloaded,
            // it shows downloading or pending plus the attempt count. If downloaded it shows
            // warnings, then ready, and otherwise pending validation. For example, isDownloaded
            // true, isFailed false and isReady false give the red pending-validate text.
            var status = if (camppref == null) "unknown"
            else
                if (!camppref.isDownloaded) "<font color='red'> ${if (progress > 0 ) TheApp.instance.getString(R.string.downloading_campaign)  else TheApp.instance.getString(R.string.pending_download)} (${camppref.attempt}) </font>"
                else
                    if (camppref.isFailed) "<font color='#e3813b'>downloaded with warnings</font> ${if (campaign.isDefaultCampaign) "" else scheduled}"
                else
                    if (camppref.isReady) "<font color='#0cab1e'> ${TheApp.instance.getString(R.string.ready)}</font> ${if (campaign.isDefaultCampaign) "" else scheduled}"
            else "<font color='red'> ${TheApp.instance.getString(R.string.pending_validate)}</font>"

            // The icon is empty only when the media is downloaded and isDownLoadedByInternet is
            // set; in every other case, including no entry, it is shown.
            var network_icon = if (camppref != null && camppref.isDownloaded && camppref.isDownLoadedByInternet)  "" else "\uD83D\uDEDC"

            // The scheduled campaign is checked first, so a campaign that is both scheduled and
            // default is labelled as current and gets the media icon.
            if (selected != null && campaign.id == selected.scheduledCampaign?.id)
            {

                val name = "${getString(R.string.home_current_campaign_ID, campaign.id)}"
                val uid = campaign.id
                val description = selector.describeCampaign(campaign, camppref, selected.defaultCampaign)
                val title = "${getString(R.string.status)} $network_icon $status"

                itemList.add(MediaCampaignItem(this, uid, name, title, description, R.drawable.media))
            }
            else
            {
                if (selected != null && campaign.id == selected.defaultCampaign?.id) {

                    val name = "${getString(R.string.home_default_campaign_ID, campaign.id)}"
                    val uid = campaign.id
                    val description = selector.describeCampaign(campaign, camppref, selected.defaultCampaign)
                    val title = "${getString(R.string.status)} $network_icon $status"

                    itemList.add(MediaCampaignItem(this, uid, name, title, description, R.drawable.default_24))
                }
                else {

                    val name = "${TheApp.instance.getString(R.string.campaign)} : ${campaign.id} (${if (campaign.isActive) "Active" else "Inactive"})"
                    val uid = campaign.id
                    // No selection reaches this branch, so the default campaign passed on may be
                    // null.
                    val description = selector.describeCampaign(campaign, camppref, selected?.defaultCampaign)
                    val title = "${getString(R.string.status)} $network_icon $status"

                    itemList.add(CampaignItem(this, uid, name, title, description))

                }
            }
        }

        // Old rows are cleared before the new list is set.
        runOnUiThread {
            binding.accordion.removeAllViews()
            binding.accordion.setList(itemList)
        }

    }

    //Show hidden table
    fun onTitleTapped() {
        // Opens the networking screen after three taps, each within 1000 ms of the previous one.
        // Taps at 0, 800 and 1600 ms trigger it, while taps at 0 and 1200 ms leave the count at 1.
        val now = System.currentTimeMillis()
        if (now - lastTapTime > 1000) { // Reset if too much time passed
            tapCount = 0
        }
        lastTapTime = now
        tapCount++

        if (tapCount >= 3) {
            tapCount = 0 // Reset after trigger
            // Trigger some action
            startActivity(Intent(this, HomeNetworkingActivity::class.java))
        }
    }

    /**
     * Back starts MainActivity in a fresh task, with the back stack cleared.
     */
    override fun onBackPressed() {
        val intent = Intent(this, MainActivity::class.java).apply {
            // This line clears the back stack and starts MainActivity in a new task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        startActivity(intent)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before the receiver is registered, because the receiver uses the lateinit
        // viewModel.
        viewModel = ViewModelProvider(this).get(MainViewModel::class.java)

        binding = DataBindingUtil.setContentView<DetailCampaignsBinding>(this, R.layout.activity_detail_campaigns)
        binding.lifecycleOwner = this
        binding.setActivity(this)

        setSupportActionBar(binding.toolbar)
        setHomeButtonEnabled(true)
        binding.toolbar.setNavigationOnClickListener { onBackPressed() }

        LocalBroadcaster.getInstance(this).registerReceiver(progressReceiver, IntentFilter("MY_DOWNLOAD_PROGRESS"))

        viewModel.registerPreferenceListener(this)

        //Monitor downloading progress
        lifecycleScope.launchWhenCreated {
            // Only entries above 1 touch the list. At 100 the row first shows pending validation,
            // then the whole list is rebuilt from the current campaign media. Below 100 only that
            // row's description text shows the percentage.
            viewModel.downloadProgressFlow.collect { progressMap ->
                for ((index, progress) in progressMap) {

                    // Update the rows of campaigns that are downloading
                    if (progress > 1) {
                        val layout = binding.accordion
                        for (child in layout.children) {
                            if (child is CampaignItemView && child.identifier == index) {
                                if (progress == 100) {

                                    val status = "<font color='red'> ${TheApp.instance.getString(R.string.pending_validate)}</font>"
                                    ViewUtils.setHtmlText(child.findViewById<TextView>(R.id.description), status)

                                    buildCampaignList(viewModel.campaignMedia.value)
                                }
                                else
                                {
                                    val status = "<font color='red'> ${TheApp.instance.getString(R.string.downloading_campaign)} $progress%</font>"
                                    ViewUtils.setHtmlText(child.findViewById<TextView>(R.id.description), status)
                                }
                            }
                        }
                    }
                }
            }
        }

        //Monitor the table
        lifecycleScope.launch {
            // sample(300) passes on at most the latest value in each 300 ms window, so a burst of
            // preference changes causes a single rebuild.
            viewModel.campaignMedia.sample(300).collect { allCampaigns ->
                Timber.tag("preferences").d("Need update the table")
                buildCampaignList(allCampaigns)
            }
        }


    }

    override fun onDestroy() {
        super.onDestroy()

        // Undoes the two registrations made in onCreate.
        LocalBroadcaster.getInstance(this).unregisterReceiver(progressReceiver)
        viewModel.unregisterPreferenceListener(this)
    }

    companion object
}
