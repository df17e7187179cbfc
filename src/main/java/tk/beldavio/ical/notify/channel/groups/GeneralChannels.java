/*
 * Defines the general notification group with the update and license channels, both at high
 * importance, their ids exposed as public static fields.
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
public class GeneralChannels extends ChannelGroup {


  /**
   * This id is set as the group of both channels below, tying them to the group returned by
   * getGroup.
   */
  private static String groupId = "generalGroup";

  /**
   * Notifications for updates or licensing must be built with these ids to land in the channels
   * created here.
   */
  public static String updateChannel = "generalUpdate";
  public static String licenseChannel = "generalLicense";

  @Override
  public List<ChannelInfo> getChannels() {

    List<ChannelInfo> channelInfos = new ArrayList<>();
    // Both channels use high importance, so the system may show them as heads-up notifications on
    // Android O and later.
    channelInfos.add(new ChannelInfo(updateChannel,
        R.string.notification_general_channel_update_name,
        R.string.notification_general_channel_update_description,
        NotificationManager.IMPORTANCE_HIGH));
    channelInfos.add(new ChannelInfo(licenseChannel,
        R.string.notification_general_channel_license_name,
        R.string.notification_general_channel_license_description,
        NotificationManager.IMPORTANCE_HIGH));
    return channelInfos;
  }

  @Override
  public GroupInfo getGroup() {
    return new GroupInfo(groupId, R.string.notification_general_group_name);
  }
}
