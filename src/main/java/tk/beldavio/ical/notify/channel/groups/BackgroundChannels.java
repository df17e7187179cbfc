/*
 * Defines the background notification group and its four channels, with each channel id exposed as
 * a public static field so that notification builders can name a channel that createChannels has
 * registered.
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
public class BackgroundChannels extends ChannelGroup {

  /**
   * This is the group id stored on each of these channels; changing it on an installed app leaves
   * the old group behind until resetChannels deletes it.
   */
  private static String groupId = "backgroundGroup";

  /**
   * These ids must stay the same as those used when building notifications, because the system
   * finds a channel only by its id.
   */
  public static String runningServiceChannel = "backgroundService";
  public static String finishedChannel = "backgroundFinished";
  public static String runningChannel = "backgroundRunning";
  public static String interactionChannel = "backgroundInteraction";

  @Override
  public List<ChannelInfo> getChannels() {

    List<ChannelInfo> channelInfos = new ArrayList<>();
    // The running-service channel uses low importance, so it stays silent; once a channel exists
    // the user's settings for it take over from any later change of importance here.
    channelInfos.add(new ChannelInfo(runningServiceChannel,
        R.string.notification_background_channel_background_service_name,
        R.string.notification_background_channel_background_service_description,
        NotificationManager.IMPORTANCE_LOW));

    channelInfos.add(new ChannelInfo(finishedChannel,
        R.string.notification_background_channel_finished_name,
        R.string.notification_background_channel_finished_description,
        NotificationManager.IMPORTANCE_HIGH));
    channelInfos.add(new ChannelInfo(runningChannel,
        R.string.notification_background_channel_running_name,
        R.string.notification_background_channel_running_description,
        NotificationManager.IMPORTANCE_LOW));
    // Maximum importance is used only for the interaction channel, the one channel in this group
    // meant to interrupt the user.
    channelInfos.add(new ChannelInfo(interactionChannel,
        R.string.notification_background_channel_interaction_name,
        R.string.notification_background_channel_interaction_description,
        NotificationManager.IMPORTANCE_MAX));

    return channelInfos;
  }

  @Override
  public GroupInfo getGroup() {
    return new GroupInfo(groupId, R.string.notification_background_group_name);
  }
}
