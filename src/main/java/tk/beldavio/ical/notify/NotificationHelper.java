/*
 * Wraps the system NotificationManager for creating notification channel groups and channels,
 * building notifications and posting or cancelling them. Channel setup is static: createChannels
 * reads each ChannelGroup's GroupInfo and ChannelInfo list, resolves their string resources and
 * registers a group and then its channels, and only on Android O or later. resetChannels deletes
 * whatever channels exist and then runs createChannels with the given groups. Posting goes through
 * a lazily built singleton that caches the manager taken from the first Context it was given.
 */
package tk.beldavio.ical.notify;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.List;

import tk.beldavio.ical.notify.channel.ChannelGroup;
import tk.beldavio.icalimportexport.R;

public class NotificationHelper {

  /**
   * Created on the first getInstance call and kept for the life of the process; later Context
   * arguments never replace it.
   */
  private static NotificationHelper instance;
  /**
   * Taken once from the Context given to the constructor and used by notify and cancel for every
   * later call.
   */
  private NotificationManager manager;

  private NotificationHelper(Context context) {
    manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /**
   * Synchronized so two threads calling at once cannot each build a separate instance; only the
   * first caller's Context is used to fetch the manager.
   */
  public synchronized static NotificationHelper getInstance(Context context) {
    if (instance == null) {
      instance = new NotificationHelper(context);
    }

    return instance;
  }

  public static void createChannels(Context context, List<ChannelGroup> channelGroups) {

    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    // Channels and groups exist only from Android O, so older devices do nothing here; their
    // notifications are built with a channel id that is not registered.
    if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

      // Each group is registered before its channels, so that the group id passed to setGroup on
      // each channel already names a registered group.
      for (ChannelGroup channelGroup : channelGroups) {

        GroupInfo groupInfo = channelGroup.getGroup();

        NotificationChannelGroup notificationChannelGroup =
            new NotificationChannelGroup(groupInfo.id, context.getString(groupInfo.nameResId));

        notificationManager.createNotificationChannelGroup(notificationChannelGroup);

        for (ChannelInfo channelInfo : channelGroup.getChannels()) {
          createChannel(notificationManager, groupInfo.id, channelInfo.id, channelInfo.importance,
              context.getString(channelInfo.nameResId),
              context.getString(channelInfo.descriptionResId));
        }
      }
    }
  }

  public static void resetChannels(Context context, List<ChannelGroup> channelGroups) {

    // Remove every existing channel and its group, then recreate the given ones
    try {
      NotificationManager notificationManager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

      if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

        List<NotificationChannel> notificationChannels =
            notificationManager.getNotificationChannels();

        // Each delete sits in its own try block, so one channel that fails to delete does not stop
        // the rest of the list.
        for (NotificationChannel notificationChannel : notificationChannels) {

          try {
            notificationManager.deleteNotificationChannel(notificationChannel.getId());
          } catch (Exception ignored) {
          }

          try {
            // A group is looked up through each of its channels, so a group holding several
            // channels gets several delete attempts; any exception from a repeat attempt or from a
            // channel with no group is ignored.
            notificationManager.deleteNotificationChannelGroup(notificationChannel.getGroup());
          } catch (Exception ignored) {
          }
        }
      }
    } catch (Exception ignored) {
    }

    // Runs even when the deletes above threw, so the given groups are always recreated with their
    // current names, descriptions and importances.
    createChannels(context, channelGroups);
  }

  /**
   * On Lollipop and later the icon_l drawable is used and older versions get icon; callers add
   * everything beyond title, text and icon to the returned builder themselves.
   */
  private NotificationCompat.Builder createBuilder(Context context, String channelId,
      CharSequence title, CharSequence text) {

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
    builder.setContentTitle(title);
    builder.setContentText(text);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      builder.setSmallIcon(R.drawable.icon_l);
    } else {
      builder.setSmallIcon(R.drawable.icon);
    }

    return builder;
  }

  /**
   * Only called from createChannels after its Android O check, which is why the TargetApi
   * annotation is enough here.
   */
  @TargetApi(Build.VERSION_CODES.O)
  private static void createChannel(NotificationManager manager,
      String groupId, String channelId,
      int importance, String name, String description) {

    NotificationChannel channel = new NotificationChannel(channelId, name, importance);
    channel.setDescription(description);
    channel.setGroup(groupId);

    manager.createNotificationChannel(channel);
  }

  public static NotificationCompat.Builder getBuilder(Context context, String channelId, CharSequence title,
      CharSequence text) {
    return getInstance(context).createBuilder(context, channelId, title, text);
  }

  /**
   * The id decides replacement: posting again with the same id updates the existing notification,
   * and cancel with that id removes it.
   */
  public static void notify(Context context, int id, Notification notification) {
    getInstance(context).manager.notify(id, notification);
  }

  public static void cancel(Context context, int id) {
    getInstance(context).manager.cancel(id);
  }

  /**
   * A group id plus a string resource id for its name; createChannels resolves the name with
   * Context.getString when it registers the group.
   */
  public static class GroupInfo {

    String id;
    int nameResId;

    public GroupInfo(String id, int nameResId) {
      this.id = id;
      this.nameResId = nameResId;
    }
  }

  /**
   * Reuses id and nameResId from GroupInfo as the channel id and name, and adds a description
   * resource and a NotificationManager importance level.
   */
  public static class ChannelInfo extends GroupInfo {

    int descriptionResId;
    int importance;

    public ChannelInfo(String id, int nameResId, int descriptionResId, int importance) {
      super(id, nameResId);
      this.descriptionResId = descriptionResId;
      this.importance = importance;
    }
  }
}
