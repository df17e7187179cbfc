/*
 * Shows a vertical panel of action buttons, hidden at first, that offer ways to resolve one failed
 * sync item. setStatusObject clears the panel and reads the item's status type, exception, event
 * id and operation. It adds one button for each ResolutionTask.OPERATION that applies, tags the
 * button with that operation, and shows the panel only if at least one button was added. onClick
 * reads the tag back and passes the stored status object and the operation to the
 * ResolutionListener. Some operations go to the listener at once; the rest go only after a
 * confirmation dialog. Clicks are ignored while no listener is set.
 */
package tk.beldavio.ical.views.sync;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import de.ralrenor.sardine.impl.SardineException;

import net.fortuna.ical4j.model.component.VEvent;

import java.net.HttpURLConnection;

import tk.beldavio.ical.exceptions.CoarseLocationException;
import tk.beldavio.ical.exceptions.EmptyEventBodyException;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.exceptions.LicenseException;
import tk.beldavio.ical.exceptions.SerializableException;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.sync.ResolutionTask;
import tk.beldavio.ical.sync.ResolutionTask.OPERATION;
import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.icalimportexport.R;

public class SyncResolutionView extends LinearLayout implements View.OnClickListener {

	/**
	 * Receives the chosen operation together with the status object that was showing when the
	 * button was used.
	 */
	public interface ResolutionListener {
		void resolve(StatusObject<VEvent> statusObject, ResolutionTask.OPERATION operation);
	}

	private ViewGroup buttonContainer;

	private ResolutionListener resolutionListener;
	private StatusObject<VEvent> statusObject;

	public SyncResolutionView(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater.from(getContext()).inflate(R.layout.view_sync_resolution, this, true);
		buttonContainer = (ViewGroup) findViewById(R.id.view_sync_resolution_button_container);
		// The panel stays hidden until setStatusObject adds at least one button.
		setVisibility(GONE);
	}

	@Override
	public void onClick(View view) {
		// The click is debounced before the listener check, so the button is briefly disabled even
		// when the click is then ignored.
		ClickDebouncer.disableTemporarily(view);
		if(resolutionListener == null){
			return;
		}
		// The tag is set in addOperationButton, so every button this view listens to carries an
		// OPERATION.
		ResolutionTask.OPERATION operation = (ResolutionTask.OPERATION) view.getTag();
		// The first five cases resolve at once. IGNORE_EMPTY_EVENT_BODY gets its own dialog text,
		// and every other operation, such as the delete and forced operations, needs the generic
		// confirmation. The dialog lambdas read the listener and statusObject fields when the user
		// confirms, so a setStatusObject call made while a dialog is open changes which object is
		// resolved.
		switch (operation){
			case CHECK:
			case CERTIFICATE_REFRESH:
			case GRANT_COARSE_LOCATION_ACCESS_AND_ACTIVATE_POSITION:
			case REMOVE_WLAN_RESTRICTION:
			case BUY_PRO:
				resolutionListener.resolve(statusObject, operation);
				break;
			case IGNORE_EMPTY_EVENT_BODY:
				DialogFactory.createConfirmDialog(getContext(),
						R.string.dialog_sync_resolution_ignore_empty_events_title,
						R.string.dialog_sync_resolution_ignore_empty_events_message,
						(dialog, which) -> resolutionListener.resolve(statusObject, OPERATION.IGNORE_EMPTY_EVENT_BODY),
						null);
				break;
			default:
				DialogFactory.createConfirmDialog(getContext(),
						R.string.dialog_sync_resolution_title,
						R.string.dialog_sync_resultion_message,
						(dialog, which) -> resolutionListener.resolve(statusObject, operation),
						null);
				break;
		}
	}

	public void setResolutionListener(ResolutionListener resolutionListener) {
		this.resolutionListener = resolutionListener;
	}

