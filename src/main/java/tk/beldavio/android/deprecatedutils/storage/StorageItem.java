package tk.beldavio.android.deprecatedutils.storage;

public interface StorageItem {
}
