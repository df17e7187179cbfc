package tk.beldavio.ical.views;

/**
 * Empty stand-in for the compiler-generated switch map over
 * {@link tk.beldavio.ical.inputAdapters.CredentialInputAdapter.TYPE}.
 */
class CredentialTypeSwitchMap {
}
