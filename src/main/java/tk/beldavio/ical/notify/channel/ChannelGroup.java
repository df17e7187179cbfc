/*
 * Abstract description of one notification channel group, pairing the group's id and name with the
 * list of channels registered under it.
 */
package tk.beldavio.ical.notify.channel;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.List;

import tk.beldavio.ical.notify.NotificationHelper.ChannelInfo;
import tk.beldavio.ical.notify.NotificationHelper.GroupInfo;

@TargetApi(Build.VERSION_CODES.O)
public abstract class ChannelGroup {

  public abstract GroupInfo getGroup();

  public abstract List<ChannelInfo> getChannels();
}
