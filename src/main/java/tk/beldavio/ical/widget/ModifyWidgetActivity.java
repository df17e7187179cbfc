package tk.beldavio.ical.widget;

/**
 * The configuration screen opened from the widget's more menu: ConfigureWidgetActivity loads the
 * widget given by EXTRA_APPWIDGET_ID and edits it.
 */
public class ModifyWidgetActivity extends ConfigureWidgetActivity {
}
