/*
 * Defines the sync notification group with one channel, for failures, at high importance; its id
 * is a public static field.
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
public class SyncChannels extends ChannelGroup {

  /**
   * This id is set as the group of the single channel returned by getChannels.
   */
  private static String groupId = "syncGroup";

  public static String failedChannel = "syncFailed";

  @Override
  public List<ChannelInfo> getChannels() {
    List<ChannelInfo> channelInfos = new ArrayList<>();
    // High importance lets sync failures show as heads-up notifications; the list holds one
    // channel, so the group shows only that one.
    channelInfos.add(new ChannelInfo(failedChannel,
        R.string.notification_sync_channel_failed_name,
        R.string.notification_sync_channel_failed_description,
        NotificationManager.IMPORTANCE_HIGH));
    return channelInfos;
  }

  @Override
  public GroupInfo getGroup() {
    return new GroupInfo(groupId, R.string.notification_sync_group_name);
  }
}
