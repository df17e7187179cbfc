/*
 * Base for per-item import helpers such as ReminderProcessor. It stores the provider, the owning
 * EventImporter and the import configuration given once at construction, and exposes them through
 * getters. Every subclass shares the protected static logger under one fixed name.
 */
package tk.beldavio.ical.processor._import;

import tk.beldavio.ical.tools.provider.BaseProvider;

public class AbstractMicroProcessor {
    protected static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.processor._import.AbstractMicroProcessor");
    private EventImporter processor;
    private ImportConfiguration configuration;
    private BaseProvider provider;

    public AbstractMicroProcessor(BaseProvider provider, EventImporter processor, ImportConfiguration configuration) {
        this.processor = processor;
        this.configuration = configuration;
        this.provider = provider;
    }

    public ImportConfiguration getConfiguration() {
        return configuration;
    }

    public BaseProvider getProvider() {
        return provider;
    }

    public EventImporter getProcessor() {
        return processor;
    }
}
