/*
 * A Wi-Fi network entry made of a name and a BSSID, plus a nameOnly flag that selects how matches
 * compares entries. Lists of entries are converted to and from one delimited string by serialize
 * and deserialize. Equality and hashing use only the name and BSSID, so the flag does not affect
 * set or map membership.
 */
package tk.beldavio.ical.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WlanItem implements Serializable {

	private static final long serialVersionUID = 1L;
	private String name;
	private String bssid;
	private boolean nameOnly;

	public WlanItem(String name, String bssid) {
		this(name, bssid, false);
	}

	public String getName() {
		return name;
	}

	public boolean isNameOnly() {
		return nameOnly;
	}

	public boolean hasValidName() {
		// An empty name, or the literal placeholder text, counts as no usable name.
		return !TextUtils.isEmpty(name) && !TextUtils.equals("<unknown ssid>", name);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || WlanItem.class != o.getClass()) return false;

		WlanItem wlanItem = (WlanItem) o;

		if (name != null ? !name.equals(wlanItem.name) : wlanItem.name != null)
			return false;
		return !(bssid != null ? !bssid.equals(wlanItem.bssid) : wlanItem.bssid != null);

	}

	@Override
	public int hashCode() {
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + (bssid != null ? bssid.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// Shows only the nameOnly flag, not the name or BSSID.
		return "WLAN:MAC:" + nameOnly;
	}

	public WlanItem(String name, String bssid, boolean nameOnly) {
		this.name = name;
		this.bssid = bssid;
		this.nameOnly = nameOnly;
	}

	public void setNameOnly(boolean nameOnly) {
		this.nameOnly = nameOnly;
	}

	/**
	 * Reads the format written by serialize: splitting on >;< yields name and BSSID parts in turn,
	 * and the BSSID part may carry >;;< and a flag. For example, "home>;<aa:bb>;;<true" gives the
	 * name home, the BSSID aa:bb and nameOnly true. A BSSID part without a flag keeps nameOnly
	 * false. An odd number of parts makes split[i + 1] throw ArrayIndexOutOfBoundsException.
	 */
	public static ArrayList<WlanItem> deserialize(String value) {
		ArrayList<WlanItem> result = new ArrayList<WlanItem>();

		if (TextUtils.isEmpty(value)) return result;
		String[] split = value.split(">;<");

		for (int i = 0; i < split.length; i += 2) {
			String bssid = split[i + 1];
			boolean namesOnly = false;
			String [] split2 = bssid.split(">;;<");
			if(split2.length > 1){
				bssid = split2[0];
				namesOnly = Boolean.parseBoolean(split2[1]);
			} 
			
			result.add(new WlanItem(split[i], bssid, namesOnly));
		}
		return result;
	}

	public static String serialize(List<WlanItem> nets) {
		// A null or empty list serializes to null, which deserialize reads back as an empty list.
		if (nets == null || nets.isEmpty()) return null;
		StringBuilder result = new StringBuilder();
		for (WlanItem net : nets) {
			if (result.length() > 0) result.append(">;<");
			// A null name or BSSID is appended as the text null.
			result.append(net.getName());
			result.append(">;<");
			result.append(net.getBssid());
			result.append(">;;<");
			result.append(net.isNameOnly());
		}
		return result.toString();
	}

	public String getBssid() {
		return bssid;
	}

	public boolean matches(WlanItem item) {
		// When nameOnly is set, entries match by network name; otherwise they match by BSSID. Only
		// this entry's flag is consulted.
		if (nameOnly) return TextUtils.equals(item.getName(), this.name);
		return TextUtils.equals(item.getBssid(), this.bssid);
	}
}
