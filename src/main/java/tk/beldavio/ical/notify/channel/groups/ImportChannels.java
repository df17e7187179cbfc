/*
 * Defines the import notification group with its running, success, failed and fatal channels; the
 * ids are public static fields used when import notifications are built.
 */
package tk.beldavio.ical.notify.channel.groups;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import tk.beldavio.ical.notify.NotificationHelper.ChannelInfo;
import tk.beldavio.ical.notify.NotificationHelper.GroupInfo;
import tk.beldavio.ical.notify.channel.ChannelGroup;
import tk.beldavio.icalimportexport.R;

@TargetApi(Build.VERSION_CODES.O)
public class ImportChannels extends ChannelGroup {

  /**
   * Set as the group of each channel below, matching the group that createChannels registers from
   * getGroup.
   */
  private static String groupId = "importGroup";

  /**
   * Each id must match the one passed to the notification builder, or the notification would name
   * a channel that was never created.
   */
  public static String runningChannel = "importRunning";
  public static String successChannel = "importSuccess";
  public static String failedChannel = "importFailed";
  public static String fatalChannel = "importFatal";

  @Override
  public List<ChannelInfo> getChannels() {

    List<ChannelInfo> channelInfos = new ArrayList<>();
    // Low importance keeps ongoing import progress quiet, while fatal below is the only channel
    // here at high importance.
    channelInfos.add(new ChannelInfo(runningChannel,
        R.string.notification_import_channel_running_name,
        R.string.notification_import_channel_running_description,
        NotificationManager.IMPORTANCE_LOW));
    channelInfos.add(new ChannelInfo(successChannel,
        R.string.notification_import_channel_success_name,
        R.string.notification_import_channel_success_description,
        NotificationManager.IMPORTANCE_DEFAULT));
    channelInfos.add(new ChannelInfo(failedChannel,
        R.string.notification_import_channel_failed_name,
        R.string.notification_import_channel_failed_description,
        NotificationManager.IMPORTANCE_DEFAULT));
    channelInfos.add(new ChannelInfo(fatalChannel,
        R.string.notification_import_channel_fatal_name,
        R.string.notification_import_channel_fatal_description,
        NotificationManager.IMPORTANCE_HIGH));
    return channelInfos;
  }

  @Override
  public GroupInfo getGroup() {
    return new GroupInfo(groupId, R.string.notification_import_group_name);
  }
}
