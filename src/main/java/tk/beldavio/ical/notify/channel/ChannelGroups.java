/*
 * Gathers every channel group the app defines into one list, the list handed to
 * NotificationHelper.createChannels or resetChannels.
 */
package tk.beldavio.ical.notify.channel;

import java.util.Arrays;
import java.util.List;

import tk.beldavio.ical.notify.channel.groups.BackgroundChannels;
import tk.beldavio.ical.notify.channel.groups.ExportChannels;
import tk.beldavio.ical.notify.channel.groups.GeneralChannels;
import tk.beldavio.ical.notify.channel.groups.ImportChannels;
import tk.beldavio.ical.notify.channel.groups.SyncChannels;
import tk.beldavio.ical.notify.channel.groups.TransferChannels;

public abstract class ChannelGroups {

  public static List<ChannelGroup> getAll() {

    // Each call returns new group objects, and createChannels registers them in this order;
    // Arrays.asList yields a fixed-size list.
    return Arrays.asList(new ChannelGroup[]{
        new GeneralChannels(),
        new BackgroundChannels(),
        new ExportChannels(),
        new ImportChannels(),
        new SyncChannels(),
        new TransferChannels()});
  }
}
