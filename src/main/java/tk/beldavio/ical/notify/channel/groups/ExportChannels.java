/*
 * Defines the export notification group with its running, success, failed and fatal channels,
 * whose ids are public static fields used when export notifications are built.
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
public class ExportChannels extends ChannelGroup {

  /**
   * Stored as the group of every channel below, linking them to the group that createChannels
   * registers from getGroup.
   */
  private static String groupId = "exportGroup";

  public static String runningChannel = "exportRunning";
  public static String successChannel = "exportSuccess";
  public static String failedChannel = "exportFailed";
  public static String fatalChannel = "exportFatal";

  @Override
  public List<ChannelInfo> getChannels() {
    List<ChannelInfo> channelInfos = new ArrayList<>();

    // Low importance keeps progress updates quiet, success and failed use the default level, and
    // fatal is raised to high.
    channelInfos.add(new ChannelInfo(runningChannel,
        R.string.notification_export_channel_running_name,
        R.string.notification_export_channel_running_description, NotificationManager.IMPORTANCE_LOW));

    channelInfos.add(new ChannelInfo(successChannel,
        R.string.notification_export_channel_success_name,
        R.string.notification_export_channel_success_description, NotificationManager.IMPORTANCE_DEFAULT));
    channelInfos.add(new ChannelInfo(failedChannel,
        R.string.notification_export_channel_failed_name,
        R.string.notification_export_channel_failed_description,
        NotificationManager.IMPORTANCE_DEFAULT));
    // Fatal is the only channel of this group at high importance, so it is the one that may show
    // as a heads-up notification.
    channelInfos.add(new ChannelInfo(fatalChannel,
        R.string.notification_export_channel_fatal_name,
        R.string.notification_export_channel_fatal_description,
        NotificationManager.IMPORTANCE_HIGH));
    return channelInfos;
  }

  @Override
  public GroupInfo getGroup() {
    return new GroupInfo(groupId, R.string.notification_export_group_name);
  }
}
