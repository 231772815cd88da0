/*
 * On the first click of an ad, fills device and identifier placeholders into the ad's link and
 * fetches it on a background thread while the loading overlay shows. The dialog's lastClickTime
 * works as a one-shot guard: it is set before any other work and cleared only when something
 * throws, so later clicks do nothing until a failure resets it. AdFetchTask handles the fetched
 * result. A HideButtonTask posted on the click's thread hides the action button five seconds
 * later.
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

public final class AdClickListener implements View.OnClickListener
{
    /**
     * Shared with HideButtonTask, which reaches the dialog's actionButton through this field.
     */
    final AdDialog dialog;

    public AdClickListener(AdDialog dialog)
    {
        this.dialog = dialog;
    }

    public final void onClick(View view)
    {
        try
        {
            // Null means no click has been taken yet; every later click skips the whole block.
            if (dialog.lastClickTime == null)
            {
                dialog.lastClickTime = System.currentTimeMillis();
                // Both the loading overlay and the button are shown.
                dialog.loadingLayout.setVisibility(View.VISIBLE);
                dialog.actionButton.setVisibility(View.VISIBLE);
                Activity activity = dialog.activity;
                String url = dialog.ad.linkUrl;

                // Each placeholder is tested before its value is computed, so an identifier that
                // the link does not ask for is never read. The MD5 and SHA-1 variants hash the
                // same raw value that the plain placeholder would insert.
                if(url.contains("{publisherId}"))
                    url = StringUtils.replaceOrRemove(url, "{publisherId}", Long.toString(ConfigManager.getInstance().getConfig().publisherId));
                if(url.contains("{androidId}"))
                    url = StringUtils.replaceOrRemove(url, "{androidId}", DeviceInfo.getAndroidId(activity));
                if(url.contains("{androidIdMD5}"))
                    url = StringUtils.replaceOrRemove(url, "{androidIdMD5}", HashUtil.hashString("MD5", DeviceInfo.getAndroidId(activity)));
                if(url.contains("{androidIdSHA1}"))
                    url = StringUtils.replaceOrRemove(url, "{androidIdSHA1}", HashUtil.hashString("SHA-1", DeviceInfo.getAndroidId(activity)));
                if(url.contains("{googleAid}"))
                    url = StringUtils.replaceOrRemove(url, "{googleAid}", StatsStore.getStoredAdId(activity));
                if(url.contains("{googleAidMD5}"))
                    url = StringUtils.replaceOrRemove(url, "{googleAidMD5}", HashUtil.hashString("MD5", StatsStore.getStoredAdId(activity)));
                if(url.contains("{googleAidSHA1}"))
                    url = StringUtils.replaceOrRemove(url, "{googleAidSHA1}", HashUtil.hashString("SHA-1", StatsStore.getStoredAdId(activity)));
                if(url.contains("{macAddress}"))
                    url = StringUtils.replaceOrRemove(url, "{macAddress}", DeviceInfo.getMacAddress(activity));
                if(url.contains("{macAddressMD5}"))
                    url = StringUtils.replaceOrRemove(url, "{macAddressMD5}", HashUtil.hashString("MD5", DeviceInfo.getMacAddress(activity)));
                if(url.contains("{macAddressSHA1}"))
                    url = StringUtils.replaceOrRemove(url, "{macAddressSHA1}", HashUtil.hashString("SHA-1", DeviceInfo.getMacAddress(activity)));
                if(url.contains("{imei}"))
                    url = StringUtils.replaceOrRemove(url, "{imei}", DeviceInfo.getImei(activity));
                if(url.contains("{imeiMD5}"))
                    url = StringUtils.replaceOrRemove(url, "{imeiMD5}", HashUtil.hashString("MD5", DeviceInfo.getImei(activity)));
                if(url.contains("{imeiSHA1}"))
                    url = StringUtils.replaceOrRemove(url, "{imeiSHA1}", HashUtil.hashString("SHA-1", DeviceInfo.getImei(activity)));

                // The downloader is stored on the dialog before its thread starts, so
                // ReloadClickListener can cancel it while the fetch runs.
                dialog.downloader = new AdDownloader();
                AdDownloader downloader = dialog.downloader;
                downloader.thread = new Thread(new AdFetchTask(downloader, url, dialog));
                downloader.thread.start();
                (new Handler()).postDelayed(new HideButtonTask(this), 5000L);
            }
        }
        catch (Throwable t)
        {
            // Clearing the guard lets the next click retry from the start.
            dialog.lastClickTime = null;
            Logger.logError();
        }
    }
}