	public void setStatusObject(StatusObject<VEvent> statusObject) {
		// Old buttons are removed first, so repeated calls replace the choices instead of adding
		// to them.
		buttonContainer.removeAllViews();
		this.statusObject = statusObject;

		// A non-global status concerns a single event: buttons depend on whether a phone copy
		// exists and on the failed operation. A global exception is handled in the else branch.
		if (statusObject.getStatusType() != CountingProcessListener.STATUSTYPE.GLOBAL_EXCEPTION) {
				boolean isPreconditionFailed = false;
				boolean isEmptyBody = false;

				// The exception may arrive wrapped as a SerializableException
				if (ExceptionToString.instanceOf(statusObject.getException(), SardineException.class)) {
					// A SardineException can arrive directly or wrapped in a
					// SerializableException. For a wrapped one, the HTTP status is parsed back out
					// of the original message; either way, only 412 Precondition Failed sets the
					// flag.
					if (statusObject.getException() instanceof SardineException) {
						isPreconditionFailed = ((SardineException) statusObject.getException()).getStatusCode() == HttpURLConnection.HTTP_PRECON_FAILED;
					} else {
						isPreconditionFailed = SardineException.parseStatusCode(((SerializableException) statusObject.getException()).getOriginMessage()) == HttpURLConnection.HTTP_PRECON_FAILED;
					}
				} else if (ExceptionToString.instanceOf(statusObject.getException(), EmptyEventBodyException.class)) {
					isEmptyBody = true;
				}
				// A positive event id means the event exists on the phone. Otherwise, buttons are
				// offered only when the content's raw value is not empty, so an empty server body
				// yields no buttons and a hidden panel.
				if (statusObject.getEventId() > 0L) {
					// Event exists on phone
					if (this.statusObject.getOperation() == ProcessListener.OPERATION.UPDATE) {
						addOperationButton(OPERATION.DELETE_LOCALLY_UPDATE_PENDING);
					} else {
						addOperationButton(OPERATION.DELETE_LOCALLY);
					}

					// Forced remote operations are offered only after a 412, and only when the
					// failed operation was UPDATE or DELETE.
					if (isPreconditionFailed) {
						if (this.statusObject.getOperation() == ProcessListener.OPERATION.UPDATE) {
							addOperationButton(OPERATION.UPDATE_REMOTELY_FORCED);
						} else if (this.statusObject.getOperation() == ProcessListener.OPERATION.DELETE) {
							addOperationButton(OPERATION.DELETE_REMOTELY_FORCE);
						}
					}
				} else {
					// Event exists only on server
					if (!TextUtils.isEmpty(statusObject.getContent().getRawValue())) {
						// If caldav body is not empty
						addOperationButton(OPERATION.DELETE_REMOTELY);
						// The ignore option is added only when the exception was an
						// EmptyEventBodyException, and it sits between the delete and check
						// buttons.
						if (isEmptyBody) {
							addOperationButton(OPERATION.IGNORE_EMPTY_EVENT_BODY);
						}
						addOperationButton(OPERATION.CHECK);
					}
				}
		} else if(this.statusObject.getException() != null){
					// For a global failure, an untrusted certificate, a coarse-location problem or
					// a license problem each get their own buttons. Any other exception, or no
					// exception at all, leaves the panel empty.
					if(ExceptionToString.isUntrustedCertificateException(this.statusObject.getException())){
						addOperationButton(OPERATION.CERTIFICATE_REFRESH);
					} else if(this.statusObject.getException() instanceof CoarseLocationException){
						addOperationButton(OPERATION.GRANT_COARSE_LOCATION_ACCESS_AND_ACTIVATE_POSITION);
						addOperationButton(OPERATION.REMOVE_WLAN_RESTRICTION);
					} else if(this.statusObject.getException() instanceof LicenseException) {
						addOperationButton(OPERATION.BUY_PRO);
					}
		}

		// Example: a global status with a LicenseException adds one BUY_PRO button, so the count
		// is 1 and the panel becomes visible.
		setVisibility(buttonContainer.getChildCount() > 0 ? VISIBLE : GONE);
	}

	public SyncResolutionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public SyncResolutionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * The button is inflated without attaching it (false), so it can be added with explicit
	 * wrap-content parameters. Its label comes from the operation's button resource.
	 */
	private void addOperationButton(ResolutionTask.OPERATION operation){
		Button button = (Button) LayoutInflater.from(getContext()).inflate(R.layout.view_button, buttonContainer, false);
		button.setText(operation.getButtonRes());
		button.setTag(operation);
		button.setOnClickListener(this);
		buttonContainer.addView(button, new android.support.v7.widget.LinearLayoutCompat.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
}
